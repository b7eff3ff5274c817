package com.galnelix.carwash;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.galnelix.app.ZwyContextKeeper;
import com.galnelix.carwash.activity.LoginActivity;
import com.galnelix.carwash.activity.MySystemMessageActivity;
import com.galnelix.carwash.activity.SetActivity;
import com.galnelix.data.UserDataManager;

import java.nio.charset.StandardCharsets;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import server.BackendServer;

/** Jobs A2-A12: logging in and out, registering, passwords and e-mail. */
@RunWith(RobolectricTestRunner.class)
public class AccountJobsTest {
    private BackendServer server;

    @Before
    public void setUp() {
        server = TestEnv.reset();
    }

    /** A2: the code the server sends arrives by SMS; the receiver fills it in and logs in. */
    @Test
    public void a2LogInWithSmsCode() {
        Activity login = TestEnv.open(LoginActivity.class, null);
        type(login, R.id.ed_tel, "13912345678");
        click(login, R.id.bt_send_auth_code);
        assertEquals("短信验证码已发送，请注意查收", ShadowToast.getTextOfLatestToast());
        TestEnv.waitFor("the code", () -> server.state.vars.get("passcode:13912345678") != null);
        TestEnv.waitForText(login, "s后重新发送");
        String code = (String) server.state.vars.get("passcode:13912345678");
        login.sendBroadcast(sms("【美车】您的验证码是" + code + "，请勿泄露。"));
        TestEnv.waitFor("the login", login::isFinishing);
        assertEquals(code, text(login, R.id.ed_auth_code));
        Map<String, Object> user = server.state.find("users", "phone_number", "13912345678");
        assertTrue(UserDataManager.getInstance().isLogin());
        assertEquals(user.get("user_id"), String.valueOf(UserDataManager.getInstance().getUserId()));
        assertEquals(user.get("token"), login.getSharedPreferences("login", 0).getString("token", null));
    }

    /** A2: a wrong code shows the server's message and leaves the user logged out. */
    @Test
    public void a2WrongSmsCodeShowsServerMessage() {
        Activity login = TestEnv.open(LoginActivity.class, null);
        type(login, R.id.ed_tel, "13912345678");
        click(login, R.id.bt_send_auth_code);
        TestEnv.waitFor("the code", () -> server.state.vars.get("passcode:13912345678") != null);
        String wrong = "0000".equals(server.state.vars.get("passcode:13912345678")) ? "1111" : "0000";
        type(login, R.id.ed_auth_code, wrong);
        click(login, R.id.bt_login);
        TestEnv.waitFor("the answer", () -> "验证码错误，请重新输入".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(login.isFinishing());
        assertFalse(UserDataManager.getInstance().isLogin());
        assertEquals(null, server.state.find("users", "phone_number", "13912345678"));
    }

    /** A3: 设置 → 退出登录 → 确定 clears the session; the button turns into 登录. */
    @Test
    public void a3LogOut() {
        TestEnv.login("13912345678");
        Activity set = TestEnv.open(SetActivity.class, null);
        assertEquals("退出登录", text(set, R.id.quite_button));
        click(set, R.id.quite_button);
        android.app.Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("确定要退出该账号吗?", ((TextView) dialog.findViewById(R.id.tv_title_delete)).getText().toString());
        dialog.findViewById(R.id.sure_btn_delete).performClick();
        TestEnv.idle();
        assertFalse(UserDataManager.getInstance().isLogin());
        assertEquals("登录", text(set, R.id.quite_button));
    }

    /** A4: a request answered "Token 失效" logs the user out and opens the login screen. */
    @Test
    public void a4LoggedOutWhenTokenExpires() {
        Map<String, Object> user = TestEnv.login("13912345678");
        user.put("token", "another-device");
        TestEnv.open(MySystemMessageActivity.class, null);
        TestEnv.waitFor("the logout", () -> !UserDataManager.getInstance().isLogin());
        assertEquals("用户未登录或已在其它终端登录", ShadowToast.getTextOfLatestToast());
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
    }

    // ---- helpers ----

    private static void type(Activity a, int id, String text) {
        ((TextView) a.findViewById(id)).setText(text);
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private static void click(Activity a, int id) {
        View v = a.findViewById(id);
        assertTrue("clickable " + a.getResources().getResourceEntryName(id), v.performClick());
        TestEnv.idle();
    }

    /** An incoming SMS as the phone delivers it: one GSM SMS-DELIVER PDU, UCS-2 text. */
    private static Intent sms(String body) {
        byte[] text = body.getBytes(StandardCharsets.UTF_16BE);
        byte[] head = {0x00, 0x04, 0x08, (byte) 0x81, 0x01, (byte) 0x96, 0x00, 0x00, 0x00, 0x08,
                0x62, 0x21, 0x51, 0x31, 0x40, 0x00, 0x23, (byte) text.length};
        byte[] pdu = new byte[head.length + text.length];
        System.arraycopy(head, 0, pdu, 0, head.length);
        System.arraycopy(text, 0, pdu, head.length, text.length);
        return new Intent("android.provider.Telephony.SMS_RECEIVED")
                .putExtra("pdus", new Object[] {pdu}).putExtra("format", "3gpp");
    }
}
