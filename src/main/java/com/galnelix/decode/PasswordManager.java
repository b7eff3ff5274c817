/*
 * Shows a six-box payment password dialog backed by an EditText with a hidden cursor, mirroring
 * the typed characters into the boxes. Each text change lowercases the input into password and
 * posts INPUT to the handler, which briefly reveals the newest character and masks it 800 ms
 * later. The password reaches onPasswordListener when the sure button is pressed or the sixth
 * character arrives. Cancel and the forgotten-password link send an empty string instead. The
 * dialog is built on the first showInputDialog call and reset on every call.
 */
package com.galnelix.decode;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.galnelix.base.ZwyCommon;
import com.galnelix.carwash.R;
import com.galnelix.carwash.activity.FindPayPasswordActivity;

import java.util.Locale;

public class PasswordManager {

	/**
	 * Message codes for handler: mask every box, react to a text change, and toggle the soft
	 * keyboard (the default branch).
	 */
	public static final int ALL_HIDE = 0;

	public static final int INPUT = 1;

	public static final int SHOW_INPUT = 2;

	/**
	 * Every message first cancels pending masking and input messages, so typing again within 800
	 * ms restarts the reveal timer. INPUT compares lengths: going from "ab" to "abc" shows 'c' in
	 * the third box and queues ALL_HIDE, while a deletion masks all boxes at once. oldPassword is
	 * updated after every message type.
	 */
	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			handler.removeMessages(ALL_HIDE);
			handler.removeMessages(INPUT);
			switch (msg.what) {
			case INPUT:
				if (oldPassword.length() < password.length()) {
					refreshPasswordView(true);
					handler.sendEmptyMessageDelayed(ALL_HIDE, 800);
				} else if (oldPassword.length() > password.length()) {
					refreshPasswordView(false);
				}
				break;
			case ALL_HIDE:
				refreshPasswordView(false);
				break;
			default:
				showInputMethod(password_edit);
				break;
			}
			oldPassword = password;
		}
	};

	Activity activity;
	onPasswordListener listener;

	EditText password_edit;
	TextView password_text1;
	TextView password_text2;
	TextView password_text3;
	TextView password_text4;
	TextView password_text5;
	TextView password_text6;
	LinearLayout password_text_view;
	TextView sure_text;
	TextView forget_pay_password;

	/**
	 * Lowercased copy of the EditText content, kept current by the TextWatcher and read by the
	 * handler and the refresh methods.
	 */
	String password = "";
	String oldPassword = "";

	Dialog inputPasswordDialog;

	public PasswordManager(Activity activity) {
		this.activity = activity;
	}

	public void setPasswordListener(onPasswordListener listener) {
		this.listener = listener;
	}

	/**
	 * Views and listeners are set up only on the first call. Every call then clears password and
	 * the field, shows the dialog, masks the boxes and toggles the keyboard after 500 ms through
	 * SHOW_INPUT.
	 */
	public void showInputDialog() {
		if (inputPasswordDialog == null) {
			inputPasswordDialog = new Dialog(activity, R.style.selectorDialog);
			inputPasswordDialog.setContentView(R.layout.input_password_view);
			sure_text = (TextView) inputPasswordDialog
					.findViewById(R.id.sure_text);
			sure_text.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// showInputMethod toggles, so calling it after dismiss flips back the keyboard
					// state that was toggled at show time.
					inputPasswordDialog.dismiss();
					showInputMethod(password_edit);
					if (listener != null) {
						listener.onPasswordInput(password);
					}
					ZwyCommon.hideInputMethod(activity);
				}
			});
			TextView cancel_text = (TextView) inputPasswordDialog
					.findViewById(R.id.cancel_text);
			cancel_text.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					inputPasswordDialog.dismiss();
					showInputMethod(password_edit);
					if (listener != null) {
						// An empty string tells the listener that no password was entered.
						listener.onPasswordInput("");
					}
				}
			});

			password_edit = (EditText) inputPasswordDialog
					.findViewById(R.id.password_edit);
			password_text1 = (TextView) inputPasswordDialog
					.findViewById(R.id.password_text1);
			password_text2 = (TextView) inputPasswordDialog
					.findViewById(R.id.password_text2);
			password_text3 = (TextView) inputPasswordDialog
					.findViewById(R.id.password_text3);
			password_text4 = (TextView) inputPasswordDialog
					.findViewById(R.id.password_text4);
			password_text5 = (TextView) inputPasswordDialog
					.findViewById(R.id.password_text5);
			password_text6 = (TextView) inputPasswordDialog
					.findViewById(R.id.password_text6);
			password_edit.setCursorVisible(false);
			password_edit.requestFocus();
			password_text_view = (LinearLayout) inputPasswordDialog
					.findViewById(R.id.password_text_view);

			password_edit.addTextChangedListener(new TextWatcher() {

				@Override
				public void onTextChanged(CharSequence s, int start,
						int before, int count) {
					CharSequence temp = s;
					if (TextUtils.isEmpty(s)) {
						temp = "";
					}
					// Locale.CHINA fixes the lowercase mapping regardless of the device locale.
					password = temp.toString().toLowerCase(Locale.CHINA);
					handler.sendEmptyMessage(PasswordManager.INPUT);

					refreshSuerText();
				}

				@Override
				public void beforeTextChanged(CharSequence s, int start,
						int count, int after) {
				}

				@Override
				public void afterTextChanged(Editable s) {
				}
			});
			forget_pay_password = (TextView) inputPasswordDialog
					.findViewById(R.id.forget_pay_password);
			forget_pay_password.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					Intent intent = new Intent();
					intent.setClass(activity, FindPayPasswordActivity.class);
					activity.startActivity(intent);
					inputPasswordDialog.dismiss();
					showInputMethod(password_edit);
					if (listener != null) {
						listener.onPasswordInput("");
					}
				}
			});
		}

		password = "";
		password_edit.setText("");

		inputPasswordDialog.show();

		refreshPasswordView(false);
		handler.sendEmptyMessageDelayed(SHOW_INPUT, 500);
	}

	/**
	 * Toggles rather than shows: it opens the keyboard when it is hidden and closes it when it is
	 * shown.
	 */
	public void showInputMethod(final View view) {
		InputMethodManager imm = (InputMethodManager) activity
				.getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
	}

	public interface onPasswordListener {

		public void onPasswordInput(String password);

	}

	/**
	 * Every child of password_text_view must be a TextView. Boxes below the password length are
	 * filled (bg2, blank), except that with needShowLast the last typed one shows its character on
	 * bg. The remaining boxes are empty (bg). For "abc" with true, boxes 1 and 2 are filled, box 3
	 * shows 'c', and boxes 4 to 6 are empty.
	 */
	private void refreshPasswordView(boolean needShowLast) {
		int count = password_text_view.getChildCount();
		int status = password.length();
		for (int i = 0; i < count; i++) {
			TextView tv = (TextView) password_text_view.getChildAt(i);
			if (status > i) {
				if (needShowLast) {
					if (i == status - 1) {
						tv.setText(String.valueOf(password.charAt(i)));
						tv.setBackgroundResource(R.drawable.input_password_bg);
					} else {
						tv.setText("");
						tv.setBackgroundResource(R.drawable.input_password_bg2);
					}
				} else {
					tv.setText("");
					tv.setBackgroundResource(R.drawable.input_password_bg2);
				}
			} else {
				tv.setText("");
				tv.setBackgroundResource(R.drawable.input_password_bg);
			}
		}
	}

	/**
	 * Sure is enabled only from six characters on. Reaching exactly six also closes the dialog and
	 * delivers the password, just as pressing sure does.
	 */
	private void refreshSuerText() {
		if (password.length() < 6) {
			sure_text.setEnabled(false);
		} else {
			sure_text.setEnabled(true);
		}

		if (password.length() == 6) {
			inputPasswordDialog.dismiss();
			showInputMethod(password_edit);
			if (listener != null) {
				listener.onPasswordInput(password);
			}
			ZwyCommon.hideInputMethod(activity);
		}
	}

}
