/*
 * Walks the trading-center screens end to end against the shared backend. Each test starts from a
 * reset, logs a user in over HTTP, and makes orders through direct server calls or
 * BoutiqueJobsTest helpers. It then opens screens, clicks rows and follows the screens they start.
 * The asserts check both the texts shown and the server's rows. The h4000dp qualifier gives a very
 * tall screen, so lists lay out more of their rows at once.
 */
package com.galnelix.carwash;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TabHost;
import android.widget.TextView;

import com.galnelix.carwash.activity.CarBoutiqueListActivity;
import com.galnelix.carwash.activity.CarBoutiqueOrderListActivity;
import com.galnelix.carwash.activity.CarBoutiquePayOderNewActivity;
import com.galnelix.carwash.activity.EvaluationActivity;
import com.galnelix.carwash.activity.ManageReceiveAddressActivity;
import com.galnelix.carwash.activity.MyEvaluationActivity;
import com.galnelix.carwash.activity.MyNewBillBoutiqueDetailsActivity2;
import com.galnelix.carwash.activity.MyNewBillTodayPreDetailsActivity;
import com.galnelix.carwash.activity.MyNewBillWashCarDetailsActivity;
import com.galnelix.carwash.activity.MyNewBillsActivity;
import com.galnelix.carwash.activity.MyOderEvaluateDetailActivity;
import com.galnelix.carwash.activity.MyOderEvaluateListActivity;
import com.galnelix.carwash.activity.MyOrderListActivity;
import com.galnelix.carwash.activity.SplashActivity;
import com.galnelix.carwash.activity.TodayPreferentialDetailsActivity;
import com.galnelix.carwash.activity.TradingCenterFeatureServiceDetailsActivity;
import com.galnelix.data.CommonDataInfo;
import com.galnelix.data.NetDataDecode;
import com.galnelix.data.ZwyPreferenceManager;
import com.galnelix.net.ZwyDefine;

import java.time.Duration;
import java.util.HashMap;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Jobs of the trading center (交易中心): bills, orders across products, evaluations. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h4000dp")
public class TradingJobsTest {

    /**
     * Runs before every test, so each test's login and orders start from seed data and fresh
     * singletons.
     */
    @Before
    public void setUp() {
        TestEnv.reset();
    }

