/*
 * Shows the user's current car-wash booking and lets it be paid. initData posts a BESPEAK_DETAIL
 * request. onConectOver then picks pay_view or bespeak_view according to whether the reply carries
 * an order id, fills the booking fields through refreshData and asks STORE_GETPHONE for the
 * store's phone. Pay button one opens a confirmation dialog whose ok leads to
 * SelectDirectPayActivity, while a password from the password listener posts BESPEAK_PAY, whose
 * reply opens PayOkActivity or a top-up dialog. The static flag UpdateState.carWash_oppinment
 * makes the page reload its booking when it is shown or resumed.
 */
package com.galnelix.carwash.newFrame;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.galnelix.app.ZwyContextKeeper;
import com.galnelix.base.ZwyCommon;
import com.galnelix.base.ZwyLog;
import com.galnelix.carwash.R;
import com.galnelix.carwash.activity.AmbitusListActivity;
import com.galnelix.carwash.activity.MyChargeActivity;
import com.galnelix.carwash.activity.PayOkActivity;
import com.galnelix.carwash.activity.SelectDirectPayActivity;
import com.galnelix.data.CommonDataInfo;
import com.galnelix.data.NetDataDecode;
import com.galnelix.decode.DateFormatManager;
import com.galnelix.decode.DialogManager2;
import com.galnelix.decode.EmptyInfoManager;
import com.galnelix.decode.OnDialogClickListener;
import com.galnelix.decode.PasswordManager;
import com.galnelix.decode.ProgressDialogManager;
import com.galnelix.net.ZwyDefine;
import com.galnelix.utils.UpdateState;

import java.util.Date;
import java.util.HashMap;

public class PayBillFragment extends SuperFragment implements OnDialogClickListener, PasswordManager.onPasswordListener {

	View view, pay_view, bespeak_view;
	CommonDataInfo dataInfo;
	/**
	 * True when the last detail reply held no booking; it selects pay_view and keeps refreshData
	 * from overwriting the fields.
	 */
	boolean pay_flag = false;
	TextView store_nameText, plate_numberText, total_priceText, from_timeText,
			to_timeText;
	/**
	 * Filled by refreshData from the detail reply; order_id goes with every pay request and is
	 * passed on to the direct-pay screen.
	 */
	String total_price, actual_price, order_id;
	private String store_name;
	Button pay_button1, pay_button2, pay_button3;
	DialogManager2 dialogManager2;
	PasswordManager passwordManager;
	EmptyInfoManager infoManager;
	ImageView ad_image_view;
	boolean isbespeakLoading = false;
	/**
	 * Store phone passed to SelectDirectPayActivity; it is replaced only by a non-empty phone from
	 * a STORE_GETPHONE reply.
	 */
	String tel = "4000000000";

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		view = inflater.inflate(R.layout.bill_view, container, false); // 加载布局

