/*
 * Shows the user's 4S bookings as a paged list, using the same paging steps as BaseListFragment
 * but with a fixed request type and MyBespeak4SAdapter. The first onResume loads page 0; once an
 * ORDER_4S_LIST reply arrives, later resumes only refresh the adapter. Each reply appends its
 * rows, switches load-more on or off, and the adapter is emptied and refilled with the accumulated
 * list.
 */
package com.galnelix.carwash.activity.fragment;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.galnelix.base.ZwyCommon;
import com.galnelix.carwash.R;
import com.galnelix.carwash.adpater.MyBespeak4SAdapter;
import com.galnelix.data.CommonDataInfo;
import com.galnelix.data.NetDataDecode;
import com.galnelix.decode.EmptyInfoManager;
import com.galnelix.net.ZwyDefine;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import me.maxwin.view.XListView;

public class MyBespeak4SFragment extends Fragment implements XListView.IXListViewListener, NetDataDecode.OnNetRequestListener, View.OnClickListener  {
	
	
	private Activity mActivity;
	public MyBespeak4SFragment() {
	}
	public MyBespeak4SFragment(Activity a) {
		mActivity=a;
	}
	int page;
	int per_page=10;
	private ArrayList<CommonDataInfo> dataList=new ArrayList<CommonDataInfo>();
	private XListView x_list;
	/**
	 * Cleared by the first matching reply, success or failure, after which resuming no longer
	 * reloads.
	 */
	private boolean isNeedRefresh=true;
	/**
	 * Set in getMore and cleared only in onConectOver, allowing one request at a time.
	 */
	boolean isLoading=false;
	private MyBespeak4SAdapter mAdapter;
	private EmptyInfoManager infoManager;
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view=inflater.inflate(R.layout.my_beapsek_4s_view, container, false);
		initView(view);
		return view;
	}
	@Override
	public void onResume() {
		super.onResume();
		if(isNeedRefresh){
		initData(); 
		}
		if (mAdapter != null) {
			mAdapter.notifyDataSetChanged();
		}
	}
	
	@Override
	public void onClick(View v) {
		int id = v.getId();
		switch (id) {
		case R.id.refresh_image:
			refreshData();
			break;
		}
	}
	public void initView(View rootView) {
		infoManager=new EmptyInfoManager(rootView, this);
		// The loading state is shown here, so initData does not need to start it.
		infoManager.start();
		x_list=(XListView) rootView.findViewById(R.id.x_list);
		x_list.setXListViewListener(this);
		x_list.setDivider(null);
		x_list.setPullLoadEnable(false);
		mAdapter = new MyBespeak4SAdapter();
		x_list.setAdapter(mAdapter);
		
	}
	private void initData() {
		page = 0;
		dataList.clear();
		getMore();
	}
	private void getMore() {
		// A second request is refused while one is pending; only the spinners stop and a toast
		// appears.
		if(isLoading){
			x_list.stopLoadMore();
			x_list.stopRefresh();
			ZwyCommon.showToast("正在加载...");
			return;
		}
		

			isLoading=true;
			page++;
			int type=ZwyDefine.ORDER_4S_LIST;
			

			String url = ZwyDefine.getUrl(type);

			HashMap<String, Object> dataMap = new HashMap<String, Object>();
			// After page++ from 0 this sends "0", so the server index is zero-based.
			dataMap.put("page", (page - 1) + "");
			dataMap.put("per_page", per_page + "");
			NetDataDecode.loadDataPost(url, dataMap, type, this);
		
		
		
	}
	private void refreshEmptyView(NetDataDecode decode) {
		if(dataList.size()==0){
			if(decode.isLoadOk()){
				infoManager.showView(true, "暂时没有预约，赶快去预约吧", false);
			}else {
				infoManager.showView(true, "连接服务器失败！", true);
			}
		}else {
			infoManager.showView(false, null, false);
		}
		
	}
	/**
	 * Shows the loading state again before the reload, unlike initData.
	 */
	private void refreshData() {
		infoManager.start();
		dataList.clear();
		page = 0;
		getMore();
	}
	@Override
	public void onRefresh() {
		// The reset is skipped while loading, so a pending page is not discarded.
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
	public void onConectOver(NetDataDecode decode, int connect_type) {
		// Replies of any other type are ignored.
		if (connect_type == ZwyDefine.ORDER_4S_LIST) {
			isNeedRefresh=false;
			isLoading=false;
			x_list.stopLoadMore();
			x_list.stopRefresh();
			infoManager.end();
			if (decode.isLoadOk()) {
				List<CommonDataInfo> dataList2 = decode.getList();
				if(dataList2!=null&&dataList2.size()>0){
					dataList.addAll(dataList2);
					// With per_page 10, 10 rows keep load-more on and 4 rows turn it off.
					if(dataList2.size()<per_page){
						x_list.setPullLoadEnable(false);
					}else{
						x_list.setPullLoadEnable(true);
					}
				}else{
					x_list.setPullLoadEnable(false);
				}
			}else{
				// Undoes the increment in getMore so the same page is requested again.
				page--;
			}
			refreshEmptyView(decode);
			// The adapter is emptied first and then given the full accumulated list.
			mAdapter.clear();
			mAdapter.addList(dataList);
			mAdapter.notifyDataSetChanged();
		}
		
	}
	
	
}
