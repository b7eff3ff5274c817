/*
 * Wraps one Dialog, built from the pay_dialog_2 layout when the object is constructed and reused
 * for every show. showDialogInfo fills the title and six optional text lines, and hides any line
 * whose text is empty. showOneLine shows only an enlarged title, with both content groups hidden.
 * Either button dismisses the dialog and reports "cancel" or "ok" to the listener set through
 * setOnDialogClickListener. The constructor needs a non-null Activity: with null, init builds
 * nothing and every view field stays null.
 */
package com.galnelix.decode;

import android.app.Activity;
import android.app.Dialog;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.cjf.ui.R;

public class DialogManager2 implements View.OnClickListener {

	Activity activity;

	/**
	 * Created once in init and reused, so each show call only rewrites the texts and visibilities
	 * of the same views.
	 */
	Dialog payDialog;

	TextView title_text;

	TextView message_info1_text;
	TextView message_info1_center_text;
	TextView message_info1_detail_text;

	TextView message_info2_text;
	TextView message_info2_center_text;
	TextView message_info2_detail_text;

	View content_one;
	View content_two;

	TextView cancel_text;
	TextView sure_text;

	/**
	 * Builds the dialog immediately, so either show method can be called right after construction.
	 */
	public DialogManager2(Activity activity) {
		this.activity = activity;
		init();
	}

	/**
	 * Each of the six message lines is set GONE when its text is null or empty, so it takes no
	 * space. Otherwise it is made VISIBLE again, so a line hidden by an earlier call comes back.
	 * This method does not touch content_one, content_two or the title height, so after
	 * showOneLine those stay as showOneLine left them.
	 */
	public void showDialogInfo(String title, String message_info1,
			String message_info1_center, String message_info1_detail,
			String message_info2, String message_info2_center,
			String message_info2_detail) {
		if (TextUtils.isEmpty(title)) {
			// The app name comes from com.cjf.ui.R, while the layout and ids come from
			// com.galnelix.carwash.R.
			title_text.setText(R.string.app_name);
		} else {
			title_text.setText(title);
		}

		if (TextUtils.isEmpty(message_info1)) {
			message_info1_text.setVisibility(View.GONE);
		} else {
			message_info1_text.setVisibility(View.VISIBLE);
			message_info1_text.setText(message_info1);
		}

		if (TextUtils.isEmpty(message_info1_center)) {
			message_info1_center_text.setVisibility(View.GONE);
		} else {
			message_info1_center_text.setVisibility(View.VISIBLE);
			message_info1_center_text.setText(message_info1_center);
		}

		if (TextUtils.isEmpty(message_info1_detail)) {
			message_info1_detail_text.setVisibility(View.GONE);
		} else {
			message_info1_detail_text.setVisibility(View.VISIBLE);
			message_info1_detail_text.setText(message_info1_detail);
		}

		if (TextUtils.isEmpty(message_info2)) {
			message_info2_text.setVisibility(View.GONE);
		} else {
			message_info2_text.setVisibility(View.VISIBLE);
			message_info2_text.setText(message_info2);
		}

		if (TextUtils.isEmpty(message_info2_center)) {
			message_info2_center_text.setVisibility(View.GONE);
		} else {
			message_info2_center_text.setVisibility(View.VISIBLE);
			message_info2_center_text.setText(message_info2_center);
		}

		if (TextUtils.isEmpty(message_info2_detail)) {
			message_info2_detail_text.setVisibility(View.GONE);
		} else {
			message_info2_detail_text.setVisibility(View.VISIBLE);
			message_info2_detail_text.setText(message_info2_detail);
		}

		// The dialog is shown only while the Activity is not finishing and the dialog is not
		// already up. Calling again while it is visible just updates the texts in place.
		if (activity != null && payDialog != null && !activity.isFinishing()
				&& !payDialog.isShowing()) {
			payDialog.show();
		}
	}

	public void showOneLine(String title) {
		title_text.setText(title);
		// The height (in pixels) and the hidden content groups persist on the reused dialog, and
		// no method here resets them.
		title_text.setHeight(130);
		content_one.setVisibility(View.GONE);
		content_two.setVisibility(View.GONE);
		if (activity != null && payDialog != null && !activity.isFinishing()
				&& !payDialog.isShowing()) {
			payDialog.show();
		}
	}

	private void init() {
		if (payDialog == null) {
			if (activity != null) {
				payDialog = new Dialog(activity, com.galnelix.carwash.R.style.selectorDialog);
				payDialog.setContentView(com.galnelix.carwash.R.layout.pay_dialog_2);
				title_text = (TextView) payDialog
						.findViewById(com.galnelix.carwash.R.id.title_text);

				message_info1_text = (TextView) payDialog
						.findViewById(com.galnelix.carwash.R.id.message_info1_text);

				message_info1_center_text = (TextView) payDialog
						.findViewById(com.galnelix.carwash.R.id.message_info1_center_text);

				message_info1_detail_text = (TextView) payDialog
						.findViewById(com.galnelix.carwash.R.id.message_info1_detail_text);

				message_info2_text = (TextView) payDialog
						.findViewById(com.galnelix.carwash.R.id.message_info2_text);

				message_info2_center_text = (TextView) payDialog
						.findViewById(com.galnelix.carwash.R.id.message_info2_center_text);

				message_info2_detail_text = (TextView) payDialog
						.findViewById(com.galnelix.carwash.R.id.message_info2_detail_text);

				content_one = payDialog.findViewById(com.galnelix.carwash.R.id.content_one);
				content_two = payDialog.findViewById(com.galnelix.carwash.R.id.content_two);

				cancel_text = (TextView) payDialog
						.findViewById(com.galnelix.carwash.R.id.cancel_text);
				sure_text = (TextView) payDialog.findViewById(com.galnelix.carwash.R.id.sure_text);

				// Both buttons share this class as their click listener, and onClick tells them
				// apart by view id.
				sure_text.setOnClickListener(this);
				cancel_text.setOnClickListener(this);
			}
		}
	}

	/**
	 * Optional; while it is null, button clicks still dismiss the dialog but report nothing.
	 */
	OnDialogClickListener listener;

	public void setOnDialogClickListener(OnDialogClickListener listener) {
		this.listener = listener;
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		// Dismissing before the switch means any click routed here closes the dialog, whether or
		// not a listener is set.
		if (payDialog != null) {
			payDialog.dismiss();
		}
		switch (id) {
		case com.galnelix.carwash.R.id.cancel_text:
			if (listener != null) {
				listener.onClickListener("cancel");
			}
			break;
		case com.galnelix.carwash.R.id.sure_text:
			if (listener != null) {
				listener.onClickListener("ok");
			}
			break;
		}
	}

}
