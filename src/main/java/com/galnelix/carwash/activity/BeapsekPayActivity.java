/*
 * Shows a reserved car-wash order taken from a static CommonDataInfo and moves the user toward
 * paying it. On setup the order fields are drawn into the views and the store's phone is
 * requested, and the reply fills tel. The pay button opens a confirmation dialog with the total
 * and actual amounts. Confirming hands the order id, amount, phone and store name to
 * SelectDirectPayActivity and closes this screen. A separate path posts the order id with a pay
 * password; on success it opens PayOkActivity with the server's order, points and coupon data, and
 * on result code "211" it offers recharging.
 */
package com.galnelix.carwash.activity;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.galnelix.app.ZwyContextKeeper;
import com.galnelix.base.ZwyCommon;
import com.galnelix.carwash.R;
import com.galnelix.data.CommonDataInfo;
import com.galnelix.data.NetDataDecode;
import com.galnelix.data.UserDataManager;
import com.galnelix.decode.DateFormatManager;
import com.galnelix.decode.DialogManager2;
import com.galnelix.decode.OnDialogClickListener;
import com.galnelix.decode.PasswordManager;
import com.galnelix.decode.ProgressDialogManager;
import com.galnelix.decode.TitleManager;
import com.galnelix.net.ZwyDefine;

import java.util.Date;
import java.util.HashMap;

/**
 * 预约支付
 *
 */
