/*
 * Lists system messages through BaseListFragment, which this class configures with its empty-state
 * text, its adapter and the message-list request type. Each row reuses the needs item layout,
 * showing the message text and date in grey, and a click passes the message id to onClick(String).
 * dataFormat is called on each item just before its fields are read.
 */
package com.galnelix.carwash.activity.fragment;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.galnelix.carwash.R;
import com.galnelix.carwash.adpater.BaseListAdapter;
import com.galnelix.data.CommonDataInfo;
import com.galnelix.net.ZwyDefine;

/**
 * 系统消息
 */
public class MySystemMessageFragment extends BaseListFragment{
	
	public MySystemMessageFragment(Activity activity) {
		super(activity);
	}

	@Override
	public String getEmptyText() {
		return "您还没有新消息！";
	}

	@Override
	public BaseListAdapter getAdapter() {
		return new MyAdapter();
	}
	
	@Override
	public int getUrlType() {
		return ZwyDefine.MY_MESSAGE_LIST;
	}
	
	public void dataFormat(CommonDataInfo dataInfo) {
		
	}

	public void onClick(String id) {
		
	}
	
	
	public class MyAdapter extends BaseListAdapter<CommonDataInfo, MyAdapter.ViewHolder> {

		@Override
		protected ViewHolder onCreateViewHolder(ViewGroup parent, int position) {
			 // Only title, time and click_view are looked up; other views in the shared layout
			 // keep their inflated state.
			 View view = mLayoutInflater.inflate(R.layout.my_needs_runing_item_view, parent, false);
			 ViewHolder viewHolder = new ViewHolder(view);
			 viewHolder.title=(TextView) view.findViewById(R.id.title);
			 viewHolder.time=(TextView) view.findViewById(R.id.time);
			 viewHolder.click_view=view.findViewById(R.id.click_view);
			return viewHolder;
		}
		
		@Override
		protected void onBindViewHolder(ViewHolder viewHolder, int postion) {
			CommonDataInfo dataInfo=(CommonDataInfo) getItem(postion);
			dataFormat(dataInfo);
			
			final String message=dataInfo.getString("message");//消息
			final String date_recorded=dataInfo.getString("date_recorded");//日期
			final String id=dataInfo.getString("id");//消息id
			
			viewHolder.time.setText(date_recorded);
			viewHolder.title.setText(message);//文字
			
			//默认
			viewHolder.title.setTextColor(mActivity.getResources().getColor(R.color.color_deep_grey));
			viewHolder.time.setTextColor(mActivity.getResources().getColor(R.color.color_deep_grey));
			
			// A new listener on each bind captures this row's id, so a recycled view never reports
			// the previous row's id.
			viewHolder.click_view.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					MySystemMessageFragment.this.onClick(id);
				}
			});
			
		}
		
		class ViewHolder extends BaseListAdapter.ViewHolder {

			public ViewHolder(View itemView) {
				super(itemView);
			}
			
			public TextView title;
			public TextView time;
			public View click_view;
		}
	}
	
}
