/*
 * Recharge screen offering four payment routes for the amount typed into money_number_edit: the
 * Alipay SDK, a web payment page, the UPPAY route through BaseUtils, and a WeChat pay screen. It
 * inflates no layout itself, so attach must be called with a parent activity and content view
 * before onCreate; views are looked up in mContentView and screens are started from mParent. The
 * Alipay and web routes first POST the amount for an order and continue in onConectOver by flag.
 * The SDK call runs on a background thread and posts its result to mHandler. The UPPAY route
 * continues with the returned tn and ends in onActivityResult.
 */
package com.galnelix.carwash.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import com.alipay.android.app.sdk.AliPay;
import com.alipay.android.msp.demo.Result;
import com.syvovel.uppay.BaseUtils;
import com.galnelix.app.ZwyContextKeeper;
import com.galnelix.base.ZwyCommon;
import com.galnelix.carwash.R;
import com.galnelix.data.NetDataDecode;
import com.galnelix.decode.ModelBase;
import com.galnelix.decode.OnDialogClickListener;
import com.galnelix.decode.PasswordManager;
import com.galnelix.decode.ProgressDialogManager;
import com.galnelix.net.ZwyDefine;
import com.galnelix.utils.UpdateState;

import java.util.HashMap;

public class ReChargeActivity extends Activity implements ModelBase, View.OnClickListener, OnDialogClickListener, NetDataDecode.OnNetRequestListener, PasswordManager.onPasswordListener{

	// 常量
	private static final int RQF_PAY = 1;

	private static final int RQF_LOGIN = 2;

	private static final int NET_ERROE = 3;

	private static final int BUY_AREADY = 4;

	private static final int OTHER_MESSAGE = 5;
	
	/**
	 * Created anew on each UPPAY click. It is kept in a field because both the flag-100 reply and
	 * onActivityResult use it later.
	 */
	private BaseUtils bu;// 信息

	// 界面组件
	// 显示界面
	Activity mParent;

	// 主屏幕UI
	View mContentView;
	
	// 标题
	View title_mycharge;
	
	// 支付部分

	// 支付宝支付
	View pay_view1;

	// WEB支付
	View pay_view2;
	
	//银联跳转页面
	View uppay_view3;
	
	// 微信支付
	View wechat_pay_view;
	
	// 配置数据
	// 输入充值金额
	EditText money_number_edit;

	// 充值金额
	String moneyNumber;
	
	// 要支付的金额
	String moneyNumbers;

	@Override
	public void onStop() {

	}

	@Override
	public void onDestroy() {
	}
	
