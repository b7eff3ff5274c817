/*
 * Builds the settings screen: each row either opens an activity, toggles the sound preference,
 * dials a support number, opens the store listing, broadcasts an update check, or logs in or out.
 * onCreateView inflates the layout, registers with ZwyContextKeeper, wires the listeners, starts a
 * request for share text and sets up the title. The share text arrives later through onConectOver
 * into shareInfo and is passed to ShareActivity when the share row is tapped. Login state from
 * UserDataManager decides what the bottom button does and how it looks, and is re-read on every
 * onResume and right after logout.
 */
package com.galnelix.carwash.newFrame;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.galnelix.app.ZwyContextKeeper;
import com.galnelix.base.ZwyLog;
import com.galnelix.carwash.R;
import com.galnelix.carwash.activity.AboutUsActivity;
import com.galnelix.carwash.activity.ChangeLogoPasswordActivity;
import com.galnelix.carwash.activity.ChangePayPasswordActivity;
import com.galnelix.carwash.activity.LoginActivity;
import com.galnelix.carwash.activity.ShareActivity;
import com.galnelix.carwash.activity.SuggestionActivity;
import com.galnelix.data.NetDataDecode;
import com.galnelix.data.UserDataManager;
import com.galnelix.data.ZwyPreferenceManager;
import com.galnelix.decode.TitleManager;
import com.galnelix.net.UpdateManager;
import com.galnelix.net.ZwyDefine;
import com.galnelix.utils.UpdateState;

import java.io.File;

