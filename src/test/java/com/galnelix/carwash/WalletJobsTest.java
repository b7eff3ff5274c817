/*
 * Robolectric tests that drive the wallet screens end to end against the in-process server from
 * TestEnv: balance and bill history, recharges through the Alipay app, the Alipay web page,
 * UnionPay and WeChat, gifts of balance, and the points page. Each test logs a phone in, clicks
 * through the real activities, and lets the server's payNotify endpoint stand in for the payment
 * side through paid or paidAndFollow. It then checks the screen texts, the dialogs, and the live
 * user and payment rows in the server state. Requests run asynchronously, so steps wait with
 * TestEnv.waitFor or settle. Screens are opened from the intents the previous one started, using
 * TestEnv.follow or openWallet. The dialog helpers flatten every visible TextView into one " |
 * "-separated string, which the expected texts match.
 */
package com.galnelix.carwash;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.alipay.android.app.sdk.AliPay;
import com.galnelix.carwash.activity.ChargeGiveActivity;
import com.galnelix.carwash.activity.ChargeOkActivity;
import com.galnelix.carwash.activity.GiveOkActivity;
import com.galnelix.carwash.activity.MyBillActivity;
import com.galnelix.carwash.activity.MyChargeActivity;
import com.galnelix.carwash.activity.MyChargeWeChatTestActivity;
import com.galnelix.carwash.activity.PayWebViewActivity;
import com.galnelix.carwash.activity.ScoreKnowActivity;
import com.galnelix.carwash.newFrame.MainActivityNew;
import com.galnelix.data.CommonDataInfo;
import com.unionpay.uppay.PayActivity;

import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

/** Jobs of the wallet: balance, bills, recharges, gifts, points. */
@RunWith(RobolectricTestRunner.class)
public class WalletJobsTest {
    /**
     * The phone of the seeded user; its row in the users table already holds the token and the pay
     * password "123456" that the gift calls use.
     */
    private static final String SEED_PHONE = "13800000000";

    /**
     * settle runs before reset, so replies still pending from a previous test are delivered before
     * TestEnv state is cleared, not after.
     */
    @Before
    public void setUp() {
        settle();
        TestEnv.reset();
    }

    /** Lets the requests still on their way finish in this test, not land in the next one with a stale token. */
    @After
    public void tearDown() {
        settle();
    }

    /** F1: 我的 shows the balance and points from the server; 我的账单 lists the history newest first, ten a page. */
    @Test
    public void f1BalanceAndBillHistory() {
        // Logs in the receiver first so that it exists on the server before the seed user gives to
        // it.
        TestEnv.login("13900000011");
        // Reads the seed user's token straight from the server's users table, so the gifts and the
        // order below can be made without logging the app in as the seed user.
        String token = String.valueOf(TestEnv.server().state.find("users", "phone_number", SEED_PHONE).get("token"));
        // Eleven gifts of 1 make one more bill than a page holds, so a second page is needed.
        for (int i = 1; i <= 11; i++) {
            ok(TestEnv.call("point/gift", "token", token, "phone_number", "13900000011", "point", "1", "pay_password", "123456"));
        }
        // A 30 recharge created and confirmed directly on the server; it adds two bills, the
        // recharge itself and the first-charge reward.
        paid(ok(TestEnv.call("pay/getAlipayOrder", "token", token, "price", "30")).getString("trade_no"));
        TestEnv.login(SEED_PHONE);

        Activity main = TestEnv.open(MainActivityNew.class, null);
        main.findViewById(R.id.bottombar_content3).performClick();
        // The balance is derived as 100 seeded − 11 × 1 given + 30 recharged + 10 first-charge
        // reward = 129.00.
        TestEnv.waitForText(main, "13800000000 | 余额:129.00元 | 积分:20 | 了解积分");
        assertTrue(!TestEnv.texts(main).contains("登录"));

        main.findViewById(R.id.my_bill_view).performClick();
        Activity bills = TestEnv.follow(main);
        assertTrue(bills instanceof MyBillActivity);
        ListView list = (ListView) bills.findViewById(R.id.x_list);
        // The adapter counts a header, ten bill rows and the footer, hence 1 + 10 + 1.
        TestEnv.waitFor("first page", () -> list.getAdapter().getCount() == 1 + 10 + 1);
        TestEnv.waitForText(bills, "首次充值奖励");
        assertTrue(TestEnv.texts(bills).contains("首次充值奖励 | 查看 | +10.00 | "));
        assertTrue(TestEnv.texts(bills).contains("赠送给13900000011 | 查看 | -1.00 | "));
        // Scrolls to the last item so the 查看更多 footer is laid out and can be found by its text.
        list.setSelection(list.getCount() - 1);
        TestEnv.idle();
        clickText(bills, "查看更多");
        // The second page holds the remaining three of the 13 bills: 11 gifts, the recharge and
        // the reward.
        TestEnv.waitFor("second page", () -> list.getAdapter().getCount() == 1 + 13 + 1);
        // With all 13 bills loaded, the footer no longer offers more.
        assertTrue(!TestEnv.texts(bills).contains("查看更多"));
    }

