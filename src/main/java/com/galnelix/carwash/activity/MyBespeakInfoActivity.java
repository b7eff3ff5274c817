/*
 * Shows one booking, passed in as a serialized CommonDataInfo extra, fills the labels from its
 * fields and offers pay, cancel or book-again actions depending on its status. initView reads the
 * extra, copies its fields, sends a store phone request and sets the text. onConectOver handles
 * the phone reply, storing the number that payBespeak forwards, and it also handles the cancel
 * reply. Cancelling goes through a confirm dialog before the request is sent. Paying and booking
 * again each start another screen, set MyBespeakCarActivity.isNeedRefresh and close this one.
 */
package com.galnelix.carwash.activity;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.galnelix.base.ZwyCommon;
import com.galnelix.carwash.R;
import com.galnelix.data.CommonDataInfo;
import com.galnelix.data.NetDataDecode;
import com.galnelix.data.ZwyPreferenceManager;
import com.galnelix.decode.ProgressDialogManager;
import com.galnelix.decode.TitleManager;
import com.galnelix.decode.WashCarNotificationManager;
import com.galnelix.net.ZwyDefine;
import com.galnelix.utils.UpdateState;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.Locale;

public class MyBespeakInfoActivity extends SuperActivity {


	
	
	/**
	 * Booking record taken from the launching Intent; every field below is read from it by key.
	 */
	CommonDataInfo dataInfo;
	String order_id;//订单号
	String store_id;
	String store_name;//店名
	String car_id;
	String plate_number;//车牌号
	String total_price;//消费金额
	String actual_price;//实际支付金额
	String settlement_price;
	String from_time;//开始时间
	String to_time;//结束时间
	String is_bespeak;
	String is_bind;//是否绑定
	String status;
	String paid_time;
	String updated_time;
	String date_recorded;
	String wash_code;//洗车单号
	
