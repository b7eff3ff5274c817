/*
 * Lets a user set a payment password by entering the login password once and the new password
 * twice. A shared TextWatcher calls refreshButton on every edit. That method enables set_button
 * only when all three fields are non-empty, and it also caches the lowercased login and payment
 * passwords in fields. Tapping the button runs setPassword, which validates locally and posts both
 * passwords. onConectOver then stores the new payment password in userDataManager and closes the
 * screen, or shows the server's message.
 */
package com.galnelix.carwash.activity;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.galnelix.app.ZwyContextKeeper;
import com.galnelix.base.ZwyCommon;
import com.galnelix.carwash.R;
import com.galnelix.data.NetDataDecode;
import com.galnelix.decode.ProgressDialogManager;
import com.galnelix.decode.TitleManager;
import com.galnelix.net.ZwyDefine;

import java.util.HashMap;
import java.util.Locale;

public class SetPayPasswordActivity extends SuperActivity
{
    EditText new_password_edit, reput_password_edit, login_password_edit;
    Button set_button;
    /**
     * Hold the lowercased entries; refreshButton updates both on every edit, and setPassword
     * re-reads pay_password before sending.
     */
    String login_password, pay_password;
    TextWatcher watcher = new TextWatcher()
    {

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count)
        {
            // Only onTextChanged does any work; the same watcher instance serves all three fields.
            refreshButton();
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after)
        {

        }

        @Override
        public void afterTextChanged(Editable s)
        {

        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.set_pay_password_view);
        ZwyContextKeeper.addActivity(this);
    }

    @Override
    public void onClick(View v)
    {
        // The keyboard is hidden on every click, before the branch is chosen.
        ZwyCommon.hideInputMethod(SetPayPasswordActivity.this);
        int id = v.getId();
        switch (id)
        {
        case R.id.set_button:
            setPassword();
            break;
        case R.id.title_left_text:
            finish();
            break;
        default:
            break;
        }
    }

    @Override
    public void initTitle()
    {
        new TitleManager(SetPayPasswordActivity.this, "设置支付密码", this).HideImageView(1);
    }

    @Override
    public void initView()
    {
        set_button = (Button) findViewById(R.id.set_button);
        new_password_edit = (EditText) findViewById(R.id.new_password_edit);
        reput_password_edit = (EditText) findViewById(R.id.reput_password_edit);
        login_password_edit = (EditText) findViewById(R.id.login_password_edit);
        set_button.setOnClickListener(this);
        new_password_edit.addTextChangedListener(watcher);
        reput_password_edit.addTextChangedListener(watcher);
        login_password_edit.addTextChangedListener(watcher);
        // Called once directly so the button starts disabled while the fields are still empty.
        refreshButton();
    }

    /***
     * 设置支付密码
     * */
    private void setPassword()
    {
        // Both entries are lowercased with Locale.CHINA, so case is ignored: Abc123 and abc123
        // both become abc123 and pass the match check.
        pay_password = new_password_edit.getEditableText().toString().toLowerCase(Locale.CHINA);
        String rePassword = reput_password_edit.getEditableText().toString().toLowerCase(Locale.CHINA);
        // Checks run in this order and only the first failure is shown: empty new password, empty
        // confirmation, fewer than six characters, then mismatch; for example, abc12 fails on
        // length even when both entries match.
        if (TextUtils.isEmpty(pay_password))
        {
            ZwyCommon.showToast("请输入密码");
        }
        else if (TextUtils.isEmpty(rePassword))
        {
            ZwyCommon.showToast("请确认密码");
        }
        else if (pay_password.length() < 6)
        {
            ZwyCommon.showToast("密码长度不够");
        }
        else if (!rePassword.equals(pay_password))
        {
            ZwyCommon.showToast("两次密码输入不一致");
        }
        else
        {
            ProgressDialogManager.showWaiteDialog(SetPayPasswordActivity.this, "正在设置，请稍候...");
            String url = ZwyDefine.getUrl(ZwyDefine.SET_PAY_PASSWORD2);
            HashMap<String, Object> map = new HashMap<String, Object>();
            map.put("pay_password", pay_password);
            // The login password is not read again here; it is the value refreshButton cached on
            // the last edit of any field.
            map.put("password", login_password);
            NetDataDecode.loadDataPost(url, map, ZwyDefine.SET_PAY_PASSWORD2, this);
        }
    }

    @Override
    public void onConectOver(NetDataDecode decode, int what)
    {
        ProgressDialogManager.cancelWaiteDialog();
        if (decode.isLoadOk())
        {
            // On success the lowercased payment password is stored locally and saved; on failure
            // the server's message is shown and the screen stays open.
            userDataManager.setPayPassword(pay_password);
            userDataManager.save();
            ZwyCommon.showToast("操作成功");
            finish();
        }
        else
        {
            ZwyCommon.showToast(decode.getMessage());
        }
    }

    private void refreshButton()
    {
        login_password = login_password_edit.getEditableText().toString().toLowerCase(Locale.CHINA);
        pay_password = new_password_edit.getEditableText().toString().toLowerCase(Locale.CHINA);
        String rePassword = reput_password_edit.getEditableText().toString().toLowerCase(Locale.CHINA);
        if (TextUtils.isEmpty(login_password) || TextUtils.isEmpty(pay_password) || TextUtils.isEmpty(rePassword))
        {
            set_button.setEnabled(false);
        }
        else
        {
            set_button.setEnabled(true);
        }
    }
}
