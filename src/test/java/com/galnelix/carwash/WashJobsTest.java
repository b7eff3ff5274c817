/*
 * Robolectric tests that drive booking and paying for a car wash through the app's screens,
 * against TestEnv's in-process server. A test logs in, usually as the seed user through seedLogin,
 * which also copies the server's campaign switches into the "config" preferences. It opens a
 * screen with the extras the store detail or my bookings would pass, clicks through dialogs and
 * the pay-password step, and then checks the live order, user and comment rows in the server state
 * together with the texts shown. bookOnServer creates a booking straight through order/create, so
 * tests that start from an existing booking skip the booking screen. book does the same through
 * BespeakActivity's time dialog. Asynchronous replies are waited for with TestEnv.waitFor,
 * waitForText or settle.
 */
package com.galnelix.carwash;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.alipay.android.app.sdk.AliPay;
import com.galnelix.app.ZwyContextKeeper;
import com.galnelix.carwash.activity.AddCarActivity;
import com.galnelix.carwash.activity.BespeakActivity;
import com.galnelix.carwash.activity.CarWashDetailNewActivity;
import com.galnelix.carwash.activity.DirectPayActivity;
import com.galnelix.carwash.activity.EvaluationActivity;
import com.galnelix.carwash.activity.MyBespeakCarActivity;
import com.galnelix.carwash.activity.MyBespeakInfoActivity;
import com.galnelix.carwash.activity.MyChargeActivity;
import com.galnelix.carwash.activity.PayByUserActivity;
import com.galnelix.carwash.activity.PaySuccessActivity;
import com.galnelix.carwash.activity.SelectDirectPayActivity;
import com.galnelix.carwash.activity.WashCarOderActivity;
import com.galnelix.data.CommonDataInfo;
import com.galnelix.data.ZwyPreferenceManager;
import com.galnelix.decode.DateFormatManager;

import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import kankan.wheel.widget.WheelView;

/** Jobs of booking and paying for a wash (E1-E9). */
@RunWith(RobolectricTestRunner.class)
public class WashJobsTest {

    /**
     * TestEnv.reset restores the seed data, so each test starts from a balance of 100.00 and no
     * orders.
     */
    @Before
    public void setUp() {
        TestEnv.reset();
    }

    /** E1: the seed user books tomorrow's first slot at store 1: success panel with the prices, the first-booking reward, the reminder. */
    @Test
    public void e1BookAWash() throws Exception {
        // seedLogin also copies the campaign switches, which the first-booking reward and the
        // success panel depend on.
        seedLogin();
        // Opens the booking screen through the store detail's title button, as a user reaches it.
        Activity a = fromStoreDetail("1", R.id.title_right_text);
        assertTrue(a instanceof BespeakActivity);
        String slot = book(a);
        Map<String, Object> o = TestEnv.server().state.find("orders", "user_id", "1");
        assertEquals(slot, o.get("from_time"));
        assertEquals("京A12345", o.get("plate_number"));
        assertEquals("init", o.get("status"));
        // A booking charges nothing yet; 100 + 5 first-booking reward = 105.00.
        assertEquals("105.00", TestEnv.server().state.find("users", "user_id", "1").get("total_point"));
        assertEquals("预约成功，请准时前往", ShadowToast.getTextOfLatestToast());
        assertTrue(texts(ShadowDialog.getLatestDialog()).contains("恭喜您，首次预约获得奖励5.00元"));
        assertShows(a, o.get("actual_price") + "元");
        // The reminder checkbox is on, and the reminder time stored below is the booked slot.
        assertTrue(((CheckBox) a.findViewById(R.id.notification_checkbox1)).isChecked());
        // The stored reminder start is the slot parsed to epoch milliseconds with the app's own
        // date format.
        assertEquals(DateFormatManager.dateFormat2.parse(slot).getTime(), ZwyPreferenceManager.getStartTime());
    }

    /** With both campaign switches off, a booking still ends on the success panel. */
    @Test
    public void bookingWithTheCampaignsOffShowsTheSuccessPanel() {
        seedLogin();
        // Overwrites the value seedLogin copied from the server, before the booking screen reads
        // it.
        ZwyContextKeeper.getInstance().getSharedPreferences("config", 0).edit().putString("sevenday_active", "0").commit();
        book(openBespeak("1"));
        assertEquals("init", TestEnv.server().state.find("orders", "user_id", "1").get("status"));
    }

