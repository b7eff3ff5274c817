/*
 * Keeps at most one progress dialog in a static field. Showing a new dialog first dismisses and
 * forgets the old one. Cancelling dismisses the dialog if it is still showing and clears the
 * reference. A touch outside the dialog does not close it.
 */
package com.galnelix.decode;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;

/**
 * 全局唯一的等待对话框
 */
public class ProgressDialogManager {

	private static ProgressDialog dialog;

	/**
	 * 显示等待对话框，已有的先关闭
	 */
	public static void showWaiteDialog(Context context, String message) {
		cancelWaiteDialog();
		// Returns without a dialog when the activity is finishing; the earlier cancel has already
		// cleared any previous dialog.
		if (context instanceof Activity && ((Activity) context).isFinishing()) {
			return;
		}
		dialog = new ProgressDialog(context);
		dialog.setMessage(message);
		dialog.setCanceledOnTouchOutside(false);
		dialog.show();
	}

	public static void cancelWaiteDialog() {
		if (dialog != null) {
			try {
				if (dialog.isShowing()) {
					dialog.dismiss();
				}
			} catch (Exception e) {
				// The window of a closed activity is gone; there is nothing left to dismiss.
				e.printStackTrace();
			}
			dialog = null;
		}
	}
}
