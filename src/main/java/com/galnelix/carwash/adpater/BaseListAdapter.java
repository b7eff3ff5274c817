/*
 * Backs a list view with a private copy of the data. addList and clear replace the rows and notify
 * the view; getView reuses row views through the holder stored in each row's tag. Subclasses
 * supply only holder creation and binding.
 */
package com.galnelix.carwash.adpater;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * List adapter over its own copy of the data. Subclasses create a holder for a new row and bind a
 * position to a holder; getView recycles the holders through the row's tag.
 */
public abstract class BaseListAdapter<T, VH extends BaseListAdapter.ViewHolder> extends BaseAdapter {
	private List<T> mList = new ArrayList<T>();

	/**
	 * Replaces the rows with a copy of list.
	 */
	public void addList(List<T> list) {
		// Cleared first, so a null list empties the adapter, and later changes to the caller's
		// list do not show until addList is called again.
		mList.clear();
		if (list != null) {
			mList.addAll(list);
		}
		notifyDataSetChanged();
	}

	public void clear() {
		mList.clear();
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return mList.size();
	}

	@Override
	public T getItem(int position) {
		return mList.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The id is the row index, so it changes when rows move.
		return position;
	}

	@SuppressWarnings("unchecked")
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		VH holder;
		if (convertView == null) {
			holder = onCreateViewHolder(parent, getItemViewType(position));
			convertView = holder.itemView;
			convertView.setTag(holder);
		} else {
			// A recycled row keeps the holder from the call that created it, so views are looked
			// up once per row view, not once per bind.
			holder = (VH) convertView.getTag();
		}
		onBindViewHolder(holder, position);
		return convertView;
	}

	protected abstract VH onCreateViewHolder(ViewGroup parent, int viewType);

	protected abstract void onBindViewHolder(VH holder, int position);

	public static class ViewHolder {
		public final View itemView;

		public ViewHolder(View itemView) {
			this.itemView = itemView;
		}
	}
}