    /** J1: 我的账单 lists paid, unpaid and refunded bills; a paid bill opens the detail of its source; a wash bill's 评价 comments that wash. */
    @Test
    public void j1MyBills() {
        // Builds five bills for one user: a finished and an unpaid boutique order, an offer bought
        // with the balance and then refunded, a direct wash payment of 20, and a payment confirmed
        // through the payment side.
        Map<String, Object> user = TestEnv.login("13800000000");
        Map<String, Object> paid = BoutiqueJobsTest.boutiqueOrder(user, "finished");
        BoutiqueJobsTest.boutiqueOrder(user, "init");
        Map<String, Object> offer = buyOffer(user, "1");
        String token = String.valueOf(user.get("token"));
        // This direct payment is the wash bill whose evaluation, written at the end, must point at
        // the user's orders row.
        TestEnv.call("order/directPay", "token", token, "store_id", "1", "store_name", "天安门东洗车行", "car_id", "1", "plate_number", "京A12345",
                "price", "20", "pay_password", "123456");
        // source_type 1 with id 1 differs from buyOffer's source_type 2; the trade number from
        // payNew is then confirmed by side/payNotify, as the payment side would.
        String trade = new CommonDataInfo(new CommonDataInfo(TestEnv.call("buy/payNew", "token", token, "source_type", "1", "id", "1", "amount", "1",
                "pay_type", "alipay_direct", "money", "98", "direct_money", "98")).getHashMapByKey("info")).getString("trade_no");
        TestEnv.call("side/payNotify", "trade_no", trade, "status", "success");
        // Asks for a refund of the bought offer by its order_code, with type "account".
        TestEnv.call("app_new/refund/saveRefundInformation", "token", token, "order_code", String.valueOf(offer.get("order_code")),
                "return_reasons", "计划有变", "type", "account");
        // The tab host starts with no tab selected, so the first one is set before reading rows.
        Activity bills = withFirstTab(TestEnv.open(MyNewBillsActivity.class, null));
        TestEnv.waitForText(bills, "精洗套餐特惠");
        assertTrue(TestEnv.texts(bills).contains("车载空气净化器"));
        assertTrue(TestEnv.texts(bills).contains("-199.00元"));
        // recharge_text, give_text and bill_text switch the list; each switch is checked by
        // waiting for a text only that list shows, then bill_text returns to the first list.
        bills.findViewById(R.id.recharge_text).performClick();
        TestEnv.waitForText(bills, "精品闪购");
        bills.findViewById(R.id.give_text).performClick();
        TestEnv.waitForText(bills, "39.00元");
        bills.findViewById(R.id.bill_text).performClick();
        TestEnv.idle();
        // The bill list stays open behind each detail, because follow only builds the next screen;
        // rows are clicked on it again and again.
        BoutiqueJobsTest.rowWith(bills, "车载空气净化器").findViewById(R.id.click_views).performClick();
        Activity detail = TestEnv.follow(bills);
        assertTrue(detail instanceof MyNewBillBoutiqueDetailsActivity2);
        TestEnv.waitForText(detail, "示例胡同12号");
        BoutiqueJobsTest.rowWith(bills, "精洗套餐特惠").findViewById(R.id.click_views).performClick();
        Activity offerDetail = TestEnv.follow(bills);
        assertTrue(offerDetail instanceof MyNewBillTodayPreDetailsActivity);
        TestEnv.waitForText(offerDetail, "天安门东洗车行");
        TestEnv.waitForText(offerDetail, "内外精洗一次，含轮毂清洁和内饰吸尘。");
        BoutiqueJobsTest.rowWith(bills, "-20.00元").findViewById(R.id.click_views).performClick();
        Activity washDetail = TestEnv.follow(bills);
        assertTrue(washDetail instanceof MyNewBillWashCarDetailsActivity);
        TestEnv.waitForText(washDetail, "￥20.00");
        washDetail.findViewById(R.id.evaluation_washcar_button).performClick();
        Activity write = TestEnv.follow(washDetail);
        BoutiqueJobsTest.type(write, R.id.evaluation_edit, "洗得很干净");
        write.findViewById(R.id.evaluation_button).performClick();
        TestEnv.waitFor("提交成功", () -> "提交成功".equals(ShadowToast.getTextOfLatestToast()));
        // Takes the user's orders row, the one the direct wash payment made, and checks that the
        // new comment's source_id is that order.
        Map<String, Object> wash = TestEnv.server().state.find("orders", "user_id", user.get("user_id"));
        assertEquals(wash.get("order_id"), TestEnv.server().state.find("comments", "content", "洗得很干净").get("source_id"));
        BoutiqueJobsTest.rowWith(bills, "内饰清洗").findViewById(R.id.click_views).performClick();
        Activity serviceDetail = TestEnv.follow(bills);
        assertTrue(serviceDetail instanceof TradingCenterFeatureServiceDetailsActivity);
        TestEnv.waitForText(serviceDetail, "内饰清洗服务");
        // Reads the boutique row after all the screens ran; the state must be unchanged.
        assertEquals("finished", paid.get("state"));
    }

    /** J2: select a paid bill, 删除, confirm: "删除成功", it leaves the bills but the order stays. */
    @Test
    public void j2DeletePaidBills() {
        Map<String, Object> user = TestEnv.login("13800000000");
        Map<String, Object> boutique = BoutiqueJobsTest.boutiqueOrder(user, "finished");
        Map<String, Object> offer = buyOffer(user, "1");
        Activity bills = withFirstTab(TestEnv.open(MyNewBillsActivity.class, null));
        TestEnv.waitForText(bills, "精洗套餐特惠");
        // With no row checked, delete only toasts and sends nothing.
        bills.findViewById(R.id.delete).performClick();
        assertEquals("请先选择要删除的账单", ShadowToast.getTextOfLatestToast());
        ((CheckBox) BoutiqueJobsTest.rowWith(bills, "精洗套餐特惠").findViewById(R.id.checkbox)).performClick();
        bills.findViewById(R.id.delete).performClick();
        // sure_text is the confirm button of the dialog that delete opens.
        ShadowDialog.getLatestDialog().findViewById(R.id.sure_text).performClick();
        TestEnv.waitFor("删除成功", () -> "删除成功".equals(ShadowToast.getTextOfLatestToast()));
        TestEnv.waitForText(bills, "车载空气净化器");
        assertFalse(TestEnv.texts(bills).contains("精洗套餐特惠"));
        // The offer row's in_bills becomes "0" while its state stays finished: the bill is hidden
        // and the order kept. The boutique row never gets an in_bills key.
        assertEquals("0", offer.get("in_bills"));
        assertEquals("finished", offer.get("state"));
        assertEquals(null, boutique.get("in_bills"));
    }

