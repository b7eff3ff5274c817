/*
 * Lets the user give part of their wallet balance to another account by phone number. A shared
 * text watcher copies both input fields into phone_number and point on every edit. The give button
 * validates the input and opens a confirmation dialog, whose callback checks the amount against
 * the cached maximum gift value. It then asks for the pay password and posts the gift request.
 * onConectOver handles the gift result and the balance reload, which is triggered through the
 * UpdateState.total_point flag on the next onResume.
 */
package com.galnelix.carwash.newFrame;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.galnelix.app.ZwyContextKeeper;
import com.galnelix.base.ZwyCommon;
import com.galnelix.base.ZwyLog;
import com.galnelix.carwash.R;
import com.galnelix.carwash.activity.ContactNewActivity;
import com.galnelix.carwash.activity.GiveOkActivity;
import com.galnelix.carwash.activity.MyChargeActivity;
import com.galnelix.data.CommonDataInfo;
import com.galnelix.data.NetDataDecode;
import com.galnelix.data.UserDataManager;
import com.galnelix.decode.DialogManager2;
import com.galnelix.decode.OnDialogClickListener;
import com.galnelix.decode.PasswordManager;
import com.galnelix.decode.ProgressDialogManager;
import com.galnelix.net.ZwyDefine;
import com.galnelix.utils.UpdateState;

import java.util.HashMap;

/**
 * Description:钱包的赠送功能
 */
