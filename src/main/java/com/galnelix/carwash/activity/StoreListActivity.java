/*
 * Lists car-wash stores around a coordinate for one category and pages the results into a
 * pull-to-refresh list. Coordinates come from the starting intent. When either one is zero or
 * negative, the location manager is activated, and the first fix fills them in and starts the
 * first load. getMore sends one page request at a time, guarded by isLoading. onConectOver then
 * appends the page, decides whether more pages can be pulled, and refreshes the empty-state hint
 * and the adapter. Each row shows store details and opens the store detail screen when tapped.
 */
package com.galnelix.carwash.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.amap.api.location.AMapLocation;
import com.galnelix.app.ZwyContextKeeper;
import com.galnelix.base.ZwyCommon;
import com.galnelix.carwash.R;
import com.galnelix.data.CommonDataInfo;
import com.galnelix.data.NetDataDecode;
import com.galnelix.decode.EmptyInfoManager;
import com.galnelix.decode.ImageLoaderManager;
import com.galnelix.decode.LocationManager;
import com.galnelix.decode.MyLocationManager;
import com.galnelix.decode.TitleManager;
import com.galnelix.net.ZwyDefine;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import me.maxwin.view.XListView;

public class StoreListActivity extends SuperActivity implements XListView.IXListViewListener,MyLocationManager.OnLocationSucessListener {

    private XListView x_list;
    private Adapter adapter;
    private EmptyInfoManager infoManager;
    /**
     * A zero or negative lat or lng means no usable position yet; the intent default of 0 falls
     * into this case.
     */
    private double lat;// 纬度
    private double lng;// 经度
    private ArrayList<CommonDataInfo> dataList = new ArrayList<CommonDataInfo>();
    /**
     * Category from the intent's "type" extra, sent to the server as cate_id and passed on to the
     * detail screen.
     */
    private String store_type;

    private MyLocationManager myLocationManager;
    /** 页号 从0 开始 */
    private int page;
    /** 一页条数 */
    private int per_page = 10;
    /** 显示是否接单 */
    private boolean showflag ;

    /**
     * True from sending a request until onConectOver runs. While it is true, further getMore calls
     * only stop the list's indicators and show a toast.
     */
    private boolean isLoading = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        lat = getIntent().getDoubleExtra("lat", 0);
        lng = getIntent().getDoubleExtra("lng", 0);
        store_type=getIntent().getStringExtra("type");
        setContentView(R.layout.store_list_view);