    /** F2: recharge 50 with the Alipay app; the payment side confirms it, ChargeOkActivity shows the first-charge reward. */
    @Test
    public void f2RechargeWithAlipayApp() {
        Map<String, Object> user = TestEnv.login("13900000021");
        Activity wallet = openWallet().get();
        EditText amount = (EditText) wallet.findViewById(R.id.money_number_edit);
        // The recharge screen comes up with 50 filled in; the test pays that default without
        // typing.
        assertEquals("50", amount.getText().toString());
        // Sets the answer the Alipay SDK stub returns on its next call; this status leads the app
        // on to ChargeOkActivity.
        AliPay.setNextResult("resultStatus={9000};memo={};result={}");
        wallet.findViewById(R.id.pay_view1).performClick();
        Activity ok = paidAndFollow(wallet, user, "alipay");
        assertTrue(ok instanceof ChargeOkActivity);
        TestEnv.waitFor("reward dialog", () -> dialogTexts().contains("恭喜您，首次充值获得奖励10.00元！"));
        assertTrue(TestEnv.texts(ok).contains("充值金额： | 50元"));
        // The balance is derived as 0 + 50 recharged + 10 first-charge reward = 60.00.
        assertEquals("60.00", user.get("total_point"));
    }

    /** F3: recharge on the Alipay web page; its pay_web bridge opens ChargeOkActivity (myOrder) or closes the page (close). */
    @Test
    public void f3RechargeWithAlipayWebPage() {
        Map<String, Object> user = TestEnv.login("13900000031");
        Activity wallet = openWallet().get();
        wallet.findViewById(R.id.pay_view2).performClick();
        // Waits because the web page opens only after the server has answered the order request.
        TestEnv.waitFor("web page", () -> shadowOf(wallet).peekNextStartedActivity() != null);
        PayWebViewActivity web = (PayWebViewActivity) TestEnv.follow(wallet);
        ShadowWebView page = shadowOf((WebView) web.findViewById(R.id.webview));
        Map<String, Object> payment = TestEnv.server().state.find("payments", "user_id", user.get("user_id"));
        // The page loaded is the server's pay/wap URL for this user's payment.
        assertEquals(TestEnv.server().url() + "pay/wap?trade_no=" + payment.get("trade_no"), page.getLastLoadedUrl());
        // Checks that the served page itself calls the bridge's myOrder, so calling it directly
        // below matches what the page would do.
        assertTrue(TestEnv.call("pay/wap", "trade_no", String.valueOf(payment.get("trade_no"))).contains("window.pay_web.myOrder()"));
        for (String bridge : new String[] {"myOrder", "close"}) {
            // Both bridge methods must carry @JavascriptInterface or the page could not reach
            // them.
            assertTrue(bridge, bridgeMethod(PayWebViewActivity.class, bridge));
        }
        // Confirms the payment before myOrder runs, so ChargeOkActivity finds it paid and shows
        // the reward.
        paid(String.valueOf(payment.get("trade_no")));
        ((PayWebViewActivity) page.getJavascriptInterface("pay_web")).myOrder();
        TestEnv.idle();
        assertTrue(web.isFinishing());
        Activity ok = TestEnv.follow(web);
        assertTrue(ok instanceof ChargeOkActivity);
        TestEnv.waitFor("reward dialog", () -> dialogTexts().contains("恭喜您，首次充值获得奖励10.00元！"));
        assertEquals("60.00", user.get("total_point"));

        // A second web recharge from the same wallet, this time left through close.
        wallet.findViewById(R.id.pay_view2).performClick();
        TestEnv.waitFor("web page", () -> shadowOf(wallet).peekNextStartedActivity() != null);
        PayWebViewActivity again = (PayWebViewActivity) TestEnv.follow(wallet);
        again.close();
        TestEnv.idle();
        assertTrue(again.isFinishing());
        // close only finishes the page; it starts no other screen.
        assertTrue(shadowOf(again).peekNextStartedActivity() == null);
    }

