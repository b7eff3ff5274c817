/*
 * Lists cities for picking one. Each row shows the item's "city" text, and tapping a row hands
 * that city back to whatever started the hosting activity, then closes it. BaseListAdapter calls
 * onCreateViewHolder to build a row and onBindViewHolder to fill it for a position.
 */
package com.galnelix.carwash.adpater;

import android.app.Activity;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.galnelix.carwash.R;
import com.galnelix.data.CommonDataInfo;

public class CityAdapter extends BaseListAdapter<CommonDataInfo,CityAdapter.ViewHolder> {
	/**
	 * The activity that gets the result and is finished on a tap. It must be the activity that
	 * hosts this list.
	 */
	private Activity mActivity  ;
	public CityAdapter(Activity activity){
		mActivity = activity;
	}
	@Override
	protected ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		View convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.city_item,parent,false);
		ViewHolder holder = new ViewHolder(convertView);
		holder.city = (TextView) convertView.findViewById(R.id.txt_city);
		holder.line =  convertView.findViewById(R.id.line);
		holder.btn_item =  convertView.findViewById(R.id.btn_item);
		return holder;
	}

	@Override
	protected void onBindViewHolder(ViewHolder viewHolder, int position) {
		final CommonDataInfo dataInfo = getItem(position);
		viewHolder.city.setText(dataInfo.getString("city"));
		// The listener is set on every bind. It replaces the one left on a recycled view by an
		// earlier row, so a tap always reports the item bound last.
		viewHolder.btn_item.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String city = dataInfo.getString("city");
				Intent i = new Intent();
				i.putExtra("city",city);
				// The caller reads RESULT_OK with the "city" extra. Calling finish() right after
				// delivers it.
				mActivity.setResult(Activity.RESULT_OK,i);
				mActivity.finish();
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