        myLocationManager=MyLocationManager.getInstance();
        myLocationManager.setOnLocationSucessListener(this);
        // With no position, loading waits for onLocationChanged; otherwise the first page is
        // requested right away.
        if(lat<=0 || lng <=0){
            myLocationManager.activate();
        }else{
            initData();
        }
        // Read only by the adapter when rows are drawn, so reading it after a request has been
        // sent still takes effect.
        showflag =getIntent().getBooleanExtra("showflag", false);
        ZwyContextKeeper.addActivity(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Location is reactivated on each resume until a position has been obtained; onPause stops
        // updates while the screen is hidden.
        if(lat<=0 || lng <=0){
            myLocationManager.setOnLocationSucessListener(this);
            myLocationManager.activate();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        myLocationManager.deactivate();
    }

    @Override
    public void onClick(View view) {
        ZwyCommon.hideInputMethod(this);
        int id = view.getId();
        switch (id) {
            case R.id.title_left_text:
                finish();
                break;
            case R.id.refresh_image:
                refreshData();
                break;
            default:
                break;
        }
    }

    @Override
    public void initTitle() {
        String  title=getIntent().getStringExtra("title");
        new TitleManager(this, title, this);
    }

    @Override
    public void initView() {
        infoManager = new EmptyInfoManager(this, this);
        x_list = (XListView) findViewById(R.id.x_list);
        x_list.setXListViewListener(this);
        x_list.setDivider(null);
        x_list.setPullLoadEnable(false);
        adapter = new Adapter();
        x_list.setAdapter(adapter);
    }

    /**
     * Resets paging and the collected rows, shows the loading hint, and requests the first page.
     */
    private void initData() {
        //开始载入更多信息 显示infoManager 注意infoManager方法显示和隐藏提示信息时是公用的
        infoManager.start();
        page=0;
        dataList.clear();
        // 获取数据
        getMore();
    }

    private void getMore() {
    	//isLoading作用:在获取到数据之前点击上拉加载时给出提示信息
    	//显示正在加载
        if(isLoading){
            x_list.stopLoadMore();
            x_list.stopRefresh();
            ZwyCommon.showToast("正在加载...");
        }else{
            isLoading = true;
            // page counts requests from 1 locally, while the server receives page-1. After a reset
            // to 0, the first request asks for page 0 and the next for page 1. onConectOver undoes
            // the increment on failure, so a retry asks for the same page.
            page ++;
            int type = ZwyDefine.STORE_LIST;
            String url = ZwyDefine.getUrl(type);
            HashMap<String,Object> dataMap = new HashMap<String, Object>();
            dataMap.put("lat", lat+"");
            dataMap.put("lng", lng+"");
            dataMap.put("cate_id", store_type);
            dataMap.put("page", (page-1)+"");
            dataMap.put("per_page", per_page+"");
            //获取数据
            NetDataDecode.loadDataPost(url, dataMap, type, this);
        }
    }

    /**
     * Chooses the hint only when nothing has been collected: "empty area" if the server answered,
     * a connection-failure message with retry if it did not. Any rows hide the hint.
     */
    private void refreshEmptyView(NetDataDecode decode) {
        if (dataList.size() == 0) {
            if (decode.isLoadOk()) {
                infoManager.showView(true, "您的周边空空如也，我们会尽快增加洗车行", false);
            } else {
                infoManager.showView(true, "连接服务器失败！", true);
            }
        } else {
            infoManager.showView(false, null, false);
        }
    }

    /**
     * Triggered by the refresh image. It resets and shows the loading hint in the same way as
     * initData.
     */
    private void refreshData() {
        dataList.clear();
        page=0;
        infoManager.start();
        getMore();
    }

    @Override
    public void onRefresh() {
        // Resets only when no request is pending, so an in-flight page is not discarded; getMore
        // then reports that loading is still in progress.
        if (!isLoading) {
            dataList.clear();
            page=0;
        }
        getMore();
    }

    @Override
    public void onLoadMore() {
        getMore();
    }

    @Override
    public void onLocationChanged(AMapLocation aLocation) {
        // Only the first usable fix is taken. Updates then stop, so later position changes do not
        // reload the list.
        if(lat<=0 || lng <=0){
            lat=aLocation.getLatitude();
            lng=aLocation.getLongitude();
            initData();
            myLocationManager.deactivate();
        }
    }

    @Override
    public void onConectOver(NetDataDecode decode, int type) {
        // Clears the loading state and stops every indicator whether the request succeeded or
        // failed.
        isLoading = false;
        x_list.stopLoadMore();
        x_list.stopRefresh();
        infoManager.end();
        if(decode.isLoadOk()){
            List<CommonDataInfo> list=decode.getList();
            if(list!=null&&list.size()>0){
                dataList.addAll(list);
                // With per_page at 10, a full page of 10 enables another pull-up load. A page of
                // 7, or an empty page, marks the end of the results.
                if(list.size()<per_page){
                    x_list.setPullLoadEnable(false);
                }else{
                    x_list.setPullLoadEnable(true);
                }
            }else{
                x_list.setPullLoadEnable(false);
            }
        }else{
            // On failure nothing is appended, and the page counter steps back to the failed page.
            page --;
        }
        refreshEmptyView(decode);
        // The adapter copies dataList, so the list shows the rows collected up to this response.
        adapter.updateListView(dataList);
    }

    /**
     * x_list的适配器
     */
    class Adapter extends BaseAdapter {
        /**
         * Holds its own copy of the rows; it changes only through updateListView, which also
         * notifies the list.
         */
        private List<CommonDataInfo> list = new ArrayList<CommonDataInfo>();

        public void updateListView(List<CommonDataInfo> inList) {
            list.clear();
            if (inList != null) {
                list.addAll(inList);
            }
            notifyDataSetChanged();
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
        public View getView(final int postion, View view, ViewGroup arg2) {
            Holder holder = null;
            // Row views are recycled. Child views are looked up once, on inflation, and kept in
            // the Holder tag.
            if (view == null) {
                holder = new Holder();
                view = View.inflate(StoreListActivity.this, R.layout.ambitus_list_item_view, null);
                holder.icon = (ImageView) view.findViewById(R.id.icon);
                holder.title = (TextView) view.findViewById(R.id.title);
                holder.address = (TextView) view.findViewById(R.id.address);
                holder.price = (TextView) view.findViewById(R.id.price);
                holder.distance = (TextView) view.findViewById(R.id.distance);
                holder.click_view = view.findViewById(R.id.click_view_ambi);
                holder.unable_icon=view.findViewById(R.id.unable_icon);
                holder.preferential_view=view.findViewById(R.id.preferential_view);
                holder.img_order  =(ImageView)view.findViewById(R.id.img_order);
                view.setTag(holder);
            } else {
                holder = (Holder) view.getTag();
            }
            // When showflag is set, the order icon is hidden; its image is still assigned below.
            if(showflag){
                holder.img_order.setVisibility(View.INVISIBLE);
            }
            CommonDataInfo dataInfo = list.get(postion);
            final String bespeak=dataInfo.getString("bespeak");
            final String store_id = dataInfo.getString("store_id");
            final String store_name = dataInfo.getString("name");
            String img = dataInfo.getString("img");
            String address = dataInfo.getString("address");
            String standard = dataInfo.getString("standard");
            String dis = dataInfo.getString("dis");
            String preferential=dataInfo.getString("coupon_id");   
            String in_service=dataInfo.getString("in_service");
            if (TextUtils.isEmpty(img)) {
                holder.icon.setImageResource(R.drawable.item_icon);
            } else {
                ImageLoaderManager.getInstance().displayImage(img, holder.icon, R.drawable.item_icon, 15);
            }
            //显示优惠
            if(!"0".equals(preferential)){
            	holder.preferential_view.setVisibility(View.VISIBLE);
            }else{
            	holder.preferential_view.setVisibility(View.GONE);
            }
            //是否在服务区内
            if("1".equals(in_service)){
            	holder.unable_icon.setVisibility(View.GONE);
                if(!TextUtils.isEmpty(bespeak)&&bespeak.equals("1")){
                    holder.img_order.setImageDrawable(getResources().getDrawable(R.drawable.oder_true));
                }else if (!TextUtils.isEmpty(bespeak) && bespeak.equals("0")) {
                    holder.img_order.setImageDrawable(getResources().getDrawable(R.drawable.oder_false));
                }
            }else{
            	// Outside the service area, the store is marked unavailable, and the discount
            	// badge is hidden even if a coupon was present.
            	holder.img_order.setImageDrawable(getResources().getDrawable(R.drawable.oder_false));
            	holder.unable_icon.setVisibility(View.VISIBLE);
            	holder.preferential_view.setVisibility(View.GONE);
            }
            holder.title.setText(store_name);
            holder.address.setText(address);
            holder.distance.setText(LocationManager.getDistance(dis));
            holder.price.setText(standard);
            // A new listener is set on each bind, so a recycled row always opens the store it
            // currently shows, together with this screen's category.
            holder.click_view.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					Intent intent = new Intent();
					intent.setClass(StoreListActivity.this, CarWashDetailNewActivity.class);
					intent.putExtra("store_id", store_id);
					intent.putExtra("store_name", store_name);
					intent.putExtra("cate_id", store_type);
					startActivity(intent);
				}
			});
            return view;
        }

        class Holder {
            public ImageView icon;
            public TextView title;
            public TextView address;
            public TextView price;
            public TextView distance;
            public View click_view;
            public View unable_icon;
            public View preferential_view;
            public ImageView img_order;
        }
    }

}