    /** F4: recharge with UnionPay: the tn from the server, the UnionPay screen, the result dialog, then ChargeOkActivity. */
    @Test
    public void f4RechargeWithUnionPay() {
        Map<String, Object> user = TestEnv.login("13900000041");
        Activity wallet = openWallet().get();
        wallet.findViewById(R.id.uppay_view3).performClick();
        // A one-slot array lets the lambda store the intent it finds while waitFor polls.
        Intent[] started = new Intent[1];
        TestEnv.waitFor("UnionPay screen", () -> (started[0] = nextForResult(wallet, PayActivity.class)) != null);
        Intent request = started[0];
        Map<String, Object> payment = TestEnv.server().state.find("payments", "user_id", user.get("user_id"));
        // The UnionPay screen receives the server's trade_no as its "tn" extra.
        assertEquals(payment.get("trade_no"), request.getStringExtra("tn"));
        assertEquals("uppay", payment.get("pay_type"));
        assertEquals("50.00", payment.get("amount"));
        // Sets what the UnionPay stub activity reports as its result.
        PayActivity.setNextResult("success");
        Activity uppay = Robolectric.buildActivity(PayActivity.class, request).setup().get();
        // Confirms on the server before the result reaches the wallet, so the next screen sees the
        // payment done.
        paid(String.valueOf(payment.get("trade_no")));
        // Hands PayActivity's result code and intent back to the wallet's onActivityResult, as the
        // system would when that screen closes.
        shadowOf(wallet).receiveResult(request, shadowOf(uppay).getResultCode(), shadowOf(uppay).getResultIntent());
        TestEnv.idle();
        // The wallet turns the UnionPay result into this message before it opens ChargeOkActivity.
        assertEquals("支付成功！", dialogText(ShadowAlertDialog.getLatestAlertDialog()));
        Activity ok = TestEnv.follow(wallet);
        assertTrue(ok instanceof ChargeOkActivity);
        TestEnv.waitFor("reward dialog", () -> dialogTexts().contains("恭喜您，首次充值获得奖励10.00元！"));
        assertEquals("60.00", user.get("total_point"));
    }

    /** F5: WeChat recharge: WeChat is not installed, the app says so and asks the server for nothing. */
    @Test
    public void f5RechargeWithWeChat() {
        Map<String, Object> user = TestEnv.login("13900000051");
        Activity wallet = openWallet().get();
        wallet.findViewById(R.id.wechat_pay_view).performClick();
        Activity wechat = TestEnv.follow(wallet);
        assertTrue(wechat instanceof MyChargeWeChatTestActivity);
        TestEnv.waitForText(wechat, "测试微信充值");
        ((EditText) wechat.findViewById(R.id.money_number_edit)).setText("50");
        wechat.findViewById(R.id.wechat_pay_view).performClick();
        TestEnv.idle();
        assertEquals("您未安装微信客户端，请先安装微信", ShadowToast.getTextOfLatestToast());
        // No payments row for the user means the app sent no order request after finding WeChat
        // missing.
        assertTrue(TestEnv.server().state.where("payments", "user_id", user.get("user_id")).isEmpty());
    }

