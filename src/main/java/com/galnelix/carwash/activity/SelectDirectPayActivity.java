/*
 * Runs the checkout screen for a direct payment. It reads the item, price and source type from the
 * launching intent and loads the user's balance from the server. The user can pay by account
 * balance, by Alipay, by the UPMP path through BaseUtils, or, when the balance is short, by the
 * balance plus one of those two. The checkbox handler turns the ticks into one numeric mode,
 * payDialog confirms it, and initData posts the payment request. The reply arrives in
 * onConectOver, which either completes a balance payment or hands the returned order data to the
 * Alipay thread or to BaseUtils. Their outcomes come back through mHandler or onActivityResult,
 * and every success opens PaySuccessActivity and closes this screen.
 */
package com.galnelix.carwash.activity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.alipay.android.app.sdk.AliPay;
import com.alipay.android.msp.demo.Result;
import com.syvovel.uppay.BaseUtils;
import com.galnelix.app.ZwyContextKeeper;
import com.galnelix.base.ZwyCommon;
import com.galnelix.carwash.R;
import com.galnelix.data.CommonDataInfo;
import com.galnelix.data.NetDataDecode;
import com.galnelix.decode.EmptyInfoManager;
import com.galnelix.decode.PasswordManager;
import com.galnelix.decode.ProgressDialogManager;
import com.galnelix.decode.TitleManager;
import com.galnelix.net.ZwyDefine;
import com.galnelix.utils.UpdateState;

import java.text.DecimalFormat;
import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The selected mode is held in selectNumber: 1 balance, 2 Alipay, 3 UPMP, 4 balance plus Alipay, 5
 * balance plus UPMP. Modes 4 and 5 only arise after the balance load has set selectFlag because
 * the balance is below the price.
 */
