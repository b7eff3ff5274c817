/*
 * Shows a list of traffic reports for one city and lets the user switch cities or open a single
 * report. initTitle reads the city name and code from the launching intent, and initView builds
 * the empty-state manager and the list adapter; onCreate then starts the first request. getData
 * posts the city code to the traffic endpoint with this activity as callback. onConectOver copies
 * the decoded list into dataList, updates the empty or error view and pushes the rows into
 * MyAdapter. Picking another city goes through LimitSearchCityActivity and comes back in
 * onActivityResult, which reloads with the returned code.
 */
package com.galnelix.carwash.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.galnelix.app.ZwyContextKeeper;
import com.galnelix.carwash.R;
import com.galnelix.data.CommonDataInfo;
import com.galnelix.data.NetDataDecode;
import com.galnelix.decode.EmptyInfoManager;
import com.galnelix.decode.TitleManager;
import com.galnelix.net.ZwyDefine;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * 路况信息页面
 */
public class TrafficInfoActivity extends SuperActivity{
   
    EmptyInfoManager infoManager;
    
    TitleManager title;
    
    /**
     * Request code for the city picker; onActivityResult only reacts to results that carry this
     * value.
     */
    public static final int requestCodes = 200;
    
    MyAdapter adapter;
    
    private ListView listView_traffic_info;
    
    /**
     * Set only in initTitle from the launching intent, so the refresh button reloads with this
     * code even after another city was picked in onActivityResult.
     */
    private String cityCode="";
    
    private String city="";
    
    /**
     * Holds the text last handed to TrafficDetailInfoActivity and is overwritten on each row
     * click.
     */
    String selet="";
    
