/*
 * Recharges the balance shown at the top of the screen, using an amount typed as a whole number.
 * pay_view1 posts CHARGE_TRUE, then runs the returned order string through AliPay on a worker
 * thread and handles the outcome in mHandler. pay_view2 posts CHARGE_TRUE_WEB and opens the
 * returned URL in PayWebViewActivity. uppay_view3 creates bu, posts the amount with request type
 * 100 and hands the returned tn to bu, whose outcome arrives in onActivityResult. wechat_pay_view
 * opens MyChargeWeChatTestActivity. Each request method stores the entered text in moneyNumber,
 * which is passed to ChargeOkActivity on success.
 */
package com.galnelix.carwash.activity;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.alipay.android.app.sdk.AliPay;
import com.alipay.android.msp.demo.Result;
import com.syvovel.uppay.BaseUtils;
import com.galnelix.app.ZwyContextKeeper;
import com.galnelix.base.ZwyCommon;
import com.galnelix.base.ZwyLog;
import com.galnelix.carwash.R;
import com.galnelix.data.NetDataDecode;
import com.galnelix.data.UserDataManager;
import com.galnelix.decode.OnDialogClickListener;
import com.galnelix.decode.PasswordManager;
import com.galnelix.decode.ProgressDialogManager;
import com.galnelix.decode.TitleManager;
import com.galnelix.net.ZwyDefine;
import com.galnelix.utils.UpdateState;

import java.util.HashMap;

public class MyChargeActivity extends SuperActivity implements OnDialogClickListener,PasswordManager.onPasswordListener{
	/**
	 * These are the what codes read by mHandler; charge posts RQF_PAY carrying the string returned
	 * by AliPay.pay.
	 */
	private static final int NET_ERROE = 3;
	private static final int RQF_LOGIN = 2;
	private static final int BUY_AREADY = 4;
	private static final int OTHER_MESSAGE = 5;
	
	private static final int RQF_PAY = 1;
	/**
	 * Helper for the uppay_view3 channel. A new one is created on each such click and used again
	 * when the tn reply and the activity result arrive.
	 */
	private BaseUtils bu;
	
