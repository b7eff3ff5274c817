/*
 * Shows a paged list of completed evaluations, ten per page, fetched by POST into an XListView
 * with pull-to-refresh and load-more. initView wires the list and adapter and starts the first
 * load. getMore sends each request. onConectOver, the network callback, appends the results,
 * decides whether more pages may be loaded and picks the empty-state message. page, dataList and
 * isLoading are shared by these methods, and isLoading refuses a second request until the callback
 * clears it.
 */
package com.galnelix.carwash.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.galnelix.app.ZwyContextKeeper;
import com.galnelix.base.ZwyCommon;
import com.galnelix.carwash.R;
import com.galnelix.data.CommonDataInfo;
import com.galnelix.data.NetDataDecode;
import com.galnelix.decode.EmptyInfoManager;
import com.galnelix.net.ZwyDefine;
import com.galnelix.utils.UpdateState;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import me.maxwin.view.XListView;

public class CompleteEvalucationFragment extends Fragment implements XListView.IXListViewListener,View.OnClickListener,NetDataDecode.OnNetRequestListener{	
	private View view;
	private XListView x_list;
	Adapter adapter;
	ArrayList<CommonDataInfo> dataList = new ArrayList<CommonDataInfo>();
	/**
	 * After each request, page is one more than the page number sent; a failed response decrements
	 * it back.
	 */
	int page;
	int per_page = 10;
	boolean isLoading = false;
	private EmptyInfoManager infoManager;
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		view = inflater.inflate(R.layout.tradcenter_my_evaluation_list, container,false);
		initView();
		ZwyContextKeeper.addFragment(this);
		return view;
	}
	public void initView() {
		infoManager = new EmptyInfoManager(view, this);
		infoManager.start();
		x_list=(XListView) view.findViewById(R.id.x_list);
		x_list.setXListViewListener(this);
		x_list.setDivider(null);
		x_list.setPullLoadEnable(false);
		adapter = new Adapter();
		x_list.setAdapter(adapter);
		// onResume runs after onCreateView, so clearing the flag here keeps it from starting a
		// second load on top of initData's.
		UpdateState.evalucationCompeleteFlag = false;
		initData();
	}
	private void initData() {		
		// Starting at 1 means getMore sends page "1" first and leaves page at 2.
		page = 1;
		dataList.clear();
		getMore();
	}
	private void getMore() {
		// While a request is in flight, a second pull only stops the spinners and shows a toast;
		// nothing is queued.
		if(isLoading)
		{
			x_list.stopLoadMore();
			x_list.stopRefresh();
			ZwyCommon.showToast("正在加载...");
		}
		else
		{
			isLoading = true;
			page++;
			String url = ZwyDefine.getUrl(ZwyDefine.TRADING_COMPLETE_EVALUCATION);
			HashMap<String,Object> dataMap = new HashMap<String, Object>();
			// The page sent is the value before the increment, e.g. "3" once two pages have
			// loaded.
			dataMap.put("page", page -1+"");
			dataMap.put("per_page", per_page+"");		
			NetDataDecode.loadDataPost(url,dataMap,ZwyDefine.ORDER_LIST,this);	
		}
	}
	@Override
	public void onResume() {		
		super.onResume();
		if (UpdateState.evalucationCompeleteFlag) {
			UpdateState.evalucationCompeleteFlag = false;
			initData();
		}
	}
	private void refreshEmptyView(NetDataDecode decode) {
		if(dataList.size() == 0)
		{
			if(decode.isLoadOk())
			{
				infoManager.showView(true, "暂无已评价", false);
			}
			else
			{
				infoManager.showView(true, "连接服务器失败！", true);
			}
		}
		else
		{
			infoManager.showView(false, null, false);
		}
	}
	private void refreshData() {	
		dataList.clear();
		page = 1;
		infoManager.start();
		getMore();
	}
	@Override
	public void onRefresh() {		
		// A refresh during a load keeps the current list and page, and getMore then only reports
		// the load in progress.
		if(!isLoading)
		{
			dataList.clear();
			page = 1;
		}
		getMore();
	}
	@Override
	public void onLoadMore() {
		getMore();
	}
	@Override
	public void onConectOver(NetDataDecode decode, int type) {
		// Flags and spinners are reset first so the list can be pulled again whatever the outcome.
		isLoading = false;
		x_list.stopLoadMore();
		x_list.stopRefresh();
		infoManager.end();
		if(decode.isLoadOk())
		{
			List<CommonDataInfo> resultList = decode.getList();
			if(resultList!=null&&resultList.size()>0)
			{
				dataList.addAll(resultList);
				// A short page, e.g. 7 rows of 10, is taken as the last one, so load-more is
				// turned off.
				if(resultList.size() < per_page)
				{
					x_list.setPullLoadEnable(false);
				}
				else
				{
					x_list.setPullLoadEnable(true);
				}
			}
			else
			{
				x_list.setPullLoadEnable(false);				
			}
		}
		else
		{
			page--;			
		}	
		refreshEmptyView(decode);
		// The adapter copies dataList into its own list, so changes to dataList show only after
		// another update call.
		adapter.updateListView(dataList);
	}
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.refresh_image:
			refreshData();
			break;
		default:
			break;
		}
	}
	
	public class Adapter extends BaseAdapter {

		private List<CommonDataInfo> list = new ArrayList<CommonDataInfo>();
		public void updateListView(List<CommonDataInfo> list) {
			this.list.clear();			
			if(list != null)
			{
				this.list.addAll(list);		
			}
			this.notifyDataSetChanged();
		}

		@Override
		public int getCount() {
			return list.size();
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View view, ViewGroup parent) {
			ViewHolder holder;
			// New rows look up their four text views once and keep them in a ViewHolder tag for
			// reuse.
			if(view == null)
			{
				view = LayoutInflater.from(getActivity()).inflate(R.layout.tradcenter_my_evaluation_complete_list_item, null);
				holder = new ViewHolder();
				holder.evalucation_time = (TextView) view.findViewById(R.id.evalucation_time);	
				holder.evalucation_title = (TextView) view.findViewById(R.id.evalucation_title);	
				holder.evalucation_time_details = (TextView) view.findViewById(R.id.evalucation_time_details);
				holder.evalucation_context = (TextView) view.findViewById(R.id.evalucation_context);
				view.setTag(holder);
			}
			else
			{
				holder = (ViewHolder) view.getTag();
			}
			
			CommonDataInfo infor = list.get(position);
			
			// 加载相相应的值
			String store = infor.getString("store");
			String content = infor.getString("content");		
			String date = infor.getString("date");
			String time = infor.getString("time");		
				
			holder.evalucation_time.setText(date);
			holder.evalucation_title.setText(store);
			holder.evalucation_time_details.setText(time);
			holder.evalucation_context.setText(content);
			return view;
		}
	}
	public class ViewHolder {
		TextView evalucation_time;
		TextView evalucation_title;
		TextView evalucation_time_details;
		TextView evalucation_context;
	}
}
