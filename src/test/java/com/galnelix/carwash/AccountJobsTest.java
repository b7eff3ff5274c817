/*
 * Drives the account screens end to end under Robolectric against the test backend that
 * TestEnv.reset() returns, whose state holds tables such as users and mails plus vars such as
 * passcode:<phone>. Each test types into views by id and clicks through click(), which also lets
 * pending work run, then waits on toasts, screen text, finishing screens or server rows. A session
 * is made either through the UI or with TestEnv.login, which returns the user's server row; the
 * tests treat that map as the live row, so a4 changes its token there and a8 reads the new
 * password from it.
 */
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
import com.galnelix.carwash.activity.ChangeLogoPasswordActivity;
import com.galnelix.carwash.activity.ChangePayPasswordActivity;
import com.galnelix.carwash.activity.ChargeOkActivity;
import com.galnelix.carwash.activity.FindPasswordByEmailActivity;
import com.galnelix.carwash.activity.FindPasswordByTelActivity;
import com.galnelix.carwash.activity.FindPasswordSetPwdActivity;
import com.galnelix.carwash.activity.FindPayPasswordActivity;
import com.galnelix.carwash.activity.LoginActivity;
import com.galnelix.carwash.activity.MyEmailActivity;
import com.galnelix.carwash.activity.PWDLoginActivity;
import com.galnelix.carwash.activity.RegisterActivity;
import com.galnelix.carwash.activity.SetPayPasswordActivity;
import com.galnelix.carwash.activity.MySystemMessageActivity;
import com.galnelix.carwash.activity.SetActivity;
import com.galnelix.carwash.newFrame.MainActivityNew;
import com.galnelix.data.UserDataManager;

import java.nio.charset.StandardCharsets;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import server.BackendServer;

/** Jobs A2-A12: logging in and out, registering, passwords and e-mail. */
@RunWith(RobolectricTestRunner.class)
public class AccountJobsTest {
    /**
     * Replaced before every test, so each test reads its own fresh backend state.
     */
    private BackendServer server;

    @Before
    public void setUp() {
        // Runs before each test, so users, mails and issued codes never carry over from another
        // test.
        server = TestEnv.reset();
        LoginActivity.flag = false; // left set by a password login (A6) that no LoginActivity consumed
    }

    /** A2: 我的 → 登录; the code the server sends arrives by SMS, the receiver fills it in and logs in; 我的 shows the account. */
    @Test
    public void a2LogInWithSmsCode() {
        // setup() runs the full create/start/resume cycle, so the bottom bar can be clicked
        // straight away.
        ActivityController<MainActivityNew> c = Robolectric.buildActivity(MainActivityNew.class).setup();
        Activity main = c.get();
        // Opens the 我的 tab, which holds the login button clicked next.
        click(main, R.id.bottombar_content3);
        click(main, R.id.btn_login);
        // follow builds the screen that main asked to start; the instanceof check makes sure the
        // click led to the login screen.
        Activity login = TestEnv.follow(main);
        assertTrue(login instanceof LoginActivity);
        type(login, R.id.ed_tel, "13912345678");
        click(login, R.id.bt_send_auth_code);
        // Read at once without waiting because click() has already run the pending work that shows
        // this toast.
        assertEquals("短信验证码已发送，请注意查收", ShadowToast.getTextOfLatestToast());
        // The request is sent in the background, so this polls until the server has stored the
        // code under passcode:<phone>.
        TestEnv.waitFor("the code", () -> server.state.vars.get("passcode:13912345678") != null);
        // Waits for the resend countdown text, which shows that the screen has handled the
        // server's answer.
        TestEnv.waitForText(login, "s后重新发送");
        // The real code is taken from the server, so the test never depends on how codes are
        // generated.
        String code = (String) server.state.vars.get("passcode:13912345678");
        // The code is embedded in surrounding text, so the SMS receiver has to pick it out of the
        // message before it can log in.
        login.sendBroadcast(sms("【美车】您的验证码是" + code + "，请勿泄露。"));
        TestEnv.waitFor("the login", login::isFinishing);
        // Checked after the screen finishes, which shows that the code reached the field and was
        // not only used in the background.
        assertEquals(code, text(login, R.id.ed_auth_code));
        // The row is created by this first SMS login; the wrong-code test shows that no row exists
        // before a successful one.
        Map<String, Object> user = server.state.find("users", "phone_number", "13912345678");
        assertTrue(UserDataManager.getInstance().isLogin());
        assertEquals(user.get("user_id"), String.valueOf(UserDataManager.getInstance().getUserId()));
        // The session token is expected in the shared preferences file named login under the key
        // token, and must equal the server's row.
        assertEquals(user.get("token"), login.getSharedPreferences("login", 0).getString("token", null));
        // Pausing and resuming makes 我的 reload the account; a newly created user has a balance of
        // 0.00.
        c.pause().resume();
        TestEnv.waitForText(main, "余额:0.00元");
        assertTrue(TestEnv.texts(main).contains("13912345678"));
    }

