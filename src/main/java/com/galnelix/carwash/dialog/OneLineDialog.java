/*
 * Wraps a confirm/cancel Dialog with a title line and two buttons. After dismissing, it reports
 * the tapped button to an OnDialogClickListener as "ok" or "cancel". The constructor used decides
 * how it can be shown: the Activity one enables the guarded showOneLine methods. The Context one
 * leaves activity null, so only showOneLineTwo shows it.
 */
package com.galnelix.carwash.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.galnelix.carwash.R;
import com.galnelix.decode.OnDialogClickListener;

/**
 * 删除
 */
public class OneLineDialog implements View.OnClickListener {

	Activity activity;
	Context context;
	TextView tv_title_delete;
	Button sure_btn_delete;
	Button cancel_btn_delete;
	Dialog dialog;
	OnDialogClickListener listener;

	public OneLineDialog(Activity activity) {
		this.activity = activity;
		init();
	}

	public OneLineDialog(Context context) {
		this.context = context;
		initTwo();
	}

	private void init() {
		// Builds the dialog only once, and only when an activity was given. The title gets a
		// default text that the show methods overwrite.
		if (dialog == null && activity != null) {
			dialog = new Dialog(activity, R.style.selectorDialog);
			dialog.setContentView(R.layout.delete_dialog_view);
			tv_title_delete = (TextView) dialog
					.findViewById(R.id.tv_title_delete);
			tv_title_delete.setText("确认删除此车?");
			sure_btn_delete = (Button) dialog.findViewById(R.id.sure_btn_delete);
			cancel_btn_delete = (Button) dialog
					.findViewById(R.id.cancel_btn_delete);
			sure_btn_delete.setOnClickListener(this);
			cancel_btn_delete.setOnClickListener(this);
		}
	}

	private void initTwo() {
		// Same build as init, but for a plain Context.
		if (dialog == null && context != null) {
			dialog = new Dialog(context, R.style.selectorDialog);
			dialog.setContentView(R.layout.delete_dialog_view);
			tv_title_delete = (TextView) dialog
					.findViewById(R.id.tv_title_delete);
			tv_title_delete.setText("确认删除此车?");
			sure_btn_delete = (Button) dialog
					.findViewById(R.id.sure_btn_delete);
			cancel_btn_delete = (Button) dialog
					.findViewById(R.id.cancel_btn_delete);
			sure_btn_delete.setOnClickListener(this);
			cancel_btn_delete.setOnClickListener(this);
		}
	}

	public void showOneLine(String title) {
		tv_title_delete.setText(title);
		// Showing is skipped when no activity was given, while it is finishing, or when the dialog
		// is already up. The title is still updated in those cases.
		if (activity != null && dialog != null && !activity.isFinishing()
				&& !dialog.isShowing()) {
			dialog.show();
		}
	}

	public void showOneLineTwo(String title) {
		tv_title_delete.setText(title);
		dialog.show();
	}

	public void showOneLine(String title, String sure, String cancel) {
		// Button labels set here remain on later calls of the one-argument showOneLine, since
		// nothing resets them.
		sure_btn_delete.setText(sure);
		cancel_btn_delete.setText(cancel);
		tv_title_delete.setText(title);
		if (activity != null && dialog != null && !activity.isFinishing()
				&& !dialog.isShowing()) {
			dialog.show();
		}
	}
	
	public void setOnDialogClickListener(OnDialogClickListener listener) {
		this.listener = listener;
	}

	@Override
	public void onClick(View v) {
		// The dialog is dismissed before the callback, so the listener sees it already closed. A
		// missing listener only skips the report.
		if (dialog != null) {
			dialog.dismiss();
		}
		switch (v.getId()) {
		case R.id.sure_btn_delete:
			if (listener != null) {
				listener.onClickListener("ok");
			}
			break;
		case R.id.cancel_btn_delete:
			if (listener != null) {
				listener.onClickListener("cancel");
			}
			break;

		default:
			break;
		}
	}

}
