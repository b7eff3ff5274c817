/*
 * Shows one service's details and lets the user reorder it, review it or pay for it from their
 * balance. onCreate sends a detail request keyed by the incoming source_id. Its reply in
 * onConectOver fills the name, price and notice views and starts a second request for the store's
 * phone, which replaces the default tel. Paying runs payDialog, then inputPassword, then
 * onPasswordInput, then pay; the TODAY_PRE_BUY reply reports success, opens a recharge prompt or
 * toasts the server message. The reorder buttons all pass the same fields to the order screen and
 * close this one.
 */
package com.galnelix.carwash.activity;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.galnelix.app.ZwyContextKeeper;
import com.galnelix.base.ZwyCommon;
import com.galnelix.carwash.R;
import com.galnelix.data.CommonDataInfo;
import com.galnelix.data.NetDataDecode;
import com.galnelix.data.UserDataManager;
import com.galnelix.decode.EmptyInfoManager;
import com.galnelix.decode.PasswordManager;
import com.galnelix.decode.ProgressDialogManager;
import com.galnelix.decode.TitleManager;
import com.galnelix.net.ZwyDefine;
import com.galnelix.utils.BottomManager;

import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class TradingCenterFeatureServiceDetailsActivity extends SuperActivity implements PasswordManager.onPasswordListener{

	private TitleManager titleManager;
	private TextView sercice_name;
	private TextView service_code;
	private TextView original_price;
	private TextView now_price;
	private TextView notice;
	private LinearLayout layout_state;
	private View bottom_manager_layout;
	private Button features_detail_pay_now;
	/**
	 * Starts as the intent's "id" extra and is replaced by the detail reply's "id"; pay sends this
	 * value.
	 */
	private String id;
	/**
	 * Also the intent's "id" extra, read in initView and never overwritten; it is handed to the
	 * evaluation screen as store_ids.
	 */
	private String ids;
	private String order_code;
	private String order_codes;
	private String store_id;
	private String intr;
	private String now_prices;
	private String original_prices;
	private String cate_name;
	private String name;
	private String visible_bottom;
	private String is_commented;
	private String source_type;
	private String source_id;
	/**
	 * The intent's "source_id"; it is the key of the detail request and is passed as "id" to the
	 * order screen.
	 */
	private String source_ids;
	private EmptyInfoManager infoManager;
	private CommonDataInfo dataInfo = null;
	/**
	 * Fallback service number passed to the order screen; a non-empty phone from the
	 * STORE_GETPHONE reply replaces it.
	 */
	String tel = "4000000000";
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.tradcenter_service);
		id = getIntent().getStringExtra("id");
		source_ids = getIntent().getStringExtra("source_id");
		order_codes = getIntent().getStringExtra("order_code");
		
		initData(source_ids);
		ZwyContextKeeper.addActivity(this);
	}
	
	@Override
	public void onClick(View view) {
		// This local id shadows the id field inside onClick.
		int id = view.getId() ;
		switch (id) {
		case R.id.title_left_text:
			finish();
			break;
		case R.id.bottom_left:
			Intent intent = new Intent(this,FeaturesDetailOderActivity.class);
			intent.putExtra("id", source_ids);
			intent.putExtra("store_id", store_id);
			intent.putExtra("cate_name", cate_name);
			intent.putExtra("now_price", now_prices);
			intent.putExtra("name", name);
			intent.putExtra("tel", tel);
			startActivity(intent);
			finish();
			break;
		case R.id.bottom_right:
			// Without a source_type the evaluate button does nothing.
			if(source_type!=null){
				Intent intent_eva = new Intent(this,EvaluationActivity.class);
				intent_eva.putExtra("store_ids", ids);
				intent_eva.putExtra("visible_bottom", visible_bottom);
				intent_eva.putExtra("source_types", source_type);
				startActivity(intent_eva);
				finish();
			}
			
			break;
		case R.id.bottom_center:
			Intent intent_center = new Intent(this,FeaturesDetailOderActivity.class);
			intent_center.putExtra("id", source_ids);
			intent_center.putExtra("tel", tel);
			intent_center.putExtra("store_id", store_id);
			intent_center.putExtra("cate_name", cate_name);
			intent_center.putExtra("now_price", now_prices);
			intent_center.putExtra("name", name);
			startActivity(intent_center);
			finish();
			break;
		case R.id.buy:
			// Paying needs a logged-in user; otherwise the login screen opens and no pay dialog
			// appears.
			if (!userDataManager.isLogin()) {
				Intent intent1 = new Intent();
				intent1.setClass(this, LoginActivity.class);
				startActivity(intent1);
			} else {
				payDialog();
			}
			break;
		case R.id.features_detail_pay_now:   //立即购买
			Intent intent_now = new Intent(this,FeaturesDetailOderActivity.class);
			intent_now.putExtra("tel", tel);
			intent_now.putExtra("id", source_ids);
			intent_now.putExtra("store_id", store_id);
			intent_now.putExtra("cate_name", cate_name);
			intent_now.putExtra("now_price", now_prices);
			intent_now.putExtra("name", name);
			startActivity(intent_now);
			finish();
			break;
		default:
			break;
		}
	}
	
	
	/*****数据请求的方法***/
	private void requestPhone(String store_id) {
		int type = ZwyDefine.STORE_GETPHONE;
		String url = ZwyDefine.getUrl(type);
		HashMap<String, Object> dataMap = new HashMap<String, Object>();
		dataMap.put("store_id", store_id);
		NetDataDecode.loadDataPost(url, dataMap, type, this);
	}
	@Override
	public void onConectOver(NetDataDecode decode, int type) {
		// Three replies share this callback and are told apart by type; the phone check is a
		// separate if statement, independent of this first chain.
		if (type == ZwyDefine.STORE_GETCATE_DETAIL) {
			// 隐藏提示控件
			infoManager.end();
			// The loading view is hidden above whichever way the detail request ended.
			if (decode.isLoadOk()) { // 说明数据加载成功，隐藏掉网络错误提醒控件
				try {
					dataInfo = decode.getDataInfo();
					store_id = dataInfo.getString("store_id");
					// The phone lookup needs the store_id from this reply, so it can only start
					// here. An exception anywhere in this block shows a toast and leaves the views
					// unfilled.
					requestPhone(store_id);
					refreshView(dataInfo);
				} catch (Exception e) {
					ZwyCommon.showToast("数据请求错误，请重新进入") ;
				}
			}else{
				ZwyCommon.showToast("网络不给力啊，请检查后重试") ;
			}
			
		}else if (type == ZwyDefine.TODAY_PRE_BUY) {
			// Closes the waiting dialog that pay opened.
			ProgressDialogManager.cancelWaiteDialog();
			if (decode.isLoadOk()) {
				ZwyCommon.showToast("交易成功");
			} else {
				// 网络数据请求失败，显示提示信息
				if("211".equals(decode.getResultCode())){
					showChargeDialog(this);
				}else{
					ZwyCommon.showToast(decode.getMessage());
				}
			}

		}
		if (type == ZwyDefine.STORE_GETPHONE){ // 得到客服电话
			if (decode.isLoadOk()) {
				CommonDataInfo dataInfo = decode.getDataInfo();
				// An empty phone keeps the previous tel.
				if(!TextUtils.isEmpty(dataInfo.getString("phone"))){
					tel = dataInfo.getString("phone");
				}
			}
		}
		
	}
	/**
	 * Builds the balance prompt: the recharge button opens MyChargeActivity and then dismisses,
	 * and the other button only dismisses.
	 */
	private void showChargeDialog(Context context) {
		final Dialog configDialog = new Dialog(context, R.style.selectorDialog);
		configDialog.setContentView(R.layout.normal_dialog_view);
		TextView dialog_title = (TextView) configDialog.findViewById(R.id.dialog_title);
		TextView dialog_message = (TextView) configDialog.findViewById(R.id.dialog_message);
		dialog_title.setText("提示");
		dialog_message.setText("余额不足，请先充值");
		
		TextView sure_text = (TextView) configDialog.findViewById(R.id.sure_text);
		sure_text.setText("充值");
		sure_text.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				Intent intent = new Intent();
				intent.setClass(context, MyChargeActivity.class);
				context.startActivity(intent);
				configDialog.dismiss() ;
			}
		});

		TextView cancel_text = (TextView) configDialog.findViewById(R.id.cancel_text);
		cancel_text.setText("确定");
		cancel_text.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				configDialog.dismiss();
			}
		});
		configDialog.show();
	}
	private void refreshView(CommonDataInfo dataInfo) {
		// A null reply shows the connection-failure view instead of filling the fields.
		if (dataInfo == null) {
			infoManager.showView(true, "连接服务器失败！", true);
		} else {
			infoManager.showView(false, null, true);
			id = dataInfo.getString("id");
			store_id = dataInfo.getString("store_id");
			original_prices = dataInfo.getString("original_price");
			now_prices = dataInfo.getString("now_price");
			intr = dataInfo.getString("intr");
			name = dataInfo.getString("name");
			cate_name = dataInfo.getString("cate_name");
			
			sercice_name.setText(cate_name);
			// The service number comes from the intent's order_code extra, not from the reply.
			service_code.setText("服务编号："+order_codes);
			original_price.setText("￥"+original_prices);
			now_price.setText("￥"+now_prices);
			notice.setText(intr);
			// A failure while setting the title is swallowed, so the fields set above stay filled.
			try {
				titleManager.title_text.setText(name);
			} catch (Exception e) {
			}
		}
	}
	@Override
	public void initTitle() {
		titleManager = new TitleManager(this, "详情", this);
		titleManager.HideImageView(1);
		titleManager.changeText(1, "");
		
	}
	@Override
	public void initView() {
		is_commented = getIntent().getStringExtra("is_commented");
		sercice_name = (TextView) findViewById(R.id.sercice_name);
		service_code = (TextView) findViewById(R.id.service_code);
		original_price = (TextView) findViewById(R.id.original_price);
		now_price = (TextView) findViewById(R.id.now_price);
		notice = (TextView) findViewById(R.id.notice);
		layout_state = (LinearLayout) findViewById(R.id.layout_state);
		bottom_manager_layout = findViewById(R.id.bottom_manager_layout);
		features_detail_pay_now = (Button) findViewById(R.id.features_detail_pay_now);
		ids = getIntent().getStringExtra("id");
		source_id = getIntent().getStringExtra("source_id");
		visible_bottom = getIntent().getStringExtra("visible_bottom");
		order_code = getIntent().getStringExtra("order_code");
		source_type = getIntent().getStringExtra("source_type");
		features_detail_pay_now.setVisibility(View.GONE);
		features_detail_pay_now.setOnClickListener(this);
		// The bottom bar with reorder and evaluate is built only when the extra equals
		// "visible_bottom".
		if(visible_bottom!=null && visible_bottom.equals("visible_bottom")){
			new BottomManager(this, this, "", "再次购买", "评价" , true);
		}
		
		// For is_commented "1" the bottom bar is hidden and the single pay-now button is shown;
		// otherwise the button stays GONE as set above.
		if(is_commented!=null && is_commented.equals("1")){
			bottom_manager_layout.setVisibility(View.GONE);
			features_detail_pay_now.setVisibility(View.VISIBLE);
		}
	}
	private void initData(String id) {
		// infoManager is created before the request is sent, because onConectOver and refreshView
		// use it.
		infoManager = new EmptyInfoManager(this, this);
		infoManager.start();
		int type = ZwyDefine.STORE_GETCATE_DETAIL;
		String url = ZwyDefine.getUrl(type);
		HashMap<String, Object> dataMap = new HashMap<String, Object>();
		dataMap.put("id", id);
		NetDataDecode.loadDataPost(url, dataMap, type, this);
	}
	/**
	 * Colours the digits of str red as one run: all non-digits are stripped, and if the remaining
	 * digits appear as one run in str, that span is coloured. For example "支付金额30元" gives "30" at
	 * index 4, so characters 4 to 6 turn red, while "支付金额12.5元" gives "125", which str does not
	 * contain, so nothing is coloured. Any exception falls back to plain text.
	 */
	private void patterns(TextView dialog_message,String str) {
		try {
			String regEx="[^0-9]";
			Pattern p = Pattern.compile(regEx);
			Matcher m = p.matcher(str);
			SpannableStringBuilder style = new SpannableStringBuilder(str);
			if (str.contains(m.replaceAll("").trim())) {
				style.setSpan(new ForegroundColorSpan(Color.RED), str.indexOf( m.replaceAll("").trim()),str.indexOf( m.replaceAll("").trim())+ m.replaceAll("").trim().length(), Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
			}
			dialog_message.setText(style);
		} catch (Exception e) {
			dialog_message.setText(str);
		}
		
	}
	private void payDialog() {
		final Dialog configDialog = new Dialog(this, R.style.selectorDialog) ;
		configDialog.setContentView(R.layout.normal_dialog_view);
		TextView dialog_title = (TextView)configDialog.findViewById(R.id.dialog_title) ;
		TextView dialog_message = (TextView)configDialog.findViewById(R.id.dialog_message) ;
		// The title shows the bare price, and the message shows the price with its digits
		// highlighted.
		dialog_title.setText(now_prices) ;
		String msg = "支付金额"+now_prices+"元" ;
		patterns(dialog_message, msg);
		
		TextView sure_text = (TextView)configDialog.findViewById(R.id.sure_text) ;
		sure_text.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// The confirm dialog closes before the password prompt opens.
				configDialog.dismiss();
				inputPassword();
			}
		});

		TextView cancel_text = (TextView)configDialog.findViewById(R.id.cancel_text) ;
		cancel_text.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				configDialog.dismiss();
			}
		});

		configDialog.show();
	}


	PasswordManager passwordManager;
	private void inputPassword(){
		// Without a pay password the user is sent to set one, and no payment is made.
		if(UserDataManager.getInstance().isHasPayPassword()){
			// The PasswordManager is created once and reused, with this activity as its listener.
			if(passwordManager ==null){
				passwordManager =new PasswordManager(this);
				passwordManager.setPasswordListener(this);
			}
			passwordManager.showInputDialog();
		}else{
			Intent intent = new Intent();
			intent.setClass(this, SetPayPasswordActivity.class);
			startActivity(intent);
		}
	}

	private void pay(String passworld) {
		ProgressDialogManager.showWaiteDialog(this, "正在支付，请稍候~") ;
		int type = ZwyDefine.TODAY_PRE_BUY;
		String url = ZwyDefine.getUrl(type);
		HashMap<String, Object> dataMap = new HashMap<String, Object>();
		dataMap.put("pay_password", passworld);
		// Quantity is always 1; money is the now_price string from the detail reply, and id is the
		// reply's id.
		dataMap.put("amount", 1);
		dataMap.put("money", now_prices);
		dataMap.put("id", id);
		NetDataDecode.loadDataPost(url, dataMap, type, this);
	}

	@Override
	public void onPasswordInput(String password) {
		// An empty password sends nothing.
		if(!TextUtils.isEmpty(password)){
			pay(password);
		}
	}
}
