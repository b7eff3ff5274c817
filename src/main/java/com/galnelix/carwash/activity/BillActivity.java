/*
 * Shows and pays for a car-wash bespeak order inside a parent activity. attach supplies the parent
 * and the content view, and onCreate must come after it because initView searches that content
 * view. initData posts a BESPEAK_DETAIL request, and onConectOver dispatches every reply by tag:
 * the detail reply chooses between pay_view and bespeak_view, fills the order fields and asks for
 * the store phone; the BESPEAK_PAY reply opens PayOkActivity or a recharge prompt; the
 * STORE_GETPHONE reply updates tel. The pay button opens a confirm dialog whose "ok" hands
 * actual_price, order_id, store_name and tel to SelectDirectPayActivity, while a password entered
 * through onPasswordInput posts BESPEAK_PAY directly.
 */
package com.galnelix.carwash.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.galnelix.base.ZwyCommon;
import com.galnelix.carwash.R;
import com.galnelix.data.CommonDataInfo;
import com.galnelix.data.NetDataDecode;
import com.galnelix.decode.DateFormatManager;
import com.galnelix.decode.DialogManager2;
import com.galnelix.decode.EmptyInfoManager;
import com.galnelix.decode.ModelBase;
import com.galnelix.decode.OnDialogClickListener;
import com.galnelix.decode.PasswordManager;
import com.galnelix.decode.ProgressDialogManager;
import com.galnelix.net.ZwyDefine;
import com.galnelix.utils.UpdateState;

import java.util.Date;
import java.util.HashMap;

