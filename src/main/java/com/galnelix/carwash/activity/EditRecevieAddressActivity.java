/*
 * Screen for editing a saved delivery address: initView fills the form from intent extras, the
 * user edits it, and pressing submit validates the five fields before posting them. The "common
 * address" checkbox and its surrounding row are mirrored into is_set_common_recieve_adderss, which
 * is sent as is_valid. The network reply comes back through onConectOver; on success the screen
 * shows a toast and closes, and on failure it shows the server message.
 */
package com.galnelix.carwash.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;

import com.galnelix.app.ZwyContextKeeper;
import com.galnelix.base.ZwyCommon;
import com.galnelix.carwash.R;
import com.galnelix.data.CommonDataInfo;
import com.galnelix.data.NetDataDecode;
import com.galnelix.decode.ProgressDialogManager;
import com.galnelix.decode.TitleManager;
import com.galnelix.net.ZwyDefine;

import java.util.HashMap;

/**
 * 作用：编辑收货地址界面
 */
public class EditRecevieAddressActivity extends SuperActivity {

    private EditText text_recieve_name;
    private EditText text_phone_number;
    private EditText text_postal_code;
    private EditText text_city;
    private EditText text_detail_address;
    private String recieve_name;
    private String phone_number;
    private String postal_code;
    private String city;
    private String detail_address;
    private Button submit_orders;
    private CheckBox recieve_adderss_checkbox;
    /**
     * Holds "1" while the common-address checkbox is checked and "0" otherwise; getData sends it
     * as the is_valid field.
     */
    private String is_set_common_recieve_adderss = "1";
    private String id2;
    private String master_name2;
    private String phone_number2;
    private String code2;
    private String address2;
    private String city2;
    private String is_valid2;
    TitleManager titleManager;
    CommonDataInfo dataInfo;
    private View btn_select_city;
    private View header;
    private View set_common_recieve_adderss_view;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.car_boutique_first_buy_view);
        // Reading the checkbox here requires recieve_adderss_checkbox to be assigned already,
        // which happens in initView; this syncs the flag with the state initView chose from the
        // is_valid extra.
        if (recieve_adderss_checkbox.isChecked()) {
            is_set_common_recieve_adderss = "1";
        } else {
            is_set_common_recieve_adderss = "0";
        }
        // Keeps the flag in step with every later change, including the programmatic toggle from
        // the row click in onClick.
        recieve_adderss_checkbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    is_set_common_recieve_adderss = "1";
                } else {
                    is_set_common_recieve_adderss = "0";
                }
            }
        });
        ZwyContextKeeper.addActivity(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.title_left_text:
                ZwyCommon.hideInputMethod(this);
                finish();
                break;
            case R.id.submit_orders:
                initData();
                break;
            case R.id.set_common_recieve_adderss_view:
                // Tapping anywhere on the row flips the checkbox, which in turn fires the listener
                // set in onCreate to update the flag.
                recieve_adderss_checkbox.setChecked(!recieve_adderss_checkbox.isChecked());
                break;
            default:
                break;
        }
    }


    /**
     * 作用：从控件中获取数据并校验
     */
    private void initData() {
        // Values are trimmed, so a field holding only spaces counts as empty in the checks below.
        recieve_name = text_recieve_name.getText().toString().trim();
        phone_number = text_phone_number.getText().toString().trim();
        postal_code = text_postal_code.getText().toString().trim();
        city = text_city.getText().toString().trim();
        detail_address = text_detail_address.getText().toString().trim();
        // Checks run in form order and stop at the first empty field, showing one toast; for
        // example, with a blank phone and a blank city only the phone message appears. getData
        // runs only when all five are filled.
        if (TextUtils.isEmpty(recieve_name)) {
            ZwyCommon.showToast("收货人名字不能为空");
        } else if (TextUtils.isEmpty(phone_number)) {
            ZwyCommon.showToast("收货人手机号码不能为空");
        } else if (TextUtils.isEmpty(postal_code)) {
            ZwyCommon.showToast("收货人邮政编码不能为空");
        } else if (TextUtils.isEmpty(city)) {
            ZwyCommon.showToast("收货人所在城市不能为空");
        } else if (TextUtils.isEmpty(detail_address)) {
            ZwyCommon.showToast("收货人详细地址不能为空");
        } else {
            getData();
        }
    }


    /**
     * 作用：获取收货地址相应的数据,提交，编辑接口
     */
    private void getData() {
        // The wait dialog opened here is closed in onConectOver when the reply arrives, whatever
        // its outcome.
        ProgressDialogManager.showWaiteDialog(this, "正在保存请稍后~");
        String url = ZwyDefine.getUrl(ZwyDefine.AUTO_BOUTIQUE_UPDATE);
        HashMap<String, Object> dataMap = new HashMap<String, Object>();
        // id2 comes from the "id" extra, so the edit targets the address the caller passed in.
        dataMap.put("id", id2);
        dataMap.put("master_name", recieve_name);
        dataMap.put("phone_number", phone_number);
        dataMap.put("code", postal_code);
        dataMap.put("city", city);
        dataMap.put("address", detail_address);
        dataMap.put("is_valid", is_set_common_recieve_adderss);
        // The request type AUTO_BOUTIQUE_UPDATE plus this activity as callback route the reply to
        // onConectOver.
        NetDataDecode.loadDataPost(url, dataMap, ZwyDefine.AUTO_BOUTIQUE_UPDATE, this);
    }


    @Override
    public void onConectOver(NetDataDecode decode, int type) {
        ProgressDialogManager.cancelWaiteDialog();
        if (decode.isLoadOk()) {
            dataInfo = decode.getDataInfo();
            refreshView(dataInfo);
        } else {
            ZwyCommon.showToast(decode.getMessage());
        }
    }


    /**
     * 作用: 对界面更新
     */
    private void refreshView(CommonDataInfo dataInfo) {
        // The returned data is not read; success only means confirm, hide the keyboard and close.
        ZwyCommon.showToast("保存成功");
        ZwyCommon.hideInputMethod(this);
        finish();
    }


    @Override
    public void initTitle() {
        titleManager = new TitleManager(this, "添加收货地址", this);
        titleManager.HideImageView(1);
    }


    @Override
    public void initView() {
        Intent intent = getIntent();
        // Intent extras are copied into the *2 fields, then used to prefill the matching inputs
        // below.
        id2 = intent.getStringExtra("id");
        is_valid2 = intent.getStringExtra("is_valid");
        city2 = intent.getStringExtra("city");
        master_name2 = intent.getStringExtra("master_name");
        address2 = intent.getStringExtra("address");
        phone_number2 = intent.getStringExtra("phone_number");
        code2 = intent.getStringExtra("code");
        text_city = (EditText) findViewById(R.id.text_city);
        text_city.setText(city2);
        text_recieve_name = (EditText) findViewById(R.id.text_recieve_name);
        text_recieve_name.setText(master_name2);
        text_phone_number = (EditText) findViewById(R.id.text_phone_number);
        text_phone_number.setText(phone_number2);
        text_postal_code = (EditText) findViewById(R.id.text_postal_code);
        text_postal_code.setText(code2);
        text_detail_address = (EditText) findViewById(R.id.text_detail_address);
        text_detail_address.setText(address2);
        btn_select_city = findViewById(R.id.btn_select_city);
        set_common_recieve_adderss_view = findViewById(R.id.set_common_recieve_adderss_view);
        header = findViewById(R.id.header);
        header.setVisibility(View.GONE);
        recieve_adderss_checkbox = (CheckBox) findViewById(R.id.recieve_adderss_checkbox);
        // The checkbox defaults to checked and is cleared only when is_valid is exactly "0", so a
        // missing or other value leaves it checked.
        recieve_adderss_checkbox.setChecked(true);
        if ("0".equals(is_valid2)) {
            recieve_adderss_checkbox.setChecked(false);
        }
        submit_orders = (Button) findViewById(R.id.submit_orders);
        btn_select_city.setOnClickListener(this);
        set_common_recieve_adderss_view.setOnClickListener(this);
        submit_orders.setOnClickListener(this);
        submit_orders.setText("保存");
        // Falls back to the signed-in account's number when the intent carries no phone number.
        if (TextUtils.isEmpty(phone_number2)) {
            text_phone_number.setText(userDataManager.getPhoneNumber());
        }
    }

}
