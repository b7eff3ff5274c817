/*
 * Lists messages. Each row shows the item's "brand" text as the message, a date label, and a
 * divider that is hidden on the last row. BaseListAdapter drives creation and binding.
 */
package com.galnelix.carwash.adpater;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.galnelix.carwash.R;
import com.galnelix.data.CommonDataInfo;

public class MyMessageAdapter extends BaseListAdapter<CommonDataInfo,MyMessageAdapter.ViewHolder> {

	@Override
	protected ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		View convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.my_message_item,parent,false);
		ViewHolder holder = new ViewHolder(convertView);
		holder.message = (TextView) convertView.findViewById(R.id.txt_message);
		holder.date =  (TextView) convertView.findViewById(R.id.txt_date);
		holder.line =  convertView.findViewById(R.id.line);

		return holder;
	}

	@Override
	protected void onBindViewHolder(ViewHolder viewHolder, int position) {
		CommonDataInfo dataInfo = getItem(position);
		viewHolder.message.setText(dataInfo.getString("brand"));
		// Every row gets the same literal date text; nothing from the item is used here.
		viewHolder.date.setText("2014-11-15");
		// With a count of 1, position 0 is both first and last, so its divider is hidden.
		if (getCount() - 1 == position) {
			viewHolder.line.setVisibility(View.INVISIBLE);
		} else {
			viewHolder.line.setVisibility(View.VISIBLE);
		}
	}

	class ViewHolder extends BaseListAdapter.ViewHolder {
		TextView message;
		TextView date;
		View line;
		public ViewHolder(View itemView) {
			super(itemView);
		}
	}

}
