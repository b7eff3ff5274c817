/*
 * Lets the user pick insurers from a list fetched from the server, plus names typed into a dialog,
 * and returns the picks to the caller as one comma-joined string. initData and onRefresh clear the
 * cached rows and call getMore, which sends one GET request unless one is already pending.
 * onConectOver then rebuilds the adapter and marks each row whose name is in mList. Item clicks
 * and the dialog both edit mList and rewrite the tips line. confirm() puts the joined string in
 * the "insurance" extra and finishes with RESULT_OK.
 */
package com.galnelix.carwash.activity;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;

import com.galnelix.app.ZwyContextKeeper;
import com.galnelix.base.ZwyCommon;
import com.galnelix.carwash.R;
import com.galnelix.carwash.adpater.InsuranceAdapter;
import com.galnelix.data.CommonDataInfo;
import com.galnelix.data.NetDataDecode;
import com.galnelix.decode.EmptyInfoManager;
import com.galnelix.decode.TitleManager;
import com.galnelix.net.ZwyDefine;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import me.maxwin.view.XListView;

/**
 * 功能：选择保险公司
 **/
public class SelectInsuranceActivity extends TitleActivity implements XListView.IXListViewListener {

	private XListView mListview;
	/**
	 * Set by getMore and cleared only in onConectOver, so at most one request is in flight at a
	 * time.
	 */
	private boolean isLoading = false;
	private InsuranceAdapter mAdapter;
	private EmptyInfoManager infoManager;
	private View mBtnOther;
	private TextView mTxtTips;
	/**
	 * Holds the selected insurer names in the order they were picked, whether tapped in the list
	 * or typed in the dialog; both the tips text and the returned result are built from it.
	 */
	private ArrayList<String> mList = new ArrayList<String>();
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.insurance_list);

		initData();
		ZwyContextKeeper.addActivity(this);
	}

	@Override
	public void onClick(View v) {
		super.onClick(v);
		ZwyCommon.hideInputMethod(this);
		switch (v.getId()) {
		case R.id.refresh_image:
			// 无网络时点击刷新
			initData();
			break;
		// The right title button, labelled "确定" in initTitle, ends the screen with the current
		// selection.
		case R.id.title_right_text:
			confirm();
			break;
		default:
			break;
		}
	}

	@Override
	public void initTitle(TitleManager manager) {
		manager.setTitleText("选择保险公司");
		manager.showImageView(1);
		manager.changeText(1, "确定");
	}

	@Override
	public void initView() {

		infoManager = new EmptyInfoManager(this, this);
		mListview = (XListView) findViewById(R.id.x_list);
		mListview.setXListViewListener(this);
		mListview.setDivider(null);
		// The whole list arrives in one response, so paging stays off here and again after every
		// load.
		mListview.setPullLoadEnable(false);
		mAdapter = new InsuranceAdapter();
		mListview.setAdapter(mAdapter);
		mListview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The position passed in counts header rows, so they are subtracted before
				// indexing the adapter. For example, with one header, a tap at position 3 reads
				// item 2.
				position = position - mListview.getHeaderViewsCount();
				// 如果是加载更多，position会超过范围
				if (position < mAdapter.getCount()) {
					onListViewItemClick((CommonDataInfo) mAdapter.getItem(position));
				}
			}
		});
		
		mBtnOther = findViewById(R.id.btn_other);
		mTxtTips = (TextView)findViewById(R.id.txt_tips);
		mBtnOther.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View v) {
				final Dialog dialog=new Dialog(SelectInsuranceActivity.this,R.style.selectorDialog);
	        	dialog.setContentView(R.layout.dialog_add_insurance);
	        	final TextView info = (TextView)dialog.findViewById(R.id.txt_info);
	        	View.OnClickListener listener = new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						switch (view.getId()) {
						case R.id.btn_confirm:
							String str = info.getText().toString();
							// Blank input is ignored. A name already in mList is not checked for
							// and gets added a second time.
							if(!TextUtils.isEmpty(str)){
								mList.add(str);
								mTxtTips.setText(listToString(mList));
							}
							
							dialog.dismiss();
							break;
						case R.id.btn_cancel:
							dialog.dismiss();
							break;
						}
					}
				};
	        	dialog.findViewById(R.id.btn_confirm).setOnClickListener(listener);
	        	dialog.findViewById(R.id.btn_cancel).setOnClickListener(listener);
	        	dialog.show();
	        	
	        	// Blocks a second tap from opening another dialog; the dismiss listener turns
	        	// clicks back on however the dialog closes.
	        	v.setClickable(false);
	        	dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
					@Override
					public void onDismiss(DialogInterface dialog) {
						v.setClickable(true);
					}
				});
			}
		});
	}

	private void initData() {
		infoManager.start();
		// Dropping the cached rows first makes the next response replace the list instead of being
		// appended to the old one.
		commonDataInfoArrayList.clear();
		getMore();
	}

	private void getMore() {
		// While a request is pending, the pull animations are stopped and a toast is shown instead
		// of sending a duplicate request.
		if (isLoading) {
			mListview.stopLoadMore();
			mListview.stopRefresh();
			ZwyCommon.showToast("正在加载...");
		} else {
			isLoading = true;
			int type = ZwyDefine.INSURANCE_LIST;
			String url = ZwyDefine.getUrl(type);
			HashMap<String, Object> dataMap = new HashMap<String, Object>();
			NetDataDecode.loadDataByGet(url, dataMap, type, this);
		}
	}
	/**是否显示没有网络／没有数据的提示界面*/
	private void refreshEmptyView(NetDataDecode decode) {
		// The empty view depends only on the adapter count. An empty list after a good load shows
		// the "no list" message, and a failed load shows the connection message with the last flag
		// set to true.
		if (mAdapter.getCount() == 0) {
			if (decode.isLoadOk()) {
				infoManager.showView(true, "没有保险列表！", false);
			} else
				infoManager.showView(true, "连接服务器失败！", true);
		} else {
			//正常显示数据
			infoManager.showView(false, null, false);
		}
	}
	/**
	 * Collects rows from every response since the last clear; the adapter is refilled from this
	 * whole list, not from the newest response alone.
	 */
	ArrayList<CommonDataInfo> commonDataInfoArrayList=new ArrayList<CommonDataInfo>();
	@Override
	public void onRefresh() {
		commonDataInfoArrayList.clear();
		getMore();
	}

	@Override
	public void onLoadMore() {
		getMore();
	}

	@Override
	public void onConectOver(NetDataDecode decode, int dataType) {
		isLoading = false;
		mListview.stopLoadMore();
		mListview.stopRefresh();
		infoManager.end();
		if (decode.isLoadOk()) {
			List<CommonDataInfo> resultList = decode.getList();
			if (resultList != null) {
				// Each row's "user_select" flag is recomputed from mList. Picks made before a
				// refresh stay checked when their names come back, and typed names that match a
				// server name show as checked too.
				commonDataInfoArrayList.addAll(resultList);
				mAdapter.clear();
				for(CommonDataInfo info:commonDataInfoArrayList){
					if(mList.contains(info.getString("insurer_name"))){
						info.put("user_select",true);
					}else{
						info.put("user_select",false);
					}
				}
				mAdapter.addList(commonDataInfoArrayList);

				mAdapter.notifyDataSetChanged();
				mListview.setPullLoadEnable(false);
			}
		}
		//显示没有网络／没有数据的提示界面
		refreshEmptyView(decode);
	}

	/**
	 * 功能：选中或取消选中一家保险公司
	 */
	public void onListViewItemClick(final CommonDataInfo dataInfo) {
		// Toggles the row's flag and keeps mList in step, then redraws the tips line and the list.
		String name = dataInfo.getString("insurer_name");
		boolean userSelect=dataInfo.getBoolean("user_select");
		if(userSelect){
			// ArrayList.remove removes only the first matching entry, so a name added twice stays
			// selected once.
			mList.remove(name);
		}else{
			mList.add(name);
		}
		dataInfo.put("user_select",userSelect?false:true);
		mTxtTips.setText(listToString(mList));
		mAdapter.notifyDataSetChanged();
	}
	private String listToString(ArrayList<String> list) {
		// Joins the names with a comma between them and none at the ends: ["A","B"] gives "A,B",
		// and an empty list gives "".
		AtomicBoolean isFirst = new AtomicBoolean(true);
		StringBuilder stringBuilder = new StringBuilder();
		for (String info : list) {
			if (!isFirst.getAndSet(false)) {
				stringBuilder.append(",");
			}
			stringBuilder.append(info);
		}
		return stringBuilder.toString();
	}
	/**
	 * 确定
	 */
	private void confirm() {
		Intent i = new Intent();
		// The caller reads the chosen names from the "insurance" extra as the comma-joined string.
		i.putExtra("insurance", listToString(mList));
		setResult(RESULT_OK, i);
		finish();
	}
}
