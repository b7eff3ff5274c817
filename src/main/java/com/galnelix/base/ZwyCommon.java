/*
 * Small UI helpers built on ZwyContextKeeper: toasts shown with the application context so no
 * activity is needed, hiding the soft keyboard of a given activity, and a confirm/cancel dialog
 * raised as a system alert window.
 */
package com.galnelix.base;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;

import com.galnelix.app.ZwyContextKeeper;

/**
 * 常用界面工具：提示、软键盘、对话框
 */
public class ZwyCommon {

	public static void showToast(String msg) {
		// Needs ZwyContextKeeper.init to have run, otherwise the context passed here is null.
		Toast.makeText(ZwyContextKeeper.getInstance(), msg, Toast.LENGTH_LONG).show();
	}

	public static void showShortToast(String msg) {
		Toast.makeText(ZwyContextKeeper.getInstance(), msg, Toast.LENGTH_SHORT).show();
	}

	public static void hideInputMethod(Activity activity) {
		InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
		// The decor view's token stands for the whole window, so the keyboard closes whichever
		// field had focus; flag 0 asks for no special hide mode.
		imm.hideSoftInputFromWindow(activity.getWindow().getDecorView().getWindowToken(), 0);
	}

	/**
	 * 两个按钮的对话框。可从Service调用，所以使用系统提示窗口类型(2003)
	 */
	public static void showTwoBtnDialog(Context context, String title, String message,
			DialogInterface.OnClickListener okListener, DialogInterface.OnClickListener cancelListener) {
		AlertDialog dialog = new AlertDialog.Builder(context).setTitle(title).setMessage(message)
				.setPositiveButton("确定", okListener).setNegativeButton("取消", cancelListener).create();
		// The window type has to be set before show, because it is read when the window is added.
		dialog.getWindow().setType(2003);
		dialog.show();
	}
}