public class BeapsekPayActivity extends SuperActivity implements OnDialogClickListener, PasswordManager.onPasswordListener{
	Button pay_button1;
	TextView store_nameText;
	TextView plate_numberText;
	TextView from_timeText;
	TextView to_timeText;
	TextView actual_priceText;
	DialogManager2 dialogManager2;
	/**
	 * Filled from the static dataInfo in refreshView: actual_price is passed on as the payment
	 * amount and shown as the deducted amount in the dialog, while total_price is what the price
	 * text and the dialog's payable line show.
	 */
	String actual_price;
	String total_price;
	String order_id;
	String plate_number;
	String store_id;
    PasswordManager passwordManager;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.bespeak_pay_view);
        // Order id from the launching intent; it is forwarded to the payment chooser and sent with
        // the pay request, so a launch without it leaves both with null.
        order_id = getIntent().getStringExtra("order_id");
		ZwyContextKeeper.addActivity(this);
	}
	
	@Override
	public void onClick(View v) {
		ZwyCommon.hideInputMethod(this);
		int id = v.getId();
		switch (id) {
		case R.id.title_left_text://返回
			finish();
			break;
		case R.id.pay_button1://付款
			pay1();
			break;

		default:
			break;
		}
	}

	/**
	 * Static hand-off of the order record, shared by every instance. It must be set before this
	 * screen opens, since refreshView reads it and nothing here fills it. It is cleared on destroy
	 * and after a successful payment, so each launch needs it set again.
	 */
	public static CommonDataInfo dataInfo;
	@Override
	protected void onDestroy() {
		super.onDestroy();
		dataInfo=null;
	}
	@Override
	public void initTitle() {
		TitleManager titleManage = new TitleManager(this,
				"预约支付", this);
		titleManage.HideImageView(1);
	}

	@Override
	public void initView() {
        store_id = getIntent().getStringExtra("store_id");
		pay_button1=(Button) findViewById(R.id.pay_button1);
		pay_button1.setOnClickListener(this);
		store_nameText=(TextView) findViewById(R.id.store_name_text);//商店名称
		plate_numberText=(TextView) findViewById(R.id.plate_number_text);//车牌照
		actual_priceText=(TextView) findViewById(R.id.actual_price_text);//价钱
		from_timeText=(TextView) findViewById(R.id.from_time_text);
		to_timeText=(TextView) findViewById(R.id.to_time_text);
		
		refreshView();
       // The phone lookup runs after the views are filled. Until its reply arrives in
       // onConectOver, tel stays null, and a confirm in that window forwards a null phone.
       requestPhone(store_id);
	}
    /**
     * Store phone from the STORE_GETPHONE reply; only a non-empty value overwrites it.
     */
    String tel;
    private void requestPhone(String store_id) {
		int type = ZwyDefine.STORE_GETPHONE;
       	String url = ZwyDefine.getUrl(type);
    	HashMap<String, Object> dataMap = new HashMap<String, Object>();
    	dataMap.put("store_id", store_id);
    	NetDataDecode.loadDataPost(url, dataMap, type, this);
    }
	private void refreshView() {
		//使用静态变量传递数据
		if(dataInfo!=null){
			String store_name=dataInfo.getString("store_name");
			plate_number=dataInfo.getString("plate_number");
			actual_price=dataInfo.getString("actual_price");
			total_price=dataInfo.getString("total_price");
			String from_time=dataInfo.getString("from_time");
			String to_time=dataInfo.getString("to_time");
			
			store_nameText.setText(store_name);
			plate_numberText.setText(plate_number);
			// The price view shows total_price, not actual_price; the actual amount only appears
			// in the confirmation dialog.
			actual_priceText.setText(total_price);
			from_timeText.setText(from_time);
			to_timeText.setText(to_time);
			// The end time's own view is hidden because the parse below merges both times into
			// from_timeText.
			to_timeText.setVisibility(View.GONE);
			// Both times parse with dateFormat2; the start is re-formatted with dateFormat3, the
			// end with dateFormat4, and the text becomes start~end. If either parse fails, the
			// exception is swallowed and the raw from_time set above stays.
			try {
				Date from_time_date=DateFormatManager.dateFormat2.parse(from_time);
				Date to_time_date=DateFormatManager.dateFormat2.parse(to_time);
				String str1=DateFormatManager.dateFormat3.format(from_time_date);
				String str2=DateFormatManager.dateFormat4.format(to_time_date);
				str1+="~"+str2;
				from_timeText.setText(str1);
			} catch (Exception e) {
			}
		}
	}
	//显示支付的dialog
	private void showPayDialog(){
		//显示确认付款
		String info1="预约订单，应付金额";
		// The dialog manager is built once and reused on later taps; the listener is reattached
		// each time.
		if(dialogManager2==null){
			dialogManager2=new DialogManager2(this);
		}
		dialogManager2.setOnDialogClickListener(this);
		dialogManager2.showDialogInfo("支付确认",info1,total_price,"元","实扣金额",actual_price,"元");
	}
    //确认付款
    private void pay1(){
    	showPayDialog();
    }


    private void inputPassword(){
        if(UserDataManager.getInstance().isHasPayPassword()){
            if(passwordManager==null){
                passwordManager=new PasswordManager(this);
                passwordManager.setPasswordListener(this);
            }
            passwordManager.showInputDialog();
        }else{
            Intent intent = new Intent();
            intent.setClass(this, SetPayPasswordActivity.class);
            startActivity(intent);
        }
    }

	//dialog的回调点击的是ok
	@Override
	public void onClickListener(String okStr) {
		// Only "ok" leads on; any other value leaves the screen as it is. Confirming finishes this
		// activity right after starting the chooser, so this screen does not remain in the back
		// stack.
		if("ok".equals(okStr)){//付款
			final Intent intent=new Intent();
			intent.setClass(this, SelectDirectPayActivity.class);
			intent.putExtra("source_type", "4");
            intent.putExtra("tel", tel);
			// direct_money carries actual_price, the deducted amount, rather than total_price.
			intent.putExtra("direct_money", actual_price);
			intent.putExtra("id", order_id);
			intent.putExtra("title", "洗车预约");
			intent.putExtra("name", store_nameText.getText().toString().trim());
			startActivity(intent);
			finish();
		}
	}


    @Override
	public void onConectOver(NetDataDecode netData, int typeId) {
        // Reply to pay(): the wait dialog shown in onPasswordInput is closed whether the payment
        // succeeded or not.
        if(typeId==ZwyDefine.BESPEAK_PAY){
            ProgressDialogManager.cancelWaiteDialog();
            if (netData.isLoadOk()) {
                Intent intent = new Intent();
                CommonDataInfo dataInfo2 = netData.getDataInfo();
                //获取积分
                String total_point = dataInfo2.getString("total_point");
                // Order fields are copied only when the reply has an order map; without it,
                // PayOkActivity gets just the points and coupon extras.
                HashMap<String, Object> order_dict = dataInfo2.getHashMapByKey("order");
                if (order_dict != null) {
                    String store_name = (String) order_dict
                            .get("store_name");
                    String plate_number = (String) order_dict
                            .get("plate_number");
                    String actual_price = (String) order_dict
                            .get("actual_price");
                    String paid_time = (String) order_dict
                            .get("paid_time");
                    String store_id = (String) order_dict.get("store_id");
                    String first_pay_reward = (String) order_dict
                            .get("first_pay_reward");//获取是否首次扫码送积分
                    //传送是否首次扫码送积分
                    intent.putExtra("first_pay_reward", first_pay_reward);
                    intent.putExtra("store_id", store_id);
                    intent.putExtra("store_name", store_name);
                    intent.putExtra("plate_number", plate_number);
                    intent.putExtra("total_price", actual_price);
                    intent.putExtra("paid_time", paid_time);
                    // The raw store id is kept under store_id_evalucation, because the store_id
                    // extra set above is overwritten below with the padded form.
                    intent.putExtra("store_id_evalucation", store_id);
                    String paycode = dataInfo2
                            .getString("paycode");
                    // Every branch below puts this padded id as store_id; the branches differ only
                    // in paycode, where null and empty both become an empty string.
                    store_id = initStyle(16, store_id);
                    if (paycode != null) {
                        if (!paycode.equals("")) {
                            intent.putExtra("paycode", paycode);
                            intent.putExtra("store_id", store_id);
                        } else {
                            intent.putExtra("paycode", "");
                            intent.putExtra("store_id", store_id);
                        }
                    } else {
                        intent.putExtra("paycode", "");
                        intent.putExtra("store_id", store_id);
                    }
                    // A code that is not a String makes the cast throw, and the catch then sends
                    // an empty code; a missing code adds no extra at all.
                    try {
                        String code =(String) order_dict
                                .get("code");
                        if (code != null) {
                            intent.putExtra("code", code);
                        }

                    } catch (Exception e) {
                        intent.putExtra("code", "");
                    }
                }
                intent.putExtra("total_point", total_point);// 获取的积分
                String coupon_info = dataInfo2
                        .getString("coupon_info");// 优惠券信息
                // Null and empty coupon info both reach PayOkActivity as an empty string.
                if (coupon_info != null) {// 有优惠券
                    if (!coupon_info.equals("")) {
                        intent.putExtra("coupon_info", coupon_info);
                    } else {
                        intent.putExtra("coupon_info", "");
                    }
                } else {
                    intent.putExtra("coupon_info", "");
                }
                intent.setClass(this, PayOkActivity.class);
                startActivity(intent);
                // The shared record is marked finished before the static reference is dropped, so
                // any code still holding that object sees the new status.
                BeapsekPayActivity.dataInfo.put("status", "finished");
                BeapsekPayActivity.dataInfo = null;
                finish();
            } else {//请求失败
                // Result code "211" opens the recharge dialog instead of a toast; every other
                // failure shows the server message.
                if("211".equals(netData.getResultCode())){
                    //余额不足
                    showChargeDialog(this);
                }else{
                    ZwyCommon.showToast(netData.getMessage());
                }
            }
        }
        // A separate check rather than an else branch; a failed reply or an empty phone leaves tel
        // unchanged.
        if(typeId == ZwyDefine.STORE_GETPHONE){
            if (netData.isLoadOk()) {
                CommonDataInfo dataInfo = netData.getDataInfo();
                if(!TextUtils.isEmpty(dataInfo.getString("phone"))){
                    tel = dataInfo.getString("phone");
                }
            }
        }
	}
    /**
     * Pads istr with leading zeros and prefixes "10010"; istr must not be null. The zeros added
     * are max(0, inum - length - 5), so ids up to 11 characters give exactly inum characters.
     * Example with inum 16 and "123": size is 13, the loop runs i = 5 to 12 adding 8 zeros, giving
     * "00000000123" and then "1001000000000123". Longer ids get no zeros and a longer result.
     */
    private String initStyle(int inum, String istr) {
		int size = inum - istr.length();
		for (int i = 5; i < size; i++)
			istr = "0" + istr;
		return "10010" + istr;
	}
    /**
     * Builds a new two-button dialog on each call: "充值" opens MyChargeActivity and then dismisses,
     * and the button labelled "确定" only dismisses.
     */
    private void showChargeDialog(final Context context){
        final Dialog configDialog = new Dialog(context, R.style.selectorDialog);
        configDialog.setContentView(R.layout.normal_dialog_view);
        TextView dialog_title= (TextView) configDialog.findViewById(R.id.dialog_title);
        TextView dialog_message= (TextView) configDialog.findViewById(R.id.dialog_message);
        dialog_title.setText("提示");
        dialog_message.setText("余额不足，请先充值");
        TextView sure_text= (TextView) configDialog.findViewById(R.id.sure_text);
        sure_text.setText("充值");
        sure_text.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                Intent intent=new Intent();
                intent.setClass(context, MyChargeActivity.class);
                context.startActivity(intent);
                configDialog.dismiss();
            }
        });
        TextView cancel_text= (TextView) configDialog.findViewById(R.id.cancel_text);
        cancel_text.setText("确定");
        cancel_text.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                configDialog.dismiss();
            }
        });
        configDialog.show();
    }
    //密码回调
    @Override
    public void onPasswordInput(String password) {
        // An empty password is ignored without a request; otherwise the wait dialog stays up until
        // onConectOver cancels it on the BESPEAK_PAY reply.
        if(!TextUtils.isEmpty(password)){
            ProgressDialogManager.showWaiteDialog(this, "正在支付，请稍候~");
            pay(password);
        }
    }

    /**
     * Posts the order id and the password as entered; the reply arrives in onConectOver under
     * BESPEAK_PAY.
     */
    private void pay(String pay_password) {
        int type = ZwyDefine.BESPEAK_PAY;
        String url = ZwyDefine.getUrl(type);
        HashMap<String, Object> dataMap = new HashMap<String, Object>();
        dataMap.put("order_id", order_id);
        dataMap.put("pay_password", pay_password);
        NetDataDecode.loadDataPost(url, dataMap, type, this);
    }
}