	private TextView	tv_bespeak_oder_number;
	private TextView	tv_bespeak_store;
	private TextView	tv_bespeak_plate_number;
	private TextView	tv_bespeak_money;
	private TextView	tv_bespeak_wash_time;
	private TextView	tv_bespeak_time;
	private TextView	tv_bespeak_status;
	private View	wait_for_pay_layout;
	private Button sure_btn_pay;
	private Button cancel_btn_bespeak;
	private Button bespeak_again;
	/**
	 * Store phone number filled in by the STORE_GETPHONE reply; it stays null until a reply with a
	 * non-empty phone arrives, and payBespeak passes it on as it is.
	 */
	String tel;
	

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.my_bespeak_info_view);
		
	}
	
	

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.title_left_text:
			finish();
			break;
		
		// Sends the phone request again for the same store.
		case R.id.refresh_image:
			requestPhone(store_id);

		break;
		case R.id.sure_btn_pay://支付
			payBespeak();
		break;
		case R.id.cancel_btn_bespeak:
			cancleBespeak();
			break;
		case R.id.bespeak_again:
			bespeakAgain();
		break;
		default:
			break;
		}
	}

	@Override
	public void onConectOver(NetDataDecode dataDecode, int type) {
		// The saved start time is cleared and the notification service is stopped whether or not
		// the cancel succeeded.
		if (type == ZwyDefine.CANCEL_BESPEAK) {
			ProgressDialogManager.cancelWaiteDialog();
			ZwyPreferenceManager.setStartTime(0L);
			WashCarNotificationManager.stopNoticationService();
			ProgressDialogManager.cancelWaiteDialog();
			// On success it sets static refresh flags on other screens and then closes this one.
			if (dataDecode.isLoadOk()) {
				UpdateState.carWash_oppinment = true;
				MyBespeakCarActivity.isNeedRefresh = true;
				WashCarOderActivity.IsRefresh = true;
				finish();
			} else {
				ZwyCommon.showToast(dataDecode.getMessage());
			}
		}else if (type==ZwyDefine.STORE_GETPHONE) {
			if (dataDecode.isLoadOk()) {
				CommonDataInfo dataInfo =dataDecode.getDataInfo();
				// An empty phone keeps the earlier value of tel and shows the server message
				// instead; a failed load shows nothing.
				if(!TextUtils.isEmpty(dataInfo.getString("phone"))){
					tel = dataInfo.getString("phone");
				}else{
					ZwyCommon.showToast(dataDecode.getMessage());
				}
			}
		}
	}

	@Override
	public void initTitle() {
		new TitleManager(this, "预约信息", this);
	}

	@Override
	public void initView() {
		// Must run before getString, which reads every field from this object.
		dataInfo =(CommonDataInfo) getIntent().getSerializableExtra("CommonDataInfo");
		tv_bespeak_oder_number =(TextView) findViewById(R.id.tv_bespeak_oder_number);
		tv_bespeak_store =(TextView) findViewById(R.id.tv_bespeak_store);
		tv_bespeak_plate_number =(TextView) findViewById(R.id.tv_bespeak_plate_number);
		tv_bespeak_money =(TextView) findViewById(R.id.tv_bespeak_money);
		tv_bespeak_wash_time=(TextView) findViewById(R.id.tv_bespeak_wash_time);
		tv_bespeak_time =(TextView) findViewById(R.id.tv_bespeak_time);
		tv_bespeak_status =(TextView) findViewById(R.id.tv_bespeak_status);
		wait_for_pay_layout =findViewById(R.id.wait_for_pay_layout);
		sure_btn_pay =(Button) findViewById(R.id.sure_btn_pay);
		cancel_btn_bespeak =(Button) findViewById(R.id.cancel_btn_bespeak);
		bespeak_again =(Button) findViewById(R.id.bespeak_again);
		
		sure_btn_pay.setOnClickListener(this);
		cancel_btn_bespeak.setOnClickListener(this);
		bespeak_again.setOnClickListener(this);
		getString();
		setTextData();
		
	}
	
	private void getString(){
		order_id =dataInfo.getString("order_id");//订单号
		store_id =dataInfo.getString("store_id");
		store_name =dataInfo.getString("store_name");//店名
		car_id =dataInfo.getString("car_id");
		plate_number =dataInfo.getString("plate_number");//车牌号
		total_price =dataInfo.getString("total_price");//消费金额
		actual_price =dataInfo.getString("actual_price");//实际支付金额
		settlement_price =dataInfo.getString("settlement_price");
		from_time =dataInfo.getString("from_time");//开始时间
		to_time =dataInfo.getString("to_time");//结束时间
		is_bespeak =dataInfo.getString("is_bespeak");
		is_bind =dataInfo.getString("is_bind");//是否绑定
		status =dataInfo.getString("status");
		paid_time =dataInfo.getString("paid_time");
		updated_time =dataInfo.getString("updated_time");
		date_recorded =dataInfo.getString("date_recorded");
		wash_code =dataInfo.getString("wash_code");//洗车单号
		// The phone lookup is sent as soon as store_id is known, so tel may already be filled when
		// the user presses pay.
		requestPhone(store_id);
	}
	
	private void setTextData(){
		tv_bespeak_oder_number.setText(order_id);
		tv_bespeak_store.setText(store_name);
		tv_bespeak_plate_number.setText(plate_number);
		tv_bespeak_money.setText(actual_price+"元");//订单金额
		// Cleared first so the label stays empty if to_time cannot be parsed below.
		tv_bespeak_wash_time.setText("");
		SimpleDateFormat sdf = new SimpleDateFormat(
				"yyyy-MM-dd HH:mm:ss", Locale.CHINA);
		SimpleDateFormat sdf2 = new SimpleDateFormat("HH:mm:ss",
				Locale.CHINA);
		try {
			// Only the end time is cut down to its clock part. For example, a to_time ending in
			// 10:30:00 shows as from_time followed by "~10:30:00", with from_time shown unchanged.
			long to_time_long = sdf.parse(to_time).getTime();
			String to_times = sdf2.format(to_time_long); // 结束时间
			tv_bespeak_wash_time.setText(from_time+"~"+to_times);
			} catch (ParseException e) {
			e.printStackTrace();
			}
		tv_bespeak_time.setText(updated_time);
		// "init" shows the pay/cancel layout and hides book-again, while "finished", "invalid" and
		// "cancelled" do the reverse. Any other status leaves the status text and both views as
		// the layout set them.
		if ("init".equals(status)) {// 等待支付
			tv_bespeak_status.setText("等待支付");
			wait_for_pay_layout.setVisibility(View.VISIBLE);
			bespeak_again.setVisibility(View.GONE);
			setVisible(bespeak_again,wait_for_pay_layout);

		} else if ("finished".equals(status)) {//已完成
			setVisible(wait_for_pay_layout,bespeak_again);
			tv_bespeak_status.setText("已完成");

		} else if ("invalid".equals(status)) {//已失效
			setVisible(wait_for_pay_layout,bespeak_again);
			tv_bespeak_status.setText("已失效");

		} else if ("cancelled".equals(status)) {//已取消
			setVisible(wait_for_pay_layout,bespeak_again);
			tv_bespeak_status.setText("已取消");
		} 
	}
	
	// 隐藏第一个视图，显示第二个视图
	private void setVisible(View... views){
		// Needs at least two views; only the first two are used.
		views[0].setVisibility(View.GONE);
		views[1].setVisibility(View.VISIBLE);
	}
	
	

	/**
	 * Posts store_id, and the reply comes back to onConectOver with type STORE_GETPHONE.
	 */
	private void requestPhone(String store_id) {
		String url = ZwyDefine.getUrl(ZwyDefine.STORE_GETPHONE);
		HashMap<String, Object> dataMap = new HashMap<String, Object>();
		dataMap.put("store_id", store_id);
		NetDataDecode.loadDataPost(url, dataMap, ZwyDefine.STORE_GETPHONE, this);
	}
	//预约
	private void bespeakAgain(){
		// Opens BespeakActivity with this booking's store id and name so a new booking can be made
		// at the same store.
		Intent intent =new Intent();
		intent.setClass(this, BespeakActivity.class);
		intent.putExtra("store_id",store_id);
		intent.putExtra("store_name",store_name);
		startActivity(intent);
		MyBespeakCarActivity.isNeedRefresh = true;
		finish();
	}
	//支付
	private void payBespeak(){
		// Hands payment to SelectDirectPayActivity with source type "4", the store phone, the
		// actual paid amount, the order id and the store name; like bespeakAgain, it sets the
		// refresh flag and closes this screen.
		Intent intent =new Intent();
		intent.setClass(this, SelectDirectPayActivity.class);
		intent.putExtra("source_type", "4");
		intent.putExtra("tel", tel);
		intent.putExtra("direct_money", actual_price);
		intent.putExtra("id", order_id);
		intent.putExtra("title", "洗车预约");
		intent.putExtra("name",store_name);
		startActivity(intent);
		MyBespeakCarActivity.isNeedRefresh = true;
		finish();
	}
	//取消预约
	private void cancelBespeak(final CommonDataInfo dataInfo){
		// Shows a wait dialog that onConectOver dismisses when the CANCEL_BESPEAK reply arrives.
		ProgressDialogManager.showWaiteDialog(this, "正在取消，请稍候~");
    	String url = ZwyDefine.getUrl(ZwyDefine.CANCEL_BESPEAK);
    	HashMap<String, Object> dataMap = new HashMap<String, Object>();
    	// The order id is read from the record passed in, which in the shown caller is the
    	// activity's dataInfo.
    	String order_id=dataInfo.getString("order_id");
    	dataMap.put("order_id", order_id);
		NetDataDecode.loadDataPost(url, dataMap, ZwyDefine.CANCEL_BESPEAK,this);
	}
	//取消订单
	private void cancleBespeak(){
		// Only the confirm button sends the cancel request, and both buttons dismiss the dialog.
		final Dialog configDialog = new Dialog(this, R.style.selectorDialog);
		configDialog.setContentView(R.layout.delete_dialog_view);
		TextView tv_title_delete =(TextView) configDialog.findViewById(R.id.tv_title_delete);
		tv_title_delete.setText("确定取消此订单?");
		Button sure_btn_delete =(Button) configDialog.findViewById(R.id.sure_btn_delete);
		Button cancel_btn_delete =(Button) configDialog.findViewById(R.id.cancel_btn_delete);
		sure_btn_delete.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				cancelBespeak(dataInfo);
				configDialog.dismiss();
			}
		});
		cancel_btn_delete.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				configDialog.dismiss();
			}
		});
		configDialog.show();
	}
	
}
