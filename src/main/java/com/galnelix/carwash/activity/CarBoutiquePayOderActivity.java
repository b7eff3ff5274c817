/*
 * Payment screen for a single boutique order, working in one of two modes chosen by the "jump"
 * extra. With "jump" it shows the order number, price and id passed in the intent. Otherwise it
 * creates the order on the server through AUTO_BOUTIQUE_ODER from the item, price and recipient
 * extras, and renders the reply. The pay button hands off to SelectDirectPayActivity. A second
 * path runs from a dialog "ok" to the password dialog, then a BUY_PAY2 request, and ends in
 * PayOkActivity, a recharge prompt or a toast. All replies return through onConectOver, and the
 * mode, ids and amounts live in fields filled by initGetIntent and refreshView.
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
import com.galnelix.base.ZwyLog;
import com.galnelix.carwash.R;
import com.galnelix.data.CommonDataInfo;
import com.galnelix.data.NetDataDecode;
import com.galnelix.decode.DialogManager2;
import com.galnelix.decode.EmptyInfoManager;
import com.galnelix.decode.OnDialogClickListener;
import com.galnelix.decode.PasswordManager;
import com.galnelix.decode.ProgressDialogManager;
import com.galnelix.decode.TitleManager;
import com.galnelix.net.ZwyDefine;

import java.util.HashMap;

/**
 * 精品订单支付界面
 */