    /** A2: a wrong code shows the server's message and leaves the user logged out. */
    @Test
    public void a2WrongSmsCodeShowsServerMessage() {
        Activity login = TestEnv.open(LoginActivity.class, null);
        type(login, R.id.ed_tel, "13912345678");
        click(login, R.id.bt_send_auth_code);
        TestEnv.waitFor("the code", () -> server.state.vars.get("passcode:13912345678") != null);
        // Picks a code that cannot match: if the real code is 0000 it types 1111, otherwise 0000.
        String wrong = "0000".equals(server.state.vars.get("passcode:13912345678")) ? "1111" : "0000";
        type(login, R.id.ed_auth_code, wrong);
        click(login, R.id.bt_login);
        // Polls because the server's answer arrives after the click has returned.
        TestEnv.waitFor("the answer", () -> "验证码错误，请重新输入".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(login.isFinishing());
        assertFalse(UserDataManager.getInstance().isLogin());
        // A failed attempt must not create a user row.
        assertEquals(null, server.state.find("users", "phone_number", "13912345678"));
    }

    /** A3: 设置 → 退出登录 → 确定 clears the session; the button turns into 登录. */
    @Test
    public void a3LogOut() {
        // Creates the session directly so the test starts already logged in, without going through
        // the login screen.
        TestEnv.login("13912345678");
        ActivityController<MainActivityNew> main = Robolectric.buildActivity(MainActivityNew.class).setup();
        click(main.get(), R.id.bottombar_content3); // 我的
        // Both waits make sure the account has loaded before set_view is clicked.
        TestEnv.waitForText(main.get(), "余额:");
        TestEnv.waitForText(main.get(), "13912345678");
        click(main.get(), R.id.set_view);
        Activity set = TestEnv.follow(main.get());
        assertEquals("退出登录", text(set, R.id.quite_button));
        click(set, R.id.quite_button);
        // The confirmation dialog is the most recent dialog, so it is read from ShadowDialog.
        android.app.Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("确定要退出该账号吗?", ((TextView) dialog.findViewById(R.id.tv_title_delete)).getText().toString());
        dialog.findViewById(R.id.sure_btn_delete).performClick();
        // Lets the logout work that the confirm button posted finish before the session is
        // checked.
        TestEnv.idle();
        assertFalse(UserDataManager.getInstance().isLogin());
        assertEquals("登录", text(set, R.id.quite_button));
        main.pause().resume(); // back on 我的: nothing of the old account
        String shown = TestEnv.texts(main.get());
        // The shown text is used as the failure message, so a failing run prints what the screen
        // displayed.
        assertFalse(shown, shown.contains("13912345678") || shown.contains("余额"));
    }

    /** A4: a request answered "Token 失效" logs the user out and opens the login screen. */
    @Test
    public void a4LoggedOutWhenTokenExpires() {
        Map<String, Object> user = TestEnv.login("13912345678");
        // Changing the token on the server row leaves the app holding a stale token, so its next
        // request is answered as expired.
        user.put("token", "another-device");
        // Opening this screen sends a request with the stale token, which sets off the logout.
        TestEnv.open(MySystemMessageActivity.class, null);
        TestEnv.waitFor("the logout", () -> !UserDataManager.getInstance().isLogin());
        assertEquals("用户未登录或已在其它终端登录", ShadowToast.getTextOfLatestToast());
        // The login screen is taken from the application's queue of started activities, not from
        // an activity's queue.
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
    }

    /** A5: register with a password; the reward dialog offers to bind an e-mail address. */
    @Test
    public void a5RegisterWithPassword() {
        Activity reg = TestEnv.open(RegisterActivity.class, null);
        type(reg, R.id.phone_number_edit, "13912345678");
        click(reg, R.id.send_message_button);
        TestEnv.waitFor("the code", () -> server.state.vars.get("passcode:13912345678") != null);
        type(reg, R.id.message_edit, (String) server.state.vars.get("passcode:13912345678"));
        type(reg, R.id.password_edit, "Secret1");
        // The two entries differ only in letter case, yet registration must succeed and store the
        // lower-case form, as checked below.
        type(reg, R.id.reput_password_edit, "secret1");
        type(reg, R.id.edit_invitation_code, "INV42");
        click(reg, R.id.register_button);
        // The wait needs the latest dialog to contain dialog_message, so a different dialog that
        // happens to be the latest does not end it.
        TestEnv.waitFor("the reward dialog", () -> ShadowDialog.getLatestDialog() != null
                && ShadowDialog.getLatestDialog().findViewById(R.id.dialog_message) != null);
        android.app.Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(((TextView) dialog.findViewById(R.id.dialog_message)).getText().toString().startsWith("恭喜您，获得奖励5元！"));
        Map<String, Object> user = server.state.find("users", "phone_number", "13912345678");
        assertEquals("secret1", user.get("password"));
        assertEquals("INV42", user.get("invite_code"));
        // The 5-yuan reward appears as the new user's total_point of 5.00.
        assertEquals("5.00", user.get("total_point"));
        assertTrue(UserDataManager.getInstance().isLogin());
        // Confirming the reward closes registration and opens MyEmailActivity, as the next two
        // assertions check.
        dialog.findViewById(R.id.sure_text).performClick();
        assertTrue(reg.isFinishing());
        assertTrue(TestEnv.follow(reg) instanceof MyEmailActivity);
    }

    /** A6: log in with phone number and password (the seed user). */
    @Test
    public void a6LogInWithPassword() {
        // Puts the login screen's banner image into the disk cache first, so the screen finds it
        // there and does not fetch it.
        cacheImage("http://dl.carwash.example/xc/ad/denglu.png");
        Activity login = TestEnv.open(PWDLoginActivity.class, null);
        type(login, R.id.phone_edit, "13800000000");
        type(login, R.id.password_edit, "123456");
        click(login, R.id.login_button);
        TestEnv.waitFor("the login", login::isFinishing);
        // The balance arrives after the login itself, so it is waited for on its own; the seeded
        // account holds 100.00.
        TestEnv.waitFor("the balance", () -> "100.00".equals(UserDataManager.getInstance().getTotalPoint()));
        assertEquals(server.state.find("users", "phone_number", "13800000000").get("token"),
                login.getSharedPreferences("login", 0).getString("token", null));
    }

    /** A7: recover the login password with an SMS code, then set a new one. */
    @Test
    public void a7RecoverPasswordByPhone() {
        Activity find = TestEnv.open(FindPasswordByTelActivity.class, null);
        type(find, R.id.ed_fpwd_tel_tel, "13800000000");
        click(find, R.id.bt_fpwd_tel_send_message);
        TestEnv.waitFor("the code", () -> server.state.vars.get("passcode:13800000000") != null);
        type(find, R.id.ed_fpwd_tel_auth_code, (String) server.state.vars.get("passcode:13800000000"));
        // A correct code finishes this screen and starts FindPasswordSetPwdActivity, which follow
        // picks up.
        click(find, R.id.bt_fpwd_tel_set_newPwd);
        TestEnv.waitFor("the check", find::isFinishing);
        Activity set = TestEnv.follow(find);
        assertTrue(set instanceof FindPasswordSetPwdActivity);
        type(set, R.id.ed_fpwd_set_new_pwd_one, "654321");
        type(set, R.id.ed_fpwd_set_new_pwd_two, "654321");
        click(set, R.id.bt_fpwd_set_set_newPwd_ok);
        TestEnv.waitFor("the new password", set::isFinishing);
        assertEquals("设置新密码成功", ShadowToast.getTextOfLatestToast());
        // The server row now holds the new password.
        assertEquals("654321", server.state.find("users", "phone_number", "13800000000").get("password"));
    }

    /** A7: recover the login password by e-mail; the server records the mail it sends. */
    @Test
    public void a7RecoverPasswordByEmail() {
        Activity find = TestEnv.open(FindPasswordByEmailActivity.class, null);
        type(find, R.id.email_number_edit, "demo@carwash.test");
        click(find, R.id.find_button);
        TestEnv.waitFor("the mail", find::isFinishing);
        assertEquals("已发送邮件到您的邮箱，请注意查收", ShadowToast.getTextOfLatestToast());
        Map<String, Object> mail = server.state.find("mails", "to", "demo@carwash.test");
        // The mail body has to contain the account's current password, 123456 for this seeded
        // user.
        assertTrue(String.valueOf(mail.get("body")).contains("123456"));
    }

    /** A8: 设置 → 修改登录密码; the session ends and the login screen opens. */
    @Test
    public void a8ChangeLoginPassword() {
        Map<String, Object> user = TestEnv.login("13912345678");
        Activity set = TestEnv.open(SetActivity.class, null);
        click(set, R.id.change_logo_password_view);
        Activity change = TestEnv.follow(set);
        assertTrue(change instanceof ChangeLogoPasswordActivity);
        // Uses the password stored on the server row, whatever TestEnv.login set it to.
        type(change, R.id.old_password_edit, (String) user.get("password"));
        type(change, R.id.new_password_edit, "Better1");
        type(change, R.id.reput_password_edit, "better1");
        click(change, R.id.change_button);
        TestEnv.waitFor("the change", change::isFinishing);
        assertEquals("操作成功", ShadowToast.getTextOfLatestToast());
        // As in registration, the two entries differ only in case and the lower-case form is
        // stored.
        assertEquals("better1", user.get("password"));
        // Changing the login password ends the session and the login screen is started from the
        // application context.
        assertFalse(UserDataManager.getInstance().isLogin());
        assertEquals(LoginActivity.class.getName(),
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getComponent().getClassName());
    }

    /** A9 (a): after a recharge, ChargeOkActivity sets the pay password. */
    @Test
    public void a9SetPayPasswordAfterRecharge() {
        Map<String, Object> user = TestEnv.login("13912345678");
        // The recharge result screen is opened with the recharged amount in the point extra.
        Activity ok = TestEnv.open(ChargeOkActivity.class, new Intent().putExtra("point", "50"));
        type(ok, R.id.new_password_edit, "246810");
        type(ok, R.id.reput_password_edit, "246810");
        click(ok, R.id.sure_button);
        TestEnv.waitFor("the answer", ok::isFinishing);
        assertEquals("操作成功", ShadowToast.getTextOfLatestToast());
        assertEquals("246810", user.get("pay_password"));
        // The server flags that a pay password now exists, and the local user data reflects it.
        assertEquals("1", user.get("has_pay_password"));
        assertTrue(UserDataManager.getInstance().isHasPayPassword());
    }

    /** A9 (b): before a purchase, SetPayPasswordActivity sets it with the login password. */
    @Test
    public void a9SetPayPasswordWithLoginPassword() {
        Map<String, Object> user = TestEnv.login("13912345678");
        Activity set = TestEnv.open(SetPayPasswordActivity.class, null);
        type(set, R.id.login_password_edit, (String) user.get("password"));
        type(set, R.id.new_password_edit, "135790");
        type(set, R.id.reput_password_edit, "135790");
        click(set, R.id.set_button);
        TestEnv.waitFor("the answer", set::isFinishing);
        assertEquals("操作成功", ShadowToast.getTextOfLatestToast());
        assertEquals("135790", user.get("pay_password"));
        assertTrue(UserDataManager.getInstance().isHasPayPassword());
    }

    /** A10: 设置 → 修改支付密码. */
    @Test
    public void a10ChangePayPassword() {
        // This seeded account already has the pay password 123456, which is typed as the old one.
        TestEnv.login("13800000000");
        Activity set = TestEnv.open(SetActivity.class, null);
        click(set, R.id.change_pay_password_view);
        Activity change = TestEnv.follow(set);
        assertTrue(change instanceof ChangePayPasswordActivity);
        type(change, R.id.old_password_edit, "123456");
        type(change, R.id.new_password_edit, "112233");
        type(change, R.id.reput_password_edit, "112233");
        click(change, R.id.change_button);
        TestEnv.waitFor("the change", change::isFinishing);
        assertEquals("操作成功", ShadowToast.getTextOfLatestToast());
        assertEquals("112233", server.state.find("users", "phone_number", "13800000000").get("pay_password"));
    }

    /** A11: the pay-password dialog's 忘记密码 link → FindPayPasswordActivity mails the pay password. */
    @Test
    public void a11RecoverPayPasswordByEmail() {
        TestEnv.login("13800000000");
        Activity find = TestEnv.open(FindPayPasswordActivity.class, null);
        type(find, R.id.email_number_edit, "demo@carwash.test");
        click(find, R.id.find_button);
        TestEnv.waitFor("the mail", find::isFinishing);
        assertEquals("已发送邮件到您的邮箱，请注意查收", ShadowToast.getTextOfLatestToast());
        Map<String, Object> mail = server.state.find("mails", "to", "demo@carwash.test");
        // The subject tells the pay-password mail apart from the login-password mail, whose body
        // holds the same 123456.
        assertEquals("找回支付密码", mail.get("subject"));
        assertTrue(String.valueOf(mail.get("body")).contains("123456"));
    }

    /** A12: 我的 → 我的邮箱 → bind an e-mail address with the login password. */
    @Test
    public void a12BindEmail() {
        Map<String, Object> user = TestEnv.login("13912345678");
        Activity main = TestEnv.open(MainActivityNew.class, null);
        click(main, R.id.bottombar_content3);
        // The e-mail entry sits on the 我的 tab opened by the previous click.
        click(main, R.id.my_email_view);
        Activity bind = TestEnv.follow(main);
        assertTrue(bind instanceof MyEmailActivity);
        type(bind, R.id.email_number_edit, "me@carwash.test");
        type(bind, R.id.password_edit, (String) user.get("password"));
        click(bind, R.id.bind_button);
        TestEnv.waitFor("the binding", bind::isFinishing);
        assertEquals("邮箱绑定成功", ShadowToast.getTextOfLatestToast());
        assertEquals("me@carwash.test", user.get("email"));
        // Both the server row and the locally cached user data must hold the new address.
        assertEquals("me@carwash.test", UserDataManager.getInstance().getEmail());
    }

    /** A7: a wrong code shows under the code field; a new password without a checked code, or an unbound e-mail, is refused. */
    @Test
    public void a7RecoveryRefusals() {
        Activity find = TestEnv.open(FindPasswordByTelActivity.class, null);
        type(find, R.id.ed_fpwd_tel_tel, "13800000000");
        click(find, R.id.bt_fpwd_tel_send_message);
        TestEnv.waitFor("the code", () -> server.state.vars.get("passcode:13800000000") != null);
        // The same non-matching-code choice as in a2WrongSmsCodeShowsServerMessage.
        type(find, R.id.ed_fpwd_tel_auth_code, "0000".equals(server.state.vars.get("passcode:13800000000")) ? "1111" : "0000");
        click(find, R.id.bt_fpwd_tel_set_newPwd);
        // The error appears as text on the screen, not as a toast, so the screen text is searched.
        TestEnv.waitForText(find, "验证码错误，请重新输入");
        assertFalse(find.isFinishing());
        // Opening the set-password screen directly skips the code check, so the server has to
        // refuse it.
        Activity set = TestEnv.open(FindPasswordSetPwdActivity.class, new Intent().putExtra("phone_number", "13800000000"));
        type(set, R.id.ed_fpwd_set_new_pwd_one, "654321");
        type(set, R.id.ed_fpwd_set_new_pwd_two, "654321");
        click(set, R.id.bt_fpwd_set_set_newPwd_ok);
        TestEnv.waitForText(set, "请先验证手机号");
        // The refusal leaves the seeded password in place.
        assertEquals("123456", server.state.find("users", "phone_number", "13800000000").get("password"));
        Activity mail = TestEnv.open(FindPasswordByEmailActivity.class, null);
        type(mail, R.id.email_number_edit, "nobody@carwash.test");
        click(mail, R.id.find_button);
        TestEnv.waitFor("the answer", () -> "该邮箱未绑定任何账号".equals(ShadowToast.getTextOfLatestToast()));
        // No mail was recorded for an address that no account has bound.
        assertTrue(server.state.table("mails").isEmpty());
    }

    /** A8: the screen checks length and repetition; the server refuses a wrong old password and the session stays. */
    @Test
    public void a8LoginPasswordRefusals() {
        Map<String, Object> user = TestEnv.login("13912345678");
        Activity change = TestEnv.open(ChangeLogoPasswordActivity.class, null);
        type(change, R.id.old_password_edit, "whatever");
        type(change, R.id.new_password_edit, "abc");
        type(change, R.id.reput_password_edit, "abc");
        click(change, R.id.change_button);
        // Asserted right after the click without waiting, so the length check happens on the
        // screen before any request.
        assertEquals("密码长度最少六位", ShadowToast.getTextOfLatestToast());
        type(change, R.id.new_password_edit, "better1");
        type(change, R.id.reput_password_edit, "better2");
        click(change, R.id.change_button);
        // Also checked without waiting: a mismatch is caught locally.
        assertEquals("两次密码输入不一致", ShadowToast.getTextOfLatestToast());
        type(change, R.id.reput_password_edit, "better1");
        click(change, R.id.change_button);
        // Only this third attempt reaches the server, which rejects the old password.
        TestEnv.waitFor("the answer", () -> "原密码错误".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(change.isFinishing());
        assertTrue(UserDataManager.getInstance().isLogin());
        // Neither refused attempt changed the stored password.
        assertFalse("better1".equals(user.get("password")));
    }

    /** A9/A10: a second first-time pay password, a wrong login password and a wrong old pay password are refused. */
    @Test
    public void a10PayPasswordRefusals() {
        Map<String, Object> user = TestEnv.login("13800000000");
        // The seeded user already has a pay password, so setting one for the first time after a
        // recharge is refused.
        Activity ok = TestEnv.open(ChargeOkActivity.class, new Intent().putExtra("point", "50"));
        type(ok, R.id.new_password_edit, "246810");
        type(ok, R.id.reput_password_edit, "246810");
        click(ok, R.id.sure_button);
        TestEnv.waitFor("the answer", () -> "您已设置过支付密码，如需更改请修改支付密码".equals(ShadowToast.getTextOfLatestToast()));
        Activity set = TestEnv.open(SetPayPasswordActivity.class, null);
        type(set, R.id.login_password_edit, "654321");
        type(set, R.id.new_password_edit, "135790");
        type(set, R.id.reput_password_edit, "135790");
        click(set, R.id.set_button);
        TestEnv.waitFor("the answer", () -> "登录密码错误".equals(ShadowToast.getTextOfLatestToast()));
        Activity change = TestEnv.open(ChangePayPasswordActivity.class, null);
        type(change, R.id.old_password_edit, "654321");
        type(change, R.id.new_password_edit, "112233");
        type(change, R.id.reput_password_edit, "112233");
        click(change, R.id.change_button);
        TestEnv.waitFor("the answer", () -> "原支付密码错误".equals(ShadowToast.getTextOfLatestToast()));
        // None of the three refusals touched the seeded pay password.
        assertEquals("123456", user.get("pay_password"));
    }

    /** A5/A12: a phone number already registered, a malformed address and a wrong login password are refused. */
    @Test
    public void a12RegisterAndEmailRefusals() {
        Activity reg = TestEnv.open(RegisterActivity.class, null);
        type(reg, R.id.phone_number_edit, "13800000000");
        // A code is still issued for an already-registered number; the refusal only comes when
        // registering.
        click(reg, R.id.send_message_button);
        TestEnv.waitFor("the code", () -> server.state.vars.get("passcode:13800000000") != null);
        type(reg, R.id.message_edit, (String) server.state.vars.get("passcode:13800000000"));
        type(reg, R.id.password_edit, "secret1");
        type(reg, R.id.reput_password_edit, "secret1");
        click(reg, R.id.register_button);
        TestEnv.waitFor("the answer", () -> "该手机号已注册，请直接登录".equals(ShadowToast.getTextOfLatestToast()));
        // Only the seeded user remains in the users table.
        assertEquals(1, server.state.table("users").size());
        TestEnv.login("13800000000");
        Activity bind = TestEnv.open(MyEmailActivity.class, null);
        type(bind, R.id.email_number_edit, "me@");
        type(bind, R.id.password_edit, "123456");
        click(bind, R.id.bind_button);
        // No waiting: the address format is checked on the screen before any request.
        assertEquals("请输入正确的邮箱", ShadowToast.getTextOfLatestToast());
        type(bind, R.id.email_number_edit, "me@carwash.test");
        type(bind, R.id.password_edit, "654321");
        click(bind, R.id.bind_button);
        TestEnv.waitFor("the answer", () -> "登录密码错误".equals(ShadowToast.getTextOfLatestToast()));
        // The bound address stays the seeded one.
        assertEquals("demo@carwash.test", server.state.find("users", "phone_number", "13800000000").get("email"));
    }

    // ---- helpers ----

    private static void type(Activity a, int id, String text) {
        ((TextView) a.findViewById(id)).setText(text);
    }

    /**
     * Reads a TextView's current text as a String.
     */
    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private static void click(Activity a, int id) {
        View v = a.findViewById(id);
        // performClick returns true only when a click listener ran; the message names the view's
        // resource entry so a failure shows which view it was.
        assertTrue("clickable " + a.getResources().getResourceEntryName(id), v.performClick());
        // Runs the work the click posted, so assertions made right after a click see its effects.
        TestEnv.idle();
    }

    /** Puts a placeholder image into the image loader's disk cache under the URL, as a device that showed it before. */
    private static void cacheImage(String url) {
        // Downloads placeholder bytes from the test server's img/cached.png and stores them under
        // the given URL.
        try (java.io.InputStream in = new java.net.URL(TestEnv.server().url() + "img/cached.png").openStream()) {
            // Called before the image loader's disk cache is used; its return value is not needed.
            com.galnelix.decode.ImageLoaderManager.getInstance();
            com.nostra13.universalimageloader.core.ImageLoader.getInstance().getDiskCache().save(url, in, null);
        } catch (java.io.IOException e) {
            // Rethrown unchecked, so the calling tests need no throws clause.
            throw new IllegalStateException(e);
        }
    }

    /** An incoming SMS as the phone delivers it: one GSM SMS-DELIVER PDU, UCS-2 text. */
    private static Intent sms(String body) {
        // UTF-16BE gives two bytes for each character of the Chinese text; for example, a
        // 20-character body gives 40 bytes.
        byte[] text = body.getBytes(StandardCharsets.UTF_16BE);
        // A fixed header whose last byte is the text length in bytes; that single byte wraps above
        // 255, so the body must stay within 127 characters.
        byte[] head = {0x00, 0x04, 0x08, (byte) 0x81, 0x01, (byte) 0x96, 0x00, 0x00, 0x00, 0x08,
                0x62, 0x21, 0x51, 0x31, 0x40, 0x00, 0x23, (byte) text.length};
        // The PDU is the header followed directly by the encoded text.
        byte[] pdu = new byte[head.length + text.length];
        System.arraycopy(head, 0, pdu, 0, head.length);
        System.arraycopy(text, 0, pdu, head.length, text.length);
        // Delivered as the system's SMS-received broadcast, with a one-element pdus array and the
        // 3gpp format extra.
        return new Intent("android.provider.Telephony.SMS_RECEIVED")
                .putExtra("pdus", new Object[] {pdu}).putExtra("format", "3gpp");
    }
}