	/**
	 * Created on the thread that builds this object, so handleMessage runs there. This lets the
	 * pay thread's result update the input field and start a screen.
	 */
	Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case RQF_PAY:
			case RQF_LOGIN:
				// Both codes parse the SDK result string the same way. The message is always
				// shown, and only a sign-ok result clears the input and opens ChargeOkActivity
				// with the entered amount.
				Result resultObj = new Result((String) msg.obj);
				resultObj.parseResult();
				ZwyCommon.showToast(resultObj.getResult());
				if (resultObj.getisSignOk()) {
					money_number_edit.setText("");
					Intent intent = new Intent();
					intent.setClass(mParent, ChargeOkActivity.class);
					intent.putExtra("point", moneyNumber);
					mParent.startActivity(intent);
				}
				break;
			case NET_ERROE:
				ZwyCommon.showToast("请检查网络后重试");
				break;
			case BUY_AREADY:
				ZwyCommon.showToast("已购买");
				break;
			case OTHER_MESSAGE:
				String result = (String) msg.obj;
				ZwyCommon.showToast(result);
				break;
			default:
				break;
			}
		}
	};

	public void initView(){
		title_mycharge = mContentView.findViewById(R.id.title_mycharge);
		title_mycharge.setVisibility(View.GONE);
		money_number_edit = (EditText) mContentView
				.findViewById(R.id.money_number_edit);
		pay_view1 = mContentView.findViewById(R.id.pay_view1);
		pay_view2 = mContentView.findViewById(R.id.pay_view2);
		uppay_view3 = mContentView.findViewById(R.id.uppay_view3);
		wechat_pay_view = mContentView.findViewById(R.id.wechat_pay_view);
		pay_view1.setOnClickListener(this);
		pay_view2.setOnClickListener(this);
		uppay_view3.setOnClickListener(this);
		wechat_pay_view.setOnClickListener(this);
		
		// Places the cursor at the length of the R.string.fifty text. The field must hold at least
		// that many characters at this point or setSelection throws.
		money_number_edit.setSelection(mParent.getResources().getString(R.string.fifty).length());
	}
	

	@Override
	public void attach(Activity aParent, View aContentView) {
		mParent = aParent;
		mContentView = aContentView;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		ZwyContextKeeper.addActivity(this);
		initView();
	}

	@Override
	public void onClick(View v) {
		ZwyCommon.hideInputMethod(mParent);
		switch (v.getId()) {
		case R.id.pay_view1:
			payDialog();
			break;
		case R.id.pay_view2:
			payWebDialog();
			break;
		case R.id.uppay_view3:
			String url = ZwyDefine.getUrl(ZwyDefine.UPPAY);
			// A fresh BaseUtils with a new dialog builder is made per click, then getTN validates
			// the amount and requests a tn.
			bu = new BaseUtils(mParent, new AlertDialog.Builder(mParent));
			getTN(url, bu);
			break;
		case R.id.wechat_pay_view:
			// The WeChat route starts its own screen and does not read the amount here.
			Intent intent = new Intent(mParent, MyChargeWeChatTestActivity.class);
			mParent.startActivity(intent);
			break;
		default:
			break;
		}
	}
	
	@Override
	public void onResume() {
		// Every resume resets the amount to 50, overwriting whatever was typed before leaving.
		String money = "50";
		money_number_edit.setText(money);
	}

	// 支付宝支付
	private void payDialog() {
		moneyNumber =  money_number_edit.getEditableText().toString();
		if(TextUtils.isEmpty(moneyNumber)){
			ZwyCommon.showToast("请输入正确金额");
		} else {
			try {
				// parseInt only checks for a whole number, so "12.5" is rejected. For "50",
				// moneyNumbers becomes "0.5", while the server still receives the raw "50" as
				// price.
				Integer.parseInt(moneyNumber);
				double a = Double.parseDouble(moneyNumber)/100;
				moneyNumbers = Double.toString(a);
			} catch (Exception e) {
				ZwyCommon.showToast("请输入正确的金额");
				return;
			}
			
			//　访问后台获取订单
			ProgressDialogManager.showWaiteDialog(mParent, "正在获取订单，请稍候~");
			String url =  ZwyDefine.getUrl(ZwyDefine.CHARGE_TRUE);
			HashMap<String, Object> dataMap = new HashMap<String, Object>();
			dataMap.put("price", moneyNumber);
			NetDataDecode.loadDataPost(url, dataMap, ZwyDefine.CHARGE_TRUE, this);
			
		}
	}
	
	@Override
	public void onConectOver(NetDataDecode data, int flag) {
		// Replies are routed by the flag given to loadDataPost. The web route opens
		// PayWebViewActivity with wap_pay_url and the amount.
		if(flag == ZwyDefine.CHARGE_TRUE_WEB){
			ProgressDialogManager.cancelWaiteDialog();
			if (data.isLoadOk()) {
				String orderInfo = data.getDataInfo().getString("wap_pay_url");
				Intent intent = new Intent();
				intent.putExtra("url", orderInfo);
				intent.putExtra("point", moneyNumber);
				intent.setClass(mParent, PayWebViewActivity.class);
				mParent.startActivity(intent);
			} else {
				ZwyCommon.showToast(data.getMessage());
			}
		}else if(flag == ZwyDefine.CHARGE_TRUE){
			ProgressDialogManager.cancelWaiteDialog();
			if (data.isLoadOk()) {
				// The order string from the server is handed to the Alipay SDK thread.
				String orderInfo = data.getDataInfo().getString("pay_order_info");
				charge(orderInfo);
			} else {
				ZwyCommon.showToast(data.getMessage());
			}
		}else if (flag == 100) {
			String tn =  data.getDataInfo().getString("tn");
			bu.handleMessage(tn);
		}
		
	}
	
	@Override
	public void onClickListener(String edit) {
		
	}
	
	public void getTN(String url,BaseUtils bu){
		moneyNumber =  money_number_edit.getEditableText().toString().trim();// 充值金额
		if(moneyNumber!=null&&!moneyNumber.equals("")){
			// Non-integer text is rejected here. The amount is converted to cents, so "50" becomes
			// 5000. The int product must stay in range.
			int moneyN;
			try {
				moneyN = Integer.parseInt(moneyNumber);
			} catch (NumberFormatException e) {
				ZwyCommon.showToast("请输入正确的金额");
				return;
			}
			// Progress is shown only after the amount parsed, so invalid input just shows a toast.
			bu.progress();
			moneyN = moneyN*100;
			HashMap<String, Object> dataMap = new HashMap<String, Object>();
			dataMap.put("orderAmount", moneyN);//充值金额以分为单位
			dataMap.put("orderDescription", "智慧美车银联充值");//充值说明
			NetDataDecode.loadDataPost(url, dataMap, 100, this);
		}else{
			ZwyCommon.showToast("请输入正确金额");
		}
	}

	private void payWebDialog() {
		moneyNumber = money_number_edit.getEditableText().toString();
		if (TextUtils.isEmpty(moneyNumber)) {
			ZwyCommon.showToast("请输入充值金额");
		} else {
			try {
				// Same whole-number check as the Alipay route, but the amount is not converted;
				// price is sent as typed.
				Integer.parseInt(moneyNumber);
			} catch (Exception e) {
				ZwyCommon.showToast("请输入正确的金额");
				return;
			}
			ProgressDialogManager.showWaiteDialog(mParent, "正在获取订单，请稍候~");
			String url = ZwyDefine.getUrl(ZwyDefine.CHARGE_TRUE_WEB);
			HashMap<String, Object> dataMap = new HashMap<String, Object>();
			dataMap.put("price", moneyNumber);
			NetDataDecode.loadDataPost(url, dataMap, ZwyDefine.CHARGE_TRUE_WEB, this);
			
		}
	}
	
	private void charge(final String orderStr) {
		try {
			// AliPay.pay is called off the UI thread and its result is posted to mHandler as
			// RQF_PAY. An empty orderStr ends the thread with no message and no toast.
			Thread payThread = new Thread() {
				@Override
				public void run() {
					if (!TextUtils.isEmpty(orderStr)) {
						String result;
						AliPay alipay = new AliPay(mParent, mHandler);
						result = alipay.pay(orderStr);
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


	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// 通過data.getExtras中的pay_result值來獲取執行結果
		bu.onActivityResult(requestCode, resultCode, data,new AlertDialog.Builder(mParent));
		// With no data nothing happens. pay_result "success" sets UpdateState.total_point and
		// opens ChargeOkActivity with the amount, while "fail" and "cancel" do nothing.
		if (data != null) {
			String str = data.getExtras().getString("pay_result");
			if (str.equalsIgnoreCase("success")) {
				UpdateState.total_point = true;
				Intent intent = new Intent();
				intent.setClass(mParent, ChargeOkActivity.class);
				intent.putExtra("point", moneyNumber);
				mParent.startActivity(intent);
			} else if (str.equalsIgnoreCase("fail")) {
				// 支付失败
			} else if (str.equalsIgnoreCase("cancel")) {
				// 支付取消
			}
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Any touch hides the keyboard. When nothing has focus, getCurrentFocus returns null and
		// the resulting exception is caught and printed.
		try {
			InputMethodManager im = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			im.hideSoftInputFromWindow(getCurrentFocus().getApplicationWindowToken(),
					InputMethodManager.HIDE_NOT_ALWAYS);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return super.onTouchEvent(event);
	}

	@Override
	public void onPasswordInput(String arg0) {
		
	}

}