public class SetFragment extends SuperFragment {
	/**
	 * One button for both actions: logout when logged in, login otherwise.
	 */
	Button quite_button;
	View change_logo_password_view, change_pay_password_view, about_us_view,
			suggestion_view, hot_line_view, score_view, update_view,share_view;
	CheckBox ring_checkbox;
	View ring_view, view;
	/**
	 * Stays empty until the share request succeeds, so tapping share early sends an empty string.
	 */
	private String shareInfo = "";

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		view = inflater.inflate(R.layout.set_view, container, false);
		ZwyContextKeeper.addFragment(this);
		initView();
		// Requested once per view creation; shareInfo holds whatever that response carried.
		getShareInfo();
		initNewTitile();
		return view;
	}

	@Override  
    public void onHiddenChanged(boolean hidden) {  
        super.onHiddenChanged(hidden);  
         if(!hidden){  
        ZwyLog.i("test", "onHiddenChanged_setFragment_");
        
         }  
    } 
	@Override
	public void onClick(View view) {
		int id = view.getId();
		// Shared by the branches that need no extras; the share branch builds its own Intent to
		// carry shareInfo.
		Intent intent = new Intent();
		switch (id) {
		case R.id.change_logo_password_view:
			// Both password rows send users who are not logged in to LoginActivity instead.
			if (!UserDataManager.getInstance().isLogin()) {
				intent.setClass(getActivity(), LoginActivity.class);
				startActivity(intent);
			} else {
				intent.setClass(getActivity(), ChangeLogoPasswordActivity.class);
				startActivity(intent);
			}
			break;
		case R.id.change_pay_password_view:
			if (!UserDataManager.getInstance().isLogin()) {
				intent.setClass(getActivity(), LoginActivity.class);
				startActivity(intent);
			} else {
				intent.setClass(getActivity(), ChangePayPasswordActivity.class);
				startActivity(intent);
			}
			break;
		case R.id.share_view:
			Intent intent1 = new Intent(getActivity(),ShareActivity.class);
			intent1.putExtra("shareInfo", shareInfo);
			startActivity(intent1);
			break;
		case R.id.about_us_view:
			intent.setClass(getActivity(), AboutUsActivity.class);
			startActivity(intent);
			break;
		case R.id.suggestion_view:
			intent.setClass(getActivity(), SuggestionActivity.class);
			startActivity(intent);
			break;
		case R.id.hot_line_view:
			showPhoneDialog();
			break;
		case R.id.score_view:
			appScroe();
			break;
		case R.id.update_view:
			checkUpdate();
			break;
		case R.id.ring_view:
			// Tapping the row flips the checkbox, which fires the listener set in initView, so the
			// row and the box save through the same path.
			ring_checkbox.setChecked(!ring_checkbox.isChecked());
			break;
		case R.id.quite_button:
			if (UserDataManager.getInstance().isLogin()) {
				quiteDialog();
			} else {
				intent.setClass(getActivity(), LoginActivity.class);
				startActivity(intent);
			}
			break;
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// Re-read on every resume so the button is correct after returning from LoginActivity.
		refreshLoginButton();
	}

	private void initNewTitile() {
		
		TitleManager titleManager = new TitleManager("设置", this, view);
		titleManager.HideImageViews(0);
		titleManager.HideImageView(1);
	}

	public void initView() {
		quite_button = (Button) view.findViewById(R.id.quite_button);
		change_logo_password_view = view
				.findViewById(R.id.change_logo_password_view);
		change_pay_password_view = view
				.findViewById(R.id.change_pay_password_view);
		about_us_view = view.findViewById(R.id.about_us_view);
		suggestion_view = view.findViewById(R.id.suggestion_view);
		hot_line_view = view.findViewById(R.id.hot_line_view);
		score_view = view.findViewById(R.id.score_view);
		ring_view= view.findViewById(R.id.ring_view);
		update_view = view.findViewById(R.id.update_view);
		ring_checkbox = (CheckBox) view.findViewById(R.id.ring_checkbox);
		share_view = view.findViewById(R.id.share_view);

		quite_button.setOnClickListener(this);
		change_logo_password_view.setOnClickListener(this);
		change_pay_password_view.setOnClickListener(this);
		
		about_us_view.setOnClickListener(this);
		suggestion_view.setOnClickListener(this);
		hot_line_view.setOnClickListener(this);
		score_view.setOnClickListener(this);
		ring_view.setOnClickListener(this);
		update_view.setOnClickListener(this);
		share_view.setOnClickListener(this);

		// Set from the stored flag before the listener is attached, so this initial setChecked
		// does not write the value back.
		ring_checkbox.setChecked(ZwyPreferenceManager.getSoundFlag());
		ring_checkbox
				.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

					@Override
					public void onCheckedChanged(CompoundButton buttonView,
							boolean isChecked) {
						ZwyPreferenceManager.setSoundFlag(isChecked);
					}
				});
	}

	// 退出登录确认
	private void quiteDialog() {
		final Dialog configDialog = new Dialog(getActivity(),
				R.style.selectorDialog);
		configDialog.setContentView(R.layout.normal_dialog_view);
		TextView dialog_title = (TextView) configDialog
				.findViewById(R.id.dialog_title);
		TextView dialog_message = (TextView) configDialog
				.findViewById(R.id.dialog_message);
		dialog_title.setText("提示");
		dialog_message.setText("确认退出该账号？");
		TextView sure_text = (TextView) configDialog
				.findViewById(R.id.sure_text);
		sure_text.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				// Logout order: reset the UpdateState flags, delete the cached head.jpg from
				// external storage, clear user data through both remove methods, then redraw the
				// button so it reads login.
				UpdateState.setAllFalse();
				// Failures while deleting the file are swallowed so the remaining logout steps
				// still run.
				try {
					File f = new File(Environment.getExternalStorageDirectory()
							+ "/head.jpg");
					if (f.exists()) {
						f.delete();
					}

				} catch (Exception e) {
				}

				UserDataManager.getInstance().removeInfoNew();
				UserDataManager.getInstance().removeInfo();
				
				// refresh login_btn
				refreshLoginButton();
				configDialog.dismiss();
			}
		});
		TextView cancel_text = (TextView) configDialog
				.findViewById(R.id.cancel_text);
		cancel_text.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				configDialog.dismiss();
			}
		});
		configDialog.show();
	}

	private void refreshLoginButton() {
		if (UserDataManager.getInstance().isLogin()) {
			quite_button.setText("退出登录");
			quite_button.setBackgroundResource(R.drawable.red_button_bg);
			ColorStateList csl = getResources().getColorStateList(
					R.color.red_text_color);
			quite_button.setTextColor(csl);
		} else {
			quite_button.setText("登录");
			quite_button.setBackgroundResource(R.drawable.normal_button_bg);
			ColorStateList csl = getResources().getColorStateList(
					R.color.button_text_color);
			quite_button.setTextColor(csl);
		}
	}

	private void appScroe() {
		// Opens this app's store page by package name; FLAG_ACTIVITY_NEW_TASK lets the store open
		// as its own task.
		Uri uri = Uri.parse("market://details?id="
				+ getActivity().getPackageName());
		Intent intent = new Intent(Intent.ACTION_VIEW, uri);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		startActivity(intent);
	}

	private void checkUpdate() {
		Intent intent = new Intent();
		// Only broadcasts; whatever receives UpdateManager.updaue_action does the check, with
		// update_flag marking the request.
		intent.setAction(UpdateManager.updaue_action);
		intent.putExtra("update_flag", true);
		getActivity().sendBroadcast(intent);
	}

	private void showPhoneDialog() {
		final Dialog phoneDialog = new Dialog(getActivity(),
				R.style.selectorDialog);
		phoneDialog.setContentView(R.layout.phone_dialog_view);
		View phoneText = phoneDialog.findViewById(R.id.call_phone_text);
		phoneText.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Opens the dialer with the number filled in rather than placing the call, then
				// closes the dialog.
				Intent intent = new Intent();
				intent.setAction("android.intent.action.DIAL");
				intent.setData(Uri.parse("tel:" + "4000000000"));
				startActivity(intent);
				phoneDialog.cancel();
			}
		});
		View cancleText = phoneDialog.findViewById(R.id.cancle_text);
		cancleText.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				phoneDialog.cancel();
			}
		});
		phoneDialog.show();
	}

	private void getShareInfo() {
		// Sends no parameters; the reply comes back through onConectOver.
		NetDataDecode.loadDataPost(ZwyDefine.getUrl(ZwyDefine.SHARE_SHARE_CONTENT), null,
				ZwyDefine.SHARE_SHARE_CONTENT, this);
	}

	@Override
	public void onConectOver(NetDataDecode decode, int type) {
		// Ignores the type and reads the static NetDataDecode.limitInfor rather than decode
		// itself; on failure shareInfo keeps its earlier value.
		if (decode.isLoadOk()) {
			shareInfo = NetDataDecode.limitInfor;
			ZwyLog.i("test","set="+NetDataDecode.limitInfor);
		}
	}
	/**
	 * Returns the parent of the hosting activity, which Activity.getParent gives as null when that
	 * activity is not embedded in another.
	 */
	public Activity getResponseActivity() {
		return getActivity().getParent();
	}
}