public class SelectDirectPayActivity extends SuperActivity implements
		PasswordManager.onPasswordListener {

	/**
	 * Message codes for mHandler; the Alipay worker thread posts RQF_PAY with the raw result
	 * string as obj.
	 */
	private static final int RQF_PAY = 1;
	private static final int RQF_LOGIN = 2;
	private static final int NET_ERROE = 3;
	private static final int BUY_AREADY = 4;
	private static final int OTHER_MESSAGE = 5;
    //选择支付的方式
	private int selectNumber = 0;
	//判断是否充值
	private boolean selectFlag = false;
	//判断多选哪个选中
	private boolean selectOneFlag = false;
	/**
	 * Shows the balance returned by the balance request; modes 4 and 5 parse this text back into a
	 * number, so it must hold a plain decimal when those modes are paid.
	 */
	private TextView have_price;
	private CheckBox checkbox_one;
	private CheckBox checkbox_two;
	private CheckBox checkbox_three;
	/**
	 * Rebuilt for every UPMP request in initData and reused by onConectOver and onActivityResult.
	 */
	private BaseUtils bu;
	private TextView view_money;
	private TextView pre_name;
	private TextView service_store_name;
	private TextView buy_price;
	private Button buy;
	private EmptyInfoManager infoManager;
	private LinearLayout layout;
	PasswordManager passwordManager;
	/**
	 * Filled by onPasswordInput and sent only with mode 1 requests.
	 */
	private String pay_password;
	private String title;
	/**
	 * Price string from the intent; parsed as a double by the balance check, the dialog and the
	 * remainder calculations.
	 */
	private String direct_money;
	String id;
	String name;
	private String amount;
	private String tel;
	private String source_type;
	private boolean carWashFlag;
	private String payType = "";
	/**
	 * Order identifiers copied from the payment reply and forwarded to PaySuccessActivity by
	 * whichever path reports success.
	 */
	String user_coupon_order_id;
	String coupon_id;
	String money;
	String order_code;
	String store_id;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.direct_pay_layout);
		ZwyContextKeeper.addActivity(SelectDirectPayActivity.this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Runs on every return to the screen, so the balance is fetched again after the user
		// leaves to recharge. The shortage notice stays hidden until onConectOver finds the
		// balance short; view_money must already be assigned by initView.
		view_money.setVisibility(View.INVISIBLE);
		// No parameters are posted; the reply comes back through onConectOver, and because its
		// type is not DIRECT_PAU it goes to the balance branch.
		NetDataDecode.loadDataPost(ZwyDefine.getUrl(ZwyDefine.TOTAL_MONEY), null, ZwyDefine.TOTAL_MONEY, this);
	}

	@Override
	public void onClick(View view) {
		int id = view.getId();
		switch (id) {
		case R.id.title_left_text: {
			finish();
		}
			break;
		// Row and checkbox clicks share one handler; for options two and three selectNumber is set
		// before selectCheckbox runs, so it can remap 2 to 4 and 3 to 5.
		case R.id.layout_one:
			selectCheckbox("one");
			break;
		case R.id.checkbox_one:
			selectCheckbox("one");
			break;
		case R.id.layout_two:
			selectNumber = 2;
			selectCheckbox("two");
			break;
		case R.id.checkbox_two:
			selectNumber = 2;
			selectCheckbox("two");
			break;
		case R.id.layout_three:
			selectNumber = 3;
			selectCheckbox("three");
			break;
		case R.id.checkbox_three:
			selectNumber = 3;
			selectCheckbox("three");
			break;
		case R.id.buy: {
			// A logged-out user is sent to LoginActivity and no dialog opens, so buy must be
			// pressed again after logging in.
			if (userDataManager.isLogin() == false) {
				Intent intent = new Intent();
				intent.setClass(SelectDirectPayActivity.this, LoginActivity.class);
				startActivity(intent);
				return ;
			}
            //弹出提交支付的对话框
			payDialog();
		}
			break;
		default:
			break;
		}
	}

	private void payDialog() {
		final Dialog configDialog = new Dialog(SelectDirectPayActivity.this, R.style.selectorDialog);
		configDialog.setContentView(R.layout.normal_dialog_view);
		TextView dialog_title = (TextView) configDialog.findViewById(R.id.dialog_title);
		TextView dialog_message = (TextView) configDialog.findViewById(R.id.dialog_message);
		dialog_title.setText(title);
        String price = null;
		//点击那一项后，提交时把价格转化为该价格的方式
		switch (selectNumber) {
		case 1:
			payType = "账户余额付款";
			price = direct_money;
		    break;
		case 2:
			payType = "支付宝付款";
			price = direct_money;
	        break;
		case 3:
			payType = "银联付款";
			price = direct_money;
	        break;
		// Mixed modes show only the remainder after the balance: a price of 30 and a balance of
		// 12.5 give 17.5. DecimalFormat("#.##") keeps at most two decimals and drops trailing
		// zeros, so 20 minus 5 shows 15.
		case 4:
			payType = "支付宝付款";
			DecimalFormat df = new DecimalFormat("#.##");
			String blance = have_price.getText().toString().trim();
			double money = Double.parseDouble(direct_money) - Double.parseDouble(blance);
			price = df.format(money);
		    break;
		case 5:
			payType = "银联付款";
			DecimalFormat dfs = new DecimalFormat("#.##");
			String blances = have_price.getText().toString().trim();
			double moneys = Double.parseDouble(direct_money) - Double.parseDouble(blances);
			price = dfs.format(moneys);
		    break;
		default:
			break;
		}
		String desc=payType+price+"元";
		//设置对话框文字的颜色
		patterns(dialog_message, desc);
		TextView sure_text = (TextView) configDialog.findViewById(R.id.sure_text);
		sure_text.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				configDialog.dismiss();
				// Only mode 1 asks for the payment password first, and onPasswordInput then calls
				// initData; every other mode posts at once.
				switch (selectNumber) {
				case 1:
					//输入支付密码后调用初始化data 的方法把确定支付的id跟支付的钱发送服务器
					inputPassword();
					break;
				case 2:
					initData();
					break;
				case 3:
					initData();
					break;
				case 4:
					initData();
					break;
				case 5:
					initData();
					break;
				default:
					break;
				}
			}
		});
		TextView cancel_text = (TextView) configDialog.findViewById(R.id.cancel_text);
		cancel_text.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				configDialog.dismiss();
			}
		});
		configDialog.show();
	}
   
	/*
	 * 设置价格的颜色的方法
	 */
	private void patterns(TextView dialog_message, String desc) {
		// If building the span throws, the uncolored text is shown instead.
		try {
		// Strips every non-digit, the decimal point included, and colors that digit run red where
		// it appears in the text. For a price of 30 the run 30 is found and colored; for 17.5 the
		// run 175 does not occur in the text, so the message stays plain.
		String regEx = "[^0-9]";
		Pattern p = Pattern.compile(regEx);
		Matcher m = p.matcher(desc);
		SpannableStringBuilder style = new SpannableStringBuilder(desc);
		if(desc.contains(m.replaceAll("").trim())){
			style.setSpan(new ForegroundColorSpan(Color.RED), desc.indexOf(m.replaceAll("").trim()), desc.indexOf(m.replaceAll("").trim())+m.replaceAll("").trim().length(), Spannable.SPAN_EXCLUSIVE_INCLUSIVE); 
		}
		dialog_message.setText(style);
		}catch(Exception e){
			dialog_message.setText(desc);
		}
	}

	/**
	 * Keeps the three checkboxes consistent with selectNumber. When the balance covers the price,
	 * the boxes act as radio buttons and option one means mode 1. When selectFlag marks the
	 * balance as short, option one becomes an on/off add-on tracked in selectOneFlag, and options
	 * two and three stay mutually exclusive. The final block then folds the add-on into modes 4
	 * and 5, or back to 2 and 3.
	 */
	public void selectCheckbox(String number) {
		if(number.endsWith("one")){
			// When the balance is short, tapping one only toggles the add-on; selectNumber is left
			// to the remapping below.
			if (selectFlag) {
				if(!selectOneFlag){
				checkbox_one.setChecked(true);
				selectOneFlag = true;
				}else{
					selectOneFlag = false;
					checkbox_one.setChecked(false);
				}
			} else {
				selectNumber = 1;
				checkbox_one.setChecked(true);
				checkbox_two.setChecked(false);
				checkbox_three.setChecked(false);
				buy.setEnabled(true);
			}
		}else if(number.endsWith("two")){
			if (selectFlag) {
				checkbox_two.setChecked(true);
				checkbox_three.setChecked(false);
			} else {
				checkbox_one.setChecked(false);
				checkbox_two.setChecked(true);
				checkbox_three.setChecked(false);
			}
			buy.setEnabled(true);
		}else{
			if (selectFlag) {
				checkbox_two.setChecked(false);
				checkbox_three.setChecked(true);
			} else {
				checkbox_one.setChecked(false);
				checkbox_two.setChecked(false);
				checkbox_three.setChecked(true);
			}
			buy.setEnabled(true);
		}
		// Example with the balance short: pick two (selectNumber 2), then tick one, and the mode
		// becomes 4; untick one and it returns to 2. Ticking one before choosing two or three
		// leaves selectNumber unchanged until one of them is chosen.
		if(selectFlag){
			if(selectOneFlag){
				if(selectNumber == 2){
					selectNumber = 4;
				}else if(selectNumber == 3){
					selectNumber = 5;
				}
			}else{
				if(selectNumber == 4){
					selectNumber = 2;
				}else if(selectNumber == 5){
					selectNumber = 3;
				}
			}
		}
	}

	@Override
	public void onConectOver(NetDataDecode decode, int type) {
		// DIRECT_PAU replies are payment results; every other type is handled as the balance
		// reply.
		if (type == ZwyDefine.DIRECT_PAU) {
			// Closes the wait dialog that initData opens for modes 1, 2 and 4.
			ProgressDialogManager.cancelWaiteDialog();
			Intent intent = new Intent(SelectDirectPayActivity.this, PaySuccessActivity.class);
			intent.putExtra("tel", tel);
			switch (selectNumber) {
			// A balance payment completes on the server, so success goes straight to
			// PaySuccessActivity; result code "211" opens the recharge prompt instead of a toast.
			case 1: {
				if (decode.isLoadOk()) {
					// Source type "4" raises UpdateState.carWash_oppinment, as the other success
					// paths also do.
					if(source_type.equals("4")){
						UpdateState.carWash_oppinment = true;
					}
					CommonDataInfo dataInfo = decode.getDataInfo();
					user_coupon_order_id=dataInfo.getString("user_coupon_order_id");
					store_id=dataInfo.getString("store_id");
					coupon_id=dataInfo.getString("coupon_id");
					intent.putExtra("store_id", id);
					intent.putExtra("user_coupon_order_id", user_coupon_order_id);
					intent.putExtra("coupon_id", coupon_id);
					ZwyCommon.showToast("交易成功");
					intent.putExtra("show", "no");
					intent.putExtra("pay_name", title);
					intent.putExtra("pay_price", direct_money);
					intent.putExtra("source_type", source_type);
					startActivity(intent);
					finish();
				}else{
					if("211".equals(decode.getResultCode())){
						showChargeDialog(this);
					}else{
						ZwyCommon.showToast(decode.getMessage());	
					}
				}
			}
				break;
			// Alipay modes receive a pay_order_info string and pass it to charge; the outcome then
			// arrives through mHandler, not here.
			case 2: {
				if(decode.isLoadOk()){
					CommonDataInfo dataInfo = decode.getDataInfo();
					user_coupon_order_id=dataInfo.getString("user_coupon_order_id");
					store_id=dataInfo.getString("store_id");
					coupon_id=dataInfo.getString("coupon_id");
					String orderInfo = dataInfo.getString("pay_order_info");
					charge(orderInfo);
				}else{
					ZwyCommon.showToast(decode.getMessage());
				}
			}
				break;
			// UPMP modes receive a tn value and hand it to the BaseUtils created in initData; its
			// result comes back through onActivityResult.
			case 3: {
				if(decode.isLoadOk()){
				   CommonDataInfo dataInfo = decode.getDataInfo();
				   user_coupon_order_id=dataInfo.getString("user_coupon_order_id");
				   store_id=dataInfo.getString("store_id");
				   coupon_id=dataInfo.getString("coupon_id");
				   String tn = dataInfo.getString("tn");
				   bu.handleMessage(tn);
				}else{
					ZwyCommon.showToast(decode.getMessage());
				}
			}
				break;
			case 4: {
				if(decode.isLoadOk()){
				   CommonDataInfo infofour = decode.getDataInfo();
				   user_coupon_order_id=infofour.getString("user_coupon_order_id");
				   store_id=infofour.getString("store_id");
				   coupon_id=infofour.getString("coupon_id");
				   String orderInfo = infofour.getString("pay_order_info");
				   charge(orderInfo);
				}else{
					ZwyCommon.showToast(decode.getMessage());
				}
			}
				break;
			case 5: {
				if(decode.isLoadOk()){
				      CommonDataInfo infofive = decode.getDataInfo();
				      String tnfive = infofive.getString("tn");
				      user_coupon_order_id=infofive.getString("user_coupon_order_id");
					  store_id=infofive.getString("store_id");
					  coupon_id=infofive.getString("coupon_id");
				      bu.handleMessage(tnfive);
				}else{
					ZwyCommon.showToast(decode.getMessage());
				}
			}
				break;
			default:
				break;
			}
		} else {
			// For the balance reply, the empty-state indicator started in initView ends and the
			// content layout is shown, even when the load failed.
			infoManager.end();
			layout.setVisibility(View.VISIBLE);
			try {
				if (decode.isLoadOk()) {
					CommonDataInfo dataInfo = decode.getDataInfo();
					if (dataInfo != null) {
						// The balance is stored both on screen and in userDataManager, together
						// with max_gift_point.
						String total_point = dataInfo.getString("total_point");
						have_price.setText(total_point);
						userDataManager.setTotalPoint(total_point);
						String max_gift_point = dataInfo.getString("max_gift_point");
						userDataManager.setMaxGiftPoint(max_gift_point);
						double balance = Double.parseDouble(total_point);
						double money = Double.parseDouble(direct_money);
						// A balance of 50 against a price of 30 hides the shortage notice. A
						// balance of 12.5 against 30 sets selectFlag and shows it, which switches
						// selectCheckbox to its add-on behavior. Nothing in this class resets
						// selectFlag to false, and parse errors fall into the empty catch and
						// leave it unchanged.
						if (balance - money >= 0) {
							view_money.setVisibility(View.INVISIBLE);
						} else {
							selectFlag = true;
							view_money.setVisibility(View.VISIBLE);
						}
					}
				}
			} catch (Exception e) {
			}
		}
	}

	@Override
	public void initTitle() {
		new TitleManager(this, "支付", this).HideImageView(1);
	}

	/**
	 * Reads the launch extras; direct_money, source_type and id feed the request and success
	 * paths, while amount may be absent.
	 */
	private void getIntents() {
		tel = getIntent().getStringExtra("tel");
		source_type = getIntent().getStringExtra("source_type");
		direct_money = getIntent().getStringExtra("direct_money");
		id = getIntent().getStringExtra("id");
		title = getIntent().getStringExtra("title");
		name = getIntent().getStringExtra("name");
		amount = getIntent().getStringExtra("amount");
		carWashFlag = getIntent().getBooleanExtra("carWashFlag", false);
	}

	@Override
	public void initView() {
		// Extras are read before the views are filled with title, name and price.
		getIntents();//获取intent的值
		infoManager = new EmptyInfoManager(this, this);
		infoManager.start();//显示dialong
		layout = (LinearLayout) findViewById(R.id.layout);
		pre_name = (TextView) findViewById(R.id.pre_name);
		pre_name.setText(title);
		service_store_name = (TextView) findViewById(R.id.service_store_name);
		service_store_name.setText(name);
		buy_price = (TextView) findViewById(R.id.buy_price);
		buy_price.setText(direct_money);
		have_price = (TextView) findViewById(R.id.have_price);
		view_money = (TextView) findViewById(R.id.view_money);
		checkbox_one = (CheckBox) findViewById(R.id.checkbox_one);
		checkbox_one.setOnClickListener(this);
		checkbox_two = (CheckBox) findViewById(R.id.checkbox_two);
		checkbox_two.setOnClickListener(this);
		checkbox_three = (CheckBox) findViewById(R.id.checkbox_three);
		checkbox_three.setOnClickListener(this);
		LinearLayout layout_one = (LinearLayout) findViewById(R.id.layout_one);
		layout_one.setOnClickListener(this);
		LinearLayout layout_two = (LinearLayout) findViewById(R.id.layout_two);
		layout_two.setOnClickListener(this);
		LinearLayout layout_three = (LinearLayout) findViewById(R.id.layout_three);
		layout_three.setOnClickListener(this);
		checkbox_three = (CheckBox) findViewById(R.id.checkbox_three);
		checkbox_three = (CheckBox) findViewById(R.id.checkbox_three);
		buy = (Button) findViewById(R.id.buy);
		buy.setOnClickListener(this);
		// Buy stays disabled until selectCheckbox enables it on the first choice.
		buy.setEnabled(false);
	}

	/**
	 * Builds and posts the payment request for the current mode, and the reply returns to
	 * onConectOver as type DIRECT_PAU. Every mode sends the full price as money; the Alipay and
	 * UPMP modes also send direct_money as the part paid outside the balance.
	 */
	private void initData() {
		int type = ZwyDefine.DIRECT_PAU;
		String url = ZwyDefine.getUrl(type);
		HashMap<String, Object> dataMap = new HashMap<String, Object>();
		dataMap.put("source_type",source_type);
		switch (selectNumber) {
        case 1:
        	ProgressDialogManager.showWaiteDialog(this, "正在支付，请稍候~");
        	dataMap.put("pay_type", "meiche_balance");
			dataMap.put("money", direct_money);//金额
			dataMap.put("pay_password", pay_password);//支付密码
		    break;
		case 2:
			ProgressDialogManager.showWaiteDialog(this, "正在支付，请稍候~");
			dataMap.put("pay_type", "alipay_direct");
			dataMap.put("money", direct_money);
			DecimalFormat dftwo = new DecimalFormat("#.##");
			// Alipay amounts are in the main unit with at most two decimals, for example "30.5".
			dataMap.put("direct_money", dftwo.format(Double.parseDouble(direct_money)));
	        break;
		case 3:
			bu = new BaseUtils(this, new AlertDialog.Builder(this));
			bu.progress();
			dataMap.put("pay_type", "upmp_direct");
			dataMap.put("money", direct_money);
			double moneyThree = Double.parseDouble(direct_money);
			DecimalFormat dfthree = new DecimalFormat("#.##");
			// UPMP amounts are scaled by 100: 12.5 becomes "1250".
			String price = dfthree.format(100 * moneyThree);
			dataMap.put("direct_money", price);
	        break;
		case 4:
			ProgressDialogManager.showWaiteDialog(this, "正在支付，请稍候~");
			dataMap.put("pay_type", "alipay_direct");
			DecimalFormat df = new DecimalFormat("#.##");
			String blance = have_price.getText().toString().trim();
			// Mode 4 sends the remainder after the balance as direct_money. With a price of 30 and
			// a balance of 12.5, direct_money is "17.5" while money stays "30".
			double money = Double.parseDouble(direct_money) - Double.parseDouble(blance);
			dataMap.put("money", direct_money);
			dataMap.put("direct_money", df.format(money));
		    break;
		case 5:
			bu = new BaseUtils(this, new AlertDialog.Builder(this));
			bu.progress();
			dataMap.put("pay_type", "upmp_direct");
			dataMap.put("money", direct_money);
			String blanceUmpp = have_price.getText().toString().trim();
			// Mode 5 scales the remainder by 100: (30 - 12.5) x 100 gives "1750".
			double moneyUmpp = Double.parseDouble(direct_money) - Double.parseDouble(blanceUmpp);
			DecimalFormat dftfive = new DecimalFormat("#.##");
			String pricefive = dftfive.format(100 * moneyUmpp);
			dataMap.put("direct_money", pricefive);
		    break;
		default:
			break;
		}
		// amount is sent as given for source type "2", or for type "1" when it is present; every
		// other case sends "1".
		if((amount!=null&&source_type.equals("1"))||(source_type.equals("2"))){
			dataMap.put("amount", amount);
		}else{
			dataMap.put("amount", "1");
		}
        dataMap.put("id", id);
		NetDataDecode.loadDataPost(url, dataMap, type, SelectDirectPayActivity.this);
	}

	/*
	 * 支付密码
	 */
	@Override
	public void onPasswordInput(String password) {
		// An empty password is ignored and no request is posted, so the user must start the
		// payment again.
		if (!TextUtils.isEmpty(password)) {
			pay_password = password;
			initData();
		}
	}

	private void inputPassword() {
		// The PasswordManager is created once and reused for later payments.
		if (passwordManager == null) {
			passwordManager = new PasswordManager(this);
			passwordManager.setPasswordListener(this);
		}
		passwordManager.showInputDialog();
	}

	/**
	 * Shown when a balance payment is rejected with result code "211". The confirm button is
	 * relabeled to open MyChargeActivity, and the cancel button only closes the dialog; on return,
	 * onResume reloads the balance.
	 */
	private void showChargeDialog(final Context context) {
		final Dialog configDialog = new Dialog(context,R.style.selectorDialog);
		configDialog.setContentView(R.layout.normal_dialog_view);

		TextView dialog_title = (TextView) configDialog.findViewById(R.id.dialog_title);
		TextView dialog_message = (TextView) configDialog.findViewById(R.id.dialog_message);

		dialog_title.setText("提示");
		dialog_message.setText("余额不足，请先充值");
		TextView sure_text = (TextView) configDialog.findViewById(R.id.sure_text);
		sure_text.setText("充值");
		sure_text.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				Intent intent = new Intent();
				intent.setClass(context, MyChargeActivity.class);
				context.startActivity(intent);
				configDialog.dismiss();
			}
		});
		TextView cancel_text = (TextView) configDialog.findViewById(R.id.cancel_text);
		cancel_text.setText("确定");
		cancel_text.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				configDialog.dismiss();
			}
		});
		configDialog.show();
	}

	/*
	 * 支付宝付款
	 */
	private void charge(final String orderStr) {
		try {
			// AliPay.pay returns its result string synchronously, so it runs on a worker thread
			// and posts the result to mHandler for the UI thread. An empty order string ends the
			// thread with no message, which leaves the screen as it was.
			new Thread() {
				public void run() {
					if (TextUtils.isEmpty(orderStr)) {
					} else {
				        AliPay alipay = new AliPay(SelectDirectPayActivity.this, mHandler);
						String result = alipay.pay(orderStr);
						Message msg = new Message();
						msg.what = RQF_PAY;
						msg.obj = result;
						mHandler.sendMessage(msg);
					}
				}
			}.start();
		} catch (Exception e) {
			// Only errors thrown while starting the thread reach this catch; failures inside run()
			// do not.
			ZwyCommon.showToast("请到网站购买");
		}
	}

	/**
	 * The handler is created with the activity on the UI thread. RQF_PAY and RQF_LOGIN both parse
	 * the result with Result, toast its message, and treat a valid signature as success, which
	 * opens PaySuccessActivity with the saved order ids.
	 */
	Handler mHandler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			switch (msg.what) {
			case RQF_PAY:
			case RQF_LOGIN: {
				Result result = new Result((String) msg.obj);
				result.parseResult();
				ZwyCommon.showToast(result.getResult());
				if (result.getisSignOk()) {
					if(source_type.equals("4")){
						UpdateState.carWash_oppinment = true;
					}
					Intent intent = new Intent(SelectDirectPayActivity.this, PaySuccessActivity.class);
					intent.putExtra("store_id",id);
					intent.putExtra("user_coupon_order_id", user_coupon_order_id);
					intent.putExtra("coupon_id", coupon_id);
					intent.putExtra("tel", tel);
					intent.putExtra("pay_name", title);
					intent.putExtra("pay_price", direct_money);
					intent.putExtra("source_type", source_type);
					startActivity(intent);
					finish();
				}
			}
				break;
			case NET_ERROE:
				ZwyCommon.showToast("请检查网络后重试");
				break;
			case BUY_AREADY:
				ZwyCommon.showToast("已购买");
				break;
			case OTHER_MESSAGE: {
				String message = (String) msg.obj;
				ZwyCommon.showToast(message);
			}
				break;
			default:
				break;
			}
		};
	};

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Every result is passed to the BaseUtils from the last UPMP request before pay_result is
		// read.
		bu.onActivityResult(requestCode, resultCode, data,
				new AlertDialog.Builder(SelectDirectPayActivity.this));
		String str = "";
		if (data != null) {
			Bundle bundle = data.getExtras();
			// pay_result is compared case-insensitively: "success" opens PaySuccessActivity,
			// "fail" and "cancel" show a toast, and any other value does nothing.
			str = bundle.getString("pay_result");
			if (str.equalsIgnoreCase("success")) {
				Intent intent = new Intent(this, PaySuccessActivity.class);
				intent.putExtra("store_id", id);
				intent.putExtra("user_coupon_order_id", user_coupon_order_id);
				intent.putExtra("coupon_id", coupon_id);
				intent.putExtra("tel", tel);
				intent.putExtra("pay_name", title);
				intent.putExtra("pay_price", direct_money);
				intent.putExtra("source_type", source_type);
				startActivity(intent);
				if(source_type.equals("4")){
					UpdateState.carWash_oppinment = true;
				}
				finish();
			} else if (str.equalsIgnoreCase("fail")) {
				ZwyCommon.showToast("支付失败！");
			} else if (str.equalsIgnoreCase("cancel")) {
				ZwyCommon.showToast("用户取消了支付");
			}
		}
	};
}
