/*
 * Loads a paged list of image records from the server and shows each record's "img" URL as one
 * row. getMore sets isLoading and posts the page and per_page parameters, with this activity
 * passed as the callback. onConectOver clears the flag, appends any returned records to dataList,
 * updates the empty-state view and copies the list into the adapter. Refresh paths clear dataList
 * and reset page to 1 before fetching (onRefresh does so only when no request is running), while
 * pull-up loading fetches the next page. The isLoading flag allows one request at a time.
 */
package com.galnelix.carwash.activity;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.galnelix.app.ZwyContextKeeper;
import com.galnelix.base.ZwyCommon;
import com.galnelix.carwash.R;
import com.galnelix.data.CommonDataInfo;
import com.galnelix.data.NetDataDecode;
import com.galnelix.decode.EmptyInfoManager;
import com.galnelix.decode.ImageLoaderManager;
import com.galnelix.decode.TitleManager;
import com.galnelix.net.ZwyDefine;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import me.maxwin.view.XListView;

public class CarBoutiqueImageListActivity extends SuperActivity implements
		XListView.IXListViewListener {

	/**
	 * 图片列表的listview
	 */
	private XListView x_list;

	/**
	 * 图片列表的适配器
	 */
	private Adapter adapter;
	
	private EmptyInfoManager infoManager;
	
	/**
	 * 数据列表
	 */
	ArrayList<CommonDataInfo> dataList = new ArrayList<CommonDataInfo>();

	/**
	 * 用于分页获取数据
	 */
	int page;

	/**
	 * 用于分页获取数据的一页显示的数据个数
	 */
	int per_page = 10;

	/**
	 * 当前是否正在加载数据，加载数据时不能再加载更多数据
	 */
	boolean isLoading = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.car_boutique_image_list);
		ZwyContextKeeper.addActivity(this);
	}

	public void onClick(View v) {
		int id = v.getId();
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
	
	private void initData() {
		// Paired with infoManager.end in onConectOver, which runs when the request finishes.
		infoManager.start();
		page = 1;
		dataList.clear();
		getMore();
	}
	

	private void getMore() {
		// A request is already running, so this trigger is dropped. Both list indicators are
		// stopped so the list does not stay in a loading state, and a toast tells the user.
		if (isLoading) {
			x_list.stopLoadMore();
			x_list.stopRefresh();
			ZwyCommon.showToast("正在加载...");
		} else {
			isLoading = true;
			// page is advanced before the request and page - 1 is sent, so page always holds the
			// next page to ask for. Example: initData sets 1, the first call sends "1" and leaves
			// 2, and a load-more then sends "2" and leaves 3.
			page++;
			int request_code = ZwyDefine.BOUTIQUE_GET_AUTO_LIST;
			String url = ZwyDefine.getUrl(request_code);
			HashMap<String, Object> map = new HashMap<String, Object>();
			map.put("page", String.valueOf(page - 1));
			map.put("per_page",String.valueOf(per_page));
			NetDataDecode.loadDataPost(url, map, request_code, this);
		}
	}

	


	@Override
	public void onConectOver(NetDataDecode decodeData, int tag) {
		// Cleared first, whether or not the request succeeded, so the next refresh or load-more
		// can run.
		isLoading = false;
		x_list.stopLoadMore();
		x_list.stopRefresh();
		infoManager.end();
		
		if (decodeData.isLoadOk()) {// 请求数据成功了
			List<CommonDataInfo> dataListFilter = decodeData.getList();
			// A null or empty page adds nothing, so dataList keeps the earlier pages.
			if (dataListFilter != null && dataListFilter.size() > 0) {
				dataList.addAll(dataListFilter);
			}
		}
		// The empty view is decided on the merged list before the adapter receives it.
		refreshEmptyView(decodeData);
		adapter.updateListView(dataList);
	}

	@Override
	public void initTitle() {
		TitleManager manager = new TitleManager(this, 
				"图文详情", this);
		manager.HideImageViews(1);
	}

	@Override
	public void initView() {
		infoManager = new EmptyInfoManager(this, this);
		
		x_list = (XListView) findViewById(R.id.x_list);
		x_list.setXListViewListener(this);
		x_list.setDivider(null);
		// Enables pull-up loading, which reaches onLoadMore and fetches the next page.
		x_list.setPullLoadEnable(true);
		adapter=new Adapter();
		x_list.setAdapter(adapter);
		initData();
	}
	
	/**
	 * 刷新数据列表
	 */
	private void refreshData() {
		// Clears the list and restarts at page 1 without checking isLoading. If a request is
		// running, getMore only stops the indicators and shows the toast.
		dataList.clear();
		page = 1;
		infoManager.start();
		getMore();
	}

	@Override
	public void onRefresh() {
		// The reset is skipped while a request is running, so the pending answer still appends to
		// the current list and page count.
		if (!isLoading) {
			dataList.clear();
			page = 1;
		}
		getMore();
	}

	@Override
	public void onLoadMore() {
		getMore();
	}
	

	private void refreshEmptyView(NetDataDecode decodeData) {
		// The empty view is shown only while no row has been loaded. Once any row exists it is
		// hidden, whatever the last result was.
		if (dataList.size() == 0) {
			if (decodeData.isLoadOk()) {// 加载数据成功了
				infoManager.showView(true, decodeData.getMessage(), false);
			} else {// 加载数据失败了
				// On failure, a non-null list with the exact message "没有数据" gets a softer text.
				// Every other failure shows the connection error with the third argument set to
				// true.
				if (decodeData.getList() != null) {
					if (decodeData.getMessage().equals("没有数据")) {
						infoManager.showView(true, "在路上...敬请期待!", false);
					} else {
						infoManager.showView(true, "连接服务器失败！", true);
					}
				} else {
					infoManager.showView(true, "连接服务器失败！", true);
				}
				
			}
		} else {
			infoManager.showView(false, null, false);
		}
	}
	/************************************************************ 数据区 *******************************************************************/
	/************************************************************ 数据区 *******************************************************************/
	/************************************************************ 数据区 *******************************************************************/
	public class Adapter extends BaseAdapter {

		private List<CommonDataInfo> list = new ArrayList<CommonDataInfo>();

		public void updateListView(List<CommonDataInfo> list) {
			// Copies into its own list instead of keeping the caller's reference, so clearing
			// dataList leaves the rows as they are until the next update. A null argument leaves
			// the adapter empty.
			this.list.clear();
			if (list != null) {
				this.list.addAll(list);
			}
			notifyDataSetChanged();
		}

		@Override
		public int getCount() {
			return list.size();
		}

		@Override
		public Object getItem(int position) {
			// Returns the position itself, not the record; getView reads list.get(position)
			// directly.
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder viewHolder = null;
			if (convertView == null) {
				convertView = LayoutInflater.from(
						CarBoutiqueImageListActivity.this).inflate(
						R.layout.car_boutique_image_list_item, null);
				viewHolder = new ViewHolder();
				viewHolder.image_carboutique_listitem = (ImageView) convertView.findViewById(R.id.image_carboutique_listitem);
				convertView.setTag(viewHolder);
			} else {
				viewHolder = (ViewHolder) convertView.getTag();
			}
			// Each row shows the record's "img" value through the shared image loader instance.
			ImageLoaderManager.getInstance().displayImage(list.get(position).getString("img"),
					viewHolder.image_carboutique_listitem);
			return convertView;
		}

		class ViewHolder {
			ImageView image_carboutique_listitem;

		}

	}

}
