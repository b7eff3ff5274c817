/*
 * Fills list rows for records with four text fields read from each item: "store_name" as the
 * title, "order_type", "msg_left" and "date_recorded". The divider under a row is hidden only on
 * the last row. Views are looked up once per row in onCreateViewHolder and reused across binds.
 */
package com.galnelix.carwash.adpater;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.galnelix.carwash.R;
import com.galnelix.data.CommonDataInfo;

public class MyBespeak4SAdapter extends BaseListAdapter<CommonDataInfo,MyBespeak4SAdapter.ViewHolder> {

	@Override
	protected ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		View convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.my_bespeak_4s_item_view,parent,false);
		ViewHolder holder = new ViewHolder(convertView);
		holder.title = (TextView) convertView.findViewById(R.id.txt_title);
		holder.type = (TextView) convertView.findViewById(R.id.txt_type);
		holder.message =  (TextView) convertView.findViewById(R.id.txt_message);
		holder.date = (TextView) convertView.findViewById(R.id.txt_date);
		// The divider stays a plain View because only its visibility is changed.
		holder.line =  convertView.findViewById(R.id.line);

		return holder;
	}

	@Override
	protected void onBindViewHolder(ViewHolder viewHolder, int position) {
		CommonDataInfo dataInfo = getItem(position);
		String msg_left = dataInfo.getString("msg_left");
		String order_type = dataInfo.getString("order_type");
		String date_recorded = dataInfo.getString("date_recorded");
		String store_name = dataInfo.getString("store_name");
		viewHolder.title.setText(store_name);
		viewHolder.type.setText(order_type);
		viewHolder.message.setText(msg_left);
		viewHolder.date.setText(date_recorded);

		// Both states must be set because views are reused. A row that was last and is later bound
		// to a middle position needs its divider back. With 3 items, only position 2 hides it.
		if (position == getCount() - 1) {
			viewHolder.line.setVisibility(View.INVISIBLE);
		} else {
			viewHolder.line.setVisibility(View.VISIBLE);
		}
	}

	class ViewHolder extends BaseListAdapter.ViewHolder {
		TextView title;
		TextView type;
		TextView message;
		TextView date;
		View line;
		public ViewHolder(View itemView) {
			super(itemView);
		}
	}

}