    /** F6: give 12.5 to a number picked from the contacts; confirm, pay password, GiveOkActivity; the server moves the amount. */
    @Test
    public void f6GiveBalance() {
        Map<String, Object> friend = TestEnv.login("13900000061");
        Map<String, Object> me = TestEnv.login(SEED_PHONE);
        ActivityController<ChargeGiveActivity> c = openWallet();
        Activity wallet = c.get();
        wallet.findViewById(R.id.give_text).performClick();
        // Registers the Contacts provider under the contacts authority before the pick button is
        // pressed, so the contact screen's query reaches it.
        Robolectric.setupContentProvider(Contacts.class, "com.android.contacts");
        wallet.findViewById(R.id.add_phone_image).performClick();
        Activity contacts = TestEnv.follow(wallet);
        ListView list = (ListView) contacts.findViewById(R.id.list_contact);
        TestEnv.waitForText(contacts, "张三 | +86 139 0000 0061");
        // Picking the first row closes the contact screen and hands the number back to the wallet.
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        assertTrue(contacts.isFinishing());
        // Drives the wallet through pause and resume, as when the contact screen closes over it;
        // the number is read back afterwards.
        c.pause().resume();
        // The stored "+86 139 0000 0061" arrives as 13900000061, without the country code or
        // spaces.
        assertEquals("13900000061", ((EditText) wallet.findViewById(R.id.phone_number_edit)).getText().toString());

        ((EditText) wallet.findViewById(R.id.give_money_edit)).setText("12.5");
        wallet.findViewById(R.id.give_button).performClick();
        // The dialog texts are passed as the failure message, so a mismatch shows what the dialog
        // held.
        assertTrue(dialogTexts(), dialogTexts().contains("赠予确认 | 赠予金额 | 12.5 | 元 | 接收人手机号 | 13900000061"));
        ShadowDialog.getLatestDialog().findViewById(R.id.sure_text).performClick();
        TestEnv.payPassword("123456");
        // Waits because the gift request is asynchronous; GiveOkActivity starts only when the
        // server has answered.
        TestEnv.waitFor("GiveOkActivity", () -> shadowOf(wallet).peekNextStartedActivity() != null);
        Activity ok = TestEnv.follow(wallet);
        assertTrue(ok instanceof GiveOkActivity);
        assertTrue(TestEnv.texts(ok), TestEnv.texts(ok).contains("接收人： | 13900000061 | 赠予金额（元）： | 12.5 | "));
        // 100 seeded − 12.5 given = 87.50, shown as the last row.
        assertTrue(TestEnv.texts(ok).endsWith("当前余额（元）： | 87.50 | "));
        assertEquals("87.50", me.get("total_point"));
        // The receiver started at 0, so it holds exactly the 12.50 given.
        assertEquals("12.50", friend.get("total_point"));
    }

    /** Gift mistakes: a short number, oneself, more than the cached limit (recharge offer), a wrong pay password, and more than the balance (211, recharge offer). */
    @Test
    public void giveMistakes() {
        TestEnv.login("13900000071");
        Map<String, Object> me = TestEnv.login(SEED_PHONE);
        Activity wallet = openWallet().get();
        wallet.findViewById(R.id.give_text).performClick();
        EditText phone = (EditText) wallet.findViewById(R.id.phone_number_edit);
        EditText amount = (EditText) wallet.findViewById(R.id.give_money_edit);
        View give = wallet.findViewById(R.id.give_button);
        amount.setText("50");
        // Ten digits, one short of a mobile number.
        phone.setText("1390000007");
        give.performClick();
        assertEquals("请输入正确的手机号", ShadowToast.getTextOfLatestToast());
        // The seed user's own number is refused as the receiver.
        phone.setText(SEED_PHONE);
        give.performClick();
        assertEquals("赠予人不能为自己", ShadowToast.getTextOfLatestToast());

        phone.setText("13900000071");
        amount.setText("150");
        give.performClick();
        // Confirming an amount of 150 leads to the limit dialog, whose limit is 100.00.
        ShadowDialog.getLatestDialog().findViewById(R.id.sure_text).performClick();
        assertTrue(dialogTexts().contains("最多可赠送（元）： | 100.00"));
        // The limit dialog's recharge button opens the recharge screen.
        ShadowDialog.getLatestDialog().findViewById(R.id.pay_money_text).performClick();
        assertTrue(TestEnv.follow(wallet) instanceof MyChargeActivity);

        // 50 is within the limit, so the request now reaches the pay password step.
        amount.setText("50");
        give.performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.sure_text).performClick();
        TestEnv.payPassword("654321");
        TestEnv.waitFor("wrong pay password", () -> "支付密码错误".equals(ShadowToast.getTextOfLatestToast()));