    /** E2: 我的 → my bookings lists the booking; its row opens the booking's details; 我的订单 → 洗车订单 shows it unpaid. */
    @Test
    public void e2MyBookings() {
        Map<String, Object> o = bookOnServer(seedLogin(), "1");
        // Set as in a freshly started app, so the list loads from the server rather than relying
        // on an earlier state.
        MyBespeakCarActivity.isNeedRefresh = true; // as in a freshly started app
        Activity main = TestEnv.startApp();
        main.findViewById(R.id.bottombar_content3).performClick(); // 我的
        TestEnv.idle();
        main.findViewById(R.id.my_bespeak_view).performClick();
        Activity list = TestEnv.follow(main);
        TestEnv.waitForText(list, "等待支付");
        // Lets any second reply land, so the count below would catch the booking appearing twice.
        TestEnv.settle();
        ListView rows = list.findViewById(R.id.x_list);
        // The list's count includes header and footer views, which are subtracted to count
        // bookings.
        assertEquals("the booking once", 1, rows.getCount() - rows.getHeaderViewsCount() - rows.getFooterViewsCount());
        assertShows(list, "天安门东洗车行 | 等待支付 | 京A12345 | ");
        list.findViewById(R.id.click_view).performClick();
        Activity info = TestEnv.follow(list);
        assertTrue(info instanceof MyBespeakInfoActivity);
        TestEnv.waitForText(info, "等待支付");
        // Compares the order number and from_time with the server's row; the booked price shows as
        // 20.00元.
        assertShows(info, "订单号： | " + o.get("order_id") + " | 门店： | 天安门东洗车行 | 车牌： | 京A12345 | 洗车时间： | " + o.get("from_time")
                + "~10:00:00 | 金额： | 20.00元 | 状态： | 等待支付");
        assertShows(info, "取消预约 | 支付");
        // Goes back to the main screen, which stays open under the detail screens, and switches
        // tab.
        main.findViewById(R.id.bottombar_content5).performClick(); // 我的订单
        TestEnv.idle();
        main.findViewById(R.id.wash_car_oder).performClick();
        Activity orders = TestEnv.follow(main);
        assertTrue(orders instanceof WashCarOderActivity);
        TestEnv.waitForText(orders, "去支付");
        assertShows(orders, "天安门东洗车行");

        // 洗车订单 has no state for a cancelled booking: it lists the new booking and leaves the cancelled one out
        Map<String, Object> seedUser = TestEnv.server().state.find("users", "user_id", o.get("user_id"));
        // Cancels the first booking on the server so that a second one can be made at store 2.
        TestEnv.call("order/cancel", "token", String.valueOf(seedUser.get("token")), "order_id", String.valueOf(o.get("order_id")));
        bookOnServer(seedUser, "2");
        Activity washOrders = TestEnv.open(WashCarOderActivity.class, null);
        // Waits for the new booking's store, then checks the cancelled one at store 1 is absent.
        TestEnv.waitForText(washOrders, "西单精洗美车中心");
        assertTrue(TestEnv.texts(washOrders), !TestEnv.texts(washOrders).contains("天安门东洗车行"));
    }

    /** E3: cancelling from the booking's details asks first, then the server cancels it and the stored reminder is cleared. */
    @Test
    public void e3CancelABooking() throws Exception {
        Map<String, Object> o = bookOnServer(seedLogin(), "1");
        // Stores the reminder as the booking screen would, so the cancel can be seen clearing it.
        ZwyPreferenceManager.setStartTime(DateFormatManager.dateFormat2.parse(String.valueOf(o.get("from_time"))).getTime());
        Activity info = openInfo(o);
        info.findViewById(R.id.cancel_btn_bespeak).performClick();
        Dialog ask = ShadowDialog.getLatestDialog();
        assertTrue(texts(ask).contains("确定取消此订单?"));
        ask.findViewById(R.id.sure_btn_delete).performClick();
        // The details screen finishes only after the server has answered the cancel.
        TestEnv.waitFor("the cancel", info::isFinishing);
        // o is the order's row in the server state, so it shows the cancel without being read
        // again.
        assertEquals("cancelled", o.get("status"));
        // Zero is the cleared reminder.
        assertEquals(0, ZwyPreferenceManager.getStartTime());
        Activity list = TestEnv.open(MyBespeakCarActivity.class, null);
        TestEnv.waitForText(list, "已取消");
    }

