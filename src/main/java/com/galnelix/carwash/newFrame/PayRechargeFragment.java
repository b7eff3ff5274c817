/*
 * Lets the user enter a whole-number top-up amount and pay it through one of four routes: an
 * Alipay SDK order, a web payment page, a BaseUtils flow driven by a server "tn" value, or
 * MyChargeWeChatTestActivity. Each click validates the amount into moneyNumber, posts it with
 * NetDataDecode.loadDataPost under a request type, and onConectOver switches on that type to
 * continue the chosen route. Results come back either as an SDK string through mHandler or as a
 * "pay_result" extra in onActivityResult. Both success paths open ChargeOkActivity with
 * moneyNumber as "point", so that field must still hold the amount of the request in flight.
 */
package com.galnelix.carwash.newFrame;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.alipay.android.app.sdk.AliPay;
import com.alipay.android.msp.demo.Result;
import com.syvovel.uppay.BaseUtils;
import com.galnelix.app.ZwyContextKeeper;
import com.galnelix.base.ZwyCommon;
import com.galnelix.base.ZwyLog;
import com.galnelix.carwash.R;
import com.galnelix.carwash.activity.ChargeOkActivity;
import com.galnelix.carwash.activity.MyChargeWeChatTestActivity;
import com.galnelix.carwash.activity.PayWebViewActivity;
import com.galnelix.data.NetDataDecode;
import com.galnelix.data.UserDataManager;
import com.galnelix.decode.OnDialogClickListener;
import com.galnelix.decode.PasswordManager;
import com.galnelix.decode.ProgressDialogManager;
import com.galnelix.net.ZwyDefine;
import com.galnelix.utils.UpdateState;

import java.util.HashMap;

