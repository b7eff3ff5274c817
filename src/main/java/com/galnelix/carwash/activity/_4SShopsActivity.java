/*
 * Shows nearby 4S shops for one car brand as a paged list fetched from the server. Coordinates
 * come from the launching intent; when either is zero or negative, a location fix is requested
 * first and the first load waits for onLocationChanged. getMore posts the position, the brand, the
 * page index and the page size, and onConectOver appends the rows, switches pull-to-load-more on
 * or off, updates the empty view and copies the accumulated list into the inner adapter. The
 * isLoading flag allows one request at a time, and tapping a row opens the shop's detail screen.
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

public class _4SShopsActivity extends TitleActivity implements XListView.IXListViewListener, MyLocationManager.OnLocationSucessListener {
	
	/**
	 * Count of pages requested so far; it is reset to 0 before a fresh load.
	 */
	int page;
	/**
	 * Also the threshold for more data: a reply shorter than this means the last page was reached.
	 */
	int per_page=10;
	/**
	 * Every row loaded since the last reset; the adapter keeps its own list refilled from this
	 * one.
	 */
	ArrayList<CommonDataInfo> dataList=new ArrayList<CommonDataInfo>();
	XListView x_list;
	/**
	 * Set in getMore and cleared only in onConectOver, so a second request cannot start while one
	 * is pending.
	 */
	boolean isLoading=false;
	Adapter adapter;
	EmptyInfoManager infoManager;
	MyLocationManager myLocationManager;
	String brand_id;
	String brand;
	double lat;
	double lng;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// A missing extra yields 0, which the check below treats as "position unknown".
		lat=getIntent().getDoubleExtra("lat", 0);
		lng=getIntent().getDoubleExtra("lng", 0);
		brand_id=getIntent().getStringExtra("brand_id");
		brand=getIntent().getStringExtra("brand");
		setContentView(R.layout.shops_4s);
		myLocationManager=MyLocationManager.getInstance();
		myLocationManager.setOnLocationSucessListener(this);
		// Without usable coordinates no request is sent here; onLocationChanged starts the first
		// load instead.
		if(lat<=0||lng<=0){
			myLocationManager.activate();
		}else{
		initData(); 
		}
		
		ZwyContextKeeper.addActivity(this);
	}
	@Override
	protected void onPause() {
		super.onPause();
		// Location updates stop whenever the screen leaves the foreground.
		myLocationManager.deactivate();
	}
	@Override
	public void onClick(View v) {
		ZwyCommon.hideInputMethod(this);
		int id = v.getId();
		switch (id) {
		case R.id.title_left_text:// 返回
			finish();
			break;
		case R.id.title_right_text:
			Intent intent = createIntent(PublishNeedsImageActivity.class);
			startActivity(intent);
			
			break;
		// Reloads from the first page, with the loading state shown again.
		case R.id.refresh_image:
			initData();
			break;
		}
	}
	@Override
	public void initTitle(TitleManager mTitleManager) {
		mTitleManager.setTitleText(brand);
	}
	@Override
	public void initView() {
		infoManager=new EmptyInfoManager(this, this);
		x_list=(XListView) findViewById(R.id.x_list);
		x_list.setXListViewListener(this);
		x_list.setDivider(null);
		x_list.setPullLoadEnable(false);
		adapter = new Adapter();
		x_list.setAdapter(adapter);
		
	}
	/**
	 * Shows the loading state, then clears the list and page counter so the next request asks for
	 * the first page.
	 */
	private void initData() {
		infoManager.start();
		page = 0;
		dataList.clear();
		getMore();
	}
	private void getMore() {
		// While a request is pending, the list's spinners are stopped and a toast is shown instead
		// of sending a second request.
		if(isLoading){
			x_list.stopLoadMore();
			x_list.stopRefresh();
			ZwyCommon.showToast("正在加载...");
			return;
		}
		

			isLoading=true;
			// page is advanced first and sent as page - 1, so a reset asks for "0"; onConectOver
			// undoes this increment when the load fails.
			page++;
			int type=ZwyDefine._4S_SHOPS_LIST;
			

			String url = ZwyDefine.getUrl(type);

			HashMap<String, Object> dataMap = new HashMap<String, Object>();
			dataMap.put("lat", lat+"");
			dataMap.put("lng", lng+"");
			dataMap.put("car_brand", brand);
			dataMap.put("page", page - 1 + "");
			dataMap.put("per_page", per_page + "");
			NetDataDecode.loadDataPost(url, dataMap, type, this);
		
		
		
	}
	private void refreshEmptyView(NetDataDecode decode) {
		// The list is empty: a successful reply gets the "no shops nearby" text, a failed one the
		// connection error, the only case passing true as the third argument.
		if(dataList.size()==0){
			if(decode.isLoadOk()){
				infoManager.showView(true, "您附近还没有相关的4S店哦！", false);
			}else {
				infoManager.showView(true, "连接服务器失败！", true);
			}
		}else {
			infoManager.showView(false, null, false);
		}
		
	}
	@Override
	public void onRefresh() {
		// The reset is skipped while loading, because getMore will then only show the toast.
		if (!isLoading) {
			dataList.clear();
			page = 0;
		}
		getMore();
	}

	@Override
	public void onLoadMore() {
		getMore();
	}

	@Override
	public void onLocationChanged(AMapLocation aLocation) {
		// Only the first fix is used: once lat and lng hold positive values, later callbacks
		// change nothing, and updates are stopped.
		if(lat<=0||lng<=0){
		lat=aLocation.getLatitude();
		lng=aLocation.getLongitude();
		initData(); 	 
		myLocationManager.deactivate();
		}
	}
	/**
	 * Appends one reply's rows and decides whether more can be loaded; it does not touch the
	 * adapter. With per_page 10, 10 rows enable load-more, 7 rows disable it, and null or empty
	 * disables it too.
	 */
	public void updateAdapter(List<CommonDataInfo> dataList2) {
		if(dataList2!=null&&dataList2.size()>0){
			dataList.addAll(dataList2);
			if(dataList2.size()<per_page){
				x_list.setPullLoadEnable(false);
			}else{
				x_list.setPullLoadEnable(true);
			}
		}else{
			x_list.setPullLoadEnable(false);
		}
	}
	@Override
	public void onConectOver(NetDataDecode decode, int connect_type) {
		// Cleared first so the next pull or tap can start a new request.
		isLoading=false;
		x_list.stopLoadMore();
		x_list.stopRefresh();
		infoManager.end();
		if (decode.isLoadOk()) {
			List<CommonDataInfo> dataList2 = decode.getList();
			updateAdapter(dataList2);
		}else{
			// Example: a failed request for index 1 leaves page at 2, so it drops back to 1 and
			// the next load asks for index 1 again.
			page--;
		}
		refreshEmptyView(decode);
		// The adapter is refilled with the whole accumulated list, on failure too.
		adapter.updateListView(dataList);
	}

	class Adapter extends BaseAdapter {

		private List<CommonDataInfo> list = new ArrayList<CommonDataInfo>();

		public void updateListView(List<CommonDataInfo> list) {
			// Cleared and refilled so the rows match the given list; a null list leaves the
			// adapter empty.
			this.list.clear();
			if (list != null) {
				this.list.addAll(list);
			}
			this.notifyDataSetChanged();
		}

		@Override
		public int getCount() {
			return this.list.size();
		}

		@Override
		public Object getItem(int position) {
			return position;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int pos, View v, ViewGroup parent) {
			Holder h;
			// Rows are recycled: the view lookups run once per inflated view and are kept in its
			// tag.
			if (v == null) {
				h = new Holder();
				v= View.inflate(_4SShopsActivity.this, R.layout.shops_4s_list_item_view, null);
				h.icon=(ImageView) v.findViewById(R.id.icon);
				h.title=(TextView) v.findViewById(R.id.title);
				h.address=(TextView) v.findViewById(R.id.address);
				h.distance=(TextView) v.findViewById(R.id.distance);
				h.click_view=v.findViewById(R.id.click_view);
				
				v.setTag(h);
			} else {
				h = (Holder) v.getTag();
			}

			final CommonDataInfo dataInfo = list.get(pos);
			final String id=dataInfo.getString("id");
			final String name = dataInfo.getString("name");
			String img = dataInfo.getString("img");
			String address = dataInfo.getString("addr");
			String dis = dataInfo.getString("dis");
			// With no image URL the placeholder is set directly, because a recycled view may still
			// show another shop's picture.
			if(TextUtils.isEmpty(img)){
				h.icon.setImageResource(R.drawable.item_icon);
			}else{
				ImageLoaderManager.getInstance().displayImage(img, h.icon, R.drawable.item_icon, 15);
			}
			

			h.title.setText(name);
			h.address.setText(address);
			h.distance.setText(LocationManager.getDistanceZH(dis));
			// A new listener is set on each bind so the click carries this row's id and name, not
			// those of the view's earlier row.
			h.click_view.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					Intent intent=new Intent();
					intent.setClass(_4SShopsActivity.this,_4SShopDetailactivity.class);
					intent.putExtra("id", id);
					intent.putExtra("name", name);
					startActivity(intent);
				}
			});

			return v;
		}

		class Holder {
			
			public View click_view;
			public TextView distance;
			public TextView address;
			public TextView title;
			public ImageView icon;
			
		}

	}

	
}
