/*
 * Lists the user's car-wash orders page by page in a pull-to-refresh XListView and sends each
 * order to a payment or detail screen. initView wires up the list and calls initData, which resets
 * page to 1 and asks getMore for the first page. onRefresh, the refresh button and onResume (when
 * the static IsRefresh flag is set) do the same reset. getMore posts the page request with this
 * activity as callback, and onConectOver appends the results to dataList, decides whether more
 * pages can load and pushes the whole list into the adapter. A confirmation dialog reports back
 * through onClickListener, which sends a deletion request.
 */
package com.galnelix.carwash.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.galnelix.app.ZwyContextKeeper;
import com.galnelix.carwash.R;
import com.galnelix.carwash.dialog.OneLineDialog;
import com.galnelix.data.CommonDataInfo;
import com.galnelix.data.NetDataDecode;
import com.galnelix.decode.EmptyInfoManager;
import com.galnelix.decode.ImageLoaderManager;
import com.galnelix.decode.OnDialogClickListener;
import com.galnelix.decode.ProgressDialogManager;
import com.galnelix.decode.TitleManager;
import com.galnelix.net.ZwyDefine;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import me.maxwin.view.XListView;

/**
 * 洗车订单
 */
public class WashCarOderActivity extends SuperActivity implements XListView.IXListViewListener,OnDialogClickListener{
    
    XListView x_list;
    
    WashCarOderAdapter adapter;
    
    TitleManager titleManager;
    
    EmptyInfoManager infoManager;
    
    /**
     * Kept one ahead of the page last requested: getMore increments it and sends page-1. A failed
     * response decrements it so the next call asks for the same page. For example, load-more with
     * page 2 sends "2" and leaves page at 3; if that fails, page drops back to 2 and the next
     * load-more sends "2" again.
     */
    int page;
    //刷新页面标识
    public static boolean IsRefresh=false;
    
    ArrayList<CommonDataInfo> dataList=new ArrayList<CommonDataInfo>();
    
    /**
     * Its final character is dropped before it is sent as the ids of the orders to delete.
     */
    String str="";
    
    int count=0;
    
    boolean flag=false;
    
