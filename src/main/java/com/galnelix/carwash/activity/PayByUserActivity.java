/*
 * Lets the user pay a store manually by typing an amount and an optional plate number, then
 * confirming and entering a pay password. Each edit runs refreshButton, which copies both fields
 * into plate_number and price and enables the pay button only while price is non-empty. The pay
 * button leads to showPayDialog, whose "ok" callback opens the password prompt. onPasswordInput
 * stores the password and calls pay, which posts every field to the ORDER_PAY endpoint.
 * onConectOver then opens PayOkActivity with the returned order, offers a recharge on result code
 * "211", or toasts the server message.
 */
package com.galnelix.carwash.activity;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.galnelix.app.ZwyContextKeeper;
import com.galnelix.base.ZwyCommon;
import com.galnelix.carwash.R;
import com.galnelix.data.CommonDataInfo;
import com.galnelix.data.NetDataDecode;
import com.galnelix.decode.DialogManager2;
import com.galnelix.decode.OnDialogClickListener;
import com.galnelix.decode.PasswordManager;
import com.galnelix.decode.ProgressDialogManager;
import com.galnelix.decode.TitleManager;
import com.galnelix.net.ZwyDefine;
import com.galnelix.utils.UpdateState;

import java.util.HashMap;

/**
 * <p>类描述: 手动支付界面</p>
 */
