/*
 * Shows the details of one service order and lets the user mark it used or go on to its review.
 * The order comes either from a COUPON_GETDETAIL POST, when a "service_id" extra is present, or
 * from a serialized CommonDataInfo extra. Either way getData copies its fields, then setText fills
 * the views. Pressing the action button while the order is unused opens a confirm dialog. Its "ok"
 * answer posts TODAY_PRE_NOW_USER, and on success onConectOver sets is_used to "1" and redraws.
 * The static isFinsh flag is checked each time the screen resumes.
 */
package com.galnelix.carwash.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.galnelix.base.ZwyCommon;
import com.galnelix.carwash.R;
import com.galnelix.carwash.dialog.OneLineDialog;
import com.galnelix.data.CommonDataInfo;
import com.galnelix.data.NetDataDecode;
import com.galnelix.decode.EmptyInfoManager;
import com.galnelix.decode.ImageLoaderManager;
import com.galnelix.decode.OnDialogClickListener;
import com.galnelix.decode.ProgressDialogManager;
import com.galnelix.decode.TitleManager;
import com.galnelix.net.ZwyDefine;

import java.util.HashMap;

/**
 * 服务订单详情
 */
public class ServiceOderdetailActivity extends SuperActivity implements OnDialogClickListener {
    TitleManager titleManager;
    private TextView tv_service_odercode;
    private TextView tv_service_time;
    private TextView tv_service_amount;
    private TextView tv_service_store_name;
    private TextView tv_service_state;
    private TextView tv_service_sum_money;
    private TextView tv_service_sum_moneys;
    private Button btn_service_use_evaluate;
    private ImageView img_service_oder_img;
    private TextView service_name;
    private View store_layout;
    /**
     * Sent as the "coupon_id" parameter when the order is marked used.
     */
    String user_coupon_order_id;
    EmptyInfoManager infoManager;
    String service_id;
    String id;
    String order_id;
    String store_id;
    String coupon_id;
    String code;
    /**
     * Both are compared with "0" and "1" to choose the status text and the button label.
     */
    String is_used;
    String date_recorded;
    String coupon_type;
    String is_commented;
    String amount;
    String money;
    String mark1;
    String mark2;
    String mark3;
    String img;