        String token = String.valueOf(me.get("token"));
        // Gives 95 directly on the server, leaving 100 − 95 = 5.00, so the next 50 gift exceeds
        // the balance.
        ok(TestEnv.call("point/gift", "token", token, "phone_number", "13900000071", "point", "95", "pay_password", "123456"));
        // The amount field still holds 50.
        give.performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.sure_text).performClick();
        TestEnv.payPassword("123456");
        TestEnv.waitFor("recharge offer", () -> dialogTexts().contains("余额不足，请先充值"));
        // The refused gift moved nothing; the balance is still 5.00.
        assertEquals("5.00", me.get("total_point"));
        // The refusal dialog's confirm button opens the recharge screen.
        ShadowDialog.getLatestDialog().findViewById(R.id.sure_text).performClick();
        Activity charge = TestEnv.follow(wallet);
        assertTrue(charge instanceof MyChargeActivity);
        AliPay.setNextResult("resultStatus={9000};memo={};result={}");
        charge.findViewById(R.id.pay_view1).performClick();
        assertTrue(paidAndFollow(charge, me, "alipay") instanceof ChargeOkActivity);
        // The balance is derived as 5 + 50 recharged + 10 first-charge reward = 65.00.
        assertEquals("65.00", me.get("total_point"));
    }

    /** Unpaid recharges: the Alipay app and UnionPay answer cancelled; no ChargeOkActivity, the balance stays, the payments wait. */
    @Test
    public void rechargeCancelled() {
        Map<String, Object> user = TestEnv.login("13900000091");
        Activity wallet = openWallet().get();
        // No setNextResult precedes this click, so the Alipay stub answers with the cancel status
        // shown in the toast.
        wallet.findViewById(R.id.pay_view1).performClick();
        TestEnv.waitFor("Alipay answer", () -> "用户中途取消支付(6001)".equals(ShadowToast.getTextOfLatestToast()));
        wallet.findViewById(R.id.uppay_view3).performClick();
        // A one-slot array lets the lambda keep the intent it finds while polling.
        Intent[] started = new Intent[1];
        TestEnv.waitFor("UnionPay screen", () -> (started[0] = nextForResult(wallet, PayActivity.class)) != null);
        // No setNextResult precedes this, so the UnionPay stub reports a cancel.
        Activity uppay = Robolectric.buildActivity(PayActivity.class, started[0]).setup().get();
        shadowOf(wallet).receiveResult(started[0], shadowOf(uppay).getResultCode(), shadowOf(uppay).getResultIntent());
        TestEnv.idle();
        assertEquals("用户取消了支付", dialogText(ShadowAlertDialog.getLatestAlertDialog()));
        // Lets any late reply land before the started screens are checked.
        settle();
        // Drains every screen the wallet started; all must be UnionPay, so ChargeOkActivity was
        // never opened.
        for (Intent i; (i = shadowOf(wallet).getNextStartedActivity()) != null; ) {
            assertEquals(PayActivity.class.getName(), i.getComponent().getClassName());
        }
        assertEquals("0.00", user.get("total_point"));
        // Both orders, the Alipay one and the UnionPay one, stay unconfirmed in the payments
        // table.
        assertEquals(2, TestEnv.server().state.where("payments", "state", "wait").size());
    }

    /** The first-charge reward shows once: a later ChargeOkActivity, opened before the payment side confirmed, shows none. */
    @Test
    public void firstChargeRewardShowsOnce() {
        Map<String, Object> user = TestEnv.login("13900000081");
        ActivityController<ChargeGiveActivity> c = openWallet();
        Activity wallet = c.get();
        AliPay.setNextResult("resultStatus={9000};memo={};result={}");
        wallet.findViewById(R.id.pay_view1).performClick();
        Activity ok = paidAndFollow(wallet, user, "alipay");
        TestEnv.waitFor("reward dialog", () -> dialogTexts().contains("恭喜您，首次充值获得奖励10.00元！"));
        // Cancelling the reward dialog closes ChargeOkActivity.
        ShadowDialog.getLatestDialog().findViewById(R.id.cancel_text).performClick();
        assertTrue(ok.isFinishing());

        // Brings the wallet back to the front before it starts the second recharge.
        c.pause().resume();
        wallet.findViewById(R.id.pay_view2).performClick();
        TestEnv.waitFor("web page", () -> shadowOf(wallet).peekNextStartedActivity() != null);
        PayWebViewActivity web = (PayWebViewActivity) TestEnv.follow(wallet);
        // myOrder runs before any paid call, so this second payment is still unconfirmed.
        web.myOrder();
        TestEnv.idle();
        // Keeps the latest dialog so the check below can tell whether ChargeOkActivity shows a new
        // one.
        Dialog before = ShadowDialog.getLatestDialog();
        Activity again = TestEnv.follow(web);
        assertTrue(again instanceof ChargeOkActivity);
        // Gives ChargeOkActivity time to receive its replies before the check.
        settle();
        // The same dialog object as before means no reward dialog was shown.
        assertTrue(dialogTexts(), ShadowDialog.getLatestDialog() == before);
        // Still 60.00 from the first recharge; the second was never confirmed.
        assertEquals("60.00", user.get("total_point"));
    }

    /** F7: 了解积分 from 我的. */
    @Test
    public void f7HowPointsWork() {
        TestEnv.login(SEED_PHONE);
        Activity main = TestEnv.open(MainActivityNew.class, null);
        main.findViewById(R.id.bottombar_content3).performClick();
        TestEnv.idle();
        // The 了解积分 link sits on the 我的 tab opened just above.
        main.findViewById(R.id.textView_know_score).performClick();
        Activity know = TestEnv.follow(main);
        assertTrue(know instanceof ScoreKnowActivity);
        TestEnv.waitForText(know, "了解积分");
        assertTrue(TestEnv.texts(know).contains("消费即可获得积分"));
    }

    /** 我的 → 充值/赠送 (ChargeGiveActivity), as a logged-in user reaches it. */
    private static ActivityController<ChargeGiveActivity> openWallet() {
        // Returns the controller rather than the activity so that tests can pause and resume the
        // wallet themselves.
        Activity main = TestEnv.open(MainActivityNew.class, null);
        main.findViewById(R.id.bottombar_content3).performClick();
        TestEnv.idle();
        main.findViewById(R.id.charge_view).performClick();
        // Takes the intent 我的 started and asserts it targets ChargeGiveActivity before building
        // that screen from it.
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(ChargeGiveActivity.class.getName(), next.getComponent().getClassName());
        // setup() runs create, start and resume; idle then lets the screen's first requests go
        // out.
        ActivityController<ChargeGiveActivity> c = Robolectric.buildActivity(ChargeGiveActivity.class, next).setup();
        TestEnv.idle();
        return c;
    }

    /** Whether the page's script may call the method (targetSdkVersion 17 and up expose annotated methods only). */
    private static boolean bridgeMethod(Class<?> bridge, String name) {
        // getMethod finds only a public, no-argument method of that name; a missing one counts as
        // not exposed.
        try {
            return bridge.getMethod(name).isAnnotationPresent(JavascriptInterface.class);
        } catch (NoSuchMethodException e) {
            return false;
        }
    }

    /** The next screen started for a result if it is the given one (others are skipped), or null. */
    private static Intent nextForResult(Activity from, Class<?> screen) {
        // getNextStartedActivityForResult removes the entry from the queue, so an entry for
        // another screen is dropped and the caller's next poll looks at the following one.
        ShadowActivity.IntentForResult r = shadowOf(from).getNextStartedActivityForResult();
        return r == null || !r.intent.getComponent().getClassName().equals(screen.getName()) ? null : r.intent;
    }

    /** The phone's contacts: one, written the way phones store numbers. */
    public static class Contacts extends TestEnv.Provider {
        /**
         * Serves every query with the same single row.
         */
        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
            // The cursor takes the caller's column list, and the row below fills it by position,
            // so the query must ask for four columns in that order.
            MatrixCursor c = new MatrixCursor(projection);
            c.addRow(new Object[] {"1", "张三", "+86 139 0000 0061", "zhang san"});
            return c;
        }
    }

    /** Waits until the screen opens the next one, lets the payment side confirm the user's waiting recharge, opens the next screen. */
    private static Activity paidAndFollow(Activity from, Map<String, Object> user, String payType) {
        // Waits because the screen starts the next one only after the server has answered its
        // order request.
        TestEnv.waitFor("next screen", () -> shadowOf(from).peekNextStartedActivity() != null);
        // Finds the user's payment row; the assertions require an Alipay-style order of 50.00, the
        // default amount.
        Map<String, Object> payment = TestEnv.server().state.find("payments", "user_id", user.get("user_id"));
        assertEquals(payType, payment.get("pay_type"));
        assertEquals("50.00", payment.get("amount"));
        // Confirms the payment before the next screen is opened, so it sees the payment done.
        paid(String.valueOf(payment.get("trade_no")));
        return TestEnv.follow(from);
    }

    /** Runs the main looper for half a second of real time, so that any answer on its way arrives. */
    private static void settle() {
        // With an idle every 20 ms over 500 ms, the looper runs about 25 times while background
        // replies arrive.
        long end = System.currentTimeMillis() + 500;
        while (System.currentTimeMillis() < end) {
            TestEnv.idle();
            try {
                // The sleep gives the background request threads real time to post their answers
                // to the looper.
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /**
     * Reads the message the dialog was built with; a dialog without one yields the text "null".
     */
    private static String dialogText(AlertDialog d) {
        return String.valueOf(shadowOf(d).getMessage());
    }

    /**
     * Flattens the latest dialog only; a dialog opened earlier is not searched.
     */
    private static String dialogTexts() {
        StringBuilder out = new StringBuilder();
        collect(ShadowDialog.getLatestDialog().getWindow().getDecorView(), out);
        return out.toString();
    }

    private static void collect(View v, StringBuilder out) {
        // An invisible view is skipped with all its children, so text inside a hidden layout never
        // counts.
        if (v.getVisibility() != View.VISIBLE) {
            return;
        }
        if (v instanceof TextView) {
            // Every text is followed by " | ", which is why the expected strings end with that
            // separator.
            out.append(((TextView) v).getText()).append(" | ");
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                collect(((ViewGroup) v).getChildAt(i), out);
            }
        }
    }

    /**
     * Parses a raw server reply, fails the test with the whole reply unless result_code is "200",
     * and returns the "info" part.
     */
    private static CommonDataInfo ok(String reply) {
        CommonDataInfo r = new CommonDataInfo(reply);
        assertEquals(reply, "200", r.getString("result_code"));
        return new CommonDataInfo(r.getHashMapByKey("info"));
    }

    /** The payment side reports the payment as made. */
    private static void paid(String tradeNo) {
        // Calls the server's payment-side notification with status success for the trade; this
        // confirmation is what credits the balance.
        ok(TestEnv.call("side/payNotify", "trade_no", tradeNo, "status", "success"));
    }

    private static void clickText(Activity a, String text) {
        // Searches the whole window for a view showing this text; the failure message lists what
        // the screen did show.
        View v = TestEnv.find(a.getWindow().getDecorView(), text);
        assertTrue("no \"" + text + "\" on " + TestEnv.texts(a), v != null);
        v.performClick();
    }

}