    /**
     * Last successfully loaded list; a failed request leaves it untouched, so the earlier rows
     * stay on screen.
     */
    List<CommonDataInfo> dataList=new ArrayList<CommonDataInfo>();
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.traffic_info_view_listview);
        // infoManager is created in initView, so initView must already have run by this point or
        // this call throws.
        infoManager.start();
        initData(cityCode);
        ZwyContextKeeper.addActivity(this);
    }
    
   
    @Override
    public void onClick(View v) {
        int id=v.getId();
        switch (id) {
            //标题栏左侧文本框
            case R.id.title_left_text:
                //关闭页面
                finish();
                break;
            //标题栏右侧文本框
            case R.id.title_right_text:
            	//实例化页面切换对象
                Intent intent=new Intent();
                //设置启动页面
                intent.setClass(TrafficInfoActivity.this, LimitSearchCityActivity.class);
                //设置数据传送标识
                intent.putExtra("identify", ""+200);
                //切换页面--自定类型标识
                startActivityForResult(intent, requestCodes);
                break;
            //标题栏刷新按钮
            case R.id.refresh_image:
                //重新获取数据
                initData(cityCode);
                break;
        }
    }

    @Override
    public void initTitle() {
    	city = getIntent().getStringExtra("city");
    	cityCode=getIntent().getStringExtra("cityCode");
    	title=new TitleManager(this, "路况信息", this).HideImageView(1);
    	title.showImageView(1);
        title.changeTextUnderLine(1, city);
    }

    @Override
    public void initView() {
    	infoManager=new EmptyInfoManager(this, this);
        listView_traffic_info=(ListView) findViewById(R.id.listView_traffic_info);
        listView_traffic_info.setDivider(null);
        adapter=new MyAdapter();
        listView_traffic_info.setAdapter(adapter);
    }
    
    /**
     * 初始化数据
     * @param cityCode
     */
    private void initData(String cityCode) {
    	infoManager.start();
        getData(cityCode);
    }

    /**
     * 联网：传递者：cityCode--城市代号，根据城市代号获取路况信息
     * @param cityCode
     */
    private void getData(String cityCode){
        //拼接接口地址
        String url=ZwyDefine.getUrl(ZwyDefine.TRAFFIC_INFOMATION);
        HashMap<String, Object> dataMap=new HashMap<String, Object>();
        dataMap.put("city", cityCode);
        NetDataDecode.loadDataPost(url, dataMap, ZwyDefine.TRAFFIC_INFOMATION, this);
    }
    
    /**
     * 网络请求结束后回调此方法
     */
    @Override
    public void onConectOver(NetDataDecode decode, int type){
    	 infoManager.end();
         if(decode.isLoadOk()){
        	 dataList=decode.getList();
         }
         // The empty view is chosen from dataList after the update, so a failed request that still
         // has old rows hides the error message.
         refreshEmptyView(decode);
         adapter.updateListView(dataList);
    }
    
    private void refreshEmptyView(NetDataDecode decode){
         // There are three outcomes. No rows after a successful load shows the no-data message. No
         // rows after a failure shows the connection-failed message with the last flag set. Any
         // rows hide the empty view.
         if(dataList.size()==0){
             //根据是否联网成功显示界面
             if(decode.isLoadOk()){
            	 infoManager.showView(true, "暂时没有该城市的路况信息", false);
             }else{
            	 infoManager.showView(true, "连接服务器失败！", true);
             }
         }else{
        	 infoManager.showView(false, null, false);
         }
    }
    
    public class MyAdapter extends BaseAdapter{

        private List<CommonDataInfo> list=new ArrayList<CommonDataInfo>();
        
        /**
         * 更新listview中的数据
         * @param list
         */
        public void updateListView(List<CommonDataInfo> list){ 
            // Copies the rows into the adapter's own list, so later changes to the caller's list
            // do not reach the ListView until the next call; null is treated as an empty list.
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
               convertView=View.inflate(TrafficInfoActivity.this, R.layout.traffic_info_view_item, null);
               mHolder.traffic_title=(TextView) convertView.findViewById(R.id.traffic_title);
               mHolder.traffic_time=(TextView) convertView.findViewById(R.id.traffic_time);
               mHolder.traffic_click_view=convertView.findViewById(R.id.traffic_click_view);
               convertView.setTag(mHolder);
           }else{
        	   mHolder=(ViewHolder) convertView.getTag();
           }
           CommonDataInfo dataInfo = list.get(position);
           String infomation = dataInfo.getString("infomation");
           String date_recorded = dataInfo.getString("date_recorded");
           String title = dataInfo.getString("title");
           mHolder.traffic_title.setText(infomation);
           mHolder.traffic_time.setText(date_recorded);
           
           // The position is stored on the view and read back at click time, because convertView
           // is reused for other positions.
           mHolder.traffic_click_view.setTag(position);
           mHolder.traffic_click_view.setOnClickListener(new View.OnClickListener() {
    		@Override
    		public void onClick(View v) {
    			int po = Integer.parseInt(v.getTag().toString());
    			Intent intent=new Intent(TrafficInfoActivity.this, TrafficDetailInfoActivity.class);
    			CommonDataInfo dataInfo = list.get(po);
    			String infomation = dataInfo.getString("infomation");
    			String date_recorded = dataInfo.getString("date_recorded");
    			String title = dataInfo.getString("title");
    			// When title is null or "0", the extra carries that title value itself; otherwise
    			// it carries the information text.
    			if(title==null||title.equals("0")){
    				selet=title;
    			}else{
    				selet=infomation;
    			}
    			intent.putExtra("selet", selet);
    			startActivity(intent);
    		}
    	});
           return convertView;
        }
        class ViewHolder{
            TextView traffic_title;
            TextView traffic_time;
            View traffic_click_view;
        }
    }
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        //如果约定的请求返回类型值为200则执行
        if (requestCode == requestCodes&&data!=null) {
            String codes =data.getStringExtra("codes");
            // This local city shadows the field, and the returned code is passed straight to
            // initData without being stored in cityCode.
            String city=data.getStringExtra("city");
            //改变title中文本框内容
            title.changeTextUnderLine(1, city);
            initData(codes);
        }
    }
}