public class BillActivity extends Activity implements ModelBase,
		View.OnClickListener, OnDialogClickListener, NetDataDecode.OnNetRequestListener,
		PasswordManager.onPasswordListener {

	Button pay_button1, pay_button2, pay_button3;

	/**
	 * True when the last detail reply failed or held no order_id, false once it carried one;
	 * refreshData fills the fields only when it is false.
	 */
	boolean pay_flag = false; // 支付展现还是预约展现;
	// 支付展现;
	View pay_view;
	TextView store_nameText;// 店铺名称。
	TextView plate_numberText;// 车牌号。
	TextView total_priceText;// 总价。
	TextView from_timeText;
	TextView to_timeText;
	CommonDataInfo dataInfo;
	// 预约成功/失败展现
	View bespeak_view;
	ImageView ad_image_view;

	private String store_name;

	/**
	 * Set while a BESPEAK_DETAIL request is in flight so initData won't start a second one;
	 * onConectOver clears it, including when the reply is null.
	 */
	boolean isbespeakLoading = false;
	EmptyInfoManager infoManager;
	DialogManager2 dialogManager2;
	PasswordManager passwordManager;
	Activity mParent;

	String order_id;
	String total_price;
	String actual_price;
	View mContentView;
	String tel = "4000000000"; // 商家电话

	@Override
	public void onClick(View v) {
		ZwyCommon.hideInputMethod(mParent);
		int id = v.getId();
		switch (id) {
		case R.id.pay_button1:
			showPayDialog();
			break;
		case R.id.pay_button2:
			// Buttons 2 and 3 both open AmbitusListActivity in selection mode through "isSelect".
			Intent intent = new Intent();
			intent.putExtra("isSelect", true);
			intent.setClass(mParent, AmbitusListActivity.class);
			mParent.startActivity(intent);
			break;
		case R.id.pay_button3:
			intent = new Intent();
			intent.putExtra("isSelect", true);
			intent.setClass(mParent, AmbitusListActivity.class);
			mParent.startActivity(intent);
			break;
		default:
			break;
		}
	}

	// 初始化界面。
	public void initView() {

		pay_view = mContentView.findViewById(R.id.pay_view);
		bespeak_view = mContentView.findViewById(R.id.bespeak_view);
		pay_button1 = (Button) mContentView.findViewById(R.id.pay_button1);
		pay_button2 = (Button) mContentView.findViewById(R.id.pay_button2);
		pay_button3 = (Button) mContentView.findViewById(R.id.pay_button3);
		pay_button1.setOnClickListener(this);

		pay_button2.setOnClickListener(this);
		pay_button3.setOnClickListener(this);

		store_nameText = (TextView) mContentView
				.findViewById(R.id.store_name_text);
		plate_numberText = (TextView) mContentView
				.findViewById(R.id.plate_number_text);
		total_priceText = (TextView) mContentView
				.findViewById(R.id.total_price_text);
		from_timeText = (TextView) mContentView.findViewById(R.id.from_time_text);
		to_timeText = (TextView) mContentView.findViewById(R.id.to_time_text);

		infoManager = new EmptyInfoManager(mContentView, this);
		// Hides the loading state until initData calls start().
		infoManager.end();

		// 默认显示支付界面。
		pay_view.setVisibility(View.VISIBLE);
		bespeak_view.setVisibility(View.GONE);
	}

	private void getBespeakPrice() {
		String url = ZwyDefine.getUrl(ZwyDefine.BESPEAK_DETAIL);
		HashMap<String, Object> dataMap = new HashMap<String, Object>();
		dataMap.put("order_id", order_id);
		NetDataDecode.loadDataPost(url, dataMap, ZwyDefine.BESPEAK_PRICE, this);
	}

	private void pay(String pay_password) {
		String url = ZwyDefine.getUrl(ZwyDefine.BESPEAK_PAY);
		HashMap<String, Object> dataMap = new HashMap<String, Object>();
		dataMap.put("order_id", order_id);
		dataMap.put("pay_password", pay_password);
		NetDataDecode.loadDataPost(url, dataMap, ZwyDefine.BESPEAK_PAY, this);
	}

	// 弹出支付窗口。
	private void showPayDialog() {
		// 预约订单，应付金额。
		String info1 = "预约订单，应付金额";
		TextUtils.equals(actual_price, total_price);
		// Created on first use and reused; the listener routes the dialog's answer to
		// onClickListener.
		if (dialogManager2 == null)
			dialogManager2 = new DialogManager2(mParent);
		dialogManager2.setOnDialogClickListener(this);
		dialogManager2.showDialogInfo("支付确认", info1, total_price, "元", "实扣金额",
				actual_price, "元");
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		initView();

		// Cleared before the first load so a flag raised earlier does not make onResume fetch the
		// detail a second time.
		UpdateState.carWash_oppinment = false;
		initData();
	}

	@Override
	public void onResume() {
		// A raised flag forces one reload on resume and is cleared first so it fires only once.
		if (UpdateState.carWash_oppinment) {
			UpdateState.carWash_oppinment = false;
			initData();
		}
		ZwyCommon.hideInputMethod(mParent);
	}

	// 初始化数据。
	private void initData() {
		// 获取扫码支付的订单详情。
		if (!isbespeakLoading) {
			isbespeakLoading = true;
			infoManager.start();
			// No parameters are sent; the reply arrives in onConectOver with tag BESPEAK_DETAIL.
			NetDataDecode.loadDataPost(ZwyDefine.getUrl(ZwyDefine.BESPEAK_DETAIL), null, ZwyDefine.BESPEAK_DETAIL,
					this);
		}
	}

	@Override
	public void attach(Activity aParent, View contentView) {
		// Must run before onCreate, since initView and every later navigation use these
		// references.
		mParent = aParent;
		mContentView = contentView;
	}

	@Override
	public void onStop() {
	}

	@Override
	public void onDestroy() {

	}

	@Override
	public void onClickListener(String string) {
		// Only the "ok" answer proceeds; actual_price, order_id and store_name come from the last
		// refreshData, and tel comes from the phone reply or its default.
		if ("ok".equals(string)) {
			// 跳转支付页面
			Intent evaluation = new Intent();
			evaluation.setClass(mParent, SelectDirectPayActivity.class);
			evaluation.putExtra("source_type", "4");
			evaluation.putExtra("direct_money", actual_price);
			evaluation.putExtra("id", order_id);
			evaluation.putExtra("title", (String) ("洗车预约"));
			evaluation.putExtra("name", store_name);
			evaluation.putExtra("tel", tel);
			mParent.startActivity(evaluation);

		}
	}

	// 刷新界面数据。
	private void refreshData() {
		// Nothing is shown until a detail reply is stored, and the fields are filled only when an
		// order exists.
		if (dataInfo == null)
			return;
		if (pay_flag)
			return;
		store_name = dataInfo.getString("store_name");
		String plate_number = dataInfo.getString("plate_number");
		total_price = dataInfo.getString("total_price");
		actual_price = dataInfo.getString("actual_price");
		String from_time = dataInfo.getString("from_time");
		String to_time = dataInfo.getString("to_time");
		
		store_nameText.setText(store_name);
		plate_numberText.setText(plate_number);
		total_priceText.setText(total_price);
		try {
			// Start and end are parsed with one format and joined as "start~end" in the from-time
			// view; if either fails to parse, the view keeps its previous text.
			Date startDate = DateFormatManager.dateFormat2.parse(from_time);
			Date endDate = DateFormatManager.dateFormat2.parse(to_time);
			String show_time = DateFormatManager.dateFormat3.format(startDate)+"~"+DateFormatManager.dateFormat4.format(endDate);
			from_timeText.setText(show_time);
		} catch (Exception e) {
		}
		// Kept for pay() and for the payment screen launched from the confirm dialog.
		order_id = dataInfo.getString("order_id");
	}

	@Override
	public void onConectOver(NetDataDecode dataDecode, int tag) {

		// Ends the loading indicator for every reply, including phone and pay replies.
		infoManager.end();
		if (dataDecode == null) {
			if (tag == ZwyDefine.BESPEAK_DETAIL)
				isbespeakLoading = false;
			return;
		}
		if (tag == ZwyDefine.BESPEAK_DETAIL) {// 预约展示
			isbespeakLoading = false;
			infoManager.showView(false, "", true);
			// Assumes no order until a successful reply carries a non-empty order_id; a failed
			// reply leaves pay_view showing.
			pay_flag = true;
			// 判断是预约结果是否返回正确。决定显示结果。
			if (dataDecode.isLoadOk()) {

				dataInfo = dataDecode.getDataInfo();
				if (dataInfo == null)
					return;
				String order_id = dataInfo.getString("order_id");
				if (!TextUtils.isEmpty(order_id))
					pay_flag = false;
				// 第一次获取店铺电话。
				String store_id = dataInfo.getString("store_id");
				// The phone reply comes back through this same callback under STORE_GETPHONE.
				requestPhone(store_id);
			
			}
			if (pay_flag) {
				pay_view.setVisibility(View.VISIBLE);
				bespeak_view.setVisibility(View.GONE);
			} else {
				pay_view.setVisibility(View.GONE);
				bespeak_view.setVisibility(View.VISIBLE);
			}
			// refreshData returns at once while pay_flag is true, so the fields change only when
			// an order exists.
			refreshData();
		}

		else if (tag == ZwyDefine.BESPEAK_PAY) {// 支付结果
			ProgressDialogManager.cancelWaiteDialog();
			if (dataDecode.isLoadOk()) {
				Intent paysuccess = new Intent();
				CommonDataInfo dataInfo = dataDecode.getDataInfo();
				if (dataInfo == null)
					return;
				// total_point is passed on even when the "order" map is missing.
				String total_point = dataInfo.getString("total_point");
				
				// 支付成功提示和积分。
				HashMap<String, Object> temp = dataInfo
						.getHashMapByKey("order");
				if (temp != null) {
					String store_name = (String) temp.get("store_name");
					String plate_number = (String) temp.get("plate_number");
					String actual_price = (String) temp.get("actual_price");
					String paid_time = (String) temp.get("paid_time");
					String store_id = (String) temp.get("store_id");
					String first_pay_reward = (String) temp.get("first_pay_reward");
					// 给第一次下订单赠送抵用券的提醒。
					paysuccess.putExtra("first_pay_reward", first_pay_reward);
					//发表评价用。
					paysuccess.putExtra("store_id_evalucation", store_id);
					paysuccess.putExtra("store_name", store_name);
					paysuccess.putExtra("plate_number", plate_number);
					paysuccess.putExtra("total_price", actual_price);
					paysuccess.putExtra("paid_time", paid_time);
					String paycode = (String) dataInfo.getString("paycode");
					// Pads the id to 16 characters behind the "10010" prefix; see initStyle.
					store_id=initStyle(16, store_id);
					// A null or an empty paycode is both sent as "", so the extra is an empty
					// string rather than null.
					if(paycode!=null){
						if(!paycode.equals("")){
							paysuccess.putExtra("paycode", paycode);
							paysuccess.putExtra("store_id", store_id);
						}else{
							paysuccess.putExtra("paycode", "");
							paysuccess.putExtra("store_id", store_id);
						}
					}else{
						paysuccess.putExtra("paycode", "");
						paysuccess.putExtra("store_id", store_id);
					}
				}
				String coupon_info=(String) dataInfo.getString("coupon_info");
				// coupon_info is normalised the same way, outside the "order" check.
				if(coupon_info!=null){
					if(!coupon_info.equals("")){
						paysuccess.putExtra("coupon_info", coupon_info);
					}else{
						paysuccess.putExtra("coupon_info", "");
					}
				}else{
					paysuccess.putExtra("coupon_info", "");
				}

				paysuccess.putExtra("total_point", total_point);
				paysuccess.setClass(mParent, PayOkActivity.class);
				mParent.startActivity(paysuccess);

			} else if ("211".equals(dataDecode.getResultCode()))// 余额不足
			{
				showChargeDialog(mParent); // 弹出充值提示
			}

			else {
				ZwyCommon.showToast(dataDecode.getMessage());
			}
		}
		
		//获取第一次商家电话。
		if (tag == ZwyDefine.STORE_GETPHONE&&dataDecode.isLoadOk()) {
			CommonDataInfo dataInfo = dataDecode.getDataInfo();
			if (!TextUtils.isEmpty(dataInfo.getString("phone"))) {
				tel = dataInfo.getString("phone");
			}
		}
	}
	private void requestPhone(String store_id){
		final String url = ZwyDefine.getUrl(ZwyDefine.STORE_GETPHONE);
		HashMap<String, Object> dataMap = new HashMap<String, Object>();
		dataMap.put("store_id", store_id);
		NetDataDecode.loadDataPost(url, dataMap, ZwyDefine.STORE_GETPHONE, this);
	}
	
	/**
	 * 流水号格式化：补0后加上前缀"10010"
	 */
	private String initStyle(int length, String str) {
		// With length 16 and "123", size is 13 and the loop runs for i from 5 to 12, adding 8
		// zeros to give "00000000123"; the five-character prefix then makes 16 characters. An id
		// of 11 or more characters gets no zeros.
		int size = length - str.length();
		for (int i = 5; i < size; i++) {
			str = "0" + str;
		}
		str = "10010" + str;
		return str;

	}

	// 余额不足时弹出充值提示。
	private void showChargeDialog(final Context context) {
		final Dialog configDialog = new Dialog(context, R.style.selectorDialog);
		configDialog.setContentView(R.layout.normal_dialog_view);
		TextView dialog_title = (TextView) configDialog
				.findViewById(R.id.dialog_title);
		TextView dialog_message = (TextView) configDialog
				.findViewById(R.id.dialog_message);
		dialog_title.setText("提示");
		dialog_message.setText("余额不足，请先充值");

		TextView sure_text = (TextView) configDialog
				.findViewById(R.id.sure_text);
		sure_text.setText("充值");
		sure_text.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// "充值" opens MyChargeActivity and closes the prompt; "确定" below only closes it.
				Intent tomycharge = new Intent();
				tomycharge.setClass(context, MyChargeActivity.class);
				context.startActivity(tomycharge);
				configDialog.dismiss();

			}
		});

		TextView cancel_text = (TextView) configDialog
				.findViewById(R.id.cancel_text);
		cancel_text.setText("确定");
		cancel_text.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				configDialog.dismiss();
			}
		});
		configDialog.show();
	}

	@Override
	public void onPasswordInput(String data) {
		// An empty entry is ignored; otherwise a wait dialog shows until the BESPEAK_PAY reply
		// cancels it in onConectOver.
		if (!TextUtils.isEmpty(data)) {
			ProgressDialogManager.showWaiteDialog(mParent, "正在支付，请稍候~");
			pay(data);
		}

	}
	

}
