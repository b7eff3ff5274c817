/*
 * Shows a list of cities fetched from the server in a pull-to-refresh list. initData clears the
 * adapter and calls getMore, which posts a city-list request unless one is already pending.
 * onConectOver receives the result, clears the isLoading flag, replaces the adapter contents and
 * then lets refreshEmptyView choose the placeholder. Load-more paging stays disabled throughout.
 */
package com.galnelix.carwash.activity;

import android.os.Bundle;
import android.view.View;

import com.galnelix.app.ZwyContextKeeper;
import com.galnelix.base.ZwyCommon;
import com.galnelix.carwash.R;
import com.galnelix.carwash.adpater.CityAdapter;
import com.galnelix.data.CommonDataInfo;
import com.galnelix.data.NetDataDecode;
import com.galnelix.decode.EmptyInfoManager;
import com.galnelix.decode.TitleManager;
import com.galnelix.net.ZwyDefine;

import java.util.HashMap;
import java.util.List;

import me.maxwin.view.XListView;

public class SelectCityActivity extends TitleActivity implements
		XListView.IXListViewListener {
	private CityAdapter mAdapter;
	private XListView mListview;
	/**
	 * Set in getMore when a request goes out and cleared only in onConectOver, so at most one
	 * city-list request is pending at a time.
	 */
	private boolean isLoading = false;
	private EmptyInfoManager infoManager;

	@Override
	protected void onCreate(Bundle paramBundle) {
		super.onCreate(paramBundle);
		setContentView(R.layout.city);
		initData();
		ZwyContextKeeper.addActivity(this);
	}

	@Override
	public void onClick(View v) {
		super.onClick(v);
		ZwyCommon.hideInputMethod(this);
		int id = v.getId();
		switch (id) {
		case R.id.refresh_image:
			initData();
			break;
		}
	}

	@Override
	public void initTitle(TitleManager titleManager) {
		titleManager.setTitleText("选择城市");
	}

	@Override
	public void initView() {
		infoManager = new EmptyInfoManager(this, this);
		mListview = (XListView) findViewById(R.id.x_list);
		mListview.setXListViewListener(this);
		mListview.setDivider(null);
		mListview.setPullLoadEnable(false);
		mAdapter = new CityAdapter(this);
		mListview.setAdapter(mAdapter);
	}

	/**
	 * Uses infoManager and mAdapter created in initView, so initView must have run first; it
	 * empties the list before requesting.
	 */
	private void initData() {
		infoManager.start();
		mAdapter.clear();
		getMore();
	}

	private void getMore() {
		// A pull while a request is pending makes no new request; it only stops the list's
		// animations and shows a toast.
		if (isLoading) {
			mListview.stopLoadMore();
			mListview.stopRefresh();
			ZwyCommon.showToast("正在加载...");
		} else {
			isLoading = true;
			// request type of the city list
			int type = ZwyDefine.CITY_LIST;
			String url = ZwyDefine.getUrl(type);
			// The request carries no parameters.
			HashMap<String, Object> map = new HashMap<String, Object>();
			NetDataDecode.loadDataPost(url, map, type, this);
		}
	}

	/**
	 * A placeholder appears only when the list is empty: an empty but successful load shows an
	 * info message without retry, and a failed load shows an error with retry.
	 */
	private void refreshEmptyView(NetDataDecode decode) {
		if (mAdapter.getCount() == 0) {
			if (decode.isLoadOk()) {
				infoManager.showView(true, "城市列表！", false);
			} else {
				infoManager.showView(true, "连接服务器失败！", true);
			}
		} else {
			infoManager.showView(false, null, false);
		}
	}

	@Override
	public void onRefresh() {
		getMore();
	}

	@Override
	public void onLoadMore() {
		getMore();
	}

	@Override
	public void onConectOver(NetDataDecode decode, int requestType) {
		isLoading = false;
		mListview.stopLoadMore();
		mListview.stopRefresh();
		infoManager.end();
		// A failed load or a null list leaves the current rows untouched.
		if (decode.isLoadOk()) {
			List<CommonDataInfo> list = decode.getList();
			if (list != null) {
				mAdapter.clear();
				mAdapter.addList(list);
				mAdapter.notifyDataSetChanged();
				mListview.setPullLoadEnable(false);
			}
		}
		refreshEmptyView(decode);
	}

}
