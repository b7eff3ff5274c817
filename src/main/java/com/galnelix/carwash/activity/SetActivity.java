/*
 * Builds the settings screen: initView binds each row to onClick, which sends taps to the
 * login-gated password screens, the share popup, a hotline dialog, store rating, an update
 * broadcast, the sound toggle and logout. On creation it posts a request for share text, and
 * onConectOver stores the reply in shareInfo for the three share targets in the popup. The logout
 * button's label and background follow login state. They are refreshed on every resume and after
 * the confirmation dialog reports "ok" through onClickListener, which clears the stored user data.
 */
package com.galnelix.carwash.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.galnelix.app.ZwyContextKeeper;
import com.galnelix.base.ZwyCommon;
import com.galnelix.base.ZwyLog;
import com.galnelix.carwash.R;
import com.galnelix.carwash.dialog.OneLineDialog;
import com.galnelix.carwash.wxapi.WeichatShareManager;
import com.galnelix.data.NetDataDecode;
import com.galnelix.data.StringDataManager;
import com.galnelix.data.ZwyPreferenceManager;
import com.galnelix.decode.OnDialogClickListener;
import com.galnelix.decode.TitleManager;
import com.galnelix.net.UpdateManager;
import com.galnelix.net.ZwyDefine;
import com.galnelix.sina.SinaShareActivity;
import com.galnelix.utils.UpdateState;

import java.io.File;