    /** E4: a booking paid from my bookings with the balance: confirm, 余额, the pay page; the server finishes the order and takes the price. */
    @Test
    public void e4PayABookedWashWithTheBalance() {
        Map<String, Object> u = seedLogin();
        Map<String, Object> o = bookOnServer(u, "1");
        Activity list = TestEnv.open(MyBespeakCarActivity.class, null);
        TestEnv.waitForText(list, "等待支付");
        list.findViewById(R.id.pay_button).performClick();
        Activity confirm = TestEnv.follow(list);
        // The confirm screen shows the store's 25.00 price, while the dialog below shows the
        // booked 20.00.
        TestEnv.waitForText(confirm, "25.00");
        confirm.findViewById(R.id.pay_button1).performClick();
        Dialog d = ShadowDialog.getLatestDialog();
        assertTrue(texts(d).contains("20.00"));
        d.findViewById(R.id.sure_text).performClick();
        Activity select = TestEnv.follow(confirm);
        // 105.00 is the balance after the booking's 5.00 reward; the pay page shows it before the
        // option is picked.
        TestEnv.waitForText(select, "105.00");
        // layout_one is the balance option; buy then asks for confirmation of the amount.
        select.findViewById(R.id.layout_one).performClick();
        select.findViewById(R.id.buy).performClick();
        Dialog ok = ShadowDialog.getLatestDialog();
        assertTrue(texts(ok).contains("账户余额付款20.00元"));
        ok.findViewById(R.id.sure_text).performClick();
        TestEnv.payPassword("123456");
        TestEnv.waitFor("the payment", select::isFinishing);
        assertEquals("交易成功", ShadowToast.getTextOfLatestToast());
        assertEquals("finished", o.get("status"));
        // The balance is derived as 105 − 20 paid + 5 first-pay reward = 90.00.
        assertEquals("90.00", u.get("total_point"));
        Activity done = TestEnv.follow(select);
        assertTrue(done instanceof PaySuccessActivity);
        assertShows(done, "洗车预约");
        assertShows(done, "20.00元");
    }

    /** E5: paying now at the store with the balance: confirm, the pay page with time, plate, amount and balance, the first-pay reward. */
    @Test
    public void e5PayAtTheStoreNow() {
        Map<String, Object> u = seedLogin();
        // The store detail's now_wash button leads to the pay-now screen.
        Activity pay = fromStoreDetail("1", R.id.now_wash);
        assertTrue(pay instanceof DirectPayActivity);
        Button button = pay.findViewById(R.id.pay_button);
        // The pay button stays disabled until the user's cars have loaded.
        TestEnv.waitFor("the cars", button::isEnabled);
        button.performClick();
        Dialog d = ShadowDialog.getLatestDialog();
        assertTrue(texts(d).contains("25.00"));
        d.findViewById(R.id.sure_text).performClick();
        TestEnv.payPassword("123456");
        TestEnv.waitFor("the payment", pay::isFinishing);
        Map<String, Object> o = TestEnv.server().state.find("orders", "user_id", "1");
        assertEquals("finished", o.get("status"));
        // The balance is derived as 100 − 25 + 5 first-pay reward = 80.00.
        assertEquals("80.00", u.get("total_point"));
        Activity ok = TestEnv.follow(pay);
        // The first 16 characters of paid_time are the date with hours and minutes, for example
        // "yyyy-MM-dd HH:mm", which is as far as the screen shows it.
        assertShows(ok, "天安门东洗车行 | 车牌： | 京A12345 | 支付时间： | " + String.valueOf(o.get("paid_time")).substring(0, 16)
                + " | 支付金额： | 25.00 | 余额： | 80.00");
        assertTrue(texts(ShadowDialog.getLatestDialog()).contains("恭喜您，首次支付获得奖励5.00元"));
    }