    /** J3: 我的订单 lists boutique orders and offers with their states; each row opens its screen (unpaid boutique: pay it). */
    @Test
    public void j3MyOrdersAcrossProducts() {
        Map<String, Object> user = TestEnv.login("13800000000");
        BoutiqueJobsTest.boutiqueOrder(user, "init");
        BoutiqueJobsTest.boutiqueOrder(user, "finished");
        buyOffer(user, "1");
        Activity orders = TestEnv.open(MyOrderListActivity.class, null);
        TestEnv.waitForText(orders, "精洗套餐特惠");
        String shown = TestEnv.texts(orders);
        // The unpaid boutique shows 待支付, the finished boutique 待收货 and the offer 待使用; the clicks
        // below check that each state opens its own screen.
        for (String s : new String[] {"待支付", "待收货", "待使用", "1件", "39.00元", "￥199.00", "￥399"}) {
            assertTrue(s + " in " + shown, shown.contains(s));
        }
        // The unpaid order opens the pay screen rather than a detail.
        BoutiqueJobsTest.rowOf(orders, "待支付").performClick();
        Activity pay = TestEnv.follow(orders);
        assertTrue(pay instanceof CarBoutiquePayOderNewActivity);
        TestEnv.waitForText(pay, "示例胡同12号");
        BoutiqueJobsTest.rowOf(orders, "待收货").performClick();
        Activity paid = TestEnv.follow(orders);
        assertTrue(paid instanceof MyNewBillBoutiqueDetailsActivity2);
        TestEnv.waitForText(paid, "示例胡同12号");
        BoutiqueJobsTest.rowOf(orders, "待使用").performClick();
        Activity offer = TestEnv.follow(orders);
        assertTrue(offer instanceof TodayPreferentialDetailsActivity);
        TestEnv.waitForText(offer, "精洗套餐特惠");
    }

