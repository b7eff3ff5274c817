/*
 * Shows insurers in a list. Each row gets the item's "insurer_name", a check mark when its
 * "user_select" flag is true, a divider hidden on the last row, and an icon picked from the name.
 * Rows are built once in onCreateViewHolder and refilled on every onBindViewHolder, so each bind
 * must set every view it changes.
 */
package com.galnelix.carwash.adpater;

import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.graphics.drawable.Drawable;
import android.widget.ImageView;
import android.widget.TextView;

import com.galnelix.carwash.R;
import com.galnelix.data.CommonDataInfo;

public class InsuranceAdapter extends BaseListAdapter<CommonDataInfo,InsuranceAdapter.ViewHolder> {

	@Override
	protected ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		View convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.insurance_item,parent,false);
		ViewHolder holder = new ViewHolder(convertView);
		holder.name = (TextView) convertView.findViewById(R.id.txt_name);
		holder.line =  convertView.findViewById(R.id.line);
		holder.imgSelect = (ImageView) convertView.findViewById(R.id.img_select);
		holder.imgIcon = (ImageView) convertView.findViewById(R.id.img_icon);
		// Keeps the icon the layout inflates with, so a bind can restore it on a recycled row that
		// showed the special icon.
		holder.defaultIcon = holder.imgIcon.getDrawable();
		return holder;
	}

	@Override
	protected void onBindViewHolder(ViewHolder viewHolder, int position) {
		CommonDataInfo dataInfo = getItem(position);
		viewHolder.name.setText(dataInfo.getString("insurer_name"));
		// The last row hides its divider; in a list of 4, only position 3 does. INVISIBLE keeps
		// the row height unchanged, and the VISIBLE branch undoes the hiding on reused views.
		if (getCount() - 1 == position) {
			viewHolder.line.setVisibility(View.INVISIBLE);
		} else {
			viewHolder.line.setVisibility(View.VISIBLE);
		}
		boolean isSelect = dataInfo.getBoolean("user_select");
		if (isSelect) {
			viewHolder.imgSelect.setImageResource(R.drawable.icon_select);
		} else {
			// Resource id 0 clears the image, so unselected rows show no mark.
			viewHolder.imgSelect.setImageResource(0);
		}
		String name = dataInfo.getString("insurer_name");
		// The icon changes only when the name contains the fixed substring. Otherwise the row
		// shows the layout's default icon.
		viewHolder.imgIcon.setImageDrawable(viewHolder.defaultIcon);
		if (!TextUtils.isEmpty(name)) {
			if (name.contains("中国人保车辆")) {
				viewHolder.imgIcon.setImageResource(R.drawable.insurance_company_2);
			}
		}
	}

	class ViewHolder extends BaseListAdapter.ViewHolder {
		TextView name;
		ImageView imgIcon;
		Drawable defaultIcon;
		ImageView imgSelect;
		View line;
		public ViewHolder(View itemView) {
			super(itemView);
		}
	}

}