    /** A balance short of the price: the server refuses with 211, stores nothing, and the app offers a recharge. */
    @Test
    public void shortBalanceOffersARecharge() {
        Map<String, Object> u = seedLogin();
        // Writing the user's row in the server state sets the balance the server will check, 10.00
        // against a 25.00 price.
        u.put("total_point", "10.00");
        Activity pay = openDirectPay("1");
        Button button = pay.findViewById(R.id.pay_button);
        TestEnv.waitFor("the cars", button::isEnabled);
        button.performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.sure_text).performClick();
        TestEnv.payPassword("123456");
        TestEnv.waitFor("the refusal", () -> texts(ShadowDialog.getLatestDialog()).contains("余额不足，请先充值"));
        assertEquals("10.00", u.get("total_point"));
        // A refused payment leaves no order row at all.
        assertEquals(null, TestEnv.server().state.find("orders", "user_id", "1"));
        // The refusal dialog's confirm button starts the recharge screen.
        ShadowDialog.getLatestDialog().findViewById(R.id.sure_text).performClick();
        assertEquals(MyChargeActivity.class.getName(), shadowOf(pay).getNextStartedActivity().getComponent().getClassName());
    }

    /** E6: a typed amount paid after the pay password; the server takes it from the balance. */
    @Test
    public void e6PayATypedAmount() {
        Map<String, Object> u = seedLogin();
        Activity direct = openDirectPay("1");
        // The typed-amount button opens PayByUserActivity from the pay-now screen.
        direct.findViewById(R.id.pay_button_byuser).performClick();
        Activity pay = TestEnv.follow(direct);
        assertShows(pay, "手动支付 | 天安门东洗车行");
        ((EditText) pay.findViewById(R.id.plate_number_edit)).setText("京B54321");
        ((EditText) pay.findViewById(R.id.price_edit)).setText("12.5");
        pay.findViewById(R.id.pay_button).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.sure_text).performClick();
        TestEnv.payPassword("123456");
        TestEnv.waitFor("the payment", pay::isFinishing);
        Map<String, Object> o = TestEnv.server().state.find("orders", "user_id", "1");
        assertEquals("京B54321", o.get("plate_number"));
        // The typed 12.5 is stored with two decimals as 12.50.
        assertEquals("12.50", o.get("actual_price"));
        // The balance is derived as 100 − 12.50 + 5 first-pay reward = 92.50.
        assertEquals("92.50", u.get("total_point"));
        assertShows(TestEnv.follow(pay), "京B54321 | 支付时间：");
    }

    /** A typed amount of "." or under one cent is refused before anything is sent; the server refuses it too. */
    @Test
    public void typedAmountUnderOneCentIsRefused() {
        Map<String, Object> u = seedLogin();
        // Opened directly with the two extras the typed-amount screen needs.
        Activity pay = TestEnv.open(PayByUserActivity.class, new Intent().putExtra("store_name", "天安门东洗车行").putExtra("store_id", "1"));
        EditText price = pay.findViewById(R.id.price_edit);
        // A lone "." is not a number, so the app refuses it with the amount message.
        price.setText(".");
        pay.findViewById(R.id.pay_button).performClick();
        assertEquals("请输入正确金额", ShadowToast.getTextOfLatestToast());
        // 0.001 parses as a number but is below 0.01, so it gets the minimum-amount message
        // instead.
        price.setText("0.001");
        pay.findViewById(R.id.pay_button).performClick();
        assertEquals("支付金额不能小于0.01元", ShadowToast.getTextOfLatestToast());
        // Calls order/directPay directly, without the app's check, to show the server refuses the
        // same amount.
        assertTrue(TestEnv.call("order/directPay", "token", String.valueOf(u.get("token")), "store_id", "1", "price", "0.001")
                .contains("支付金额不能小于0.01元"));
        assertEquals(null, TestEnv.server().state.find("orders", "user_id", "1"));
        // Neither refusal touched the balance, which is still the seeded 100.00.
        assertEquals("100.00", u.get("total_point"));
    }

    /** E7: after paying, the title button shows the code panel and hides it again; share finds no WeChat; 评价 sends the comment. */
    @Test
    public void e7PayCodeShareAndEvaluate() {
        seedLogin();
        Activity direct = openDirectPay("1");
        Button button = direct.findViewById(R.id.pay_button);
        TestEnv.waitFor("the cars", button::isEnabled);
        button.performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.sure_text).performClick();
        TestEnv.payPassword("123456");
        TestEnv.waitFor("the payment", direct::isFinishing);
        Activity ok = TestEnv.follow(direct);
        View waiter = ok.findViewById(R.id.show_waiter_view);
        TextView toggle = ok.findViewById(R.id.title_right_text);
        // The title button toggles the code panel, and its label turns to 收起 while the panel
        // shows.
        toggle.performClick();
        assertEquals(View.VISIBLE, waiter.getVisibility());
        assertEquals("收起", toggle.getText().toString());
        assertShows(ok, "付款码： | 1 | 实付金额： | 25.00");
        toggle.performClick();
        assertEquals(View.GONE, waiter.getVisibility());
        // Sharing dims the screen with a cover view until the popup is answered.
        ok.findViewById(R.id.share_button).performClick();
        assertEquals(View.VISIBLE, ok.findViewById(R.id.cover_view).getVisibility());
        // The WeChat entry lives in the popup window's content view, not in the activity's layout.
        shadowOf(ok.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.tv_wechat).performClick();
        assertEquals("您还没有安装微信", ShadowToast.getTextOfLatestToast());
        // Answering the popup removes the cover again.
        assertEquals(View.GONE, ok.findViewById(R.id.cover_view).getVisibility());
        ok.findViewById(R.id.evaluation_button).performClick();
        // The evaluation screen is started for a result; the test opens it itself from a copy of
        // that intent.
        Intent next = shadowOf(ok).getNextStartedActivityForResult().intent;
        Activity eva = TestEnv.open(EvaluationActivity.class, new Intent(next));
        // The fourth star is stored as star_level "8", and in E8 the fifth star as "10".
        eva.findViewById(R.id.star_view4).performClick();
        ((EditText) eva.findViewById(R.id.evaluation_edit)).setText("洗得很干净");
        eva.findViewById(R.id.evaluation_button).performClick();
        TestEnv.waitFor("the comment", eva::isFinishing);
        assertEquals("提交成功", ShadowToast.getTextOfLatestToast());
        Map<String, Object> c = TestEnv.server().state.find("comments", "content", "洗得很干净");
        assertEquals("8", c.get("star_level"));
        assertEquals("1", c.get("store_id"));
        // Feeding RESULT_OK back to the success screen hides its 评价 button.
        shadowOf(ok).receiveResult(next, Activity.RESULT_OK, null);
        assertEquals(View.GONE, ok.findViewById(R.id.evaluation_button).getVisibility());
    }

    /** E4 when the balance is short: the balance plus UnionPay (its side cancels) or plus Alipay (paid); the server finishes the order when the payment side confirms. */
    @Test
    public void shortBalancePaysTheRestWithUnionPayOrAlipay() {
        Map<String, Object> u = seedLogin();
        Map<String, Object> o = bookOnServer(u, "1");
        // The live row now holds 5.00, short of the 20.00 booking, leaving 15 to pay another way.
        u.put("total_point", "5.00");
        // Opened with the extras my bookings passes for a booked wash; "source_type" 4 goes with
        // the "洗车预约" title.
        Activity select = TestEnv.open(SelectDirectPayActivity.class, new Intent().putExtra("source_type", "4").putExtra("direct_money", "20.00")
                .putExtra("id", String.valueOf(o.get("order_id"))).putExtra("title", "洗车预约").putExtra("name", "天安门东洗车行"));
        TestEnv.waitForText(select, "余额不足，可与支付宝或银联组合支付");
        // layout_one picks the balance and layout_three picks UnionPay, so the dialog offers 20 −
        // 5 = 15 by UnionPay.
        select.findViewById(R.id.layout_one).performClick();
        select.findViewById(R.id.layout_three).performClick();
        select.findViewById(R.id.buy).performClick();
        assertTrue(texts(ShadowDialog.getLatestDialog()).contains("银联付款15元"));
        ShadowDialog.getLatestDialog().findViewById(R.id.sure_text).performClick();
        TestEnv.waitFor("the UnionPay screen", () -> shadowOf(select).peekNextStartedActivityForResult() != null);
        Intent up = shadowOf(select).getNextStartedActivityForResult().intent;
        // No setNextResult precedes this, so the UnionPay stub reports a cancel.
        Activity side = TestEnv.open(com.unionpay.uppay.PayActivity.class, new Intent(up));
        // Delivers the stub's result to the pay page as the system would; the cancel leaves the
        // order in init.
        shadowOf(select).receiveResult(up, shadowOf(side).getResultCode(), shadowOf(side).getResultIntent());
        assertEquals("用户取消了支付", ShadowToast.getTextOfLatestToast());
        assertEquals("init", o.get("status"));
        // layout_two switches the remaining 15 to Alipay.
        select.findViewById(R.id.layout_two).performClick();
        select.findViewById(R.id.buy).performClick();
        assertTrue(texts(ShadowDialog.getLatestDialog()).contains("支付宝付款15元"));
        AliPay.setNextResult("resultStatus={9000};memo={};result={}");
        ShadowDialog.getLatestDialog().findViewById(R.id.sure_text).performClick();
        // The pay page finishes on the Alipay stub's success answer, before the server has
        // confirmed anything.
        TestEnv.waitFor("the Alipay answer", select::isFinishing);
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("支付成功"));
        // The Alipay part is stored as an alipay_direct payment of 15.00, waiting for the payment
        // side.
        List<Map<String, Object>> waiting = TestEnv.server().state.where("payments", "pay_type", "alipay_direct");
        assertEquals("15.00", waiting.get(0).get("amount"));
        // Only this confirmation finishes the order and takes the balance part.
        TestEnv.call("side/payNotify", "trade_no", String.valueOf(waiting.get(0).get("trade_no")), "status", "success");
        assertEquals("finished", o.get("status"));
        assertEquals("5.00", u.get("total_point")); // 5 - 5 from the balance + 5 first-pay reward
        assertTrue(TestEnv.follow(select) instanceof PaySuccessActivity);
    }

    /** E8: a finished wash order is rated from the wash orders list; afterwards its comment shows read-only. */
    @Test
    public void e8RateAFinishedWashOrder() {
        Map<String, Object> u = seedLogin();
        // Pays 25.00 directly on the server, which leaves a finished order for the list to show as
        // unrated.
        TestEnv.call("order/directPay", "token", String.valueOf(u.get("token")), "store_id", "1", "car_id", "1", "plate_number", "京A12345",
                "price", "25.00", "pay_password", "123456");
        Activity orders = TestEnv.open(WashCarOderActivity.class, null);
        TestEnv.waitForText(orders, "待评价");
        // The row opens the order's rating screen.
        orders.findViewById(R.id.wash_oder_click_view).performClick();
        Activity detail = TestEnv.follow(orders);
        assertShows(detail, "25.00元");
        // The fifth star is stored as star_level "10".
        detail.findViewById(R.id.star_view5).performClick();
        ((EditText) detail.findViewById(R.id.ed_washcar_evaluate_content)).setText("服务周到");
        detail.findViewById(R.id.submit_evaluate).performClick();
        TestEnv.waitFor("the rating", detail::isFinishing);
        assertEquals("评价成功", ShadowToast.getTextOfLatestToast());
        Map<String, Object> o = TestEnv.server().state.find("orders", "user_id", "1");
        // The order's is_comment flag becomes "1" once rated.
        assertEquals("1", o.get("is_comment"));
        assertEquals("10", TestEnv.server().state.find("comments", "content", "服务周到").get("star_level"));
        Activity again = TestEnv.open(WashCarOderActivity.class, null);
        TestEnv.waitForText(again, "查看评价");
        again.findViewById(R.id.wash_oder_click_view).performClick();
        Activity rated = TestEnv.follow(again);
        TestEnv.waitForText(rated, "服务周到");
        // A rated order's screen hides the input and the submit button, leaving the comment
        // read-only.
        assertEquals(View.GONE, rated.findViewById(R.id.ed_washcar_evaluate_content).getVisibility());
        assertEquals(View.GONE, rated.findViewById(R.id.submit_evaluate).getVisibility());
    }

    /** E9: a cancelled booking's 再次预约 opens booking for the same store, and a new booking is made. */
    @Test
    public void e9BookTheSameStoreAgain() {
        Map<String, Object> u = seedLogin();
        // Books store 2 and cancels it on the server, so the list offers 再次预约 on the cancelled
        // row.
        Map<String, Object> first = bookOnServer(u, "2");
        TestEnv.call("order/cancel", "token", String.valueOf(u.get("token")), "order_id", String.valueOf(first.get("order_id")));
        Activity list = TestEnv.open(MyBespeakCarActivity.class, null);
        TestEnv.waitForText(list, "已取消");
        // On a cancelled row the pay button is reused as 再次预约.
        Button again = list.findViewById(R.id.pay_button);
        assertEquals("再次预约", again.getText().toString());
        again.performClick();
        Activity bespeak = TestEnv.follow(list);
        // The booking screen opened by 再次预约 carries store 2's name.
        TestEnv.waitForText(bespeak, "西单精洗美车中心");
        book(bespeak);
        List<Map<String, Object>> mine = TestEnv.server().state.where("orders", "user_id", "1");
        // The cancelled booking stays stored, so the user now has two orders.
        assertEquals(2, mine.size());
        // Index 1 is taken as the new booking, at the same store 2.
        assertEquals("2", mine.get(1).get("store_id"));
        assertEquals("init", mine.get(1).get("status"));
    }

    /** Booking needs a car the store washes: no car shows 您还没有添加爱车哦 with the add link; a 7-seat car at a store without 7-seat washes is refused. */
    @Test
    public void bookingNeedsACarTheStoreWashes() {
        // This phone has no car in the seed data, unlike the seed user.
        Map<String, Object> u = TestEnv.login("13900000010");
        Activity none = openBespeak("2");
        TestEnv.waitForText(none, "您还没有添加爱车哦");
        // Without a car the book button stays disabled and the add-car link shows.
        assertTrue(!none.findViewById(R.id.bespeak_button).isEnabled());
        assertTrue(none.findViewById(R.id.add_car_text).isShown());
        none.findViewById(R.id.add_car_text).performClick();
        assertTrue(TestEnv.follow(none) instanceof AddCarActivity);
        // Binds a seven-seat car on the server; reopening the screen loads it.
        TestEnv.call("car/bind", "token", String.valueOf(u.get("token")), "plate_number", "京C77777", "cate", "seven", "brand_id", "502");
        Activity seven = openBespeak("2");
        Button book = seven.findViewById(R.id.bespeak_button);
        TestEnv.waitFor("a car and a slot", book::isEnabled);
        book.performClick();
        // Store 2 refuses the seven-seat car on the client side, and no order is stored.
        assertEquals("该店暂不支持7座洗车", ShadowToast.getTextOfLatestToast());
        assertTrue(TestEnv.server().state.where("orders", "user_id", u.get("user_id")).isEmpty());
    }

    /** With a wash paid in the last 7 days the store's half price applies: the server halves the price and the success panel shows the half-price row. */
    @Test
    public void aWashPaidWithinSevenDaysHalvesTheNextBooking() {
        Map<String, Object> u = seedLogin();
        // A paid wash at store 1 within the last 7 days, which makes the next booking half price.
        TestEnv.call("order/directPay", "token", String.valueOf(u.get("token")), "store_id", "1", "car_id", "1", "plate_number", "京A12345",
                "price", "25.00", "pay_password", "123456");
        Activity a = openBespeak("1");
        book(a);
        Map<String, Object> o = TestEnv.server().state.where("orders", "user_id", "1").get(1);
        // Half of store 1's 25.00 price gives 12.50.
        assertEquals("12.50", o.get("actual_price"));
        assertEquals(View.VISIBLE, a.findViewById(R.id.seven_half).getVisibility());
        // The success panel shows the 12.5 deduction and the 12.50 to pay.
        assertShows(a, "-12.5元");
        assertShows(a, "12.50元");
    }

    /** An open booking blocks the next one: the server answers 420 and the app offers my bookings. */
    @Test
    public void anOpenBookingBlocksTheNext() {
        Map<String, Object> u = seedLogin();
        // The open booking at store 2 makes the server refuse a booking at store 1.
        bookOnServer(u, "2");
        Activity a = openBespeak("1");
        Button book = a.findViewById(R.id.bespeak_button);
        TestEnv.waitFor("a car and a slot", book::isEnabled);
        book.performClick();
        TestEnv.waitFor("the refusal", () -> texts(ShadowDialog.getLatestDialog()).contains("您还有一个未完成的预约"));
        // Only the first booking is stored.
        assertEquals(1, TestEnv.server().state.where("orders", "user_id", "1").size());
        // The refusal dialog's confirm button opens my bookings.
        ShadowDialog.getLatestDialog().findViewById(R.id.sure_text).performClick();
        assertTrue(TestEnv.follow(a) instanceof MyBespeakCarActivity);
    }

    /**
     * Logs in as the seed user and copies the server's sevenday_active and picc_active_1 switches
     * into the "config" preferences, where the booking screens read them.
     */
    private static Map<String, Object> seedLogin() {
        Map<String, Object> u = TestEnv.login("13800000000");
        // The settings reply's "info" part holds the switches.
        CommonDataInfo set = new CommonDataInfo(new CommonDataInfo(TestEnv.call("user/setSetting")).getHashMapByKey("info"));
        ZwyContextKeeper.getInstance().getSharedPreferences("config", 0).edit()
                .putString("sevenday_active", set.getString("sevenday_active"))
                .putString("picc_active_1", set.getString("picc_active_1")).commit();
        return u;
    }

    /** Opens the booking screen with the extras the store detail gives it. */
    /** The booking screen of the store, with its store, cars and price replies in (a test that books acts on all of them). */
    private static BespeakActivity openBespeak(String storeId) {
        // Fills the extras from the store's row in the server state, then settles so the store,
        // car and price replies have landed.
        Map<String, Object> s = TestEnv.server().state.find("stores", "store_id", storeId);
        BespeakActivity a = TestEnv.open(BespeakActivity.class, new Intent().putExtra("store_name", String.valueOf(s.get("name"))).putExtra("store_id", storeId)
                .putExtra("address", String.valueOf(s.get("address"))).putExtra("lat", String.valueOf(s.get("lat")))
                .putExtra("lng", String.valueOf(s.get("lng"))));
        TestEnv.settle();
        return a;
    }

    /** A booking of tomorrow's 09:00 slot with the user's first car, made as BespeakActivity sends it. */
    private static Map<String, Object> bookOnServer(Map<String, Object> u, String storeId) {
        // Tomorrow is taken as now plus 86400000 ms in the default time zone, with the 09:00–10:00
        // slot.
        String day = new java.text.SimpleDateFormat("yyyy-MM-dd").format(new java.util.Date(System.currentTimeMillis() + 86400000L));
        // Uses the first car the server state lists for the user.
        Map<String, Object> car = TestEnv.server().state.find("cars", "user_id", u.get("user_id"));
        // Sends the same fields the booking screen sends, including is_bespeak "1" and the
        // "picc_app" source.
        String reply = TestEnv.call("order/create", "token", String.valueOf(u.get("token")), "store_id", storeId,
                "car_id", String.valueOf(car.get("car_id")), "plate_number", String.valueOf(car.get("plate_number")),
                "from_time", day + " 09:00:00", "to_time", day + " 10:00:00", "is_bespeak", "1", "is_bind", "0", "source", "picc_app");
        // Reads the new order_id from the reply's "info" part and returns the order's row from the
        // server state, which later tests read and change.
        String id = new CommonDataInfo(new CommonDataInfo(reply).getHashMapByKey("info")).getString("order_id");
        return TestEnv.server().state.find("orders", "order_id", id);
    }

    /** The screen that a button of the store's detail (the store list opens it) starts. */
    private static Activity fromStoreDetail(String storeId, int button) {
        Map<String, Object> s = TestEnv.server().state.find("stores", "store_id", storeId);
        Activity detail = TestEnv.open(CarWashDetailNewActivity.class, new Intent().putExtra("store_id", storeId)
                .putExtra("store_name", String.valueOf(s.get("name"))));
        // Waits until the store's standard price shows, so the detail has loaded before the button
        // is pressed.
        TestEnv.waitForText(detail, String.valueOf(s.get("standard")));
        detail.findViewById(button).performClick();
        return TestEnv.follow(detail);
    }

    /** The pay-now screen with the extras the store detail gives it. */
    private static Activity openDirectPay(String storeId) {
        Map<String, Object> s = TestEnv.server().state.find("stores", "store_id", storeId);
        // Passes the store's standard, suv and seven prices as the store detail does; the screen
        // takes its price for the car from these.
        return TestEnv.open(DirectPayActivity.class, new Intent().putExtra("store_id", storeId).putExtra("store_name", String.valueOf(s.get("name")))
                .putExtra("standard", String.valueOf(s.get("standard"))).putExtra("suv", String.valueOf(s.get("suv")))
                .putExtra("seven", String.valueOf(s.get("seven"))));
    }

    /** The booking's details as my bookings opens them. */
    private static Activity openInfo(Map<String, Object> o) {
        // Turns every value of the order row into a string, the form the details screen receives
        // from my bookings.
        CommonDataInfo row = new CommonDataInfo();
        for (Map.Entry<String, Object> e : o.entrySet()) {
            row.put(e.getKey(), String.valueOf(e.getValue()));
        }
        return TestEnv.open(MyBespeakInfoActivity.class, new Intent().putExtra("CommonDataInfo", row));
    }

    /** Picks tomorrow's first slot in the time dialog and books; returns the slot's from_time. */
    private static String book(Activity a) {
        Button book = a.findViewById(R.id.bespeak_button);
        // The book button enables only once a car and a slot are in.
        TestEnv.waitFor("a car and a slot", book::isEnabled);
        a.findViewById(R.id.time_select_view).performClick();
        Dialog d = ShadowDialog.getLatestDialog();
        WheelView day = d.findViewById(R.id.day_wheel_view);
        // Index 1 of the day wheel is tomorrow.
        day.setCurrentItem(1); // 明天 (the only day when no slot is left today)
        d.findViewById(R.id.sure_text).performClick();
        // Waits until the chosen day shows on the screen before reading the slot time.
        TestEnv.waitForText(a, "明天");
        // The slot is tomorrow's date plus the first five characters of time_text; if those read
        // "09:00", the slot is "<tomorrow> 09:00:00", the form from_time is stored in.
        String slot = new java.text.SimpleDateFormat("yyyy-MM-dd").format(new java.util.Date(System.currentTimeMillis() + 86400000L))
                + " " + ((TextView) a.findViewById(R.id.time_text)).getText().toString().substring(0, 5) + ":00";
        book.performClick();
        // Booking has succeeded once the success panel shows.
        TestEnv.waitFor("the booking", () -> a.findViewById(R.id.bespeak_ok_view).getVisibility() == View.VISIBLE);
        return slot;
    }

    private static void assertShows(Activity a, String text) {
        String shown = TestEnv.texts(a);
        // Fails with the screen's class and all its texts, so a mismatch shows what was there.
        assertTrue(a.getClass().getSimpleName() + " shows: " + shown, shown.contains(text));
    }

    /** Every text a dialog shows. */
    private static String texts(Dialog d) {
        StringBuilder out = new StringBuilder();
        // Collects from the dialog's whole window, so texts of every part of the dialog count.
        collect(d.getWindow().getDecorView(), out);
        return out.toString();
    }

    private static void collect(View v, StringBuilder out) {
        // Only a TextView's own visibility is checked, and the walk continues into hidden groups,
        // so a visible TextView inside a hidden layout still counts.
        if (v instanceof TextView && v.getVisibility() == View.VISIBLE) {
            out.append(((TextView) v).getText()).append(" | ");
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                collect(((ViewGroup) v).getChildAt(i), out);
            }
        }
    }
}