    /** J4: 我的评价 counts and lists what waits for an evaluation; one is written from its detail; 我的评价 (tab 5) shows it with the order. */
    @Test
    public void j4Evaluations() {
        Map<String, Object> user = TestEnv.login("13800000000");
        String token = String.valueOf(user.get("token"));
        Map<String, Object> offer = buyOffer(user, "1");
        // Using the offer and adding a received boutique order gives two items waiting for an
        // evaluation, hence the count 2 below.
        TestEnv.call("coupon/immediateUsed", "token", token, "coupon_id", String.valueOf(offer.get("id")));
        BoutiqueJobsTest.boutiqueOrder(user, "received");
        MyEvaluationActivity evaluations = (MyEvaluationActivity) withFirstTab(TestEnv.open(MyEvaluationActivity.class, null));
        // contentEquals compares the CharSequence without a toString call.
        TestEnv.waitFor("the count of 2 to evaluate", () -> "2".contentEquals(((TextView) evaluations.findViewById(R.id.number)).getText()));
        // fetched again (as onRestart does) while another request's reply comes in first: the count stays the screen's own
        TestEnv.settle();
        // Clearing limitInfor makes awaitSharedReply wait for a new decode rather than match a
        // value left by an earlier reply.
        NetDataDecode.limitInfor = "";
        evaluations.getNumber();
        // The screen's own reply, holding "2", has been decoded while its callback still waits on
        // the stopped main looper.
        awaitSharedReply("2");
        // A request of another type through the same decoder now overwrites limitInfor with the
        // limit-number info.
        NetDataDecode.loadDataPost(ZwyDefine.getUrl(ZwyDefine.LIMIT_NUMBER), new HashMap<String, Object>(Map.of("city", "010")),
                ZwyDefine.LIMIT_NUMBER, (decode, type) -> { });
        // The same info is fetched directly to know what to wait for; once it is seen, both
        // callbacks are queued in that order.
        awaitSharedReply(new CommonDataInfo(TestEnv.call("limit_number1/get", "city", "010")).getString("info"));
        // Running both callbacks now must leave the count at "2", so the screen cannot be reading
        // the shared field, which holds the other reply.
        TestEnv.idle();
        assertEquals("2", ((TextView) evaluations.findViewById(R.id.number)).getText().toString());
        evaluations.findViewById(R.id.give_text).performClick();
        TestEnv.waitForText(evaluations, "车载空气净化器");
        BoutiqueJobsTest.rowOf(evaluations, "精洗套餐特惠").performClick();
        Activity detail = TestEnv.follow(evaluations);
        assertTrue(detail instanceof TodayPreferentialDetailsActivity);
        TestEnv.waitForText(detail, "天安门东洗车行");
        detail.findViewById(R.id.bottom_right).performClick();
        Activity write = TestEnv.follow(detail);
        assertTrue(write instanceof EvaluationActivity);
        BoutiqueJobsTest.type(write, R.id.evaluation_edit, "洗得很干净");
        // The fourth star is stored as star_level "8", as the asserts below check.
        write.findViewById(R.id.star_view4).performClick();
        write.findViewById(R.id.evaluation_button).performClick();
        TestEnv.waitFor("提交成功", () -> "提交成功".equals(ShadowToast.getTextOfLatestToast()));
        Map<String, Object> comment = TestEnv.server().state.find("comments", "consume_id", offer.get("id"));
        assertEquals("洗得很干净", comment.get("content"));
        assertEquals("8", comment.get("star_level"));
        assertEquals("1", offer.get("is_commented"));
        // The shop's reply, sent as the shop would, must come back from the commentContent API.
        TestEnv.call("side/replyComment", "id", String.valueOf(comment.get("id")), "reply", "感谢惠顾");
        Activity mine = TestEnv.open(MyOderEvaluateListActivity.class, null);
        TestEnv.waitForText(mine, "洗得很干净");
        BoutiqueJobsTest.rowWith(mine, "洗得很干净").findViewById(R.id.click_view).performClick();
        Activity read = TestEnv.follow(mine);
        assertTrue(read instanceof MyOderEvaluateDetailActivity);
        TestEnv.waitForText(read, "39.00元");
        assertTrue(TestEnv.texts(read).contains("天安门东洗车行"));
        assertEquals("感谢惠顾", new CommonDataInfo(new CommonDataInfo(TestEnv.call("trading_center/commentContent", "token", token, "type", "1",
                "order_id", String.valueOf(offer.get("id")))).getHashMapByKey("info")).getString("reply"));
        Activity again = withFirstTab(TestEnv.open(MyEvaluationActivity.class, null));
        TestEnv.waitForText(again, "洗得很干净");
        // Only the boutique order is left to evaluate, so the count drops from 2 to 1.
        TestEnv.waitFor("the count of 1 left", () -> "1".contentEquals(((TextView) again.findViewById(R.id.number)).getText()));
    }

    /** I8 from the bills: a shipped boutique bill's detail confirms the receipt too. */
    @Test
    public void i8ConfirmReceiptFromTheBillDetail() {
        Map<String, Object> user = TestEnv.login("13800000000");
        Map<String, Object> shipped = BoutiqueJobsTest.boutiqueOrder(user, "sended");
        Activity bills = withFirstTab(TestEnv.open(MyNewBillsActivity.class, null));
        TestEnv.waitForText(bills, "车载空气净化器");
        BoutiqueJobsTest.rowWith(bills, "车载空气净化器").findViewById(R.id.click_views).performClick();
        Activity detail = TestEnv.follow(bills);
        TestEnv.waitForText(detail, "示例胡同12号");
        detail.findViewById(R.id.confirm_goods_button).performClick();
        TestEnv.waitFor("receipt confirmed", () -> "收货确认，祝您生活愉快！".equals(ShadowToast.getTextOfLatestToast()));
        // After confirming, the button is gone and the server row moves from "sended" to
        // "received".
        assertEquals(View.GONE, detail.findViewById(R.id.confirm_goods_button).getVisibility());
        assertEquals("received", shipped.get("state"));
    }