public class CarBoutiquePayOderActivity extends SuperActivity implements
        OnDialogClickListener, PasswordManager.onPasswordListener {

    private Button pay_now_boutique;
    private TextView text_oder_number, text_products_number,
            text_products_summoney;

    TitleManager titleManager;
    EmptyInfoManager infoManager;

    DialogManager2 dialogManager2;

    /**
     * dataInfo holds the last order-creation reply and is reused by onRestart and tested by
     * refreshEmptyView; dataInfo2 holds the last payment reply.
     */
    CommonDataInfo dataInfo, dataInfo2;
    // 支付单号
    private String order_code;
    private String id;
    private String money;
    private String name;
    private String order_ids;
    private String order_money;
    /**
     * Set by refreshView from the server reply, or to an empty string when the reply has no
     * order_id; outside jump mode it is the id sent for payment.
     */
    private String order_id;
    private String validcode;

    private String common_names;
    private String moneys;

    private String ids;
    /**
     * Only the exact value "jump" selects the mode where order_codes, moneys and ids come from the
     * intent and no order is created.
     */
    private String jump;
    private String order_codes;
    /**
     * Decides in onClick which amount, id and title go to SelectDirectPayActivity, independently
     * of jump.
     */
    private boolean flag;

    private String master_name;
    private String city;
    private String code;
    private String address;
    private String phone_number;
    private String is_valid = "1";

    public CarBoutiquePayOderActivity() {
        super();

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.car_boutique_pay_oder_view);
        // Reads jump and infoManager, so initGetIntent and initView must already have run for this
        // branch to see the intent values.
        if (jump != null && jump.equals("jump")) {
            infoManager.end();
            text_oder_number.setText(order_codes);
            text_products_number.setText(1 + "件");
            text_products_summoney.setText(moneys + "元");
        } else {
            initOderData();
        }
        ZwyContextKeeper.addActivity(this);

    }

    /**
     * Reads every extra once. Some keys differ from the field names: money comes from
     * "meiche_price", master_name from "recieve_name", code from "postal_code", and address from
     * "detail_address".
     */
    private void initGetIntent() {
        ids = getIntent().getStringExtra("ids");
        jump = getIntent().getStringExtra("jump");
        order_codes = getIntent().getStringExtra("order_codes");
        ZwyLog.i(TEST, "order_codes=" + order_codes);
        moneys = getIntent().getStringExtra("moneys");
        common_names = getIntent().getStringExtra("common_names");
        flag = getIntent().getBooleanExtra("flag", false);
        name = getIntent().getStringExtra("name");
        validcode = getIntent().getStringExtra("validcode");
        id = getIntent().getStringExtra("id");
        money = getIntent().getStringExtra("meiche_price");
        master_name = getIntent().getStringExtra("recieve_name");
        phone_number = getIntent().getStringExtra("phone_number");
        code = getIntent().getStringExtra("postal_code");
        city = getIntent().getStringExtra("city");
        address = getIntent().getStringExtra("detail_address");
        is_valid = getIntent().getStringExtra("is_set_common_recieve_adderss");
    }

    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.title_left_text:
                finish();
                break;
            case R.id.pay_now_boutique:// 立即支付
                // Hands payment off to SelectDirectPayActivity with the order code chosen by jump,
                // then removes this screen with finish.
                Intent i = new Intent(this, SelectDirectPayActivity.class);
                i.putExtra("name", name);
                i.putExtra("money", money);
                if (jump != null && jump.equals("jump")) {
                    i.putExtra("order_code", order_codes);
                } else {
                    i.putExtra("order_code", order_code);
                }

                if (jump != null && jump.equals("jump")) {
                    i.putExtra("id", ids);
                    ZwyLog.i(TEST, "order_id=ids=" + order_id);
                } else {
                    i.putExtra("id", order_id);
                    ZwyLog.i(TEST, "order_id=" + order_id);
                }
                // This block runs after the jump check, so its "id" replaces the one chosen above.
                // With flag true the id is order_id and the amount is money; otherwise the id is
                // ids and the amount is moneys.
                if (flag) {
                    i.putExtra("direct_money", money);
                    i.putExtra("id", order_id);
                    i.putExtra("title", name);
                } else {
                    i.putExtra("direct_money", moneys);
                    i.putExtra("id", ids);
                    i.putExtra("title", common_names);
                }
                i.putExtra("source_type", "3");
                i.putExtra("name", "示例总店");
                startActivity(i);
                finish();

                break;

            // In jump mode this redraws from the intent values; otherwise it sends the
            // order-creation request again.
            case R.id.refresh_image:
                if (jump != null && jump.equals("jump")) {
                    text_oder_number.setText(order_codes);
                    text_products_number.setText(1 + "件");
                    text_products_summoney.setText(moneys + "元");
                } else {
                    initOderData();
                }
                break;

            default:
                break;
        }
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Redraws without a network call. When no order reply has arrived, refreshView returns
        // early and the views keep their text.
        if (jump != null && jump.equals("jump")) {
            text_oder_number.setText(order_codes);
            text_products_number.setText(1 + "件");
            text_products_summoney.setText(moneys + "元");
        } else {
            refreshView(dataInfo);

        }
    }

    private String pay_password;

    /**
     * 提交支付请求
     */
    private void getPayData() {
        // The waiting dialog stays up until the BUY_PAY2 reply reaches onConectOver; the id sent
        // follows the same jump rule as onClick.
        ProgressDialogManager.showWaiteDialog(this, "正在支付，请稍候~");
        String url = ZwyDefine.getUrl(ZwyDefine.BUY_PAY2);
        HashMap<String, Object> dataMap = new HashMap<String, Object>();

        if (jump != null && jump.equals("jump")) {
            dataMap.put("id", ids);
        } else {
            dataMap.put("id", order_id);
        }
        dataMap.put("pay_password", pay_password);
        NetDataDecode.loadDataPost(url, dataMap, ZwyDefine.BUY_PAY2, this);
    }

    private void initOderData() {
        // Paired with infoManager.end() in the AUTO_BOUTIQUE_ODER branch of onConectOver.
        infoManager.start();
        getOderData();// 初始化时获取数据
    }

    /** 获取订单数据 */
    private void getOderData() {
        String url = ZwyDefine.getUrl(ZwyDefine.AUTO_BOUTIQUE_ODER);
        HashMap<String, Object> datamap = new HashMap<String, Object>();
        // Sends the item id, the price and the recipient and address fields from the intent. Null
        // fields are stored as null map values, while validcode is added only when it is
        // non-empty.
        datamap.put("id", id);
        datamap.put("money", money);

        datamap.put("master_name", master_name);
        datamap.put("phone_number", phone_number);
        datamap.put("code", code);
        datamap.put("city", city);
        datamap.put("address", address);
        datamap.put("is_valid", is_valid);
        if (!TextUtils.isEmpty(validcode)) {
            datamap.put("validcode", validcode);

        }
        NetDataDecode.loadDataPost(url, datamap, ZwyDefine.AUTO_BOUTIQUE_ODER, this);
    }

    @Override
    public void onConectOver(NetDataDecode decode, int type) {
        // Replies are routed by request type; refreshEmptyView runs after either one.
        if (type == ZwyDefine.AUTO_BOUTIQUE_ODER) {
            infoManager.end();
            if (decode.isLoadOk()) {
                dataInfo = decode.getDataInfo();
                refreshView(dataInfo);
            }
        } else if (type == ZwyDefine.BUY_PAY2) {// 支付接口
            ProgressDialogManager.cancelWaiteDialog();
            dataInfo2 = decode.getDataInfo();
            refreshPayView(dataInfo2, decode);
        }
        // Looks only at dataInfo, so once order data has loaded, even a failed payment reply keeps
        // the empty view hidden.
        refreshEmptyView(decode);

    }

    private void refreshView(CommonDataInfo dataInfo) {
        // 订单数据尚未加载成功
        if (dataInfo == null) {
            return;
        }
        // A missing order_id becomes an empty string, so later payment requests never send null
        // from this field.
        if (dataInfo.getString("order_id") != null) {
            order_id = dataInfo.getString("order_id");
        } else {
            order_id = "";
        }
        order_code = dataInfo.getString("order_code");
        ZwyLog.i(TEST, "order_code=" + order_code);
        order_money = dataInfo.getString("money");

        text_oder_number.setText(order_code);
        // The item count is always 1, joined with the R.string.piece suffix.
        text_products_number.setText(1 + getResources().getString(R.string.piece));
        text_products_summoney.setText(order_money + "元");
    }

    private String paid_time;
    private String total_point;

    // 处理支付结果
    private void refreshPayView(CommonDataInfo dataInfo2, NetDataDecode decode) {
        // On success, PayOkActivity receives the reply's paid_time and total_point, fixed store
        // fields and a zero first_pay_reward. jump chooses whether the title and price come from
        // common_names and moneys or from name and money.
        if (decode.isLoadOk()) {
            Intent intent = new Intent();
            paid_time = dataInfo2.getString("paid_time");
            total_point = dataInfo2.getString("total_point");
            intent.putExtra("total_point", total_point);
            intent.putExtra("first_pay_reward", "0");
            intent.putExtra("store_id", "-10086");
            intent.putExtra("store_name", "示例商户");
            intent.putExtra("paid_time", paid_time);
            if (jump != null && jump.equals("jump")) {
                intent.putExtra("plate_number", common_names);
                intent.putExtra("total_price", moneys);
            } else {
                intent.putExtra("plate_number", name);
                intent.putExtra("total_price", money);
            }

            intent.putExtra("CarBoutiquePayOderActivity",
                    "CarBoutiquePayOderActivity");
            intent.setClass(this, PayOkActivity.class);
            startActivity(intent);
            finish();
        } else if ("211".equals(decode.getResultCode())) {// 余额不足
            showChargeDialog(this);
        } else {
            ZwyCommon.showToast(decode.getMessage());

        }
    }

    private void showPayDialog() {
        // Created once and reused, while the listener is set again on every call. The title and
        // amount follow the jump rule, for example "88元" when money is "88".
        if (dialogManager2 == null) {
            dialogManager2 = new DialogManager2(this);
        }
        dialogManager2.setOnDialogClickListener(this);
        if (jump != null && jump.equals("jump")) {
            dialogManager2.showDialogInfo(common_names, "支付金额", moneys + "元", "", "",
                    "", "");
        } else {
            dialogManager2.showDialogInfo(name, "支付金额", money + "元", "", "", "",
                    "");
        }
    }

    private void refreshEmptyView(NetDataDecode decode) {
        if (dataInfo == null) {
            if (decode.isLoadOk()) {
                // A successful reply with no data shows "暂无数据". A failure with a null message
                // shows the connection error with the third flag true; a failure with a message
                // shows that message with the flag false.
                infoManager.showView(true, "暂无数据", false);
            } else {
                if (decode.getMessage() == null) {
                    infoManager.showView(true, "连接服务器失败！", true);
                } else {
                    infoManager.showView(true, decode.getMessage(), false);
                }
            }
        } else {
            infoManager.showView(false, null, false);
        }
    }

    @Override
    public void initTitle() {
        titleManager = new TitleManager(this, "支付订单", this);
        titleManager.HideImageView(1);
    }

    @Override
    public void initView() {

        initGetIntent();
        infoManager = new EmptyInfoManager(this, this);

        text_oder_number = (TextView) findViewById(R.id.text_oder_number);
        text_products_number = (TextView) findViewById(R.id.text_products_number);
        text_products_summoney = (TextView) findViewById(R.id.text_products_summoney);
        pay_now_boutique = (Button) findViewById(R.id.pay_now_boutique);
        pay_now_boutique.setOnClickListener(this);

    }

    PasswordManager passwordManager;

    @Override
    public void onPasswordInput(String password) {
        // An empty password sends nothing; a non-empty one is stored for getPayData and the
        // payment request goes out at once.
        if (!TextUtils.isEmpty(password)) {
            pay_password = password;
            getPayData();
        }
    }

    /**
     * 输入密码支付
     */
    private void inputPassword() {
        // Created once on first use, with this activity as its password listener, then reused for
        // later inputs.
        if (passwordManager == null) {
            passwordManager = new PasswordManager(this);
            passwordManager.setPasswordListener(this);
        }
        passwordManager.showInputDialog();
    }

    @Override
    public void onClickListener(String flag) {
        // Only "ok" continues; the keyboard is hidden before the password dialog opens.
        if ("ok".equals(flag)) {
            ZwyCommon.hideInputMethod(this);
            inputPassword();
        }
    }

    private final String TEST = "test";

    /**
     * 余额不足充值
     *
     * @param context
     */
    private void showChargeDialog(final Context context) {
        // Each call builds a new dialog. "充值" opens MyChargeActivity and dismisses the dialog,
        // while the button labelled "确定" only dismisses it.
        final Dialog configDialog = new Dialog(context, R.style.selectorDialog);

        // 获取Dialog布局
        configDialog.setContentView(R.layout.normal_dialog_view);
        TextView dialog_title = (TextView) configDialog
                .findViewById(R.id.dialog_title);
        TextView dialog_message = (TextView) configDialog
                .findViewById(R.id.dialog_message);
        dialog_title.setText("提示");
        dialog_message.setText("余额不足，请先充值");
        TextView sure_text = (TextView) configDialog
                .findViewById(R.id.sure_text);
        sure_text.setText("充值");
        sure_text.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                intent.setClass(context, MyChargeActivity.class);
                context.startActivity(intent);
                configDialog.dismiss();
            }
        });
        TextView cancel_text = (TextView) configDialog
                .findViewById(R.id.cancel_text);
        cancel_text.setText("确定");
        cancel_text.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                configDialog.dismiss();
            }
        });

        configDialog.show();
    }
}
