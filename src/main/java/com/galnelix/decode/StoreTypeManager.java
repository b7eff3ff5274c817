/*
 * Shows a fixed list of service categories in list_view under store_type_view and reports the
 * tapped entry to an OnTypeClickListener. The constructor fills dataList with six hard-coded
 * entries, then binds an adapter that copies them. show, hide and isShowing only toggle the list's
 * visibility.
 */
package com.galnelix.decode;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.galnelix.base.ZwyLog;
import com.galnelix.carwash.R;
import com.galnelix.data.CommonDataInfo;

import java.util.ArrayList;
import java.util.List;

public class StoreTypeManager {
	
	
	Adaper adapter;
	ListView list_view;
	List<CommonDataInfo> dataList = new ArrayList<CommonDataInfo>();
	Activity activity;
	OnTypeClickListener listener;
	
	public StoreTypeManager(Activity activity,OnTypeClickListener listener) {
		this.activity = activity;
		this.listener = listener;
		// initData has to run first, because initView hands dataList to the adapter only once.
		initData();
		initView();
	}

	private void initView() {
		adapter = new Adaper();
		list_view = (ListView) activity.findViewById(R.id.store_type_view).findViewById(R.id.list_view);
		list_view.setAdapter(adapter);
		adapter.updateListView(dataList);
	}

	private void initData(){
		// Each entry has type_id, type_title and type_show. Rows display only type_show, while the
		// listener receives the whole entry.
		CommonDataInfo dataInfo = new CommonDataInfo();
		dataInfo.put("type_id", "");
		dataInfo.put("type_title", "普通洗车");
		dataInfo.put("type_show", "普通洗车");
		dataList.add(dataInfo);
		
		dataInfo = new CommonDataInfo();
		dataInfo.put("type_id", "精洗、打蜡");
		dataInfo.put("type_title", "精洗 打蜡");
		dataInfo.put("type_show", "精洗 打蜡");
		dataList.add(dataInfo);

		dataInfo = new CommonDataInfo();
		dataInfo.put("type_id", "贴膜封釉、底盘装甲、隐形车衣");
		dataInfo.put("type_title", "美容装饰");
		dataInfo.put("type_show", "贴膜封釉 底盘装甲 隐形车衣");
		dataList.add(dataInfo);
		
		dataInfo = new CommonDataInfo();
		dataInfo.put("type_id", "维修保养");
		dataInfo.put("type_title", "维修保养");
		dataInfo.put("type_show", "维修保养");
		dataList.add(dataInfo);
		
		dataInfo = new CommonDataInfo();
		dataInfo.put("type_id", "换补轮胎");
		dataInfo.put("type_title", "换补轮胎");
		dataInfo.put("type_show", "换补轮胎");
		dataList.add(dataInfo);
		
		dataInfo = new CommonDataInfo();
		dataInfo.put("type_id", "其他服务");
		dataInfo.put("type_title", "其他服务");
		dataInfo.put("type_show", "其他服务");
		dataList.add(dataInfo);
		
	}
	
	class Adaper extends BaseAdapter{
		List<CommonDataInfo> childList = new ArrayList<CommonDataInfo>();

		/**
		 * 更新数据
		 */
		public void updateListView(List<CommonDataInfo> list) {
			// childList is the adapter's own copy, so later edits to dataList don't show until
			// updateListView runs again. A null list just clears the rows.
			childList.clear();
			if (list != null) {
				childList.addAll(list);
			}
			notifyDataSetChanged();
		}

		@Override
		public int getCount() {
			return childList.size();
		}

		@Override
		public Object getItem(int position) {
			return childList.get(position);
		}

		@Override
		public long getItemId(int position) {
			// Every row reports id 0, so ids cannot tell rows apart; getItem returns the actual
			// entry.
			return 0l;
		}

		@Override
		public View getView(int postion, View view, ViewGroup parent) {
			Hodler hodler;
			// 生成界面缓存
			if (view == null) {
				hodler = new Hodler();
				view = View.inflate(activity, R.layout.type_child_view_item,
						null);
				hodler.childText = (TextView) view.findViewById(R.id.model_name);
				hodler.click_view = view.findViewById(R.id.click_view);
				view.setTag(hodler);
			} else {
				hodler = (Hodler) view.getTag();
			}
			
			
			final CommonDataInfo info = childList.get(postion);
			String type_show = info.getString("type_show");
			hodler.childText.setText(type_show);
			// The listener is replaced on every bind, so a recycled row reports the entry it now
			// shows rather than the one it was created for.
			hodler.click_view.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					if(listener!=null){
						listener.onClick(info);
					}
				}
			});

			return view;
		}

		class Hodler {
			TextView childText;
			View click_view;
		}
	}
	
	public boolean isShowing(){
		// Both INVISIBLE and GONE count as not showing.
		return list_view.getVisibility() == View.VISIBLE;
	}
	
	public void show(){
		ZwyLog.i("test", "show  show");
		list_view.setVisibility(View.VISIBLE);
	}
	
	
	public void hide(){
		list_view.setVisibility(View.GONE);
	}
	
	public interface OnTypeClickListener{
		public void onClick(CommonDataInfo info);
	}
	
}
