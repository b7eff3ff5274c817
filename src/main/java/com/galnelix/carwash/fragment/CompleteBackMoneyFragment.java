/*
 * Shows a paged, pull-to-refresh list of refund records from the refund-list interface, with the
 * delete bar kept hidden. initView wires up the list and starts the loading view. onResume,
 * onRefresh and refreshData reset to the first page and call getMore, which posts the request, and
 * onConectOver appends the results and refreshes the adapter. An isLoading flag, set in getMore
 * and cleared in onConectOver, stops a second request from being sent while one is outstanding.
 * The page counter is raised before each request, sent as page-1, and lowered again after a failed
 * response.
 */
package com.galnelix.carwash.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.galnelix.app.ZwyContextKeeper;
import com.galnelix.base.ZwyCommon;
import com.galnelix.carwash.R;
import com.galnelix.data.CommonDataInfo;
import com.galnelix.data.NetDataDecode;
import com.galnelix.decode.EmptyInfoManager;
import com.galnelix.net.ZwyDefine;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import me.maxwin.view.XListView;

/*
 * 退款完成列表页面
 */
public class CompleteBackMoneyFragment extends Fragment implements XListView.IXListViewListener, View.OnClickListener, NetDataDecode.OnNetRequestListener{
	
	private View view;
	
	private RelativeLayout relative_delete;
	
	private XListView x_list;
    
	private EmptyInfoManager infoManager;
	
	ArrayList<CommonDataInfo> dataList = new ArrayList<CommonDataInfo>();
	
	int page;
	
	int per_page = 10;
	
	Adapter adapter;
	