    /**
     * Static and checked in onResume: if it is true when this screen comes back to the front, it
     * is reset and the screen closes.
     */
    public static boolean isFinsh = false;
    CommonDataInfo dataInfo;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.service_oderdetail_view);
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (isFinsh) {
            // Reset before finishing so a later instance is not closed by the same flag.
            isFinsh = false;
            finish();
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.title_left_text:
                finish();
                break;
            case R.id.store_layout:
                Intent tent = new Intent(this, CarWashDetailNewTwoActivity.class);
                tent.putExtra("store_name", mark2);
                // Opens the store page with the store's name from mark2 and its id.
                tent.putExtra("store_id", store_id);
                startActivity(tent);
                break;
            case R.id.btn_service_use_evaluate:
                // An unused order asks for confirmation first; the request is only sent from
                // onClickListener when the dialog answers "ok".
                if (!TextUtils.isEmpty(is_used) && is_used.equals("0")) {
                    tv_service_state.setText("待使用");
                    btn_service_use_evaluate.setText("立即使用");
                    OneLineDialog dialog=new OneLineDialog(this);
                    dialog.setOnDialogClickListener(this);
                    dialog.showOneLine("请确认已到店,商户确认开始服务!", "使用", "取消");

                } else if (!TextUtils.isEmpty(is_used) && is_used.equals("1")
                        && !TextUtils.isEmpty(is_commented) && is_commented.equals("0")) {
                    // A used order that has no comment yet opens the review screen to write one.
                    tv_service_state.setText("已使用");
                    btn_service_use_evaluate.setText("发表评论");
                    jumpTo(dataInfo, EvaluateNewActivity.class);
                } else if (!TextUtils.isEmpty(is_used) && "1".equals(is_used)
                        && !TextUtils.isEmpty(is_commented) && is_commented.equals("1")) {
                    // A used and commented order opens the same review screen to view the comment.
                    // Any other pair of flags does nothing.
                    tv_service_state.setText("已使用");
                    btn_service_use_evaluate.setText("查看评论");
                    jumpTo(dataInfo, EvaluateNewActivity.class);
                }
                break;
        }
    }


    @Override
    public void onConectOver(NetDataDecode decode, int dataType) {
        // The two request types are told apart by dataType. Only the use request closes the wait
        // dialog, and only the detail request ends the loading view.
        if (dataType == ZwyDefine.TODAY_PRE_NOW_USER) {
            ProgressDialogManager.cancelWaiteDialog();
            if (decode.isLoadOk()) {
                ZwyCommon.showToast("提交成功");
                // The local flag is updated on success without a reload, so the status becomes
                // "已使用" and the button becomes "发表评论" unless is_commented is already "1".
                is_used = "1";
                setText();
            } else {
                ZwyCommon.showToast("提交失败，请重试");
            }
        } else if (dataType == ZwyDefine.COUPON_GETDETAIL) {
            infoManager.end();
            if (decode.isLoadOk()) {
                dataInfo = decode.getDataInfo();
                getData(dataInfo);
                infoManager.showView(false, null, false);
            } else {
                // On failure the server's message is shown as a toast; the fields are not filled.
                ZwyCommon.showShortToast(decode.getMessage());
            }
        }
    }

    @Override
    public void initTitle() {
        titleManager = new TitleManager(this, "订单详情", this);

    }

    @Override
    public void initView() {
        tv_service_odercode = (TextView) findViewById(R.id.tv_service_odercode);
        tv_service_time = (TextView) findViewById(R.id.tv_service_time);
        tv_service_amount = (TextView) findViewById(R.id.tv_service_amount);
        tv_service_store_name = (TextView) findViewById(R.id.tv_service_store_name);
        service_name = (TextView) findViewById(R.id.service_name);
        tv_service_state = (TextView) findViewById(R.id.tv_service_state);
        tv_service_sum_money = (TextView) findViewById(R.id.tv_service_sum_money);
        tv_service_sum_moneys = (TextView) findViewById(R.id.tv_service_sum_moneys);
        btn_service_use_evaluate = (Button) findViewById(R.id.btn_service_use_evaluate);
        btn_service_use_evaluate.setOnClickListener(this);
        img_service_oder_img = (ImageView) findViewById(R.id.img_service_oder_img);

        store_layout = findViewById(R.id.store_layout);
        store_layout.setOnClickListener(this);
        infoManager = new EmptyInfoManager(this, this);
        // A non-empty "service_id" extra means the order is fetched by id. Otherwise the caller
        // must pass the whole order as the "CommonDataInfo" extra.
        service_id = getIntent().getStringExtra("service_id");
        if (!TextUtils.isEmpty(service_id)) {
            initData();
        } else {
            infoManager.end();
            dataInfo = (CommonDataInfo) getIntent().getSerializableExtra("CommonDataInfo");
            getData(dataInfo);
        }

    }

    private void initData() {
        infoManager.start();
        int type = ZwyDefine.COUPON_GETDETAIL;
        String url = ZwyDefine.getUrl(type);
        HashMap<String, Object> dataMap = new HashMap<>();
        dataMap.put("id", service_id);
        NetDataDecode.loadDataPost(url, dataMap, type, this);
    }

    /**
     * Copies every field from the order record and then redraws; the "ok" path later relies on
     * user_coupon_order_id set here.
     */
    private void getData(CommonDataInfo dataInfo) {
        id = dataInfo.getString("id");
        order_id = dataInfo.getString("order_id");
        store_id = dataInfo.getString("store_id");
        coupon_id = dataInfo.getString("coupon_id");
        code = dataInfo.getString("code");
        is_used = dataInfo.getString("is_used");
        date_recorded = dataInfo.getString("date_recorded");
        coupon_type = dataInfo.getString("coupon_type");
        is_commented = dataInfo.getString("is_commented");
        amount = dataInfo.getString("amount");
        money = dataInfo.getString("money");
        mark1 = dataInfo.getString("mark1");
        img = dataInfo.getString("img");
        mark2 = dataInfo.getString("mark2");
        mark3 = dataInfo.getString("mark3");
        user_coupon_order_id = dataInfo.getString("user_coupon_order_id");
        setText();
    }

    /**
     * Any is_used other than "0", including empty, shows "已使用". The button label changes only for
     * the three known flag pairs and otherwise keeps its last text.
     */
    private void setText() {
        tv_service_odercode.setText(code);
        tv_service_time.setText(date_recorded);
        tv_service_amount.setText(amount);
        tv_service_store_name.setText(mark2);
        service_name.setText(mark1);

        if (!TextUtils.isEmpty(is_used) && is_used.equals("0")) {
            tv_service_state.setText("待使用");
        } else {
            tv_service_state.setText("已使用");
        }

        if (!TextUtils.isEmpty(is_used) && is_used.equals("0")) {
            btn_service_use_evaluate.setText("立即使用");
        } else if (!TextUtils.isEmpty(is_used) && is_used.equals("1")
                && !TextUtils.isEmpty(is_commented) && is_commented.equals("0")) {
            btn_service_use_evaluate.setText("发表评论");
        } else if (!TextUtils.isEmpty(is_used) && "1".equals(is_used)
                && !TextUtils.isEmpty(is_commented) && is_commented.equals("1")) {
            btn_service_use_evaluate.setText("查看评论");
        }

        // Shows R.drawable.preferenc_list as the placeholder image for this order.
        ImageLoaderManager.getInstance().displayImage(img, img_service_oder_img, R.drawable.preferenc_list);
        tv_service_sum_money.setText(money + "元");

        tv_service_sum_moneys.setText("总计:" + money + "元");
    }

    private void jumpTo(CommonDataInfo dataInfo, Class<?> cls) {
        Intent intent = new Intent(ServiceOderdetailActivity.this, cls);
        // The review screen reads the order from the "CommonDataInfo3" extra.
        intent.putExtra("CommonDataInfo3", dataInfo);
        startActivity(intent);
    }

    @Override
    public void onClickListener(String which) {
        // Any answer other than "ok" sends nothing. The wait dialog shown here is closed in
        // onConectOver.
        if("ok".equals(which)){
            ProgressDialogManager.showWaiteDialog(this,"正在提交，请稍候~");
            int type = ZwyDefine.TODAY_PRE_NOW_USER;
            String url = ZwyDefine.getUrl(type);
            HashMap<String, Object> dataMap = new HashMap<>();
            dataMap.put("coupon_id", user_coupon_order_id);
            NetDataDecode.loadDataPost(url, dataMap, type, this);
        }
    }
}
