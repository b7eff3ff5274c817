/*
 * Abstract base for paged list fragments: a subclass supplies the adapter, the request type, extra
 * request parameters and the empty-list text. The first onResume loads page 0; once a matching
 * reply has arrived, later resumes only refresh the adapter. Replies are accepted only when their
 * type matches getUrlType, and the rows are appended, load-more is switched on or off, and the
 * accumulated list is passed to the adapter.
 */
package com.galnelix.carwash.activity.fragment;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.galnelix.app.ZwyContextKeeper;
import com.galnelix.base.ZwyCommon;
import com.galnelix.carwash.R;
import com.galnelix.carwash.adpater.BaseListAdapter;
import com.galnelix.data.CommonDataInfo;
import com.galnelix.data.NetDataDecode;
import com.galnelix.decode.EmptyInfoManager;
import com.galnelix.net.ZwyDefine;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import me.maxwin.view.XListView;

public abstract class BaseListFragment extends Fragment implements XListView.IXListViewListener, NetDataDecode.OnNetRequestListener, View.OnClickListener  {
	
	
	public Activity mActivity;
	public BaseListFragment() {
	}
	/**
	 * onAttach assigns mActivity again, so the host activity replaces whatever was passed here.
	 */
	public BaseListFragment(Activity a) {
		mActivity=a;
	}
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		mActivity=activity;
	}
	LayoutInflater mLayoutInflater;
	int page;
	int per_page=10;
	private ArrayList<CommonDataInfo> dataList=new ArrayList<CommonDataInfo>();
	private XListView x_list;
	/**
	 * Stays true until the first matching reply arrives, success or failure; after that, onResume
	 * no longer reloads.
	 */
	private boolean isNeedRefresh=true;
	boolean isLoading=false;
	private BaseListAdapter adapter;
	private EmptyInfoManager infoManager;
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		ZwyContextKeeper.addFragment(this);
		View view=inflater.inflate(R.layout.base_list, container, false);
		mLayoutInflater = LayoutInflater.from(view.getContext());
		initView(view);
		return view;
	}
	@Override
	public void onResume() {
		super.onResume();
		if(isNeedRefresh){
		initData(); 
		}
		if (adapter != null) {
			adapter.notifyDataSetChanged();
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
		// The loading state is shown as soon as the view exists, before the first request is sent.
		infoManager.start();
		x_list=(XListView) rootView.findViewById(R.id.x_list);
		x_list.setXListViewListener(this);
		x_list.setDivider(null);
		x_list.setPullLoadEnable(false);
		adapter = getAdapter();
		x_list.setAdapter(adapter);
		
	}
	/**
	 * Called once for each created view; the result becomes the list's adapter.
	 */
	public abstract BaseListAdapter getAdapter();
	private void initData() {
		page = 0;
		dataList.clear();
		getMore();
	}
	private void getMore() {
		if(isLoading){
			x_list.stopLoadMore();
			x_list.stopRefresh();
			ZwyCommon.showToast("正在加载...");
			return;
		}
		

			isLoading=true;
			page++;
			int type=getUrlType();
			if(type==-1){
				return;
			}

			String url = ZwyDefine.getUrl(type);

			HashMap<String, Object> dataMap = new HashMap<String, Object>();
			// page was advanced just before, so a reset to 0 sends index "0".
			dataMap.put("page", (page - 1) + "");
			dataMap.put("per_page", per_page + "");
			// Called after page and per_page are set, so a subclass can add keys or replace those
			// two.
			addParam(dataMap);
			NetDataDecode.loadDataPost(url, dataMap, type, this);
		
		
		
	}
	public int getUrlType(){
		return -1;
	}
	public void addParam(HashMap<String, Object> dataMap) {
		
	}
	/**
	 * Text shown when a successful reply leaves the list empty; null by default.
	 */
	public String getEmptyText(){
		return null;
	};
	private void refreshEmptyView(NetDataDecode decode) {
		if(dataList.size()==0){
			if(decode.isLoadOk()){
				infoManager.showView(true, getEmptyText(), false);
			}else {
				infoManager.showView(true, "连接服务器失败！", true);
			}
		}else {
			infoManager.showView(false, null, false);
		}
		
	}
	private void refreshData() {
		infoManager.start();
		dataList.clear();
		page = 0;
		getMore();
	}
	@Override
	public void onRefresh() {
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
		// Replies of any other request type are ignored.
		if (connect_type == getUrlType()) {
			isNeedRefresh=false;
			isLoading=false;
			x_list.stopLoadMore();
			x_list.stopRefresh();
			infoManager.end();
			if (decode.isLoadOk()) {
				List<CommonDataInfo> dataList2 = decode.getList();
				if(dataList2!=null&&dataList2.size()>0){
					dataList.addAll(dataList2);
					// With per_page 10, a full reply of 10 keeps load-more on and a shorter one
					// turns it off.
					if(dataList2.size()<per_page){
						x_list.setPullLoadEnable(false);
					}else{
						x_list.setPullLoadEnable(true);
					}
				}else{
					x_list.setPullLoadEnable(false);
				}
			}else{
				// Undoes the increment in getMore so the next load asks for the same page again.
				page--;
			}
			refreshEmptyView(decode);
			// The whole accumulated list is passed each time, not only the new rows.
			adapter.addList(dataList);
			adapter.notifyDataSetChanged();
		}
	}

	
	
}
