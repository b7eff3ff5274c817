/*
 * Shows traffic information items for one city, fetched in a single server request keyed by city
 * code. The city and code come first from the fragment arguments, falling back to built-in
 * defaults. On every resume they are replaced from TrafficActivity's static fields and the list is
 * reloaded. onConectOver swaps in the returned list on success, updates the empty or error hint,
 * and refills the adapter. Tapping a row opens the detail screen with that row's text and date.
 */
package com.galnelix.carwash.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.galnelix.app.ZwyContextKeeper;
import com.galnelix.carwash.R;
import com.galnelix.carwash.activity.TrafficActivity;
import com.galnelix.carwash.activity.TrafficDetailInfoActivity;
import com.galnelix.carwash.newFrame.SuperFragment;
import com.galnelix.data.CommonDataInfo;
import com.galnelix.data.NetDataDecode;
import com.galnelix.decode.EmptyInfoManager;
import com.galnelix.net.ZwyDefine;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class TrafficInfoFragment extends SuperFragment {

	private ListView listView_traffic_info;

	EmptyInfoManager infoManager;
	MyAdapter adapter;
	String selet = "";// 赋值用
	View view;
	public static final int requestCodes = 200;
	/**
	 * Static, so the city values are shared by every instance; onClick and onResume read them for
	 * each reload.
	 */
	public static String cityCode = "";
	public static String city = "";
	/**
	 * Replaced wholesale by each successful response; a failed load keeps the previous list.
	 */
	List<CommonDataInfo> dataList = new ArrayList<CommonDataInfo>();

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		view = inflater.inflate(R.layout.traffic_info_view_listview2, container, false);
		initView();
		initData(cityCode);
		
		ZwyContextKeeper.addFragment(this);
		return view;
	}

	@Override
	public void onClick(View v) {
		int viewId = v.getId();
		switch (viewId) {
		case R.id.refresh_image:
			initData(cityCode);
			break;
		}

	}

	/**
	 * 读取参数并初始化页面
	 */
	private void initView() {
		// getArguments() returns null when no arguments were set, so this call needs a bundle
		// supplied before the fragment is shown.
		city = getArguments().getString("city","北京");
		cityCode = getArguments().getString("cityCode","010");

		infoManager = new EmptyInfoManager(view, this);
		listView_traffic_info = (ListView) view
				.findViewById(R.id.listView_traffic_info);
		listView_traffic_info.setDivider(null);
		adapter = new MyAdapter();
		listView_traffic_info.setAdapter(adapter);
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// onResume runs after onCreateView, so on first display these values replace the argument
		// values and the list is requested again with TrafficActivity's code.
		city = TrafficActivity.city;
		cityCode = TrafficActivity.cityCode;
		initData(cityCode);
	}

	private void initData(String cityCode) {
		infoManager.start(); // 每次执行初始化方法时 消息提示框都会执行方法显示转圈
		getData(cityCode);
	}

	/**
	 * 调用网络
	 */
	private void getData(String cityCode) {
		String url = ZwyDefine.getUrl(ZwyDefine.TRAFFIC_INFOMATION);
		HashMap<String, Object> map = new HashMap<String, Object>();
		map.put("city", cityCode);
		NetDataDecode.loadDataPost(url, map, ZwyDefine.TRAFFIC_INFOMATION, this);
	}

	/**
	 * 网络访问确认
	 */
	@Override
	public void onConectOver(NetDataDecode decode, int requestCode) {
		infoManager.end();
		// On failure dataList keeps the rows from the last successful load, so the error hint
		// shows only when nothing had loaded before.
		if (decode.isLoadOk()) {
			dataList = decode.getList();
		}
		refreshEmptyView(decode);
		adapter.updateListView(dataList);
	}

	/**
	 * 确认显示结果 ListView数据为空或是未连上服务器
	 */
	private void refreshEmptyView(NetDataDecode decode) {
		if (dataList.size() == 0) {
			if (decode.isLoadOk()) {
				infoManager.showView(true, "暂时没有该城市的路况信息", false);
			} else {
				infoManager.showView(true, "连接服务器失败！", true);
			}
		} else {
			infoManager.showView(false, null, false);
		}
	}

	public class MyAdapter extends BaseAdapter {

		private List<CommonDataInfo> list = new ArrayList<CommonDataInfo>();

		public void updateListView(List<CommonDataInfo> data) {
			// Clears and refills from data; null data gives an empty list.
			list.clear();
			if (data != null) {
				list.addAll(data);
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

		class ViewHolder {
			TextView traffic_title;
			TextView traffic_time;
			
			View traffic_click_view;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			final ViewHolder mHolder;
			if (convertView == null) {
				mHolder = new ViewHolder();
				convertView = View.inflate(getActivity(),
						R.layout.traffic_info_view_item2, null);
				mHolder.traffic_title = (TextView) convertView
						.findViewById(R.id.traffic_title);
				mHolder.traffic_time = (TextView) convertView
						.findViewById(R.id.traffic_time);
				
				mHolder.traffic_click_view=convertView.findViewById(R.id.traffic_click_view);
				
				convertView.setTag(mHolder);
			} else {
				mHolder = (ViewHolder) convertView.getTag();
			}

			
			CommonDataInfo dataInfo = list.get(position);
			String infomation = dataInfo.getString("infomation");
			String date_recorded = dataInfo.getString("date_recorded");
			String title = dataInfo.getString("title");
			mHolder.traffic_title.setText(infomation);
			mHolder.traffic_time.setText(date_recorded);
			
			mHolder.traffic_click_view.setTag(position);
			mHolder.traffic_click_view.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// The position is read back from the view's tag at click time, so the handler
					// uses the index this recycled view was last bound to.
					int po =Integer.parseInt(v.getTag().toString());
					
					Intent intent = new Intent(getActivity(),
							TrafficDetailInfoActivity.class);
					CommonDataInfo dataInfo = list.get(po);

					String infomation = dataInfo.getString("infomation");
					String date_recorded = dataInfo.getString("date_recorded");
					String title = dataInfo.getString("title");
					if (title == null || title.equals("0"))
						selet = title;
					else
						selet = infomation;

					// The detail screen receives the chosen text under "selet" and the date under
					// "date_recorded".
					intent.putExtra("selet", selet);
					intent.putExtra("date_recorded", date_recorded);
					
					startActivity(intent);
				}
			});
			
			
			

			return convertView;
		}
	}
}