@SuppressWarnings({ "unused", "unchecked" })
public class PayByUserActivity extends SuperActivity implements
                OnDialogClickListener, PasswordManager.onPasswordListener {
       // Holds the current plate text, which refreshButton overwrites on every edit; an empty
       // value drops the plate row from the confirmation dialog.
       String            plate_number = "";
       String            car_id = "";
       String            store_id = "";
       String            store_name = "";
       // Holds the amount exactly as typed; showPayDialog validates it and pay sends it unchanged
       // as a string.
       String            price = "";
       // Set only in onPasswordInput, right before pay sends it with the order.
       String            pay_password = "";
       TextView          name_text;
       EditText          plate_number_edit, price_edit;

       Button pay_button;
       // Created lazily on the first pay click and reused afterwards.
       DialogManager2    dialogManager2;
       PasswordManager passwordManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The store id and name come from the launching intent and are sent back with the payment;
        // initView also shows store_name.
        store_name = getIntent().getStringExtra("store_name");
        store_id = getIntent().getStringExtra("store_id");
        setContentView(R.layout.pay_by_user_view);
		ZwyContextKeeper.addActivity(this);
    }

    @Override
    public void onClick(View arg0) {
    	// The soft keyboard is hidden on every click before dispatching by view id.
    	ZwyCommon.hideInputMethod(this);
        int id = arg0.getId();
        switch (id) {
        case R.id.title_left_text:
            finish();
            break;
        case R.id.pay_button:
            showPayDialog();
            break;
        default:
            break;
        }
    }

    @Override
    public void initTitle() {
        new TitleManager(this, "手动支付", this).HideImageView(1);
    }

    @Override
    public void initView() {
        name_text = (TextView) findViewById(R.id.name_text);
        name_text.setText(store_name);
        pay_button = (Button) findViewById(R.id.pay_button);
        pay_button.setOnClickListener(this);
        plate_number_edit = (EditText) findViewById(R.id.plate_number_edit);
        price_edit = (EditText) findViewById(R.id.price_edit);
        
        // Both fields share one watcher, so a change in either re-reads both values and
        // re-evaluates the button.
        price_edit.addTextChangedListener(watcher);
        plate_number_edit.addTextChangedListener(watcher);
        
        // Called once here so the button starts disabled while the amount field is still empty.
        refreshButton();
    }
    
    private void pay() {
        // This waiting dialog is closed at the start of onConectOver, whatever the outcome.
        ProgressDialogManager.showWaiteDialog(this, "正在支付，请稍候~");
        String      url = ZwyDefine.getUrl(ZwyDefine.ORDER_PAY);
        HashMap<String, Object> dataMap = new HashMap<String, Object>();
        dataMap.put("plate_number", plate_number);
        dataMap.put("car_id", car_id);
        dataMap.put("store_name", store_name);
        dataMap.put("store_id", store_id);
        dataMap.put("price", price);
        dataMap.put("pay_password", pay_password);
        // The request is asynchronous; its result returns through onConectOver with ORDER_PAY as
        // the interface code.
        NetDataDecode.loadDataPost(url, dataMap, ZwyDefine.ORDER_PAY, this);
    }

    @SuppressWarnings("static-access")
    private void showPayDialog() {
        // Amounts under one cent are refused: "0.005" parses to 0.005, which is below 0.01, so a
        // toast appears and no dialog opens, while "12.5" goes on to confirmation.
        if (price != null){
        	// A lone decimal point is caught before parsing, because Double.parseDouble throws on
        	// it.
        	if (price.equals(".")){
                ZwyCommon.showToast("请输入正确金额");
                return;
        	}else 
        	if (Double.parseDouble(price)<0.01){
                ZwyCommon.showToast("支付金额不能小于0.01元");
                return;
        	}
        }
        	
        if (dialogManager2 == null) {
            dialogManager2 = new DialogManager2(this);
        }
        // The listener is set on every call so that the dialog's result reaches onClickListener in
        // this activity.
        dialogManager2.setOnDialogClickListener(this);
        // With no plate entered, the plate label and value are passed as empty strings, so the
        // dialog shows only the amount.
        if (plate_number.equals("")) {
            dialogManager2.showDialogInfo("支付确认", "支付金额", price, "元", "", "", "");
        } else {
            dialogManager2.showDialogInfo("支付确认", "支付金额", price, "元", "车牌号", plate_number,
                    "");
        }

    }
    
    /**
     * 显示输入支付密码界面
     */
    private void inputPassword() {
        if (passwordManager == null) {
            passwordManager = new PasswordManager(this);
            passwordManager.setPasswordListener(this);
        }
        passwordManager.showInputDialog();

    }

    @Override
    public void onClickListener(String method) {
        // Only the "ok" result moves on to the password step; any other method string leaves the
        // flow where it is.
        if ("ok".equals(method)) {
        	ZwyCommon.hideInputMethod(this);
            // 输入支付密码后开始支付
            inputPassword();
        }
    }
    
    @Override
    public void onConectOver(NetDataDecode netData, int interfaceCode) {
        ProgressDialogManager.cancelWaiteDialog();
        // On success, the returned order fields are forwarded to PayOkActivity and this screen is
        // finished, so Back from the success page does not return to the filled-in form.
        if (netData.isLoadOk()){
            Intent         intent=new Intent();
            CommonDataInfo info = netData.getDataInfo();
            // Sets the shared total_point flag in UpdateState; PayOkActivity sets the same flag
            // again.
            UpdateState.total_point=true;
            String total_point= info.getString("total_point");
            HashMap<String, Object> dataMap = info.getHashMapByKey("order");
            // If the response has no "order" map, only total_point is forwarded, and the success
            // screen receives no other order extras.
            if (dataMap != null) {
                String store_name=(String) dataMap.get("store_name");
                String plate_number=(String) dataMap.get("plate_number");
                String actual_price=(String) dataMap.get("actual_price");
                String paid_time=(String) dataMap.get("paid_time");
                String store_id=(String) dataMap.get("store_id");
                String order_id=(String) dataMap.get("order_id");
                String first_pay_reward = (String) dataMap.get("first_pay_reward");
                intent.putExtra("first_pay_reward", first_pay_reward);
                intent.putExtra("store_id", store_id);
                intent.putExtra("order_id", order_id);
                intent.putExtra("store_name", store_name);
                intent.putExtra("plate_number", plate_number);
                // actual_price travels under the key "total_price", which is the key PayOkActivity
                // reads for both of its price fields.
                intent.putExtra("total_price", actual_price);
                intent.putExtra("paid_time", paid_time);
            }
            intent.putExtra("total_point", total_point);
            intent.setClass(PayByUserActivity.this, PayOkActivity.class);
            startActivity(intent);
            PayByUserActivity.this.finish();
        }else if ("211".equals(netData.getResultCode())){
            // 余额不足
            showChargeDialog(PayByUserActivity.this);
        }else{
            // Any other failure shows the server's message as a toast and leaves the form filled
            // in for another attempt.
            ZwyCommon.showToast(netData.getMessage());
        }
    }

    // Builds a two-button dialog from normal_dialog_view: the recharge button opens
    // MyChargeActivity and closes the dialog, and the other button only closes it. This activity
    // stays open either way.
    private void showChargeDialog(final Context context) {
        final Dialog dialog = new Dialog(context, R.style.selectorDialog);
        dialog.setContentView(R.layout.normal_dialog_view);

        TextView dialog_title = (TextView) dialog
                .findViewById(R.id.dialog_title);
        TextView dialog_message = (TextView) dialog
                .findViewById(R.id.dialog_message);

        dialog_title.setText("提示");
        dialog_message.setText("余额不足，请先充值");
        TextView sure_text = (TextView) dialog.findViewById(R.id.sure_text);
        sure_text.setText("充值");

        sure_text.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                intent.setClass(context, MyChargeActivity.class);
                context.startActivity(intent);
                dialog.dismiss();
            }
        });

        TextView cancel_text = (TextView) dialog.findViewById(R.id.cancel_text);
        cancel_text.setText("确定");
        cancel_text.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                dialog.dismiss();

            }
        });

        dialog.show();

    }
    
    private void refreshButton(){
        // Both fields are read on each call, so plate_number and price mirror the current text.
        plate_number = plate_number_edit.getEditableText().toString();
        price = price_edit.getEditableText().toString();
        // Only the amount decides whether paying is possible; the plate number is optional.
        if (TextUtils.isEmpty(price)){
            pay_button.setEnabled(false);
        } else {
            pay_button.setEnabled(true);
        }
    }
    
    @Override
    public void onPasswordInput(String password) {
        // An empty password is ignored, so no request is sent and no waiting dialog appears.
        if (!TextUtils.isEmpty(password)){
            pay_password = password;
            pay();
        }
    }
    
    // Because this is a field initializer, the watcher exists before initView attaches it; only
    // onTextChanged does any work.
    TextWatcher watcher = new TextWatcher() {
        
        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            refreshButton();
        }
        
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count,
                int after) {
            
        }
        
        @Override
        public void afterTextChanged(Editable s) {
            
        }
    };
}