    /**
     * Page size sent with each request; a response shorter than this is taken as the last page.
     */
    int per_page=10;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.wash_car_oder_view);
        ZwyContextKeeper.addActivity(this);
    }
    
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.title_left_text:
                finish();
                break;
            case R.id.refresh_image://刷新
            	refreshData();
                break;
            default:
                break;
        }
    }

    //刷新页面
    @Override
    protected void onResume() {
    	super.onResume();
    	// Cleared before reloading, so one setting of the flag triggers only one reload.
    	if(IsRefresh){
    		IsRefresh=false;
    		refreshData();
    	}
    }

    @Override
    public void onConectOver(NetDataDecode decode, int type) {
        // type is not checked, so every response, including the one to the deletion request, runs
        // through this paging logic.
        infoManager.end();
        x_list.stopLoadMore();
        x_list.stopRefresh();
        if(decode.isLoadOk()){
            List<CommonDataInfo> resultList = decode.getList();
            if(resultList!=null&&resultList.size()>0){
                dataList.addAll(resultList);
                // For example, 10 rows enable pull-to-load-more, while 7 rows or an empty list
                // disable it, since no further page is expected.
                if(resultList.size()<per_page){
                    x_list.setPullLoadEnable(false);
                }else{
                    x_list.setPullLoadEnable(true);
                }
            }else{
                x_list.setPullLoadEnable(false);
            }
        }else{
            // Undoes the increment from getMore so the failed page is requested again next time.
            page--;
        }
        refreshEmptyView(decode);
        adapter.updateListView(dataList);
    }

    @Override
    public void initTitle() {
        titleManager=new TitleManager(this, "洗车订单", this);
    }

    @Override
    public void initView() {
        infoManager=new EmptyInfoManager(this, this);
        x_list=(XListView) findViewById(R.id.x_list);
        x_list.setXListViewListener(this);
        x_list.setDivider(null);
        // Load-more stays off until the first response shows a full page.
        x_list.setPullLoadEnable(false);
        adapter=new WashCarOderAdapter();
        x_list.setAdapter(adapter);
        initData();
    }
    
    /**
     * 显示删除订单确认对话框
     */
    private void deleteAddress(){
    	final OneLineDialog dialog=new OneLineDialog(this);
 	    dialog.showOneLine("确定要删除洗车订单吗?");
 	    dialog.setOnDialogClickListener(this);
    }
    
    /**
     * 加载所有项目
     */
    private void initData(){
        infoManager.start();
        page=1;
        // Clearing before the request matters because onConectOver appends to dataList instead of
        // replacing it.
        dataList.clear();
        getMore();
    }

    /**
     * 加载更多
     */
    private void getMore(){
        page++;
        String url=ZwyDefine.getUrl(ZwyDefine.ODER_WASH_ODER_LIST);
        HashMap<String, Object> dataMap=new HashMap<String, Object>();
        // With page just raised from 1 to 2, this sends "1"; per_page and the fixed "all" type
        // complete the query.
        dataMap.put("page", page-1+"");
        dataMap.put("per_page",per_page+"");
        dataMap.put("type", "all");
        NetDataDecode.loadDataPost(url, dataMap, ZwyDefine.ODER_WASH_ODER_LIST, this);
    }

    /**
     * Same reset as initData and onRefresh: clear the rows, go back to page 1, show loading and
     * request the first page.
     */
    private void refreshData(){
    	dataList.clear();
    	page=1;
    	infoManager.start();
    	getMore();
    }
    
    @Override
    public void onRefresh() {
        infoManager.start();
        dataList.clear();
        page=1;
        getMore();
    }

    /**
     * Adds the next page; the rows already in dataList are kept, and onConectOver appends the new
     * ones.
     */
    @Override
    public void onLoadMore() {
        getMore();
    }
    
    private void jumpTo(CommonDataInfo dataInfo, Class<?> cls) {
		Intent intent=new Intent(WashCarOderActivity.this, cls);
		intent.putExtra("CommonDataInfo", dataInfo);
		startActivity(intent);
	}

    private void refreshEmptyView(NetDataDecode decode){
        // The empty state is chosen from the accumulated dataList, so a failed load-more on a
        // non-empty list keeps the rows and hides the error.
        if(dataList.size()==0){
            //根据是否联网成功显示界面
            if(decode.isLoadOk()){
                infoManager.showView(true, "您还没有订单，赶紧去购买吧", false);
            }else{
                infoManager.showView(true, "连接服务器失败！", true);
            }
        }else{
            infoManager.showView(false, null, false);
        }
    }

    /**
     * 列表适配器
     */
    class WashCarOderAdapter extends BaseAdapter{
        
        private List<CommonDataInfo> list=new ArrayList<CommonDataInfo>();
        
        /**
         * 更新listview中的数据
         * @param list
         */
        public void updateListView(List<CommonDataInfo> list){ 
            // Copies the rows so the adapter keeps its own list; null gives an empty list.
            this.list.clear();
            if(list!=null){
                this.list.addAll(list);
            }
            this.notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return list.size();
        }

        @Override
        public Object getItem(int position) {
            return list.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
        	ViewHolder mHolder;
           if(convertView==null){
        	   mHolder=new ViewHolder();
               convertView=LayoutInflater.from(WashCarOderActivity.this).inflate(R.layout.wash_car_oder_item, null);
               
               mHolder.tv_wash_car_date=(TextView) convertView.findViewById(R.id.tv_wash_car_date);//订单时间
               mHolder.tv_wash_car_state=(TextView) convertView.findViewById(R.id.tv_wash_car_state);//订单状态
               mHolder.tv_wash_car_store_name=(TextView) convertView.findViewById(R.id.tv_wash_car_store_name);//门店名称
               mHolder.tv_wash_car_service_name=(TextView) convertView.findViewById(R.id.tv_wash_car_service_name);//服务项目
               mHolder.tv_wash_car_sum_money=(TextView) convertView.findViewById(R.id.tv_wash_car_sum_money);//订单金额
               mHolder.img_wash_car_img=(ImageView) convertView.findViewById(R.id.img_wash_car_img);//缩略图
               mHolder.btn_wash_car_evaluate=(Button) convertView.findViewById(R.id.btn_wash_car_evaluate);//去点评
               mHolder.wash_oder_click_view = convertView.findViewById(R.id.wash_oder_click_view);
               convertView.setTag(mHolder);
           }else{
        	   mHolder=(ViewHolder) convertView.getTag();
           }
           final CommonDataInfo dataInfo = list.get(position);
           String order_id = dataInfo.getString("order_id");
           String store_id = dataInfo.getString("store_id");
           String store_name = dataInfo.getString("store_name");
           String car_id = dataInfo.getString("car_id");
           String plate_number = dataInfo.getString("plate_number");
           String actual_price = dataInfo.getString("actual_price");
           String date_recorded = dataInfo.getString("date_recorded");
           String is_comment = dataInfo.getString("is_comment");
           String from_time = dataInfo.getString("from_time");
           String to_time = dataInfo.getString("to_time");
           String status = dataInfo.getString("status");
           String img = dataInfo.getString("img");
           mHolder.tv_wash_car_date.setText(date_recorded);
           mHolder.tv_wash_car_store_name.setText(store_name);
           mHolder.tv_wash_car_sum_money.setText(actual_price+"元");
           //订单状态 init等待支付  finished订单完成
           //根据不同的订单状态显示不同的订单得状态和操作按钮的文字
           if(!TextUtils.isEmpty(status)&& "init".equals(status)){
        	   mHolder.tv_wash_car_state.setText("等待支付");
        	   mHolder.btn_wash_car_evaluate.setText("去支付");
           }else if(!TextUtils.isEmpty(status)&& "finished".equals(status) && !TextUtils.isEmpty(is_comment) && is_comment.equals("0")){
        	   mHolder.btn_wash_car_evaluate.setText("发表评价");
        	   mHolder.tv_wash_car_state.setText("待评价");
           }else if(!TextUtils.isEmpty(status)&& "finished".equals(status) && !TextUtils.isEmpty(is_comment) && is_comment.equals("1")){
        	   mHolder.btn_wash_car_evaluate.setText("查看评价");
        	   mHolder.tv_wash_car_state.setText("订单完成");
           }
           ImageLoaderManager.getInstance().displayImage(img, mHolder.img_wash_car_img, R.drawable.preferenc_list);
           
           mHolder.wash_oder_click_view.setTag(position);
           mHolder.wash_oder_click_view.setOnClickListener(new View.OnClickListener() {
    		//创建监听时记录当前条目的数据
    		int p = (Integer) mHolder.wash_oder_click_view.getTag();
    		CommonDataInfo dataInfo = list.get(p);
    		String status = dataInfo.getString("status");

    		@Override
    		public void onClick(View v) {
    			// Unpaid orders open MyBespeakInfoActivity with the order data, finished ones open
    			// WashCarOderDetailActivity through jumpTo, and any other status does nothing.
    			if(!TextUtils.isEmpty(status)&& "init".equals(status)){//等待支付的跳转到预约信息页面
    				Intent intent=new Intent();
    				intent.setClass(WashCarOderActivity.this, MyBespeakInfoActivity.class);
    				intent.putExtra("CommonDataInfo", dataInfo);
    				startActivity(intent);
    			}else if(!TextUtils.isEmpty(status)&& "finished".equals(status)){//已完成的跳转到订单详情页面
    				jumpTo(dataInfo, WashCarOderDetailActivity.class);
    			}
    		}
    	});
           
           mHolder.btn_wash_car_evaluate.setTag(position);
           mHolder.btn_wash_car_evaluate.setOnClickListener(new View.OnClickListener() {
    		//创建监听时记录当前条目的数据
    		int p = (Integer) mHolder.btn_wash_car_evaluate.getTag();
    		CommonDataInfo dataInfo = list.get(p);
    		String status = dataInfo.getString("status");

    		@Override
    		public void onClick(View v) {
    			if(!TextUtils.isEmpty(status)&& "init".equals(status)){//等待支付的跳转到预约信息页面
    				Intent intent=new Intent();
    				intent.setClass(WashCarOderActivity.this, MyBespeakInfoActivity.class);
    				intent.putExtra("CommonDataInfo", dataInfo);
    				startActivity(intent);
    			}else if(!TextUtils.isEmpty(status)&& "finished".equals(status)){//已完成的跳转到订单详情页面
    				jumpTo(dataInfo, WashCarOderDetailActivity.class);
    			}
    		}
    	});
           return convertView;
        }
        class ViewHolder{
            TextView tv_wash_car_date;
            TextView tv_wash_car_state;
            TextView tv_wash_car_store_name;
            TextView tv_wash_car_service_name;
            TextView tv_wash_car_sum_money;
            ImageView img_wash_car_img;
            Button btn_wash_car_evaluate;
            View wash_oder_click_view;
        }
    }
    @Override
	public void onClickListener(String info) {
		// Only the "ok" answer from the confirmation dialog starts the deletion; a waiting dialog
		// is shown while the request runs, and its response comes back through onConectOver.
		if("ok".equals(info)){
			ProgressDialogManager.showWaiteDialog(this, "正在删除订单，请稍后~");
			int type=ZwyDefine.TRADCENTER_CANCEL_DISPLAY;
			String url=ZwyDefine.getUrl(type);
			HashMap<String, Object> dataMap=new HashMap<String, Object>();
			dataMap.put("ids", str.substring(0, str.length()-1));
			NetDataDecode.loadDataPost(url, dataMap, type, this);
		}
	}
}