public class PayRechargeFragment extends SuperFragment implements
		OnDialogClickListener, PasswordManager.onPasswordListener {
	View view;
	/**
	 * Message codes for mHandler; RQF_PAY and RQF_LOGIN fall into the same case, and charge only
	 * ever sends RQF_PAY.
	 */
	private static final int RQF_PAY = 1;
	private static final int RQF_LOGIN = 2;
	private static final int NET_ERROE = 3;
	private static final int BUY_AREADY = 4;
	private static final int OTHER_MESSAGE = 5;
	View title_mycharge;
	EditText money_number_edit;
	View pay_view1;
	View pay_view2;
	View uppay_view3;
	View wechat_pay_view;
	/**
	 * The last amount text taken from the field; it is read again when the success screen opens,
	 * well after the click that set it.
	 */
	String moneyNumber;
	String moneyNumbers;
	private BaseUtils baseUtils;
	boolean flag;
	private TextView tv_total_money_charge;
	/**
	 * Created with the no-argument constructor, so it is bound to the looper of the thread that
	 * builds the fragment; the pay thread in charge posts here so views are touched on that
	 * thread.
	 */
	Handler mHandler = new Handler() {
		public void handleMessage(android.os.Message msg) {

			switch (msg.what) {

			case NET_ERROE:
				ZwyCommon.showToast("请检查网络后重试");
				break;

			case BUY_AREADY:
				ZwyCommon.showToast("已购买");
				break;

			case OTHER_MESSAGE:
				String message = (String) msg.obj;
				ZwyCommon.showToast(message);
				break;

			case RQF_PAY:
			case RQF_LOGIN: {
				// Result parses the raw string returned by AliPay.pay; the toast always shows, but
				// the field is cleared and ChargeOkActivity opened only when getisSignOk is true.
				Result result = new Result((String) msg.obj);
				result.parseResult(); // 自定义解析
				ZwyCommon.showToast(result.getResult());
				if (result.getisSignOk()) {
					money_number_edit.setText("");
					Intent intent = new Intent();
					intent.setClass(getActivity(), ChargeOkActivity.class);
					intent.putExtra("point", moneyNumber);
					getActivity().startActivity(intent);
				}
			}
				break;

			default:
				break;
			}
		};
	};

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		view = inflater.inflate(R.layout.my_charge_view, container, false);
		ZwyContextKeeper.addFragment(this);
		initView();
		flag = true;
		
		return view;
	}
	/**
	 * When the fragment is shown again the amount resets to "50"; the balance label refreshes only
	 * once UpdateState.total_point has been set, which onActivityResult does on success.
	 */
	@Override  
    public void onHiddenChanged(boolean hidden) {  
        super.onHiddenChanged(hidden);  
         if(!hidden){  
        ZwyLog.i("test", "onHiddenChanged_payRechargeFragment_");
        money_number_edit.setText("50");
         }  
         if(UpdateState.total_point){
        	 tv_total_money_charge.setText(UserDataManager.getInstance().getTotalPoint()+"元");
         }
         ZwyLog.i("test", "PayRechargeFragment_onHiddenChanged");
    } 

	@Override
	public void onResume() {
		super.onResume();
		ZwyLog.i("test", "PayRechargeFragment_onResume()");
		money_number_edit.setText("50");
		ZwyLog.i("test", "PayRechargeFragment="+UserDataManager.getInstance().getTotalPoint());
		tv_total_money_charge.setText(UserDataManager.getInstance().getTotalPoint()+"元");
	}
	@Override
	public void onPause() {
		super.onPause();
		ZwyLog.i("test", "PayRechargeFragment=onPause()"+UserDataManager.getInstance().getTotalPoint());
		ZwyLog.i("test", "pay_onPause()");
	}

	@Override
	public void onPasswordInput(String password) {
	}

	/**
	 * Dispatches on the request type passed to loadDataPost: CHARGE_TRUE_WEB from payWebDialog,
	 * CHARGE_TRUE from payDialog and 100 from getTN.
	 */
	@Override
	public void onConectOver(NetDataDecode decode, int type) {
		if (type == ZwyDefine.CHARGE_TRUE_WEB) {
			// Closes the waiting dialog that payWebDialog opened, whatever the outcome.
			ProgressDialogManager.cancelWaiteDialog();
			if (decode.isLoadOk()) {
				String orderInfo = decode.getDataInfo().getString(
						"wap_pay_url");
				Intent intent = new Intent();
				intent.putExtra("url", orderInfo);
				intent.putExtra("point", moneyNumber);
				intent.setClass(getActivity(), PayWebViewActivity.class);
				getActivity().startActivity(intent);                 
			} else {
				ZwyCommon.showToast(decode.getMessage());
			}
		} else if (type == ZwyDefine.CHARGE_TRUE) {
			ProgressDialogManager.cancelWaiteDialog();
			if (decode.isLoadOk()) {
				String orderInfo = decode.getDataInfo().getString(
						"pay_order_info");
				charge(orderInfo);
			} else {
				ZwyCommon.showToast(decode.getMessage());
			}

		} else if (type == 100) {
			if (decode.isLoadOk()) {
				String tn = decode.getDataInfo().getString("tn");
				baseUtils.handleMessage(tn);
			} else {
				ZwyCommon.showToast(decode.getMessage());
			}
		}
	}

	@Override
	public void onClickListener(String info) {
	}

	@Override
	public void onClick(View v) {
		// Hides the keyboard before any route runs.
		ZwyCommon.hideInputMethod(getActivity());
		switch (v.getId()) {
		
		case R.id.pay_view1:
			payDialog();
			break;
			
		case R.id.pay_view2:
			payWebDialog();
			break;  		  
		
		case R.id.uppay_view3:
			
			String url = ZwyDefine.getUrl(ZwyDefine.UPPAY);
			// A fresh BaseUtils per click, kept in the field because onConectOver and
			// onActivityResult later use this same instance.
			baseUtils = new BaseUtils(getActivity(), new AlertDialog.Builder(
					getActivity()));
			getTN(url, baseUtils);
			
			break;
		case R.id.wechat_pay_view:
			Intent intent=new Intent(getActivity(),MyChargeWeChatTestActivity.class);
			getActivity().startActivity(intent);
			break;
		}
	}

	public void getTN(String url, BaseUtils baseUtils) {
		// Unlike payDialog and payWebDialog, this route trims, so " 50 " becomes "50" and passes.
		moneyNumber = money_number_edit.getEditableText().toString().trim();
		if (moneyNumber == null || moneyNumber.equals("")) {
			ZwyCommon.showToast("请输入正确金额");
			return;
		}
		
		int moneyN = 0;
		try {
			// Rejects decimals and non-digits, e.g. "12.5" or "abc", with a toast and no request.
			moneyN = Integer.parseInt(moneyNumber);
		} catch (NumberFormatException e) {
			ZwyCommon.showToast("请输入正确的金额");
			return;
		}
		baseUtils.progress();
		// 银联金额以分为单位
		moneyN = moneyN * 100;
		
		
		HashMap<String, Object> dataMap = new HashMap<String, Object>();
		dataMap.put("orderAmount", moneyN);
		dataMap.put("orderDescription", "智慧美车银联充值");
		NetDataDecode.loadDataPost(url, dataMap, 100, this);
	}

	/**
	 * call alipay sdk pay. 调用alipay支付
	 * 
	 */
	private void payDialog() {
		// Not trimmed, so " 50" fails Integer.parseInt below and shows the toast.
		moneyNumber = money_number_edit.getEditableText().toString();
		if (TextUtils.isEmpty(moneyNumber)) {
			ZwyCommon.showToast("请输入正确金额");
			return;
		} else {
			try {
				// The int parse accepts only whole numbers before the division; moneyNumbers then
				// gets the amount divided by 100, e.g. "50" gives "0.5".
				Integer.parseInt(moneyNumber);

				double a = Double.parseDouble(moneyNumber);
				double b = 100;
				moneyNumbers = Double.toString(a/b);
			} catch (Exception e) {
				ZwyCommon.showToast("请输入正确的金额");
				return;
			}

			ProgressDialogManager.showWaiteDialog(
					PayRechargeFragment.this.getActivity(), "正在获取订单，请稍候~");
			String url = ZwyDefine.getUrl(ZwyDefine.CHARGE_TRUE);
			HashMap<String, Object> dataMap = new HashMap<String, Object>();
			// The server receives the untrimmed integer text, e.g. "50".
			dataMap.put("price", moneyNumber);
			NetDataDecode.loadDataPost(url, dataMap, ZwyDefine.CHARGE_TRUE,
					this);
			
		
		}
	}

	private void payWebDialog() {
		// Same whole-number check as payDialog, with a different toast when empty and no division.
		moneyNumber = money_number_edit.getEditableText().toString();
		if (TextUtils.isEmpty(moneyNumber)) {
			ZwyCommon.showToast("请输入充值金额");
			return;
		} else {
			try {
				Integer.parseInt(moneyNumber);
			} catch (Exception e) {
				ZwyCommon.showToast("请输入正确的金额");
				return;
			}

			ProgressDialogManager.showWaiteDialog(
					PayRechargeFragment.this.getActivity(), "正在获取订单，请稍候~");
			String url = ZwyDefine.getUrl(ZwyDefine.CHARGE_TRUE_WEB);
			HashMap<String, Object> dataMap = new HashMap<String, Object>();
			dataMap.put("price", moneyNumber);
			NetDataDecode.loadDataPost(url, dataMap, ZwyDefine.CHARGE_TRUE_WEB,
					this);
		}

	}

	/**
	 * 充值alipaysdk
	 * 
	 */
	private void charge(final String orderStr) {
		// AliPay.pay returns only when the SDK is done, so it runs on a new thread and its result
		// string is posted to mHandler as RQF_PAY; an empty order string makes the thread end
		// without any message.
		try {
			Thread payThread = new Thread() {
				public void run() {
					if (!TextUtils.isEmpty(orderStr)) {
						AliPay alipay = new AliPay(getActivity(), mHandler);

						String result = alipay.pay(orderStr);

						Message msg = new Message();
						msg.what = RQF_PAY;
						msg.obj = result;
						mHandler.sendMessage(msg);
					}
				}
			};
			payThread.start();
		} catch (Exception e) {
			
			ZwyCommon.showToast("请到网站购买");
		}

	}

	/**
	 * Must run after view is inflated, since every lookup reads from it; all four pay views send
	 * clicks to onClick.
	 */
	public void initView() {
		title_mycharge = view.findViewById(R.id.title_mycharge);
		tv_total_money_charge=(TextView)view.findViewById(R.id.tv_total_money_charge);
		title_mycharge.setVisibility(View.GONE);
		money_number_edit = (EditText) view.findViewById(R.id.money_number_edit);
		pay_view1 = view.findViewById(R.id.pay_view1);
		pay_view2 = view.findViewById(R.id.pay_view2);
		uppay_view3 = view.findViewById(R.id.uppay_view3);
		wechat_pay_view=view.findViewById(R.id.wechat_pay_view);
		pay_view1.setOnClickListener(this);
		pay_view2.setOnClickListener(this);
		uppay_view3.setOnClickListener(this);
		wechat_pay_view.setOnClickListener(this);
		// Places the cursor at the length of the R.string.fifty text.
		money_number_edit.setSelection(getActivity().getResources().getString(R.string.fifty).length());
		tv_total_money_charge.setText(UserDataManager.getInstance()
				.getTotalPoint()+"元");
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		// Forwarded to baseUtils before the null check, so it sees every result, including ones
		// without data.
		baseUtils.onActivityResult(requestCode,
				resultCode, data, new AlertDialog.Builder(getActivity()));
		if (data == null) {
			return;
		}
		String str = data.getExtras().getString("pay_result");
		// Only "success" acts: it sets UpdateState.total_point so the next onHiddenChanged
		// refreshes the balance, then opens the success screen with moneyNumber.
		if (str.equalsIgnoreCase("success")) {
			UpdateState.total_point=true;
			Intent intent = new Intent();
			intent.setClass(getActivity(), ChargeOkActivity.class);
			intent.putExtra("point", moneyNumber);
			getActivity().startActivity(intent);
		} else if (str.equalsIgnoreCase("fail")) {
		} else if (str.equalsIgnoreCase("cancel")) {
		}

	}
}
