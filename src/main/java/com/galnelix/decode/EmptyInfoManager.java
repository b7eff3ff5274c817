/*
 * Switches one screen among three states by visibility: a loading view, a refresh view showing a
 * message and an optional retry image, and the real content view. start shows loading and hides
 * the other two. end only hides loading, so a showView call is still needed afterwards to reveal
 * either the content or the empty state.
 */
package com.galnelix.decode;

import android.app.Activity;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.galnelix.carwash.R;

public class EmptyInfoManager {

	View loading_view;
	View refresh_view;
	ImageView refresh_image;
	TextView notification_text;
	View content_view;

	TextView loading_text;

	/**
	 * Looks views up in the Activity's own content. Only refresh_image is used without a null
	 * check, so the layout must contain it. Any other view may be missing, and the methods below
	 * then skip it. A null Activity leaves every field null and makes every method a no-op.
	 */
	public EmptyInfoManager(Activity activity, View.OnClickListener listener) {
		if (activity != null) {
			loading_view = activity.findViewById(R.id.loading_view);
			refresh_view = activity.findViewById(R.id.refresh_view);
			refresh_image = (ImageView) activity.findViewById(R.id.refresh_image);
			refresh_image.setOnClickListener(listener);
			notification_text = (TextView) activity.findViewById(R.id.notification_text);
			content_view = activity.findViewById(R.id.content_view);
			loading_text = (TextView) activity.findViewById(R.id.loading_text);
		}
	}

	/**
	 * Same lookup, but within a given root view. The same requirement that refresh_image exists
	 * applies here.
	 */
	public EmptyInfoManager(View aContentView, View.OnClickListener listener) {
		if (aContentView != null) {
			loading_view = aContentView.findViewById(R.id.loading_view);
			refresh_view = aContentView.findViewById(R.id.refresh_view);
			refresh_image = (ImageView) aContentView
					.findViewById(R.id.refresh_image);
			refresh_image.setOnClickListener(listener);
			notification_text = (TextView) aContentView
					.findViewById(R.id.notification_text);
			loading_text = (TextView) aContentView.findViewById(R.id.loading_text);
			content_view = aContentView.findViewById(R.id.content_view);
		}
	}

	public void start() {
		if (loading_view != null) {
			loading_view.setVisibility(View.VISIBLE);
		}
		if (refresh_view != null) {
			refresh_view.setVisibility(View.GONE);
		}
		if (content_view != null) {
			content_view.setVisibility(View.GONE);
		}
	}

	/**
	 * Hides only the loading view. The refresh and content views keep the GONE state that start
	 * gave them until showView is called.
	 */
	public void end() {
		if (loading_view != null) {
			loading_view.setVisibility(View.GONE);
		}
		
	}
	
	/**
	 * With isShow true, the refresh view replaces the content. text replaces the message only when
	 * non-empty; otherwise the previous message stays. enable decides whether the retry image is
	 * visible. With isShow false, the content is shown and the refresh view hidden, ignoring text
	 * and enable.
	 */
	public void showView(boolean isShow,String text,boolean enable){
		if (isShow) {
			showEmptyView();
			if (notification_text != null && !TextUtils.isEmpty(text)){
				notification_text.setText(text);
			}
			if (refresh_image != null){
				if (enable){
					refresh_image.setVisibility(View.VISIBLE);
				} else {
					refresh_image.setVisibility(View.GONE);
				}
			}
		} else {
			hideEmptyView();
		}
	}

	/**
	 * Swaps only when both views exist, so a layout missing either one never shows one view
	 * without hiding the other.
	 */
	private void showEmptyView() {
		if (content_view != null && refresh_view != null) {
			content_view.setVisibility(View.GONE);
			refresh_view.setVisibility(View.VISIBLE);
		}
	}

	private void hideEmptyView() {
		if (content_view != null && refresh_view != null) {
			content_view.setVisibility(View.VISIBLE);
			refresh_view.setVisibility(View.GONE);
		}
	}
	
	public void setLoadingText(String text){
		if (loading_text != null && !TextUtils.isEmpty(text)){
			loading_text.setText(text);
		}
	}

}