    /** The ways in from the start: 爱车精品 on the home tab, 交易中心 (tab 4) and 我的订单 (tab 5) entries. */
    @Test
    public void entriesFromTheStart() {
        TestEnv.login("13800000000");
        ZwyPreferenceManager.setGuideFlag(true);
        Activity splash = TestEnv.open(SplashActivity.class, null);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        TestEnv.startServices();
        Activity main = TestEnv.follow(splash);
        // The click is retried every round inside the condition until the home screen, once
        // located, starts a screen; peek leaves that intent for the next line to take.
        TestEnv.waitFor("the home located", () -> {
            main.findViewById(R.id.car_boutique_linear).performClick();
            return shadowOf(main).peekNextStartedActivity() != null;
        });
        Intent boutique = shadowOf(main).getNextStartedActivity();
        assertEquals(CarBoutiqueListActivity.class.getName(), boutique.getComponent().getClassName());
        // The boutique list must get a cityCode extra.
        assertTrue(boutique.getStringExtra("cityCode") != null);
        main.findViewById(R.id.bottombar_content4).performClick();
        TestEnv.idle();
        // Each entry lists the bottom tab to click, the view inside it, and the screen that view
        // must start.
        Object[][] entries = {{R.id.bottombar_content4, R.id.mine_bill, MyNewBillsActivity.class}, {R.id.bottombar_content4, R.id.mine_order, MyOrderListActivity.class},
                {R.id.bottombar_content4, R.id.mine_evalucation, MyEvaluationActivity.class}, {R.id.bottombar_content5, R.id.carboutique_manage, CarBoutiqueOrderListActivity.class},
                {R.id.bottombar_content5, R.id.manage_receive_address_view, ManageReceiveAddressActivity.class},
                {R.id.bottombar_content5, R.id.my_evaluate, MyOderEvaluateListActivity.class}};
        for (Object[] e : entries) {
            // The tab is clicked before each entry so its views are shown even after an entry of
            // the other tab.
            main.findViewById((Integer) e[0]).performClick();
            TestEnv.idle();
            main.findViewById((Integer) e[1]).performClick();
            // getNextStartedActivity consumes the intent, so each round reads the one its own
            // click started.
            assertEquals(((Class<?>) e[2]).getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        }
    }

    /** Waits, with the main looper stopped, until the last reply decoded holds the text (NetDataDecode.limitInfor). */
    private static void awaitSharedReply(String info) {
        // Spins with yield and never idles, so main-looper callbacks stay queued while worker
        // threads decode replies into limitInfor.
        long end = System.currentTimeMillis() + 10000;
        while (!info.equals(NetDataDecode.limitInfor)) {
            assertTrue("no reply " + info, System.currentTimeMillis() < end);
            Thread.yield();
        }
    }

    /** Robolectric's TabHost, unlike the platform's, does not select the first tab when it is added: done here as the platform would. */
    static Activity withFirstTab(Activity a) {
        ((TabHost) a.findViewById(android.R.id.tabhost)).setCurrentTab(0);
        // Runs the tab-change work before the caller reads the tab's views.
        TestEnv.idle();
        return a;
    }

    /** An offer bought with the balance, as the user would on its page. */
    static Map<String, Object> buyOffer(Map<String, Object> user, String onsaleId) {
        // Pays with the balance and the pay password; the reply's user_coupon_order_id is the id
        // of the consumes row.
        String id = new CommonDataInfo(new CommonDataInfo(TestEnv.call("buy/payNew", "token", String.valueOf(user.get("token")), "source_type", "2",
                "id", onsaleId, "amount", "1", "pay_type", "meiche_balance", "pay_password", "123456")).getHashMapByKey("info"))
                .getString("user_coupon_order_id");
        Map<String, Object> row = TestEnv.server().state.find("consumes", "id", id);
        // A balance payment finishes at once, with no payment notify needed, unlike the payNew
        // call in j1.
        assertEquals("finished", row.get("state"));
        return row;
    }
}
