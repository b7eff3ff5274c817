/*
 * Shows the payment-success screen. initView reads the order details from the launching Intent,
 * picks the label and visible buttons from source_type, fills in the name and price, and raises
 * several static UpdateState flags so other screens reload. onClick then closes the screen, opens
 * the phone-dial dialog, or jumps to the matching order detail screen before finishing. The tel
 * field is set in initView and dialed by showPhoneDialog.
 */
package com.galnelix.carwash.activity;

import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.TextView;

import com.galnelix.app.ZwyContextKeeper;
import com.galnelix.carwash.R;
import com.galnelix.carwash.fragment.CarBoutiqueOrderListAllFragment;
import com.galnelix.carwash.fragment.CarBoutiqueOrderListWaitePayFragment;
import com.galnelix.data.NetDataDecode;
import com.galnelix.decode.TitleManager;
import com.galnelix.utils.UpdateState;

import java.util.Timer;
import java.util.TimerTask;

/**
 * 支付成功
 * 
 */
public class PaySuccessActivity extends SuperActivity{
	private Button btn_tel_pre;
	/**
	 * Default number, shown and dialed when the Intent carries no non-empty "tel" extra; initView
	 * resets tel to this same value in that case.
	 */
	private String tel="4000000000";
	/**
	 * Flipped on each run of the TimerTask built in onCreate, so the animation on touchScreen
	 * starts only on every second run.
	 */
	private boolean change=false;   //判断是否交换text
	private Button button_oder;
	/**
	 * 跳转后订单Id
	 */
	private String user_coupon_order_id;
	private String coupon_id;
	private String store_id;
	/**
	 * 支付的名称
	 */
	private String pay_name;
	private TextView tv_recharge;
	private String pay_price;
	/**
	 * 消费的名称
	 */
	private TextView name;
	private TextView price;
	private TextView touchScreen;
	/**
	 * source_type  1特色服务  2今日特惠  3精品闪购  4洗车业务
	 */
	private String source_type;
	/**
	 * Label prefix chosen in initView from source_type; unknown types keep this generic
	 * payment-name label.
	 */
	String name_type="付款名称:";
	String show="";
	

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.pay_success_layout_new2);
		Timer timer = new Timer();
		final Animation animation = AnimationUtils.loadAnimation(this, R.animator.text_animator);
		// Each run hops to the UI thread and flips change; the animation starts only when change
		// was already true, that is on every other tick.
		TimerTask tk=new TimerTask() {
			@Override
			public void run() {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						if (change) {
							change=false;
							touchScreen.startAnimation(animation);
						}else {
							change=true;
						}
					}
				});
			}
		};
		
		ZwyContextKeeper.addActivity(this);
		setLinkedRefreshView();
	}
	
	private void setLinkedRefreshView(){
		// The flag is static, so it outlives this activity.
		UpdateState.my_pre_oder=true;
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.title_left_text:
			finish();
			break;

		case R.id.button:
			// source_type "3" is the boutique flash-sale order; raising the static refresh flags
			// makes the order lists and detail screen reload when shown again. source_type must be
			// non-null here, or equals throws.
			if (source_type.equals("3")) {
				//刷新当前页面的刷新WaitePayFragment
				CarBoutiqueOrderListAllFragment.refresh = true;
				CarBoutiqueOrderDetailActivity.isRefresh = true;
				CarBoutiqueOrderListWaitePayFragment.refresh=true;
			}
			finish();
			break;
			
		case R.id.btn_tel_pre:
			showPhoneDialog();
			break;
			
		case R.id.button_oder:
			Intent intent=null;
			// Integer.parseInt throws NumberFormatException when source_type is not numeric. Only
			// types 2 and 3 build an Intent; any other type just finishes.
			switch (Integer.parseInt(source_type)) {
			//今日特惠
			case 2:
				intent=new Intent();
				intent.setClass(this, ServiceOderdetailActivity.class);
				// Type 2 opens the service order detail keyed by user_coupon_order_id, while type
				// 3 passes store_id as the boutique order id.
				intent.putExtra("service_id", user_coupon_order_id);
				break;
				
			//精品闪购
			case 3:
				intent=new Intent();
				intent.setClass(this, CarBoutiqueOrderDetailActivity.class);
				intent.putExtra("id", store_id);
				name_type="精品闪购:";
				CarBoutiqueOrderDetailActivity.isRefresh = true;
				CarBoutiqueOrderListAllFragment.refresh = true;
				CarBoutiqueOrderListWaitePayFragment.refresh=true;
				break;
				
			default:
				break;
			}
			
			// intent stays null for types other than 2 and 3, so the screen just closes.
			if (intent!=null) {
				startActivity(intent);
			}
			
			finish();
			break;
			
		default:
			break;
		}
	}

	@Override
	public void onConectOver(NetDataDecode data, int oprateType) {
		
	}

	@Override
	public void initTitle() {
		new TitleManager(this, "支付成功", this);
	}

	@Override
	public void initView() {
		// An empty or missing "tel" extra falls back to the default number.
		if (!TextUtils.isEmpty(getIntent().getStringExtra("tel"))) {
			tel=getIntent().getStringExtra("tel");
		}else {
			tel="4000000000";
		}
		store_id=getIntent().getStringExtra("store_id");
		user_coupon_order_id=getIntent().getStringExtra("user_coupon_order_id");
		//优惠券id
		coupon_id=getIntent().getStringExtra("coupon_id");	
		//支付名
		pay_name=getIntent().getStringExtra("pay_name");
		//支付价格
		pay_price=getIntent().getStringExtra("pay_price");
		//订单类型
		source_type=getIntent().getStringExtra("source_type");
		
		//按钮
		Button button=(Button)findViewById(R.id.button);
		button.setOnClickListener(this);
		
		btn_tel_pre=(Button)findViewById(R.id.btn_tel_pre);
		btn_tel_pre.setOnClickListener(this);
		
		button_oder=(Button)findViewById(R.id.button_oder);
		button_oder.setOnClickListener(this);
		
		name = (TextView)findViewById(R.id.name);
		price =(TextView)findViewById(R.id.price);
		
		touchScreen =(TextView)findViewById(R.id.textview);
		
		tv_recharge = (TextView)findViewById(R.id.tv_recharge);
		
		//添加点击监听
		button=(Button)findViewById(R.id.button);
		button.setOnClickListener(this);
		
		// Types 2 and 3 swap the phone button for the order-detail button; types 1 and 4 keep the
		// phone button and only change the label. As in onClick, a non-numeric source_type throws
		// here.
		switch (Integer.parseInt(source_type)) {
		
		//特色服务
		case 1:
			name_type="特色服务:";
			break;
		
		//今日特惠
		case 2:
			btn_tel_pre.setVisibility(View.GONE);
			button_oder.setVisibility(View.VISIBLE);
			name_type="今日特惠:";
			break;
			
		//精品闪购
		case 3:
			btn_tel_pre.setVisibility(View.GONE);
			button_oder.setVisibility(View.VISIBLE);
			name_type="精品闪购:";
			break;
			
		//洗车业务
		case 4:
			name_type="洗车业务:";
			break;	

		default:
			break;
		}
		//名字
		name.setText(pay_name);
		//价格
		price.setText(pay_price+"元");
		//设置需要刷新积分
		UpdateState.total_point = true;
		//设置需要刷新
		UpdateState.myOrder_pay_state=true;//-用于刷新我的订单消费记录
		// These static flags are raised on every successful payment, whatever the source_type.
		UpdateState.evalucationWaitPayFlag=true;//-用于刷新服务模块的，status状态的改变
		//设置需要刷新我的优惠页面的优惠信息
		UpdateState.myprefrence_pay=true;
		
		show=getIntent().getStringExtra("show");
		// The recharge text is hidden only when the "show" extra is exactly "no"; a missing or any
		// other value shows it.
		if (!TextUtils.isEmpty(show)&&show.equals("no")) {
			//不显示充值
			tv_recharge.setVisibility(View.GONE);
		}else {
			//显示充值
			tv_recharge.setVisibility(View.VISIBLE);
		}
	}
	
	/**
	 * 拨打电话的Dialog
	 */
	private void showPhoneDialog() {
		// The listeners capture dialog as final so each can cancel it after acting.
		final Dialog dialog=new Dialog(this,R.style.selectorDialog);
		dialog.setContentView(R.layout.phone_dialog_view);
		TextView call_phone_text=(TextView)dialog.findViewById(R.id.call_phone_text);
		call_phone_text.setText(tel);
		call_phone_text.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				Intent i = new Intent();
				i.setAction(Intent.ACTION_DIAL);
				// ACTION_DIAL only opens the dialer with the number filled in; the user still
				// places the call, so no call permission is needed.
				i.setData(Uri.parse("tel:" + tel));
				startActivity(i);
				dialog.cancel();
			}
		});
		
		View cancleText=dialog.findViewById(R.id.cancle_text);
		cancleText.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				dialog.cancel();
			}
		});
		dialog.show();
	}
}