public class PayGiveFragment extends SuperFragment implements OnDialogClickListener, PasswordManager.onPasswordListener {
    /**
     * Inflated root layout; initView looks up every widget through it, so it must be set before
     * initView runs.
     */
    View view;
    EditText phone_number_edit;
    EditText give_money_edit;
    Button give_button;
    ImageView add_phone_image;
    TextView max_gift_point;
    TextView tv_total_money_charge, tv_unregister;
    /**
     * Raw text of the amount field as copied by refreshButton; it is shown in the confirmation
     * dialog and posted unparsed in give.
     */
    String point;
    DialogManager2 dialogManager2;
    PasswordManager passwordManager;
    /**
     * Set by onPasswordInput just before give sends it.
     */
    String pay_password;
    /**
     * Set true on every resume and false when the contact picker is opened.
     */
    boolean isNeedClear = true;
    /**
     * Static, so it outlives this instance; refreshButton overwrites it on each text change, and
     * onResume writes it back into the phone field, so a value stored here while another activity
     * is in front shows up on return.
     */
    public static String phone_number;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.give_view, container, false);
        ZwyContextKeeper.addFragment(this);
        initView();
        // initView's refreshButton has already stored the empty field text here, so this reset
        // makes a newly created view start with no number.
        phone_number = null;
        return view;
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        if (!hidden) {
            ZwyLog.i("test", "onHiddenChanged_payGiveFragment_");
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Setting the text fires the watcher, so refreshButton re-reads both fields and
        // phone_number becomes "" when it was null.
        phone_number_edit.setText(phone_number);
        isNeedClear = true;
        String inmax_gift_point = UserDataManager.getInstance().getMaxGiftPoint();
        String total_point = UserDataManager.getInstance().getTotalPoint();
        ZwyLog.i("test", "PayGiveFragment=" + UserDataManager.getInstance().getMaxGiftPoint());
        // The label is made visible either way; its text changes only when a cached maximum
        // exists.
        if (!TextUtils.isEmpty(inmax_gift_point)) {
            max_gift_point.setVisibility(View.VISIBLE);
            max_gift_point.setText(UserDataManager.getInstance().getMaxGiftPoint() + "元");
        } else {
            max_gift_point.setVisibility(View.VISIBLE);
        }
        if (!TextUtils.isEmpty(total_point)) {
            tv_total_money_charge.setText(total_point + "元");
        }
        // The flag is raised after a successful gift; clearing it before the request means one
        // reload per gift, and any exception here is swallowed.
        try {
            if (UpdateState.total_point) {
                UpdateState.total_point = false;
                initData();
            }
        } catch (Exception e) {
        }
        ZwyLog.i("test", "PayGiveFragment=onResume");
    }

    private void initData() {
        // 发起http请求，获取新的数据
        NetDataDecode.loadDataPost(ZwyDefine.getUrl(ZwyDefine.TOTAL_MONEY), null, ZwyDefine.TOTAL_MONEY, this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // 清空电话
        phone_number = null;
    }

    @Override
    public void onClick(View view) {
        // The keyboard is hidden before any click is handled.
        ZwyCommon.hideInputMethod(getActivity());
        switch (view.getId()) {
            case R.id.give_button:
                giveMoney();
                break;
            case R.id.add_phone_image:
                // Marks that the user left for the contact picker.
                isNeedClear = false;
                Intent intent = new Intent();
                intent.setClass(getActivity(), ContactNewActivity.class);
                getActivity().startActivity(intent);
                break;
            default:
                break;
        }
    }

    public void initView() {
        phone_number_edit = (EditText) view.findViewById(R.id.phone_number_edit);
        give_money_edit = (EditText) view.findViewById(R.id.give_money_edit);
        // Both fields share one watcher, so editing either one refreshes phone_number and point.
        phone_number_edit.addTextChangedListener(watcher);
        give_money_edit.addTextChangedListener(watcher);
        give_button = (Button) view.findViewById(R.id.give_button);
        add_phone_image = (ImageView) view.findViewById(R.id.add_phone_image);
        give_button.setOnClickListener(this);
        add_phone_image.setOnClickListener(this);
        max_gift_point = (TextView) view.findViewById(R.id.max_gift_point);
        tv_total_money_charge = (TextView) view.findViewById(R.id.tv_total_money_charge);
        tv_unregister = (TextView) view.findViewById(R.id.tv_unregister);
        refreshButton();
    }

    /**
     * Checks run in order: empty number, number shorter than 11 characters, empty amount, then
     * amount parse. For example "0.005" parses but is below 0.01, and "abc" throws, and both show
     * the same toast and return before the dialog opens.
     */
    private void giveMoney() {
        String phoneNumber = phone_number_edit.getEditableText().toString();
        String spoint = give_money_edit.getEditableText().toString();
        if (TextUtils.isEmpty(phoneNumber)) {
            ZwyCommon.showToast("请输入赠予的账号");
        } else if (phoneNumber.length() < 11) {
            ZwyCommon.showToast("请输入正确的手机号");
        } else if (TextUtils.isEmpty(spoint)) {
            ZwyCommon.showToast("请输入赠予金额");
        } else {
            float f = 0;
            try {
                f = Float.parseFloat(spoint);
                if (f < 0.01f) {
                    ZwyCommon.showToast("赠予金额至少为0.01");
                    return;
                }
                String price = String.valueOf(f);
            } catch (Exception e) {
                ZwyCommon.showToast("赠予金额至少为0.01");
                return;
            }
            showGiveDialog();
        }
    }

    private void showGiveDialog() {
        // Compares with the static phone_number rather than the local phoneNumber; the two hold
        // the same text because refreshButton copies the field on every change.
        if (UserDataManager.getInstance().getPhoneNumber().equals(phone_number)) {
            ZwyCommon.showToast("赠予人不能为自己");
        } else {
            if (dialogManager2 == null) {
                dialogManager2 = new DialogManager2(getActivity());
            }
            dialogManager2.setOnDialogClickListener(this);
            // The user's answer arrives in onClickListener.
            dialogManager2.showDialogInfo("赠予确认", "赠予金额", point, "元", "接收人手机号", phone_number, "");
        }

    }

    private void inputPassword() {
        // Created lazily once per fragment, with this fragment registered as its listener only at
        // creation.
        if (passwordManager == null) {
            passwordManager = new PasswordManager(getActivity());
            passwordManager.setPasswordListener(this);
        }
        passwordManager.showInputDialog();
    }

    private void give() {
        // The wait dialog is cancelled in onConectOver when the GIVE response arrives, whether it
        // succeeded or not.
        ProgressDialogManager.showWaiteDialog(getActivity(), "正在操作，请稍候~");
        String url = ZwyDefine.getUrl(ZwyDefine.GIVE);
        HashMap<String, Object> dataMap = new HashMap<>();
        dataMap.put("point", point);
        dataMap.put("phone_number", phone_number);
        dataMap.put("pay_password", pay_password);
        NetDataDecode.loadDataPost(url, dataMap, ZwyDefine.GIVE, this);
    }

    // 点击赠送【确定】
    @Override
    public void onClickListener(String ok) {
        // The amount is parsed again here; giveMoney already proved it parses. With an entry of
        // "50" and a cached maximum of "30", 50 > 30 opens the fail dialog; an entry of "30" goes
        // on to the password prompt. Without a cached maximum nothing is sent.
        if ("ok".equals(ok)) {
            String gmoney = give_money_edit.getText().toString().trim();
            double giveMoney = Double.parseDouble(gmoney);
            String maxGift = UserDataManager.getInstance().getMaxGiftPoint();
            if (TextUtils.isEmpty(maxGift)) {
                ZwyCommon.showToast("出错了，再试一次");
                return;
            }
            double maxGiftMoney = Double.parseDouble(maxGift);
            if (giveMoney > maxGiftMoney) {
                showGiveFailDialog(getActivity());
            } else if (giveMoney <= maxGiftMoney) {
                inputPassword();
            } else {
                ZwyCommon.showToast("出错了，再试一次");
            }
        }
    }

    private void showGiveFailDialog(final Context context) {
        final Dialog configDialog = new Dialog(context, R.style.selectorDialog);
        configDialog.setContentView(R.layout.give_fail_dialog_view);
        TextView dialog_money_give_fail = (TextView) configDialog.findViewById(R.id.dialog_money_give_fail);
        // Shows the cached maximum giftable amount as plain text.
        dialog_money_give_fail.setText(UserDataManager.getInstance().getMaxGiftPoint());
        TextView cancel_text = (TextView) configDialog.findViewById(R.id.cancel_text_give_fail);
        cancel_text.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                configDialog.dismiss();
            }
        });
        TextView pay_money_text = (TextView) configDialog.findViewById(R.id.pay_money_text);
        pay_money_text.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                // Sends the user to the recharge screen and closes the dialog.
                intent.setClass(getActivity(), MyChargeActivity.class);
                getActivity().startActivity(intent);
                configDialog.dismiss();
            }
        });
        configDialog.show();
    }

    @Override
    public void onConectOver(NetDataDecode decode, int actionId) {
        // GIVE and TOTAL_MONEY responses both come through this callback and are told apart by
        // actionId.
        if (actionId == ZwyDefine.GIVE) {
            ProgressDialogManager.cancelWaiteDialog();
            if (decode.isLoadOk()) {
                // Makes the next onResume reload the balance and maximum gift value.
                UpdateState.total_point = true;
                String total_point = decode.getDataInfo().getString("total_point");
                Intent intent = new Intent();
                // The extras are read before the fields are cleared below, because clearing fires
                // the watcher and resets phone_number and point to "".
                intent.putExtra("phone_number", phone_number);
                intent.putExtra("point", point);
                intent.putExtra("total_point", total_point);
                intent.setClass(getActivity(), GiveOkActivity.class);
                getActivity().startActivity(intent);
                phone_number_edit.setText("");
                give_money_edit.setText("");
            } else {
                // Result code "211" opens the recharge dialog; any other failure shows the
                // server's message.
                if ("211".equals(decode.getResultCode())) {
                    showChargeDialog(getActivity());
                } else {
                    ZwyCommon.showToast(decode.getMessage());
                }
            }
        }
        if (actionId == ZwyDefine.TOTAL_MONEY) {
            if (decode.isLoadOk()) {
                // Both values are stored in UserDataManager before the labels change, so onResume
                // and onClickListener read the new numbers.
                CommonDataInfo dataInfo = decode.getDataInfo();
                if (dataInfo != null) {
                    String total_points = dataInfo.getString("total_point");
                    UserDataManager.getInstance().setTotalPoint(total_points);
                    String max_gift_points = dataInfo.getString("max_gift_point");
                    UserDataManager.getInstance().setMaxGiftPoint(max_gift_points);
                    // The labels are refreshed only when a maximum gift value was returned.
                    if (!TextUtils.isEmpty(max_gift_points)) {
                        max_gift_point.setVisibility(View.VISIBLE);
                        max_gift_point.setText(UserDataManager.getInstance().getMaxGiftPoint() + "元");
                        tv_total_money_charge.setText(UserDataManager.getInstance().getTotalPoint() + "元");

                    } else {
                        max_gift_point.setVisibility(View.VISIBLE);

                    }
                }
            }
        }
    }

    private void showChargeDialog(final Context context) {
        // Uses the passed context, not getActivity(), both to build the dialog and to start the
        // recharge screen.
        final Dialog configDialog = new Dialog(context, R.style.selectorDialog);
        configDialog.setContentView(R.layout.normal_dialog_view);
        final TextView dialog_title = (TextView) configDialog.findViewById(R.id.dialog_title);
        TextView dialog_message = (TextView) configDialog.findViewById(R.id.dialog_message);
        dialog_title.setText("提示");
        dialog_message.setText("余额不足，请先充值");
        TextView sure_text = (TextView) configDialog.findViewById(R.id.sure_text);
        // The confirm button is relabelled and opens the recharge screen.
        sure_text.setText("充值");
        sure_text.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                Intent intent = new Intent();
                intent.setClass(context, MyChargeActivity.class);
                context.startActivity(intent);
                configDialog.dismiss();
            }
        });
        TextView cancel_text = (TextView) configDialog.findViewById(R.id.cancel_text);
        // The cancel button is relabelled too and only dismisses.
        cancel_text.setText("确定");
        cancel_text.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                configDialog.dismiss();
            }
        });
        configDialog.show();
    }

    /**
     * Only onTextChanged does work; the other two callbacks are empty.
     */
    TextWatcher watcher = new TextWatcher() {

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            refreshButton();
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void afterTextChanged(Editable s) {

        }
    };

    /**
     * Copies the current field texts into phone_number and point. The button ends up enabled
     * whatever the input, so giveMoney performs the checks.
     */
    private void refreshButton() {
        phone_number = phone_number_edit.getEditableText().toString();
        point = give_money_edit.getEditableText().toString();
        if (TextUtils.isEmpty(phone_number) || TextUtils.isEmpty(point) || phone_number.length() < 11) {
            give_button.setEnabled(true);
        } else {
            give_button.setEnabled(true);
        }
    }

    @Override
    public void onPasswordInput(String password) {
        // An empty password sends nothing and leaves pay_password unchanged.
        if (!TextUtils.isEmpty(password)) {
            pay_password = password;
            give();
        }
    }

}