public class SetActivity extends SinaShareActivity implements OnDialogClickListener
{
    View change_logo_password_view;
    View change_pay_password_view;
    View about_us_view;
    View suggestion_view;
    View hot_line_view;
    View score_view;
    View ring_view;
    View update_view;
    CheckBox ring_checkbox;
    Button quite_button;
    View share_view;
    /**
     * Read once when the activity object is created, so tv_version shows the version as it was at
     * that moment.
     */
    String version = ZwyPreferenceManager.getVersionName();
    TextView tv_version;
    private PopupWindow popupWindow_one;
    private View cover_view, sc_layout;
    WeichatShareManager weichatShareManager;
    /**
     * Starts empty and is replaced only when the share-content request succeeds, so a share made
     * before the reply arrives, or after a failed load, carries empty text.
     */
    private String shareInfo="";

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.set_view);
        weichatShareManager = new WeichatShareManager(this);
        // Fires the share-content request; the reply comes back through onConectOver with this
        // activity as the callback target.
        getShareInfo();
        ZwyContextKeeper.addActivity(this);
    }

    @Override
    public void onClick(View v)
    {
        int id = v.getId();
        Intent intent = new Intent();
        switch (id)
        {
        case R.id.change_logo_password_view:// 登陆密码
            // Both password rows are login-gated: a logged-out user is sent to LoginActivity
            // instead, and the break skips the password screen.
            if (!userDataManager.isLogin())
            {
                intent.setClass(SetActivity.this, LoginActivity.class);
                startActivity(intent);
                break;
            }
            intent.setClass(SetActivity.this, ChangeLogoPasswordActivity.class);
            startActivity(intent);
            break;
        case R.id.change_pay_password_view:// 支付密码
            if (!userDataManager.isLogin())
            {
                intent.setClass(SetActivity.this, LoginActivity.class);
                startActivity(intent);
                break;
            }
            intent.setClass(SetActivity.this, ChangePayPasswordActivity.class);
            startActivity(intent);
            break;
        case R.id.share_view:
            showPopupWindow(sc_layout);
            break;
        case R.id.about_us_view:// 关于我们
            intent.setClass(SetActivity.this, AboutUsActivity.class);
            startActivity(intent);
            break;
        case R.id.suggestion_view:// 意见反馈
            intent.setClass(SetActivity.this, SuggestionActivity.class);
            startActivity(intent);
            break;
        case R.id.hot_line_view:// 客服热线
            showPhoneDialog();
            break;
        case R.id.score_view:// 立即打分
            appScroe();
            break;
        case R.id.update_view:// 版本更新
            checkUpdate();
            break;
        case R.id.ring_view:// 提示音
            // Flipping the box here fires its OnCheckedChangeListener from initView, so tapping
            // the row saves the sound flag just as tapping the box does.
            ring_checkbox.setChecked(!ring_checkbox.isChecked());
            break;
        case R.id.quite_button:// 退出当前账号
            // When logged in, the tap asks for confirmation and the logout itself happens in
            // onClickListener; when logged out, the same button opens the login screen.
            if (userDataManager.isLogin())
            {
                quiteDialogNew();
            }
            else
            {
                intent.setClass(SetActivity.this, LoginActivity.class);
                startActivity(intent);
            }
            break;
        case R.id.title_left_text:
            finish();
            break;
        default:
            break;
        }
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        // Re-run on every resume so the button reflects a login or logout done in another screen,
        // such as after returning from LoginActivity.
        refreshLoginButton();
    }

    @Override
    public void initTitle()
    {
        new TitleManager(this, "设置", this);
    }

    @Override
    public void initView()
    {
        cover_view = findViewById(R.id.cover_view);
        sc_layout = findViewById(R.id.sc_layout);
        quite_button = (Button) findViewById(R.id.quite_button);
        change_logo_password_view = findViewById(R.id.change_logo_password_view);
        change_pay_password_view = findViewById(R.id.change_pay_password_view);
        about_us_view = findViewById(R.id.about_us_view);
        suggestion_view = findViewById(R.id.suggestion_view);
        hot_line_view = findViewById(R.id.hot_line_view);
        score_view = findViewById(R.id.score_view);
        ring_view = findViewById(R.id.ring_view);
        update_view = findViewById(R.id.update_view);
        ring_checkbox = (CheckBox) findViewById(R.id.ring_checkbox);
        share_view = findViewById(R.id.share_view);
        tv_version = (TextView) findViewById(R.id.tv_version);
        // For example, a stored version of 2.1 is shown as 当前版本V2.1.
        tv_version.setText("当前版本V" + version);

        quite_button.setOnClickListener(this);
        change_logo_password_view.setOnClickListener(this);
        change_pay_password_view.setOnClickListener(this);
        about_us_view.setOnClickListener(this);
        suggestion_view.setOnClickListener(this);
        hot_line_view.setOnClickListener(this);
        score_view.setOnClickListener(this);
        ring_view.setOnClickListener(this);
        update_view.setOnClickListener(this);
        share_view.setOnClickListener(this);

        // The box is set from the stored flag before the listener is attached, so this initial
        // setChecked does not write the preference back.
        ring_checkbox.setChecked(ZwyPreferenceManager.getSoundFlag());
        ring_checkbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
        {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
            {
                ZwyPreferenceManager.setSoundFlag(isChecked);
            }
        });
    }

    /**
     * 显示分享的弹出窗口
     * 
     * @param view
     *            弹出框要显示的父View
     */
    private void showPopupWindow(View view)
    {
        // The cover view is visible only while the popup is up; poponDismissListener hides it
        // again however the popup is closed.
        cover_view.setVisibility(View.VISIBLE);
        View popupView = LayoutInflater.from(this).inflate(R.layout.share, null);
        // Each share target dismisses the popup first and then shares the current shareInfo
        // together with the same link.
        popupView.findViewById(R.id.tv_wxcircle).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                popupWindow_one.dismiss();
                // The two WeChat targets differ only in the title argument and the final boolean:
                // this one passes shareInfo as the title and true, the next a fixed title and
                // false.
                weichatShareManager.shareWebPage("http://www.app-share.example/share/", shareInfo, shareInfo, true);
            }
        });
        popupView.findViewById(R.id.tv_wechat).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                popupWindow_one.dismiss();
                weichatShareManager.shareWebPage("http://www.app-share.example/share/", "美车吧", shareInfo,
                        false);
            }
        });
        popupView.findViewById(R.id.tv_sina).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                popupWindow_one.dismiss();
                // The Sina target gets a single string, shareInfo with the link appended, plus a
                // bundled logo drawable, through the inherited shareTextAndImage.
                shareTextAndImage(shareInfo+"http://www.app-share.example/share/", R.drawable.share_logo_icon);
            }
        });

        // A new PopupWindow replaces popupWindow_one on each call; it spans the full width and is
        // 80 dp tall, converted to pixels for this device.
        popupWindow_one = new PopupWindow(popupView, ViewGroup.LayoutParams.FILL_PARENT, StringDataManager.dp2px(this, 80));
        // The content view must be focusable in touch mode to receive key events, so the back key
        // below closes the popup instead of leaving the activity.
        popupView.setFocusableInTouchMode(true);
        popupView.setOnKeyListener(new View.OnKeyListener()
        {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event)
            {
                boolean flag = false;
                if (keyCode == KeyEvent.KEYCODE_BACK)
                {
                    popupWindow_one.dismiss();
                    flag = true;
                }
                return flag;
            }
        });
        popupWindow_one.setBackgroundDrawable(getResources().getDrawable(R.drawable.test2));
        popupWindow_one.setFocusable(true);
        popupWindow_one.setOutsideTouchable(true);
        popupWindow_one.setOnDismissListener(new poponDismissListener());
        popupWindow_one.showAtLocation(sc_layout, Gravity.BOTTOM, 0, 0);
    }

    /***
     * 弹出 一行信息对话框
     * */
    private void quiteDialogNew()
    {
        // The dialog reports the user's choice back to onClickListener, which acts only on "ok".
        OneLineDialog oneLineDialog = new OneLineDialog(this);
        oneLineDialog.setOnDialogClickListener(this);
        oneLineDialog.showOneLine("确定要退出该账号吗?");
    }

    /***
     * 检查登陆状态并刷新界面
     * */
    private void refreshLoginButton()
    {
        if (userDataManager.isLogin())
        {
            quite_button.setText("退出登录");
            quite_button.setBackgroundResource(R.drawable.red_button_bg_big);
        }
        else
        {
            quite_button.setText("登录");
            quite_button.setBackgroundResource(R.drawable.blue_button_bg_big2);
        }
    }

    /***
     * 立即打分
     * */
    private void appScroe()
    {
        try
        {
            // Opens the app's store page through the market: scheme with this package name; when
            // no app handles that scheme, startActivity throws and the catch shows a not-supported
            // toast instead.
            Uri uri = Uri.parse("market://details?id=" + getPackageName());
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
        } catch (Exception e)
        {
            e.printStackTrace();
            ZwyCommon.showShortToast("很遗憾，您手机不支持该功能~");
        }
    }

    /***
     * 版本更新
     * */
    private void checkUpdate()
    {
        Intent intent = new Intent();
        // Only broadcasts the request with update_flag set; whatever receives this action does the
        // actual check, and this screen neither waits for the result nor sees it.
        intent.setAction(UpdateManager.updaue_action);
        intent.putExtra("update_flag", true);
        ZwyLog.i("update", "checkUpdate()");
        sendBroadcast(intent);
    }

    private void showPhoneDialog()
    {
        final Dialog dialog = new Dialog(SetActivity.this, R.style.selectorDialog);
        dialog.setContentView(R.layout.phone_dialog_view);
        View phone_text = dialog.findViewById(R.id.call_phone_text);
        phone_text.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                Intent intent = new Intent();
                // ACTION_DIAL only opens the dialer with the number filled in; the user still has
                // to place the call.
                intent.setAction(Intent.ACTION_DIAL);
                intent.setData(Uri.parse("tel:4000000000"));
                startActivity(intent);
                dialog.cancel();
            }
        });
        View cancle_text = dialog.findViewById(R.id.cancle_text);
        cancle_text.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                dialog.cancel();
            }
        });
        dialog.show();
    }
    private void getShareInfo()
    {
        String url = ZwyDefine.getUrl(ZwyDefine.SHARE_SHARE_CONTENT);
        // Posted with no parameters; the request code comes back as what in onConectOver.
        NetDataDecode.loadDataPost(url, null, ZwyDefine.SHARE_SHARE_CONTENT, SetActivity.this);
    }

    @Override
    public void onConectOver(NetDataDecode decode, int what)
    {
        // The what code is not checked because this is the only request this screen sends; on
        // failure shareInfo keeps its previous value.
        if(decode.isLoadOk()){
            shareInfo = decode.getMessage();
            ZwyLog.i("test", "set="+shareInfo);
        }
    }

    @Override
    public Activity getResponseActivity()
    {
        return getParent();
    }

    @Override
    public void onClickListener(String type)
    {
        // Only the confirmation's "ok" logs out; any other type leaves the account as it is.
        if ("ok".equals(type))
        {
            UpdateState.setAllFalse();
            // Removes the avatar file head.jpg from the root of external storage; any error, such
            // as no storage access, is swallowed so the logout still goes ahead.
            try
            {
                // 删除头像
                File tempFile = new File(Environment.getExternalStorageDirectory() + "/head" + ".jpg");
                if (tempFile.exists())
                {
                    tempFile.delete();
                }
            } catch (Exception e)
            {
            }
            // Runs after the avatar step, so the logout completes even if the delete failed; the
            // refresh then re-reads login state for the button.
            userDataManager.removeInfo();
            refreshLoginButton();
        }
    }
    /**
     * Dismiss listener for the share popup; it hides cover_view whether the popup closed through a
     * share tap, the back key or an outside touch.
     */
    class poponDismissListener implements PopupWindow.OnDismissListener
    {
        @Override
        public void onDismiss()
        {
            cover_view.setVisibility(View.GONE);
        }
    }
}
