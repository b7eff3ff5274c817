/*
 * Hosts a form for giving part of the user's balance to another phone number, shown inside a
 * parent activity that supplies the view and context through attach. Typing runs refreshButton
 * through the shared watcher, which copies both inputs into the phone_number and point fields and
 * toggles the give button; later steps read those fields rather than the edit boxes. A tap on give
 * validates the input, shows a confirmation dialog, checks the amount against the stored maximum
 * gift amount, asks for the pay password, and only then posts the request. The reply either opens
 * GiveOkActivity or shows a recharge prompt or the server message.
 */
package com.galnelix.carwash.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.galnelix.base.ZwyCommon;
import com.galnelix.carwash.R;
import com.galnelix.data.NetDataDecode;
import com.galnelix.data.UserDataManager;
import com.galnelix.decode.DialogManager2;
import com.galnelix.decode.ModelBase;
import com.galnelix.decode.OnDialogClickListener;
import com.galnelix.decode.PasswordManager;
import com.galnelix.decode.ProgressDialogManager;
import com.galnelix.net.ZwyDefine;
import com.galnelix.utils.UpdateState;

import java.util.HashMap;

public class GiveActivity extends Activity implements ModelBase, View.OnClickListener,
		OnDialogClickListener, NetDataDecode.OnNetRequestListener, PasswordManager.onPasswordListener
{
	EditText phone_number_edit;
	EditText give_money_edit;
	ImageView add_phone_image;
	Button give_button;
	TextView max_gift_point;
	
	View mContentView;
	Activity mParent;
	/**
	 * Static, so its value outlives this instance; onResume copies it into the phone box, onCreate
	 * and onDestroy reset it to null, and refreshButton rewrites it on every text change.
	 */
	public static String phone_number;
	/**
	 * Holds the amount text as last typed, copied by refreshButton; give and onConectOver send and
	 * forward this text, not a parsed number.
	 */
	String point;
	
	UserDataManager userDataManager;
	/**
	 * Set to false just before the contact screen opens and back to true in onResume.
	 */
	boolean isNeedClear = true;
	
	@Override
	public void onClick(View view)
	{
		// Hides the keyboard first so it does not cover the dialogs or the next screen.
		ZwyCommon.hideInputMethod(mParent);
		
		int id = view.getId();
		switch (id)
		{
		case R.id.give_button:
			giveMoney();
			break;
		case R.id.add_phone_image:
			isNeedClear = false;
			Intent intent = new Intent();
			intent.setClass(mParent, ContactNewActivity.class);
			mParent.startActivity(intent);
			break;
		default:
			break;
		}
	}
	
	/**
	 * Requires attach to have run first, since every lookup goes through mContentView. Ends with
	 * refreshButton so the button starts disabled and the field backgrounds match the empty
	 * inputs.
	 */
	public void initView()
	{
		phone_number_edit = (EditText) mContentView
				.findViewById(R.id.phone_number_edit);
		give_money_edit = (EditText) mContentView
				.findViewById(R.id.give_money_edit);
		
		phone_number_edit.addTextChangedListener(watcher);
		give_money_edit.addTextChangedListener(watcher);
		
		give_button = (Button) mContentView.findViewById(R.id.give_button);
		add_phone_image = (ImageView) mContentView
				.findViewById(R.id.add_phone_image);
		give_button.setOnClickListener(this);
		add_phone_image.setOnClickListener(this);
		
		max_gift_point = (TextView) mContentView.findViewById(R.id.max_gift_point);
		
		userDataManager = UserDataManager.getInstance();
		
		refreshButton();
	}
	
	/**
	 * Checks the inputs in order and stops at the first failure with a toast: empty phone, phone
	 * shorter than 11 characters (a 10-digit entry is rejected), empty amount, then an amount that
	 * fails to parse or is below 0.01, so "0.001" and "abc" get the same message.
	 */
	private void giveMoney()
	{
		String phone_number = phone_number_edit.getEditableText().toString();
		String point = give_money_edit.getEditableText().toString();
		
		if (TextUtils.isEmpty(phone_number))
		{
			ZwyCommon.showToast("请输入赠予的账号");
			return;
		}
		else
			if (phone_number.length() < 11)
			{
				ZwyCommon.showToast("请输入正确的手机号");
				return;
			}
		
		if (TextUtils.isEmpty(point))
		{
			ZwyCommon.showToast("请输入赠予金额");
			return;
		}
		
		try
		{
			float pointInt = Float.parseFloat(point);
			if (pointInt < 0.01f)
			{
				ZwyCommon.showToast("赠予金额至少为0.01");
				return;
			}
			else
			{
				point = pointInt + "";
			}
		}
		catch (Exception e)
		{
			ZwyCommon.showToast("赠予金额至少为0.01");
			return;
		}
		
		showGiveDialog();
	}
	
	/**
	 * Compares the account's own number with the phone_number field filled by refreshButton, so a
	 * gift to oneself is refused before any dialog appears.
	 */
	private void showGiveDialog() {
		String my_phone_number = UserDataManager.getInstance().getPhoneNumber();
		if(my_phone_number.equals(phone_number))
		{
			ZwyCommon.showToast("赠予人不能为自己");
			return;
		}
		// The dialog manager is created once and reused; the listener is set on every call so the
		// "ok" answer comes back to onClickListener.
		if(dialogManager2 == null)
		{
			dialogManager2 = new DialogManager2(mParent);
		}
		dialogManager2.setOnDialogClickListener(this);
		dialogManager2.showDialogInfo("赠予确认", "赠予金额", point, "元", "接收人手机号", phone_number, "");
	}
	
	DialogManager2 dialogManager2;
	PasswordManager passwordManager;
	
	/**
	 * The password manager is created lazily and reused; the entered password comes back through
	 * onPasswordInput.
	 */
	private void inputPassword()
	{
		if (passwordManager == null)
		{
			passwordManager = new PasswordManager(mParent);
			passwordManager.setPasswordListener(this);
		}
		
		passwordManager.showInputDialog();
	}
	
	/**
	 * Posts the amount, recipient and pay password held in fields; the wait dialog stays up until
	 * onConectOver cancels it for the GIVE request type.
	 */
	private void give()
	{
		ProgressDialogManager.showWaiteDialog(mParent, "正在操作，请稍候~");
		String url = ZwyDefine.getUrl(ZwyDefine.GIVE);
		HashMap<String, Object> dataMap = new HashMap<String, Object>();
		dataMap.put("point", point);
		dataMap.put("phone_number", phone_number);
		dataMap.put("pay_password", pay_password);
		NetDataDecode.loadDataPost(url, dataMap, ZwyDefine.GIVE,
				this);
	}

	/**
	 * Clears any number left in the static field so the first onResume starts with an empty phone
	 * box.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		initView();
		phone_number = null;
	}
	
	/**
	 * Puts the static phone_number into the box each time the form returns to the front, and shows
	 * the stored maximum gift amount with a yuan suffix when one exists.
	 */
	@Override
	public void onResume()
	{
		phone_number_edit.setText(phone_number);
		isNeedClear = true;
		String point = userDataManager.getMaxGiftPoint();
		if(!TextUtils.isEmpty(point))
		{
			max_gift_point.setVisibility(View.VISIBLE);
			max_gift_point.setText(userDataManager.getMaxGiftPoint()+"元");
		}
		else
		{
			max_gift_point.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public void attach(Activity aParent, View aContentView)
	{
		mParent = aParent;
		mContentView = aContentView;
	}

	@Override
	public void onStop()
	{
	}

	@Override
	public void onDestroy()
	{
		phone_number = null;
	}
	
	/**
	 * Runs when the confirmation dialog reports a choice; only "ok" proceeds. The amount is reread
	 * from the box and compared with the stored maximum: with 5 entered and a maximum of 3.5, 5 >
	 * 3.5 opens the fail dialog, while 3.5 or less opens the password prompt. With no stored
	 * maximum it shows a retry toast.
	 */
	@Override
	public void onClickListener(String info)
	{
		if ("ok".equals(info))
		{
			String point = give_money_edit.getText().toString().trim();
			double point1 = Double.parseDouble(point);
			String max_gift_point = userDataManager.getMaxGiftPoint();
			if (TextUtils.isEmpty(max_gift_point))
			{
				ZwyCommon.showToast("出错了，再试一次");
				return;
			}
			double max_gift_point1 = Double.parseDouble(max_gift_point);
			if(point1 > max_gift_point1)
			{
				showGiveFailDialog(mParent);
			}
			else if(point1 <= max_gift_point1)
			{
				inputPassword();
			}
			else
			{
				ZwyCommon.showToast("出错了，再试一次");
			}
		}
	}
	
	/**
	 * Shows the stored maximum gift amount and offers either closing the dialog or opening
	 * MyChargeActivity.
	 */
	private void showGiveFailDialog(Context context)
	{
		final Dialog configDialog = new Dialog(context, R.style.selectorDialog);
		configDialog.setContentView(R.layout.give_fail_dialog_view);
		TextView dialog_money_give_fail = (TextView) configDialog.findViewById(R.id.dialog_money_give_fail);
		dialog_money_give_fail.setText(UserDataManager.getInstance().getMaxGiftPoint());
		TextView cancel_text_give_fail = (TextView) configDialog.findViewById(R.id.cancel_text_give_fail);
		cancel_text_give_fail.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				configDialog.dismiss();
			}
		});
		TextView pay_money_text = (TextView) configDialog.findViewById(R.id.pay_money_text);
		pay_money_text.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.setClass(mParent, MyChargeActivity.class);
				mParent.startActivity(intent);
				configDialog.dismiss();
			}
		});
		configDialog.show();
	}
	
	/**
	 * Only reacts to the GIVE request type. On success it flags the total for refresh, passes the
	 * recipient, the amount text and the server's new total_point to GiveOkActivity, and empties
	 * both boxes, which through the watcher disables the button again.
	 */
	@Override
	public void onConectOver(NetDataDecode decode, int type)
	{
		if (type == ZwyDefine.GIVE)
		{
			ProgressDialogManager.cancelWaiteDialog();
			if (decode.isLoadOk())
			{
				UpdateState.total_point = true;
				String total_point = decode.getDataInfo().getString("total_point");
				 Intent intent = new Intent();
				 intent.putExtra("phone_number", phone_number);
				 intent.putExtra("point", point);
				 intent.putExtra("total_point", total_point);
				 intent.setClass(mParent, GiveOkActivity.class);
				 mParent.startActivity(intent);
				 
				 phone_number_edit.setText("");
				 give_money_edit.setText("");
			}
			else
			{
				// Result code "211" gets a dialog leading to MyChargeActivity; any other failure
				// shows the server message as a toast.
				if("211".equals(decode.getResultCode()))
				{
					showChargeDialog(mParent);
				}
				else
				{
					ZwyCommon.showToast(decode.getMessage());
				}
			}
		}
	}
	
	/**
	 * Builds a two-button prompt saying the balance is too low; the confirm button opens
	 * MyChargeActivity through the passed context, the other only dismisses.
	 */
	private void showChargeDialog(final Context context)
	{
		final Dialog configDialog = new Dialog(context, R.style.selectorDialog);
		configDialog.setContentView(R.layout.normal_dialog_view);
		TextView dialog_title = (TextView) configDialog.findViewById(R.id.dialog_title);
		TextView dialog_message = (TextView) configDialog.findViewById(R.id.dialog_message);
		dialog_title.setText("提示");
		dialog_message.setText("余额不足，请先充值");
		TextView sure_text = (TextView) configDialog.findViewById(R.id.sure_text);
		sure_text.setText("充值");
		sure_text.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				Intent intent = new Intent();
				intent.setClass(context, MyChargeActivity.class);
				context.startActivity(intent);
				configDialog.dismiss();
			}
		});
		TextView cancel_text = (TextView) configDialog.findViewById(R.id.cancel_text);
		cancel_text.setText("确定");
		cancel_text.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v) {
				configDialog.dismiss();
			}
		});
		configDialog.show();
	}
	
	/**
	 * Shared by both edit boxes, so a keystroke in either reruns refreshButton.
	 */
	TextWatcher watcher = new TextWatcher()
	{
		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count)
		{
			refreshButton();
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after)
		{
		}
		
		@Override
		public void afterTextChanged(Editable s)
		{
		}
	};
	
	/**
	 * Exactly 11 characters gives the phone box its normal background and any other length the
	 * second one. The button enables only with a non-empty amount and a phone of at least 11
	 * characters, so a 12-character number enables the button but keeps the second background.
	 */
	private void refreshButton()
	{
		phone_number = phone_number_edit.getEditableText().toString();
		if (phone_number.length() == 11)
		{
			phone_number_edit.setBackgroundResource(R.drawable.button_normal_bg);
		}
		else
		{
			phone_number_edit
					.setBackgroundResource(R.drawable.button_enable_bg);
		}
		
			point = give_money_edit.getEditableText().toString();
			if (point.length() > 0)
			{
				give_money_edit.setBackgroundResource(R.drawable.button_normal_bg);
			}
			else
			{
				give_money_edit.setBackgroundResource(R.drawable.button_enable_bg);
			}
			
			if (!TextUtils.isEmpty(phone_number) && !TextUtils.isEmpty(point)
					&& phone_number.length() >= 11)
			{
				give_button.setEnabled(true);
			}
			else
			{
				give_button.setEnabled(false);
			}
	}

	String pay_password;
	
	/**
	 * An empty password is ignored and no request is sent; otherwise it is stored in pay_password
	 * before give reads it.
	 */
	@Override
	public void onPasswordInput(String password)
	{
		if (TextUtils.isEmpty(password))
			return;
		
		pay_password = password;
		give();
	}

	/**
	 * A touch outside the inputs hides the keyboard; when nothing has focus getCurrentFocus
	 * returns null, the resulting exception is caught and printed, and the touch still reaches the
	 * default handling.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event)
	{
		try
		{
			InputMethodManager im = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			im.hideSoftInputFromWindow(getCurrentFocus().getApplicationWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		return super.onTouchEvent(event);
	}
}