	private TextView tv_total_money_charge;
	EditText money_number_edit;
	/**
	 * Amount text the last payment request was started with; ChargeOkActivity receives it as the
	 * point extra after a successful payment.
	 */
	String moneyNumber;
	String moneyNumbers;
	View pay_view1;
	View pay_view2;
	View uppay_view3;
	View wechat_pay_view;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.my_charge_view);
		ZwyContextKeeper.addActivity(this);
	}
	
	@Override
	public void initTitle() {
		new TitleManager(this, "充值", this).HideImageView(1);
	}

	@Override
	public void onResume() {
		super.onResume();
		ZwyLog.i("test", "PayRechargeFragment_onResume()");
		// 设置默认显示金额
		money_number_edit.setText("50");
		ZwyLog.i("test", "PayRechargeFragment="+UserDataManager.getInstance().getTotalPoint());
		// Runs on every resume, so the amount returns to 50 and the balance is read again even
		// after coming back from a payment screen.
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
	 * Created on the main thread, so results posted from the worker thread in charge are handled
	 * here on the main thread.
	 */
	Handler mHandler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case RQF_PAY:
			case RQF_LOGIN:
				// Parses the result string and shows its result text. When getisSignOk is true, it
				// clears the amount and opens ChargeOkActivity with moneyNumber.
				Result result = new Result((String) msg.obj);
				result.parseResult();
				ZwyCommon.showToast(result.getResult());
				if(result.getisSignOk()){
					money_number_edit.setText("");
					Intent intent = new Intent();
					intent.setClass(MyChargeActivity.this, ChargeOkActivity.class);
					intent.putExtra("point", moneyNumber);
					startActivity(intent);
					
				}
				break;
			case NET_ERROE:
				ZwyCommon.showToast("请检查网络后重试");
				break;
			case BUY_AREADY:
				ZwyCommon.showToast("已购买");
				break;
				
			case OTHER_MESSAGE:
				String message = (String)msg.obj;
				ZwyCommon.showToast(message);
				break;
			default:
				break;
				

			}
		}
	};
	@Override
	public void onConectOver(NetDataDecode decode, int type) {
		if (type == ZwyDefine.CHARGE_TRUE_WEB){//点击支付宝
			ProgressDialogManager.cancelWaiteDialog();
			if (decode.isLoadOk()){
				// On success, the wap_pay_url is opened in PayWebViewActivity, with moneyNumber
				// passed along as point.
				String	orderInfo = decode.getDataInfo().getString("wap_pay_url");
				Intent	intent = new Intent();
				intent.putExtra("url", orderInfo);
				intent.putExtra("point", moneyNumber);
				intent.setClass(MyChargeActivity.this, PayWebViewActivity.class);
				startActivity(intent);
			}else{
				ZwyCommon.showToast(decode.getMessage());
			}
		}else if (type == ZwyDefine.CHARGE_TRUE){//点击支付宝
			ProgressDialogManager.cancelWaiteDialog();
		    //支付宝充值
			if (decode.isLoadOk()){				
				// pay_order_info is the order string handed to AliPay in charge.
				String strData = decode.getDataInfo().getString("pay_order_info");
				charge(strData);//利用ALipay进行支付
			}else{
				ZwyCommon.showToast(decode.getMessage());
			}
		}else if (type == 100){//银联支付
			// Type 100 is the request tag used by getTN; the returned tn is passed to the bu
			// created in onClick.
			String tn = decode.getDataInfo().getString("tn");
			bu.handleMessage(tn);
		}
	}
	
	@Override
	public void onClickListener(String info) {
		
	}

	@Override
	public void onClick(View v) {
		// The keyboard is hidden before any click is handled.
		ZwyCommon.hideInputMethod(this);
		int id = v.getId();
		if (R.id.title_left_text == id) {
			finish();
		}else if (R.id.pay_view2 == id) {//支付宝
			payWebDialog();
		}else if (R.id.pay_view1 == id) {//支付宝
			payDialog();
		}else if (R.id.uppay_view3 == id) {//银联支付
			String url =  ZwyDefine.getUrl(ZwyDefine.UPPAY);
			// bu is replaced on each click and kept in the field because both the tn reply and
			// onActivityResult use it.
			bu = new BaseUtils(this, new AlertDialog.Builder(this));
			getTN(url, bu);
		}else if (R.id.wechat_pay_view == id) {//微信支付
			Intent intent = new Intent(this, MyChargeWeChatTestActivity.class);
			startActivity(intent);
		}
	}
	
	//请求银联TN
	public void getTN(String url,BaseUtils bu){
		// The text is trimmed first. An empty or non-integer amount shows a toast and sends
		// nothing, and bu.progress runs only after this check passes.
		moneyNumber = money_number_edit.getEditableText().toString().trim();
		if (moneyNumber == null || moneyNumber.equals("")) {
			ZwyCommon.showToast("请输入正确金额");
			return;
		}
		int moneyN;
		try {
			moneyN = Integer.parseInt(moneyNumber);
		} catch (NumberFormatException e) {
			ZwyCommon.showToast("请输入正确的金额");
			return;
		}
		bu.progress();
		// The amount is multiplied by 100 before sending, so an entry of 50 is posted as
		// orderAmount 5000.
		moneyN = moneyN*100;
		HashMap<String, Object> dataMap = new HashMap<String, Object>();
		dataMap.put("orderAmount", moneyN);
		dataMap.put("orderDescription", "智慧美车银联充值");
		NetDataDecode.loadDataPost(url, dataMap, 100, this);
	}
	
	private void payDialog() {
		moneyNumber = money_number_edit.getEditableText().toString();
		if (TextUtils.isEmpty(moneyNumber)) {
			ZwyCommon.showToast("请输入正确金额");
			return;
		}
		try {
			// parseInt only validates, so decimals such as 12.5 and untrimmed spaces are rejected.
			// The price sent is the original text, and moneyNumbers keeps the value divided by
			// 100; for example, 50 gives 0.5.
			Integer.parseInt(moneyNumber);
			double f = Double.parseDouble(moneyNumber)/100;
			moneyNumbers = Double.toString(f);
		} catch (Exception e) {
			ZwyCommon.showToast("请输入正确的金额");
			return;
		}
		ProgressDialogManager.showWaiteDialog(this, "正在获取订单，请稍候~");
		String url = ZwyDefine.getUrl(ZwyDefine.CHARGE_TRUE);
		HashMap<String, Object> dataMap = new HashMap<String, Object>();
		dataMap.put("price", moneyNumber);
		NetDataDecode.loadDataPost(url, dataMap, ZwyDefine.CHARGE_TRUE, this);
	}
	
	private void payWebDialog() {
		moneyNumber = money_number_edit.getEditableText().toString();
		if (TextUtils.isEmpty(moneyNumber)) {
			ZwyCommon.showToast("请输入充值金额");
			return;
		}
		try {
			// Uses the same whole-number check as payDialog, with a different empty-input toast
			// and no derived value.
			Integer.parseInt(moneyNumber);
		} catch (Exception e) {
			ZwyCommon.showToast("请输入正确的金额");
			return;
		}
		ProgressDialogManager.showWaiteDialog(this, "正在获取订单，请稍候~");
		String url = ZwyDefine.getUrl(ZwyDefine.CHARGE_TRUE_WEB);
		HashMap<String, Object> dataMap = new HashMap<String, Object>();
		dataMap.put("price", moneyNumber);
		NetDataDecode.loadDataPost(url, dataMap, ZwyDefine.CHARGE_TRUE_WEB, this);
	}

	/**
	 * 调用ALipay
	 * 
	 * @param orderStr
	 * 
	 */
	private void charge(final String orderStr) {

		try {

			// AliPay.pay runs on a new thread, and its result string goes back to mHandler as
			// RQF_PAY. An empty orderStr still starts the thread but posts nothing.
			Thread payThread = new Thread() {
				public void run() {
					if (!TextUtils.isEmpty(orderStr)) {
						// 构造AliPay对象
						AliPay alipay = new AliPay(MyChargeActivity.this, mHandler);
						// 调用支付接口
						String result = alipay.pay(orderStr);
						Message msg = new Message();
						msg.what = RQF_PAY;
						msg.obj = result;
						mHandler.sendMessage(msg);
					}
				};
			};

			payThread.start();

		} catch (Exception e) {
			ZwyCommon.showToast("请到网站购买");

		}
	}
	
	@Override
	public void initView() {
		tv_total_money_charge = (TextView)findViewById(R.id.tv_total_money_charge);
		money_number_edit = (EditText) findViewById(R.id.money_number_edit);
		pay_view1 = findViewById(R.id.pay_view1);
		pay_view2 = findViewById(R.id.pay_view2);
		uppay_view3 = findViewById(R.id.uppay_view3);
		wechat_pay_view = findViewById(R.id.wechat_pay_view);
		
		pay_view1.setOnClickListener(this);
		pay_view2.setOnClickListener(this);
		uppay_view3.setOnClickListener(this);
		wechat_pay_view.setOnClickListener(this);
		
		// Places the cursor at the length of the R.string.fifty text.
		money_number_edit.setSelection(getResources().getString(R.string.fifty).length());
		tv_total_money_charge.setText(UserDataManager.getInstance().getTotalPoint()+"元");
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Once a uppay_view3 payment has been started, bu sees every activity result before the
		// checks below.
		if (bu != null) {
			bu.onActivityResult(requestCode, resultCode, data,new AlertDialog.Builder(this));
		}
		if(data != null){
			// Only a pay_result equal to success, ignoring case, sets UpdateState.total_point and
			// opens ChargeOkActivity; fail and cancel do nothing further.
			String str=data.getExtras().getString("pay_result");
			if(str.equalsIgnoreCase("success")){
				UpdateState.total_point = true;
				Intent intent = new Intent();
				intent.setClass(MyChargeActivity.this, ChargeOkActivity.class);
				intent.putExtra("point", moneyNumber);
				startActivity(intent);
			}else if(str.equalsIgnoreCase("fail")){
			}else if(str.equalsIgnoreCase("cancel")){
			}
		}
	}
	
}
