/*
 * Lists store types by their "name", and tapping one opens StoreListActivity for that type. The
 * new screen receives every extra the current activity was started with, plus the type's "id" as
 * "type" and its "name" as "title".
 */
package com.galnelix.carwash.adpater;

import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.galnelix.carwash.R;
import com.galnelix.carwash.activity.StoreListActivity;
import com.galnelix.carwash.activity.SuperActivity;
import com.galnelix.data.CommonDataInfo;

public class StoreTypeAdapter extends BaseListAdapter<CommonDataInfo,StoreTypeAdapter.ViewHolder> {
	private SuperActivity mActivity  ;
	public StoreTypeAdapter(SuperActivity activity){
		mActivity = activity;
	}
	@Override
	protected ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		View convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.store_type_item,parent,false);
		ViewHolder holder = new ViewHolder(convertView);
		// Here the field named city holds the type's name text.
		holder.city = (TextView) convertView.findViewById(R.id.txt_name);
		holder.line =  convertView.findViewById(R.id.line);
		holder.btn_item =  convertView.findViewById(R.id.btn_item);
		return holder;
	}

	@Override
	protected void onBindViewHolder(ViewHolder viewHolder, int position) {
		final CommonDataInfo dataInfo = getItem(position);
		viewHolder.city.setText(dataInfo.getString("name"));
		viewHolder.btn_item.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				Intent intent = mActivity.createIntent(StoreListActivity.class);
				// The extras are copied first so the two puts below take precedence over any
				// "type" or "title" already among them.
				intent.putExtras(mActivity.getIntent().getExtras());
				intent.putExtra("type",dataInfo.getString("id"));
				intent.putExtra("title", dataInfo.getString("name"));
				mActivity.startActivity(intent);
			}
		});
	}

	class ViewHolder extends BaseListAdapter.ViewHolder {
		TextView city;
		View line;
		View btn_item;
		public ViewHolder(View itemView) {
			super(itemView);
		}
	}

}
