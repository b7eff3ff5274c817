/*
 * Shows the signed-in user's system messages as a paged pull-to-refresh list, fetching pages of
 * per_page items by POST through NetDataDecode and appending each successful page to dataList.
 * initData, refreshData and onRefresh restart at the first page, and onLoadMore fetches the next
 * one. onConectOver handles the reply for getUrlType only: it grows dataList, turns pull-to-load
 * on or off from the page size, and shows the empty or error view. MyAdapter draws each row
 * straight from the activity's dataList. getUrlType, addParam and getEmptyText are public so
 * another class can change the endpoint, extra parameters and empty text.
 */
package com.galnelix.carwash.activity;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.galnelix.carwash.R;
import com.galnelix.data.CommonDataInfo;
import com.galnelix.data.NetDataDecode;
import com.galnelix.decode.EmptyInfoManager;
import com.galnelix.decode.TitleManager;
import com.galnelix.net.ZwyDefine;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import me.maxwin.view.XListView;

/**
 * 系统消息列表
 *
 */
public class MySystemMessageActivity extends SuperActivity implements XListView.IXListViewListener{

	private XListView x_list;
	/**
	 * Every page loaded since the last reset, in request order; the adapter's getCount, getItem
	 * and getView all read this list.
	 */
	private ArrayList<CommonDataInfo> dataList = new ArrayList<CommonDataInfo>();
	private EmptyInfoManager infoManager;//空图管理者
	private MyAdapter adapter;
	/**
	 * True until the first reply for getUrlType arrives, so onResume loads data on the first
	 * resume and afterwards only redraws the existing rows.
	 */
	private boolean isNeedRefresh = true;
	/**
	 * Page size sent to the server, and the threshold for deciding whether another page may exist.
	 */
	int per_page = 10;
	boolean isLoading = false;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.my_system_message_view);
	}

	@Override
	public void initTitle() {
		new TitleManager(this, "系统消息", this);
	}

	@Override
	public void onResume() {
		super.onResume();
		if(isNeedRefresh){
			initData();
		}
		if(adapter != null){
			adapter.notifyDataSetChanged();
		}
	}
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.refresh_image:
			refreshData();
			break;
		case R.id.title_left_text:
			this.finish();
			break;
		default:
			break;
		}
	}
	@Override
	public void initView() {
		infoManager = new EmptyInfoManager(this, this);
		infoManager.start();
		x_list = (XListView) findViewById(R.id.x_list);
		x_list.setXListViewListener(this);
		x_list.setDivider(null);
		x_list.setPullLoadEnable(false);
		adapter = new MyAdapter();
		x_list.setAdapter(adapter);
	}
	
	/**
	 * One-based count of pages requested; getMore sends page - 1, so after a reset to 0 the first
	 * request asks for page "0".
	 */
	int page;
	private void initData(){
		page = 0;
		dataList.clear();
		getMore();
	}
	/**
	 * Increments page before building the request, so onConectOver must undo the increment when
	 * the request fails.
	 */
	private void getMore(){
		page ++;
		if(getUrlType() != -1){
			String url = ZwyDefine.getUrl(getUrlType());
			HashMap<String, Object> dataMap = new HashMap<String, Object>();
			dataMap.put("page", ""+(page-1));
			dataMap.put("per_page", ""+per_page);
			addParam(dataMap);//加参数
			NetDataDecode.loadDataPost(url, dataMap, getUrlType(), this);
		}
	}
	//这个供继承使用。。。主要是加参数使用。。
	public int getUrlType() {
		return ZwyDefine.MY_MESSAGE_LIST;
	}
	/**
	 * Hook for adding request parameters; here it adds none, so only page and per_page are sent.
	 */
	public void addParam(HashMap<String, Object> dataMap) {
		
	}
	/**
	 * Text for the empty view after a successful load that returns no rows; here it is null.
	 */
	public String getEmptyText() {
		return null;
	}
	/**
	 * Decides the overlay from the total rows so far, not from the last page, so a failed
	 * load-more over existing rows still hides the overlay.
	 */
	private void refreshEmptyView(NetDataDecode decode) {
		if(dataList.size() == 0){
			//一条数据都没有时，请求成功显示空提示，否则显示失败
			if(decode.isLoadOk()){
				infoManager.showView(true, getEmptyText(), false);
			}else{
				infoManager.showView(true, "连接服务器失败！", true);
			}
		}else{
			infoManager.showView(false, null, false);
		}
	}
	
	private void refreshData(){
		infoManager.start();
		dataList.clear();
		page = 0;
		getMore();
	}
	@Override
	public void onRefresh() {
		dataList.clear();
		adapter.notifyDataSetChanged();
		page = 0;
		getMore();
	}
	@Override
	public void onLoadMore() {
		getMore();
	}
	/**
	 * Replies whose type differs from getUrlType are ignored apart from ending the loading
	 * indicator.
	 */
	@Override
	public void onConectOver(NetDataDecode decode, int type) {
		infoManager.end();
		if(type == getUrlType()){
			isNeedRefresh = false;
			isLoading = false;
			x_list.stopLoadMore();
			x_list.stopRefresh();
			if(decode.isLoadOk()){
				List<CommonDataInfo> resultList = decode.getList();
				if (resultList != null && resultList.size() > 0) {
					dataList.addAll(resultList);
					// With 25 messages, pages "0" and "1" return 10 rows each and keep
					// pull-to-load on, then page "2" returns 5 rows and turns it off.
					if(resultList.size() < per_page){
						x_list.setPullLoadEnable(false);
					}else{
						x_list.setPullLoadEnable(true);
					}
				} else {
					x_list.setPullLoadEnable(false);
				}
			}else{
				// Undoes getMore's increment so the next pull requests the same page again.
				page --;
			}
			refreshEmptyView(decode);
			adapter.updateListView(dataList);
			adapter.notifyDataSetChanged();
		}
	}
	
	public class MyAdapter extends BaseAdapter{

		private List<CommonDataInfo> list = new ArrayList<CommonDataInfo>();
		/**
		 * Keeps its own copy of the given list, but the row methods below read dataList, so the
		 * copy does not affect what is shown.
		 */
		public void updateListView(List<CommonDataInfo> list) {
			this.list.clear();
			if (list != null) {
				this.list.addAll(list);
			}
			this.notifyDataSetChanged();
		}
		@Override
		public int getCount() {
			return dataList.size();
		}

		@Override
		public Object getItem(int position) {
			return dataList.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		/**
		 * Reuses a recycled row through its ViewHolder and fills it with the message text and its
		 * recorded date.
		 */
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder = null;
			if(convertView == null){
				holder = new ViewHolder();
				convertView = LayoutInflater.from(MySystemMessageActivity.this).inflate(R.layout.my_needs_runing_item_view, null);
				holder.title = (TextView) convertView.findViewById(R.id.title);
				holder.time = (TextView) convertView.findViewById(R.id.time);
				holder.click_view = convertView.findViewById(R.id.click_view);
				convertView.setTag(holder);
			}else{
				holder = (ViewHolder) convertView.getTag();
			}
			CommonDataInfo dataInfo = dataList.get(position);
			String message = dataInfo.getString("message");
			String date_recorded = dataInfo.getString("date_recorded");
			dataInfo.getString("id");
			holder.time.setText(date_recorded);
			holder.title.setText(message);
			holder.title.setTextColor(getResources().getColor(R.color.light_black2));
			holder.time.setTextColor(getResources().getColor(R.color.light_black2));
			holder.click_view.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
				}
			});
			return convertView;
		}
		class ViewHolder {
			public TextView title;
			public TextView time;
			public View click_view;
		}
	}
}