		ZwyContextKeeper.addFragment(this);
		initView();
		// Cleared before the first load, since initData right below already fetches fresh data.
		UpdateState.carWash_oppinment = false;
		initData();
		return view;
	}

	@Override
	public void onHiddenChanged(boolean hidden) {
		super.onHiddenChanged(hidden);
		if (!hidden) {
			ZwyLog.i("test","onHiddenChanged_paybillFragment_");
			// A true flag triggers one reload and is cleared first, so the next show does not
			// repeat it.
			if (UpdateState.carWash_oppinment) {
				UpdateState.carWash_oppinment = false;
				initData();
			}
			ZwyCommon.hideInputMethod(getActivity());
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// Same reload check as onHiddenChanged, because a fragment coming back from another
		// activity gets onResume but no hidden change.
		if (UpdateState.carWash_oppinment) {
			UpdateState.carWash_oppinment = false;
			initData();
		}
		ZwyCommon.hideInputMethod(getActivity());
	}

	@Override
	public void onClick(View view) {
		ZwyCommon.hideInputMethod(getActivity());
		switch (view.getId()) {
		case R.id.pay_button1:
			showPayDialog();
			break;
		// Buttons two and three both open AmbitusListActivity in select mode.
		case R.id.pay_button2:
			Intent intent2 = new Intent();
			intent2.putExtra("isSelect", true);
			intent2.setClass(getActivity(), AmbitusListActivity.class);
			getActivity().startActivity(intent2);
			break;
		case R.id.pay_button3:
			Intent intent3 = new Intent();
			intent3.putExtra("isSelect", true);
			intent3.setClass(getActivity(), AmbitusListActivity.class);
			getActivity().startActivity(intent3);
			break;
		}
	}

	public void initView() {
		pay_view = view.findViewById(R.id.pay_view);
		bespeak_view = view.findViewById(R.id.bespeak_view);
		pay_button1 = (Button) view.findViewById(R.id.pay_button1);
		pay_button2 = (Button) view.findViewById(R.id.pay_button2);
		pay_button3 = (Button) view.findViewById(R.id.pay_button3);
		pay_button1.setOnClickListener(this);
		pay_button2.setOnClickListener(this);
		pay_button3.setOnClickListener(this);

		store_nameText = (TextView) view.findViewById(R.id.store_name_text);
		plate_numberText = (TextView) view.findViewById(R.id.plate_number_text);
		total_priceText = (TextView) view.findViewById(R.id.total_price_text);
		from_timeText = (TextView) view.findViewById(R.id.from_time_text);
		to_timeText = (TextView) view.findViewById(R.id.to_time_text);

		// Starts in the ended state; initData calls start() and every reply calls end().
		infoManager = new EmptyInfoManager(view,this);
		infoManager.end();
		// pay_view stays shown until a detail reply with an order id switches to bespeak_view.
		pay_view.setVisibility(View.VISIBLE);
		bespeak_view.setVisibility(View.GONE);

	}

	private void getBespeakPrice() {
		String url = ZwyDefine.getUrl(ZwyDefine.BESPEAK_DETAIL);
		HashMap<String, Object> dataMap = new HashMap<String, Object>();
		dataMap.put("order_id", order_id);
		NetDataDecode.loadDataPost(url, dataMap,
				ZwyDefine.BESPEAK_PRICE, this);

	}

	/**
	 * The reply returns to onConectOver under BESPEAK_PAY, where the wait dialog is closed.
	 */
	private void pay(String pay_password) {
		String url = ZwyDefine.getUrl(ZwyDefine.BESPEAK_PAY);
		HashMap<String, Object> dataMap = new HashMap<String, Object>();
		dataMap.put("order_id", order_id);
		dataMap.put("pay_password", pay_password);
		NetDataDecode.loadDataPost(url, dataMap,
				ZwyDefine.BESPEAK_PAY, this);
	}

	private void showPayDialog() {
		String info1 = "预约订单，应付金额";
		actual_price.equals(total_price);
		if (dialogManager2 == null) {
			dialogManager2 = new DialogManager2(getActivity());
		}
		dialogManager2.setOnDialogClickListener(this);

		// Shows total_price as the amount due and actual_price as the amount charged; the user's
		// choice comes back through onClickListener.
		dialogManager2.showDialogInfo("支付确认", info1, total_price, "元", "实扣金额",
				actual_price, "元");
	}

	/**
	 * isbespeakLoading drops repeat calls while a 18000 request is pending. It is cleared when
	 * any 18000 reply arrives, including a null one.
	 */
	private void initData() {
		if (!isbespeakLoading) {
			isbespeakLoading = true;
			infoManager.start();
			NetDataDecode.loadDataPost(ZwyDefine
					.getUrl(ZwyDefine.BESPEAK_DETAIL), null,
					ZwyDefine.BESPEAK_DETAIL, this);
		}
	}

	@Override
	public void onClickListener(String result) {
		// Only the "ok" result moves on; any other result does nothing here.
		if ("ok".equals(result)) {
			Intent intent = new Intent();
			intent.setClass(getActivity(), SelectDirectPayActivity.class);
			// Hands the booking's actual price, order id, store name and store phone, tagged with
			// source type 4, to the direct-pay screen.
			intent.putExtra("source_type", "4");
			intent.putExtra("direct_money", actual_price);
			intent.putExtra("id", order_id);
			intent.putExtra("title", "洗车预约");
			intent.putExtra("name", store_name);
			intent.putExtra("tel", tel);
			getActivity().startActivity(intent);
		}
	}


	private void refreshData() {
		// Skips the update when the detail reply held no order, leaving the fields as they were.
		if (dataInfo != null && !pay_flag) {
			store_name = dataInfo.getString("store_name");
			String plate_number = dataInfo.getString("plate_number");
			total_price = dataInfo.getString("total_price");
			actual_price = dataInfo.getString("actual_price");
			String from_time = dataInfo.getString("from_time");
			String to_time = dataInfo.getString("to_time");
			store_nameText.setText(store_name);
			plate_numberText.setText(plate_number);
			// The price label shows actual_price, not total_price.
			total_priceText.setText(actual_price);
			try {
				// Both times are parsed with dateFormat2 and shown together in from_timeText as
				// start~end, with dateFormat3 for the start and dateFormat4 for the end; a parse
				// failure is swallowed and leaves the old text.
				Date d1 = DateFormatManager.dateFormat2.parse(from_time);
				Date d2 = DateFormatManager.dateFormat2.parse(to_time);
				String show_time = DateFormatManager.dateFormat3.format(d1)
						+ "~" + DateFormatManager.dateFormat4.format(d2);
				from_timeText.setText(show_time);
			} catch (Exception e) {
			}

			// Read after the date block, so order_id is still updated when the dates fail to
			// parse.
			order_id = dataInfo.getString("order_id");
		}

	}

	@Override
	public void onConectOver(NetDataDecode decode, int maxTransId) {
		// Runs for every reply, whatever its id or outcome.
		infoManager.end();
		if (maxTransId == ZwyDefine.BESPEAK_DETAIL) {
			isbespeakLoading = false;
		}
		if (decode != null) {
			if (maxTransId == ZwyDefine.BESPEAK_DETAIL) {
				infoManager.showView(false, "", true);
				// Assumes no booking until the reply proves one. Only a successful reply with a
				// non-empty order_id sets this back to false. Example: a reply with an empty
				// order_id keeps it true, so pay_view is shown and refreshData leaves the fields
				// alone.
				pay_flag = true;
				if (decode.isLoadOk()) {
					dataInfo = decode.getDataInfo();
					// Returns before the view switch and refreshData, so the visible page stays as
					// it was while pay_flag remains true.
					if (dataInfo == null){
						return;
					}
					String order_id = dataInfo.getString("order_id");
					if (!TextUtils.isEmpty(order_id))
						pay_flag = false;

					String store_id = dataInfo.getString("store_id");
					// The phone is requested whenever the reply has data, even without an order
					// id.
					requestPhone(store_id);
				}
				if (pay_flag) {
					pay_view.setVisibility(View.VISIBLE);
					bespeak_view.setVisibility(View.GONE);
				} else {
					pay_view.setVisibility(View.GONE);
					bespeak_view.setVisibility(View.VISIBLE);
				}
				refreshData();
			} else if (maxTransId == ZwyDefine.BESPEAK_PAY) {
				ProgressDialogManager.cancelWaiteDialog();
				if (decode.isLoadOk()) {
					Intent intent = new Intent();
					CommonDataInfo dataInfo = decode.getDataInfo();
					if (dataInfo == null)
						return;
					String total_point = dataInfo.getString("total_point");
					// The paid order's details sit in a nested order map; without that map the
					// result screen gets no store, plate, price, paycode or store_id extras.
					HashMap<String, Object> dataMap = dataInfo.getHashMapByKey("order");
					if (dataMap!=null) {
						String store_name = (String)dataMap.get("store_name");
						String plate_number = (String)dataMap.get("plate_number");
						// The result screen's total_price extra carries the order's actual_price.
						String total_price = (String)dataMap.get("actual_price");
						String paid_time = (String)dataMap.get("paid_time");
						String store_id = (String)dataMap.get("store_id");
						String first_pay_reward = (String)dataMap.get("first_pay_reward");
						intent.putExtra("first_pay_reward", first_pay_reward);
						intent.putExtra("store_id_evalucation", store_id);
						
						intent.putExtra("store_name", store_name);
						intent.putExtra("plate_number", plate_number);
						intent.putExtra("total_price", total_price);
						intent.putExtra("paid_time", paid_time);
						//	获取 paycode 信息，将其加入 Intent
						String paycode = dataInfo.getString("paycode");
						// Turns store_id into a padded code (see initStyle) before it goes into
						// the intent.
						store_id = initStyle(16, store_id);
						// A null paycode and an empty one both become an empty extra, so the key
						// is always present when the order map exists.
						if (paycode != null)
						{
							if (!paycode.equals(""))
							{
								intent.putExtra("paycode", paycode);
								intent.putExtra("store_id", store_id);
							}
							else
							{
								intent.putExtra("paycode", "");
								intent.putExtra("store_id", store_id);
							}
						}
						else
						{
							intent.putExtra("paycode", "");
							intent.putExtra("store_id", store_id);
						}
					}
					
					// coupon_info is always put; a null value becomes an empty string.
					String coupon_info = dataInfo.getString("coupon_info");
					if(coupon_info!=null)
					{
						if (!coupon_info.equals(""))
						{
							intent.putExtra("coupon_info",coupon_info);
						}
						else 
						{
							intent.putExtra("coupon_info","");
						}
					}
					else
					{
						intent.putExtra("coupon_info", "");
					}
					

					intent.putExtra("total_point", total_point);
					intent.setClass(getActivity(),PayOkActivity.class);
					getActivity().startActivity(intent);
				} else {
					// Result code 211 opens the top-up dialog; any other failure shows the server
					// message as a toast.
					if ("211".equals(decode.getResultCode())) {
						showChargeDialog(getActivity());
					} else {
						ZwyCommon.showToast(decode.getMessage());
					}
				}
			}
            // Checked outside the chain above; an empty phone keeps the current tel.
            if (maxTransId == ZwyDefine.STORE_GETPHONE) {
                if (decode.isLoadOk()) {
                    CommonDataInfo dataInfo = decode.getDataInfo();
                    if (dataInfo == null)
                        return;
                    String phone = dataInfo.getString("phone");
                    if (!TextUtils.isEmpty(phone)) {
                        tel = dataInfo.getString("phone");
                    }
                }
            }
		}
	}

    /**
     * 获取子商戶的联系电话
     */
    private void requestPhone(String store_id) {
        // The reply reaches onConectOver as STORE_GETPHONE and updates tel there.
        String url = ZwyDefine.getUrl(ZwyDefine.STORE_GETPHONE);
        HashMap<String, Object> dataMap = new HashMap<String, Object>();
        dataMap.put("store_id", store_id);
        NetDataDecode.loadDataPost(url, dataMap,
                ZwyDefine.STORE_GETPHONE, this);
    }

	/**
	 * Left-pads mStoreID with zeros to num minus 5 characters, then adds a fixed five-character
	 * prefix, giving num characters. Example: num 16 and "123" give style 13, the loop runs for i
	 * from 5 to 12 and adds eight zeros to reach eleven characters, and the prefix brings the
	 * total to 16. An id longer than num minus 5 gets no padding, so the result is longer than
	 * num.
	 */
	private String initStyle(int num,String mStoreID)
	{
		int style = num - mStoreID.length();
		int i = 5;
		for (; i < style; i++)
		{
			mStoreID = "0" + mStoreID;
		}
		mStoreID = "10010" + mStoreID;
		return mStoreID;
	}
	/**
	 * 显示充值dialog
	 */
	private void showChargeDialog(Context context) {
		// Offers a top-up: the first button opens MyChargeActivity and closes the dialog, while
		// the second only closes it.
		final Dialog configDialog = new Dialog(context, R.style.selectorDialog);
		configDialog.setContentView(R.layout.normal_dialog_view);
		TextView dialog_title = (TextView)configDialog.findViewById(R.id.dialog_title);
		TextView dialog_message = (TextView)configDialog.findViewById(R.id.dialog_message);
		dialog_title.setText("提示");
		dialog_message.setText("余额不足，请先充值");
		
		TextView sure_text = (TextView)configDialog.findViewById(R.id.sure_text);
		sure_text.setText("充值");
		sure_text.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				Intent intent = new Intent();
				intent.setClass(context, MyChargeActivity.class);
				context.startActivity(intent);
				configDialog.dismiss();
			}
		});
		
		TextView cancel_text = (TextView)configDialog.findViewById(R.id.cancel_text);
		cancel_text.setText("确定");
		cancel_text.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				configDialog.dismiss();
			}
		});
		configDialog.show();
	}

	@Override
	public void onPasswordInput(String response) {
		// An empty password does nothing; otherwise a wait dialog stays up until the BESPEAK_PAY
		// reply closes it.
		if (!TextUtils.isEmpty(response)) {
			ProgressDialogManager.showWaiteDialog(getActivity(), "正在支付，请稍候~");
			pay(response);
		}
	}
}