	/**
	 * True from the moment getMore sends a request until onConectOver handles its response;
	 * getMore and onRefresh both refuse to start another request while it is set.
	 */
	boolean isLoading = false;
	
	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState) 
    {
    	view = inflater.inflate(R.layout.tradcenter_my_pay_list, container, false);
    	initView();
    	//将Fragment加入上下文
    	ZwyContextKeeper.addFragment(this);
		return view;
    }
	
	public void initView() 
	{									
		
		relative_delete = (RelativeLayout) view.findViewById(R.id.relative_delete);
		// This fragment never makes the delete bar visible again.
		relative_delete.setVisibility(View.GONE);
		
		infoManager = new EmptyInfoManager(view, this);
		
     	TextView delete = (TextView) view.findViewById(R.id.delete);
		delete.setOnClickListener(this);
		
		// The loading view is started here and in refreshData only; reloads from onResume or
		// pull-to-refresh do not restart it.
		infoManager.start();
		
		x_list = (XListView) view.findViewById(R.id.x_list);
		x_list.setXListViewListener(this);
		x_list.setDivider(null);
		x_list.setPullLoadEnable(false);
		adapter = new Adapter();
		x_list.setAdapter(adapter);
		
	}    
	
	@Override
	public void onResume() 
	{
		super.onResume();
		// Reloads from page one on every resume, including the first, so the initial request is
		// sent here rather than in onCreateView.
		initData();
	}
	  
		/* 初始化数据 */
		private void initData()
		{
	        page = 1;
	    	dataList.clear();
			getMore();
		}
	    
	    
		 /** 加载退款记录 */
		private void getMore() {
			// While a request is in flight the new one is dropped: the spinners are stopped, a
			// toast is shown, and page is left unchanged.
			if (isLoading) {
				x_list.stopLoadMore();
				x_list.stopRefresh();
				ZwyCommon.showToast("正在加载...");
				return;
			}
			isLoading = true;
			page ++;

			String url = ZwyDefine.getUrl(ZwyDefine.REFUND_GET_REFUND_LIST);

			HashMap<String, Object> dataMap = new HashMap<String, Object>();

			// After a reset, page 1 becomes 2 and "1" is sent; a failed response lowers page back
			// to 1.
			dataMap.put("page", page-1+"");
			dataMap.put("per_page", per_page+"");

			NetDataDecode.loadDataPost(url, dataMap,
					ZwyDefine.REFUND_GET_REFUND_LIST, this);
		}
		
		
		/** 根据加载结果刷新空页面 */
		private void refreshEmptyView(NetDataDecode decode) 
		{
			if (dataList.size() == 0) {
				// 列表无数据
				if (decode.isLoadOk()) {
					infoManager.showView(true, "暂无退款记录", false);
				} else {
					infoManager.showView(true, "连接服务器失败！", true);
				}
			} else {
				infoManager.showView(false, null, false);
			}
		}
		
		
		private void refreshData() {
			dataList.clear();
			page = 1;
			infoManager.start();
			getMore();
		}
		
		 /** 下拉刷新 */
	    @Override
		public void onRefresh() 
		{
			// isLoading is checked before clearing, so a refresh during a load keeps the current
			// list instead of emptying it.
			if (isLoading) {
				x_list.stopRefresh();
				ZwyCommon.showToast("正在加载...");
				return;
			}
			dataList.clear();
			page = 1;
			getMore();
		}

		/** 加载更多 */
		@Override
		public void onLoadMore() 
		{   
			getMore();
		}
		  
		/** 解析数据结果 */
		@Override
		public void onConectOver(NetDataDecode decode, int interfaceCode) 
		{
			// Cleared first so the next getMore can send again, even when this response failed.
			isLoading = false;
			x_list.stopLoadMore();
			x_list.stopRefresh();
			infoManager.end();
			if (decode.isLoadOk()) 
			{
				List<CommonDataInfo> resultList = decode.getList();
				if (resultList != null && resultList.size() > 0) {
					dataList.addAll(resultList);
					// A short page, for example 4 of 10, turns pull-to-load off; a full page of 10
					// leaves it on.
					if (resultList.size() < per_page) {
						x_list.setPullLoadEnable(false);
					} else {
						x_list.setPullLoadEnable(true);
					}
				} else {
					x_list.setPullLoadEnable(false);
				}
			} else {
				// 请求失败
				page --;
			}
			// The check uses the total list size, so a failed load-more keeps earlier rows and
			// hides the empty view.
			refreshEmptyView(decode);
			adapter.updateListView(dataList);
		}
		

	@Override
	public void onClick(View v) 
	{
		// title_left_text finishes the host activity; refresh_image restarts from page one with
		// the loading view shown.
		switch (v.getId()) {
		case R.id.title_left_text:
			getActivity().finish();
			break;
		case R.id.refresh_image:// 刷新
			refreshData();
			break;

		default:
			break;
		}
	}
	
	   
	public class Adapter extends BaseAdapter
	{

		/**
		 * The adapter's own copy of the rows, replaced as a whole by updateListView after each
		 * response.
		 */
		private List<CommonDataInfo> list = new ArrayList<CommonDataInfo>();

		public void updateListView(List<CommonDataInfo> list)
		{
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
			return position;		
						
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			if (convertView == null) {
				convertView = LayoutInflater.from(getActivity()).inflate(R.layout.refunded_list_items, null);
				holder = new ViewHolder(); 
				
				holder.click_views = (LinearLayout) convertView.findViewById(R.id.click_views);
				
				holder.checkbox = (CheckBox) convertView.findViewById(R.id.checkbox);
				
				holder.service_type = (TextView) convertView.findViewById(R.id.service_type);
				
				holder.store_name = (TextView) convertView.findViewById(R.id.store_name);
				
				holder.context_name = (TextView) convertView.findViewById(R.id.context_name);

				holder.price = (TextView) convertView.findViewById(R.id.price);
				
				holder.three_line = (TextView) convertView.findViewById(R.id.three_line);
				
				holder.myspace = (TextView) convertView.findViewById(R.id.myspace);
				
				holder.date_refund = (TextView) convertView.findViewById(R.id.date_refund);
				
				
				
				
				 convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			
			// Each row shows service type, store, service name, money followed by 元, and update
			// time; the checkbox, three_line and myspace views are looked up but not set here.
			CommonDataInfo infor = list.get(position);
		
			
			String server_type = infor.getString("servce_type");
			holder.service_type.setText(server_type);
			
			String store_name = infor.getString("store_name");
			holder.store_name.setText(store_name);
			
			String servce_name = infor.getString("servce_name");
			holder.context_name.setText(servce_name);
			
			String money = infor.getString("money");
			holder.price.setText(money+"元");
			
			
			
			String update_time = infor.getString("update_time");
			holder.date_refund.setText(update_time);
			
			
			return convertView;

		}

	}
	public class ViewHolder 
	{
		LinearLayout click_views;//点击事件
		
		CheckBox checkbox;//选择框
		
		TextView service_type;//服务类型
		
		TextView store_name;//门店名称
		
		TextView context_name;//内容
		
		TextView price;//价格
		
		TextView three_line;
		
		TextView myspace;
		
		TextView date_refund;//退款更新时间
	}
}
