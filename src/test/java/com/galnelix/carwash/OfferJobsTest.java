/*
 * Drives the app's offer, coupon, service-order and featured-service screens under Robolectric,
 * and checks both what the screens show and what the test server's state holds afterwards. Each
 * test logs a phone number in through TestEnv and seeds purchases, either through the screens or
 * straight through TestEnv.call on the endpoints the screens use. It then opens a screen, clicks
 * and types by view id, follows the activity that was started, and waits for text, toasts or
 * dialogs. The private helpers keep no state of their own. click and clickIn idle after every
 * click, so replies land before the next step, while page and textsOf read the fragments of the
 * service orders' view pager.
 */
package com.galnelix.carwash;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.galnelix.carwash.activity.BuyPreferentialActivity;
import com.galnelix.carwash.activity.MyChargeActivity;
import com.galnelix.carwash.activity.MyNewBillsActivity;
import com.galnelix.carwash.activity.MypreferentialListActivity;
import com.galnelix.carwash.activity.PreferentialActivity;
import com.galnelix.carwash.activity.RefundActivity;
import com.galnelix.carwash.activity.ServiceOderActivity;
import com.galnelix.carwash.activity.SetPayPasswordActivity;
import com.galnelix.carwash.activity.TodayPreferentialActivity;
import com.galnelix.carwash.activity.TodayPreferentialDetailsActivity;
import com.galnelix.carwash.activity.TradingCenterFeatureServiceDetailsActivity;
import com.galnelix.data.CommonDataInfo;

import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Jobs G1-G9 (offers, coupons, service orders) and H1-H2 (store featured services). */
@RunWith(RobolectricTestRunner.class)
public class OfferJobsTest {

    @Before
    public void setUp() {
        // Several tests log in the same number, so this reset before every test keeps one test's
        // purchases out of another's lists and row counts.
        TestEnv.reset();
    }

    /** G1: an offer's detail shows its title, store, price and the comments other buyers left. */
    @Test
    public void g1ViewAnOffer() {
        // Another account buys offer 1, uses it and comments with star 8 through the endpoints the
        // screens call. That gives the detail a comment left by someone other than the viewer, and
        // the purchase is used before it is commented, as in the app flow.
        Map<String, Object> other = TestEnv.login("13900000001");
        String token = String.valueOf(other.get("token"));
        String id = buyOffer(other, "1", 1);
        TestEnv.call("coupon/immediateUsed", "token", token, "coupon_id", id);
        TestEnv.call("trading_center/comment", "token", token, "id", id, "source_type", "2", "star", "8", "comment", "划算，洗得干净");

        // Opened by offer id rather than by order extras, so the screen shows the offer itself.
        // Waiting for the comment text makes sure that reply has arrived before the other texts
        // are checked.
        Activity detail = TestEnv.open(TodayPreferentialDetailsActivity.class,
                new Intent().putExtra("id", "1").putExtra("titleFlag", true));
        TestEnv.waitForText(detail, "划算，洗得干净");
        String shown = TestEnv.texts(detail);
        assertTrue(shown, shown.contains("特惠详情") && shown.contains("精洗套餐特惠") && shown.contains("天安门东洗车行") && shown.contains("39元"));
        // The more-comments link starts a comments screen, which must list the same comment.
        click(detail, R.id.evaluation_more);
        TestEnv.waitForText(TestEnv.follow(detail), "划算，洗得干净");
    }

    /** G2: buy two of an offer with the balance: the server stores the paid purchase and takes the money. */
    @Test
    public void g2BuyAnOffer() {
        Map<String, Object> user = TestEnv.login("13900000002");
        // The test expects the balance and pay password put on the login map to be the ones the
        // pay step charges and checks, and it reads total_point back from this same map below.
        user.put("total_point", "100.00");
        user.put("pay_password", "123456");
        Activity detail = TestEnv.open(TodayPreferentialDetailsActivity.class,
                new Intent().putExtra("id", "1").putExtra("titleFlag", true));
        TestEnv.waitForText(detail, "精洗套餐特惠");
        click(detail, R.id.buy);
        Activity order = TestEnv.follow(detail);
        // The add button raises the count from 1 to 2 before the order is paid.
        click(order, R.id.preferetial_oder_text_add);
        click(order, R.id.preferential_oder_pay_now);
        Activity pay = TestEnv.follow(order);
        // Waiting for the balance text makes sure the pay screen has loaded the account before the
        // balance option (layout_one) is picked.
        TestEnv.waitForText(pay, "100.00");
        click(pay, R.id.layout_one);
        click(pay, R.id.buy);
        ((Dialog) ShadowDialog.getLatestDialog()).findViewById(R.id.sure_text).performClick();
        // After the confirm dialog comes the pay password step, answered with the password set
        // above.
        TestEnv.payPassword("123456");
        // Success shows as the pay screen starting its result activity, not as a toast.
        TestEnv.waitFor("the pay reply", () -> shadowOf(pay).peekNextStartedActivity() != null);
        Activity done = TestEnv.follow(pay);
        // Worked numbers: two at 39 cost 78.00, and 100.00 less 78.00 leaves the 22.00 asserted
        // below.
        assertTrue(TestEnv.texts(done), TestEnv.texts(done).contains("支付成功 | 精洗套餐特惠 | 78.00元"));
        // This user made one purchase, so the first consumes row with the user id is this one.
        Map<String, Object> bought = TestEnv.server().state.find("consumes", "user_id", user.get("user_id"));
        assertEquals("finished", bought.get("state"));
        assertEquals("2", String.valueOf(bought.get("amount")));
        assertEquals("78.00", bought.get("money"));
        assertEquals("22.00", user.get("total_point"));
        // The result screen's order button leads to my offer orders, where the new order code must
        // show in the unused state.
        click(done, R.id.button_oder);
        Activity mine = TestEnv.follow(done);
        TestEnv.waitForText(mine, String.valueOf(bought.get("order_code")));
        assertTrue(TestEnv.texts(mine), TestEnv.texts(mine).contains("待使用"));
    }

    /** G3: in my offer orders, an unused offer is used at the store: the server marks it used, the buttons change. */
    @Test
    public void g3UseABoughtOffer() {
        Map<String, Object> user = TestEnv.login("13900000003");
        // buyOffer pays on the server directly, so the list already holds the purchase when it
        // opens.
        String id = buyOffer(user, "1", 1);
        Activity list = TestEnv.open(MypreferentialListActivity.class, null);
        TestEnv.waitForText(list, "精洗套餐特惠");
        // clickview is a row's clickable area; clickIn clicks the first one, which is the only
        // purchase here.
        clickIn(list.findViewById(R.id.x_list), R.id.clickview);
        Activity detail = TestEnv.follow(list);
        TestEnv.waitForText(detail, "天安门东洗车行");
        // An unused purchase offers use on the left button and refund on the right; after use, the
        // same two buttons turn into buy again and evaluate.
        assertTrue(TestEnv.texts(detail), TestEnv.texts(detail).contains("立即使用 | 申请退款"));
        click(detail, R.id.bottom_left);
        Dialog confirm = ShadowDialog.getLatestDialog();
        assertTrue(((TextView) confirm.findViewById(R.id.dialog_message)).getText().toString().contains("确认立即使用吗"));
        confirm.findViewById(R.id.sure_text).performClick();
        // The toast signals that the use reply came back; only then is the server row read.
        TestEnv.waitFor("the use reply", () -> "提交成功".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("1", TestEnv.server().state.find("consumes", "id", id).get("is_used"));
        TestEnv.waitForText(detail, "再次购买 | 评价");
    }

    /** G4: a refund for an unused offer: the server records it, the offer is no longer usable, the bills' refunded tab lists it. */
    @Test
    public void g4RequestARefund() {
        Map<String, Object> user = TestEnv.login("13900000004");
        String id = buyOffer(user, "2", 1);
        Map<String, Object> bought = TestEnv.server().state.find("consumes", "id", id);
        // orderIntent mimics a row click in my offer orders, with refund_state noRefund, so the
        // bottom buttons are shown.
        Activity detail = TestEnv.open(TodayPreferentialDetailsActivity.class, orderIntent(bought));
        TestEnv.waitForText(detail, "全车打蜡8折");
        // On an unused purchase, the right button requests a refund.
        click(detail, R.id.bottom_right);
        Activity refund = TestEnv.follow(detail);
        assertTrue(TestEnv.texts(refund), TestEnv.texts(refund).contains(String.valueOf(bought.get("order_code"))));
        type(refund, R.id.return_reason, "计划有变");
        type(refund, R.id.editText_account_name, "张三");
        click(refund, R.id.submit_refund);
        // Waiting for a showing dialog that holds sure_refund makes sure the reply has been
        // handled before the server rows are read.
        TestEnv.waitFor("the refund reply", () -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && ShadowDialog.getLatestDialog().findViewById(R.id.sure_refund) != null);
        Map<String, Object> stored = TestEnv.server().state.find("refunds", "order_code", bought.get("order_code"));
        assertEquals("计划有变", stored.get("return_reasons"));
        assertEquals("张三", stored.get("name"));
        // The stored phone number is the logged-in user's; nothing on the screen types it.
        assertEquals("13900000004", stored.get("phone_number"));
        // bought was read before the refund, and the test expects that row to read inRefund now.
        assertEquals("inRefund", bought.get("refund_state"));
        // Confirming the dialog must close the refund screen.
        ShadowDialog.getLatestDialog().findViewById(R.id.sure_refund).performClick();
        assertTrue(refund.isFinishing());

        Activity bills = TestEnv.open(MyNewBillsActivity.class, null);
        // give_text picks the bills tab that must list the refunded offer.
        click(bills, R.id.give_text);
        TestEnv.waitForText(bills, "全车打蜡8折");
    }

    /** G5: a used offer is evaluated from its order detail: the server stores the comment and the stars on that purchase. */
    @Test
    public void g5EvaluateAUsedOffer() {
        Map<String, Object> user = TestEnv.login("13900000005");
        String id = buyOffer(user, "3", 1);
        // Using the purchase on the server before the detail opens turns the bottom buttons into
        // buy again and evaluate, so the right button opens the evaluation screen.
        TestEnv.call("coupon/immediateUsed", "token", String.valueOf(user.get("token")), "coupon_id", id);
        Map<String, Object> bought = TestEnv.server().state.find("consumes", "id", id);
        Activity detail = TestEnv.open(TodayPreferentialDetailsActivity.class, orderIntent(bought));
        TestEnv.waitForText(detail, "再次购买 | 评价");
        TestEnv.waitForText(detail, "小保养套餐");
        click(detail, R.id.bottom_right);
        Activity evaluate = TestEnv.follow(detail);
        // The fourth star is stored as level 8, twice the star count; the service-order evaluation
        // below stores the fifth star as 10.
        click(evaluate, R.id.star_view4);
        type(evaluate, R.id.evaluation_edit, "保养很专业");
        click(evaluate, R.id.evaluation_button);
        TestEnv.waitFor("the comment reply", () -> "提交成功".equals(ShadowToast.getTextOfLatestToast()));
        Map<String, Object> comment = TestEnv.server().state.find("comments", "consume_id", id);
        assertEquals("保养很专业", comment.get("content"));
        assertEquals("8", comment.get("star_level"));
        // Besides the new comment row, the purchase itself is flagged as commented.
        assertEquals("1", bought.get("is_commented"));
    }

    /** G6: service orders by tab (all / to use / to evaluate); a row to use opens its detail, where it is used. */
    @Test
    public void g6ServiceOrdersByTab() {
        Map<String, Object> user = TestEnv.login("13900000006");
        // Offer 1 stays unused and offer 2 is used. One therefore lands on the to-use page (1),
        // the other on the to-evaluate page (2), and the all page (0) shows both.
        String unused = buyOffer(user, "1", 1);
        String used = buyOffer(user, "2", 1);
        TestEnv.call("coupon/immediateUsed", "token", String.valueOf(user.get("token")), "coupon_id", used);
        Activity orders = TestEnv.open(ServiceOderActivity.class, null);
        TestEnv.waitFor("all orders", () -> textsOf(page(orders, 0)).contains("全车打蜡8折"));
        // The pattern fixes the order on the all page: the later purchase, used and waiting for
        // evaluation, comes before the earlier unused one.
        assertTrue(textsOf(page(orders, 0)), textsOf(page(orders, 0)).matches(".*待评价.*全车打蜡8折.*待使用.*精洗套餐特惠.*"));
        // Tabs are switched by clicking their header texts. Each page must hold its own order and
        // not the other one.
        click(orders, R.id.tv_waite_evaluate_oder);
        TestEnv.waitFor("orders to evaluate", () -> textsOf(page(orders, 2)).contains("全车打蜡8折"));
        assertFalse(textsOf(page(orders, 2)).contains("精洗套餐特惠"));
        click(orders, R.id.tv_waite_use_oder);
        TestEnv.waitFor("orders to use", () -> textsOf(page(orders, 1)).contains("精洗套餐特惠"));
        assertFalse(textsOf(page(orders, 1)).contains("全车打蜡8折"));

        // The row's click area on the to-use page opens the service order detail. There the button
        // uses the order after a confirmation whose OK button is sure_btn_delete.
        clickIn(page(orders, 1), R.id.wash_oder_click_view);
        Activity detail = TestEnv.follow(orders);
        assertTrue(TestEnv.texts(detail), TestEnv.texts(detail).contains("待使用"));
        click(detail, R.id.btn_service_use_evaluate);
        ShadowDialog.getLatestDialog().findViewById(R.id.sure_btn_delete).performClick();
        TestEnv.waitFor("the use reply", () -> "提交成功".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("1", TestEnv.server().state.find("consumes", "id", unused).get("is_used"));
        // After use, the same detail screen offers a comment without being reopened.
        assertTrue(TestEnv.texts(detail), TestEnv.texts(detail).contains("发表评论"));
    }

    /** G7: in edit mode a finished order is picked and hidden: the server stops listing it, the unused one stays. */
    @Test
    public void g7HideFinishedServiceOrders() {
        Map<String, Object> user = TestEnv.login("13900000007");
        String unused = buyOffer(user, "1", 1);
        String used = buyOffer(user, "2", 1);
        TestEnv.call("coupon/immediateUsed", "token", String.valueOf(user.get("token")), "coupon_id", used);
        Activity orders = TestEnv.open(ServiceOderActivity.class, null);
        TestEnv.waitFor("all orders", () -> textsOf(page(orders, 0)).contains("全车打蜡8折"));
        // btn_set turns on edit mode, so the row click picks the row instead of opening it.
        // btn_delete_all then asks to hide the picked rows. The first row is the used order, as
        // the G6 order check shows.
        View all = page(orders, 0);
        clickIn(all, R.id.btn_set);
        clickIn(all, R.id.wash_oder_click_view);
        clickIn(all, R.id.btn_delete_all);
        Dialog confirm = ShadowDialog.getLatestDialog();
        assertTrue(((TextView) confirm.findViewById(R.id.tv_title_delete)).getText().toString().contains("删除服务订单"));
        confirm.findViewById(R.id.sure_btn_delete).performClick();
        TestEnv.waitFor("the list without the hidden order", () -> !textsOf(page(orders, 0)).contains("全车打蜡8折")
                && textsOf(page(orders, 0)).contains("精洗套餐特惠"));
        // Hiding sets is_display to 0 on the server row rather than removing it; the unused order
        // keeps 1.
        assertEquals("0", TestEnv.server().state.find("consumes", "id", used).get("is_display"));
        assertEquals("1", TestEnv.server().state.find("consumes", "id", unused).get("is_display"));
    }

    /** G8: a coupon of mine shows its code; buying two more with the pay password takes the money and adds two codes. */
    @Test
    public void g8ViewACouponAndBuyCoupons() {
        Map<String, Object> user = TestEnv.login("13800000000");
        // One coupon is bought directly first, so the list has a coupon whose code can be checked.
        // The screen purchase adds two more, giving the three rows asserted below.
        TestEnv.call("coupon/buy", "token", String.valueOf(user.get("token")), "coupon_id", "1", "number", "1", "pay_password", "123456");
        String code = String.valueOf(TestEnv.server().state.find("user_coupons", "user_id", user.get("user_id")).get("code"));
        Activity list = TestEnv.open(MypreferentialListActivity.class, null);
        TestEnv.waitForText(list, "洗车立减10元券");
        clickIn(list.findViewById(R.id.x_list), R.id.clickview);
        Activity coupon = TestEnv.follow(list);
        TestEnv.waitForText(coupon, "在合作门店洗车时抵扣10元");
        assertTrue(TestEnv.texts(coupon), TestEnv.texts(coupon).contains(code));
        click(coupon, R.id.buy_button);
        Activity buy = TestEnv.follow(coupon);
        click(buy, R.id.add_text);
        click(buy, R.id.buy_button);
        Dialog confirm = ShadowDialog.getLatestDialog();
        // 2 coupons for 10.0 means 5 each. Starting from 100.00, the value the next test asserts
        // for this user, 5 plus 10 spent leaves 85.00.
        assertEquals("优惠券2张\n总价10.0元", ((TextView) confirm.findViewById(R.id.dialog_message)).getText().toString());
        confirm.findViewById(R.id.sure_text).performClick();
        TestEnv.payPassword("123456");
        TestEnv.waitFor("the buy reply", () -> "购买成功".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(3, TestEnv.server().state.where("user_coupons", "user_id", user.get("user_id")).size());
        assertEquals("85.00", user.get("total_point"));
        // A successful buy closes the buy screen.
        assertTrue(buy.isFinishing());
    }

    /** G8's rules: a wrong pay password buys nothing; a user without one is sent to set it; an expired coupon has no buy button. */
    @Test
    public void g8CouponPayPasswordAndExpiry() {
        Map<String, Object> user = TestEnv.login("13800000000");
        // Opened straight by intent with price and coupon id, without passing through the coupon
        // detail.
        Activity buy = TestEnv.open(BuyPreferentialActivity.class, new Intent().putExtra("price", "5.00").putExtra("title", "洗车立减10元券")
                .putExtra("coupon_id", "1"));
        click(buy, R.id.buy_button);
        ShadowDialog.getLatestDialog().findViewById(R.id.sure_text).performClick();
        // A wrong password must leave no user_coupons row and the balance unchanged at 100.00.
        TestEnv.payPassword("654321");
        TestEnv.waitFor("the refusal", () -> "支付密码错误".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(TestEnv.server().state.where("user_coupons", "user_id", user.get("user_id")).isEmpty());
        assertEquals("100.00", user.get("total_point"));

        // The second login is a user this test gives no pay password. Confirming therefore starts
        // the set-password screen instead of the password step.
        TestEnv.login("13900000008");
        Activity again = TestEnv.open(BuyPreferentialActivity.class, new Intent().putExtra("price", "5.00").putExtra("coupon_id", "1"));
        click(again, R.id.buy_button);
        ShadowDialog.getLatestDialog().findViewById(R.id.sure_text).performClick();
        assertEquals(SetPayPasswordActivity.class.getName(), shadowOf(again).getNextStartedActivity().getComponent().getClassName());

        // Coupon 3 at this store is reported as expired, and then the buy button must be GONE
        // rather than merely disabled.
        Activity expired = TestEnv.open(PreferentialActivity.class, new Intent().putExtra("store_name", "天安门东洗车行").putExtra("coupon_id", "3")
                .putExtra("coupon_typeIntent", "0"));
        TestEnv.waitForText(expired, "此优惠券已过期");
        assertEquals(View.GONE, expired.findViewById(R.id.buy_button).getVisibility());
    }

    /** G9: the old offers list (started by intent) lists the city's offers nearest first; a row opens it, 我的订单 my offer orders. */
    @Test
    public void g9OldOffersList() {
        TestEnv.login("13900000009");
        // The list takes position and city from the intent. The offer of the second store must
        // come before offer 1, which is what nearest first means for the given point.
        Activity list = TestEnv.open(TodayPreferentialActivity.class, new Intent().putExtra("lat", 39.9130).putExtra("lng", 116.3740)
                .putExtra("cityCode", "010"));
        TestEnv.waitForText(list, "精洗套餐特惠");
        assertTrue(TestEnv.texts(list), TestEnv.texts(list).indexOf("小保养套餐") < TestEnv.texts(list).indexOf("精洗套餐特惠"));
        // click_views is a row; the first row is the nearest offer, so its detail names that
        // second store.
        clickIn(list.findViewById(R.id.x_list), R.id.click_views);
        Activity detail = TestEnv.follow(list);
        TestEnv.waitForText(detail, "西单精洗美车中心");
        assertTrue(TestEnv.texts(detail), TestEnv.texts(detail).contains("特惠详情 | ") && TestEnv.texts(detail).contains("小保养套餐"));
        // The title's right text starts my offer orders straight from this list.
        click(list, R.id.title_right_text);
        assertEquals(MypreferentialListActivity.class.getName(), shadowOf(list).getNextStartedActivity().getComponent().getClassName());
    }

    /** An offer at a discount of a typed price: a price with cents gives the discounted total. */
    @Test
    public void discountOfferTakesATypedPriceWithCents() {
        TestEnv.login("13900000003");
        Activity detail = TestEnv.open(TodayPreferentialDetailsActivity.class, new Intent().putExtra("id", "2").putExtra("titleFlag", true));
        TestEnv.waitForText(detail, "全车打蜡8折");
        click(detail, R.id.buy);
        Activity order = TestEnv.follow(detail);
        ((TextView) order.findViewById(R.id.ed_input_price)).setText("12.5");
        // The total is read right after setText with no idle, so the screen must update it as the
        // text changes. 12.5 at the offer's discount gives 10.00, that is 80 percent, shown with
        // two decimals.
        assertEquals("10.00元", ((TextView) order.findViewById(R.id.tv_sum_price)).getText().toString());
    }

    /** H1: a store's featured service bought from the store page (reached from a wash bill): two paid with the balance. */
    @Test
    public void h1BuyAFeaturedService() {
        Map<String, Object> user = TestEnv.login("13900000010");
        // With 40.00 on the balance, two direct washes of 20, at store 2 and then store 1, create
        // wash bills. The balance is then raised to 300.00 for the feature purchase.
        user.put("total_point", "40.00");
        user.put("pay_password", "123456");
        for (String storeId : new String[] {"2", "1"}) {
            TestEnv.call("order/directPay", "token", String.valueOf(user.get("token")), "store_id", storeId, "price", "20", "plate_number", "京A12345",
                    "pay_password", "123456");
        }
        user.put("total_point", "300.00");
        // Bills open on their first tab. The row for the wash at store 1 leads to the wash detail,
        // whose again button opens that store's page.
        Activity bills = TradingJobsTest.withFirstTab(TestEnv.open(MyNewBillsActivity.class, null));
        TestEnv.waitForText(bills, "天安门东洗车行");
        BoutiqueJobsTest.rowWith(bills, "天安门东洗车行").findViewById(R.id.click_views).performClick();
        Activity wash = TestEnv.follow(bills);
        click(wash, R.id.again_button);
        Activity store = TestEnv.follow(wash);
        // 98.00 is the featured service's price; waiting for it makes sure the store page has
        // loaded before all features are opened.
        TestEnv.waitForText(store, "98.00元");
        click(store, R.id.features_more);
        Activity features = TestEnv.follow(store);
        TestEnv.waitForText(features, "内饰清洗");
        clickIn(features.findViewById(R.id.listView_features), R.id.features_list_item_container);
        Activity feature = TestEnv.follow(features);
        TestEnv.waitForText(feature, "98.00");
        click(feature, R.id.features_detail_pay_now);
        Activity order = TestEnv.follow(feature);
        click(order, R.id.features_oder_text_add);
        // Two services at 98.00 give the 196.00 total shown before paying.
        assertTrue(TestEnv.texts(order), TestEnv.texts(order).contains("196.00元"));
        click(order, R.id.features_oder_pay_now);
        Activity pay = TestEnv.follow(order);
        TestEnv.waitForText(pay, "300.00");
        click(pay, R.id.layout_one);
        click(pay, R.id.buy);
        ShadowDialog.getLatestDialog().findViewById(R.id.sure_text).performClick();
        TestEnv.payPassword("123456");
        TestEnv.waitFor("the pay reply", () -> shadowOf(pay).peekNextStartedActivity() != null);
        Activity done = TestEnv.follow(pay);
        assertTrue(TestEnv.texts(done), TestEnv.texts(done).contains("内饰清洗 | 196元"));
        // The test takes index 2 as the feature purchase, after the two wash rows. source_type 1
        // marks a featured service, while buyOffer uses 2 for offers.
        Map<String, Object> bought = TestEnv.server().state.where("consumes", "user_id", user.get("user_id")).get(2);
        assertEquals("1", bought.get("source_type"));
        assertEquals("finished", bought.get("state"));
        assertEquals("196.00", bought.get("money"));
        // 300.00 less 196.00 leaves 104.00.
        assertEquals("104.00", user.get("total_point"));
    }

    /** H2: a bought service bought again with the balance and the pay password; a short balance (211) offers the recharge. */
    @Test
    public void h2BuyABoughtServiceAgain() {
        Map<String, Object> user = TestEnv.login("13800000000");
        // The first purchase goes straight to buy/payNew with source_type 1 and the balance. Its
        // returned user_coupon_order_id finds the consumes row, whose order code and id are handed
        // to the detail.
        Map<String, Object> first = TestEnv.server().state.find("consumes", "id", new CommonDataInfo(TestEnv.call("buy/payNew", "token",
                String.valueOf(user.get("token")), "source_type", "1", "id", "1", "amount", "1", "pay_type", "meiche_balance",
                "pay_password", "123456"))
                .getHashMapByKey("info").get("user_coupon_order_id"));
        Activity detail = TestEnv.open(TradingCenterFeatureServiceDetailsActivity.class, new Intent().putExtra("source_id", "1")
                .putExtra("order_code", String.valueOf(first.get("order_code"))).putExtra("source_type", "1").putExtra("visible_bottom", "visible_bottom")
                .putExtra("id", String.valueOf(first.get("id"))).putExtra("is_commented", "0"));
        TestEnv.waitForText(detail, "内饰清洗");
        click(detail, R.id.buy);
        Dialog confirm = ShadowDialog.getLatestDialog();
        // One service at 98.00 is the amount in the confirm dialog.
        assertEquals("支付金额98.00元", ((TextView) confirm.findViewById(R.id.dialog_message)).getText().toString());
        confirm.findViewById(R.id.sure_text).performClick();
        TestEnv.payPassword("123456");
        // Waits for a showing dialog whose message is the short-balance text. The null and type
        // checks cover polls in which there is no dialog yet, or the latest dialog has no TextView
        // message.
        TestEnv.waitFor("the short-balance reply", () -> {
            Dialog shown = ShadowDialog.getLatestDialog();
            View message = shown == null ? null : shown.findViewById(R.id.dialog_message);
            return shown != null && shown.isShowing() && message instanceof TextView && "余额不足，请先充值".equals(((TextView) message).getText().toString());
        });
        // Confirming that dialog starts the recharge screen, and no second purchase is stored.
        ShadowDialog.getLatestDialog().findViewById(R.id.sure_text).performClick();
        assertEquals(MyChargeActivity.class.getName(), shadowOf(detail).getNextStartedActivity().getComponent().getClassName());
        assertEquals(1, TestEnv.server().state.where("consumes", "user_id", user.get("user_id")).size());

        // With 200.00 the same button pays: 200.00 less 98.00 leaves 102.00, and a second consumes
        // row appears.
        user.put("total_point", "200.00");
        click(detail, R.id.buy);
        ShadowDialog.getLatestDialog().findViewById(R.id.sure_text).performClick();
        TestEnv.payPassword("123456");
        TestEnv.waitFor("the pay reply", () -> "交易成功".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("102.00", user.get("total_point"));
        assertEquals(2, TestEnv.server().state.where("consumes", "user_id", user.get("user_id")).size());
    }

    /** Using an offer twice: a screen still showing it unused asks again; the server refuses and keeps the first use. */
    @Test
    public void offerIsUsedOnlyOnce() {
        Map<String, Object> user = TestEnv.login("13900000011");
        String id = buyOffer(user, "1", 1);
        Map<String, Object> bought = TestEnv.server().state.find("consumes", "id", id);
        // The detail loads while the purchase is still unused. The purchase is then used through
        // the endpoint, so the screen still offers use.
        Activity detail = TestEnv.open(TodayPreferentialDetailsActivity.class, orderIntent(bought));
        TestEnv.waitForText(detail, "精洗套餐特惠");
        TestEnv.call("coupon/immediateUsed", "token", String.valueOf(user.get("token")), "coupon_id", id);
        // The time of the first use is kept to show that the refused second use does not overwrite
        // it.
        Object usedAt = bought.get("used_time");
        click(detail, R.id.bottom_left);
        ShadowDialog.getLatestDialog().findViewById(R.id.sure_text).performClick();
        TestEnv.waitFor("the refusal", () -> "提交失败，请重试".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(TestEnv.texts(detail), TestEnv.texts(detail).contains("立即使用 | 申请退款"));
        assertEquals(usedAt, bought.get("used_time"));
        // A repeated direct call gets the already-used message in its reply.
        assertTrue(TestEnv.call("coupon/immediateUsed", "token", String.valueOf(user.get("token")), "coupon_id", id).contains("该订单已使用"));
    }

    /** A refund without a reason or an account is stopped on the screen and by the server; a used or refunded offer gets none. */
    @Test
    public void refundNeedsReasonAndAccount() {
        Map<String, Object> user = TestEnv.login("13900000012");
        String token = String.valueOf(user.get("token"));
        Map<String, Object> bought = TestEnv.server().state.find("consumes", "id", buyOffer(user, "1", 1));
        String code = String.valueOf(bought.get("order_code"));
        // The refund screen is opened by intent with title, price and order code. The account name
        // is typed first, so a missing reason is the only gap.
        Activity refund = TestEnv.open(RefundActivity.class, new Intent().putExtra("title", "精洗套餐特惠").putExtra("now_price", "39")
                .putExtra("order_code", code));
        type(refund, R.id.editText_account_name, "李四");
        click(refund, R.id.submit_refund);
        assertEquals("请输入退款原因", ShadowToast.getTextOfLatestToast());
        type(refund, R.id.return_reason, "不想要了");
        // Picking alipay switches the required fields to the alipay name and account. The account
        // is left empty, so the second error is about the account.
        click(refund, R.id.radioButton_alipay);
        type(refund, R.id.editText_alipay_name, "李四");
        click(refund, R.id.submit_refund);
        assertEquals("请输入您的支付宝账号", ShadowToast.getTextOfLatestToast());
        // Idle runs anything still pending, so an empty refunds table shows the screen sent
        // nothing.
        TestEnv.idle();
        assertTrue(TestEnv.server().state.table("refunds").isEmpty());

        // The server keeps the same rules. No reason, then alipay with no account, are each
        // answered with an error and no stored refund.
        assertTrue(TestEnv.call("app_new/refund/saveRefundInformation", "token", token, "order_code", code, "type", "account",
                "name", "李四", "phone_number", "13900000012").contains("请选择退款原因"));
        assertTrue(TestEnv.call("app_new/refund/saveRefundInformation", "token", token, "order_code", code, "return_reasons", "不想要了",
                "type", "alipay", "name", "李四", "phone_number", "13900000012").contains("请填写退款账户信息"));
        // refund_state stays 0 after the refused calls; G4 shows it becomes inRefund once a refund
        // is stored.
        assertEquals("0", String.valueOf(bought.get("refund_state")));

        type(refund, R.id.editText_alipay_account, "13900000012");
        click(refund, R.id.submit_refund);
        TestEnv.waitFor("the refund", () -> !TestEnv.server().state.table("refunds").isEmpty());
        assertEquals("13900000012", TestEnv.server().state.find("refunds", "order_code", code).get("account"));
        // Both a second refund and a use of the refunded purchase are refused with the
        // already-refunded message.
        assertTrue(TestEnv.call("app_new/refund/saveRefundInformation", "token", token, "order_code", code, "return_reasons", "再退一次",
                "type", "account", "name", "李四", "phone_number", "13900000012").contains("该订单已申请退款"));
        assertTrue(TestEnv.call("coupon/immediateUsed", "token", token, "coupon_id", String.valueOf(bought.get("id"))).contains("该订单已申请退款"));

        // A used purchase of offer 2 cannot be refunded at all.
        Map<String, Object> used = TestEnv.server().state.find("consumes", "id", buyOffer(user, "2", 1));
        TestEnv.call("coupon/immediateUsed", "token", token, "coupon_id", String.valueOf(used.get("id")));
        assertTrue(TestEnv.call("app_new/refund/saveRefundInformation", "token", token, "order_code", String.valueOf(used.get("order_code")),
                "return_reasons", "不想要了", "type", "account", "name", "李四", "phone_number", "13900000012").contains("已使用的订单不能退款"));
    }

    /** The root view of the service orders' tab page (null until the pager makes it). */
    private static View page(Activity orders, int position) {
        // Pager fragments are tagged android:switcher:<pager id>:<position>, the form the support
        // FragmentPagerAdapter uses. Position 0 is all orders, 1 is to use and 2 is to evaluate,
        // as the tab tests use them.
        Fragment f = ((FragmentActivity) orders).getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.view_pager + ":" + position);
        // A page not made yet yields null, which textsOf turns into an empty string, so waits keep
        // polling.
        return f == null ? null : f.getView();
    }

    /** Every text the view shows (visible TextViews), joined by " | ". */
    private static String textsOf(View v) {
        // A null view or one not VISIBLE returns an empty string, and a hidden group hides all its
        // children too; GONE and INVISIBLE both count as hidden.
        if (v == null || v.getVisibility() != View.VISIBLE) {
            return "";
        }
        // Example: a visible group holding TextViews A and B gives "A | B | ", each text followed
        // by the separator, in child order. Tests search with contains or a pattern, so the
        // trailing separator does no harm.
        StringBuilder out = new StringBuilder(v instanceof TextView ? ((TextView) v).getText() + " | " : "");
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                out.append(textsOf(((ViewGroup) v).getChildAt(i)));
            }
        }
        return out.toString();
    }

    /** G5 from the service orders: a used order to evaluate is commented on its own screen, then shows the comment read-only. */
    @Test
    public void g5EvaluateAServiceOrder() {
        Map<String, Object> user = TestEnv.login("13900000013");
        String id = buyOffer(user, "2", 1);
        TestEnv.call("coupon/immediateUsed", "token", String.valueOf(user.get("token")), "coupon_id", id);
        Activity orders = TestEnv.open(ServiceOderActivity.class, null);
        // The to-evaluate page (2) holds the used purchase, and its evaluate button opens the
        // service order detail.
        click(orders, R.id.tv_waite_evaluate_oder);
        TestEnv.waitFor("orders to evaluate", () -> textsOf(page(orders, 2)).contains("全车打蜡8折"));
        clickIn(page(orders, 2), R.id.btn_wash_car_evaluate);
        Activity detail = TestEnv.follow(orders);
        assertTrue(TestEnv.texts(detail), TestEnv.texts(detail).contains("发表评论"));
        click(detail, R.id.btn_service_use_evaluate);
        Activity evaluate = TestEnv.follow(detail);
        // The fifth star is stored as level 10.
        click(evaluate, R.id.star_view5);
        type(evaluate, R.id.ed_washcar_evaluate_content, "打蜡效果好");
        click(evaluate, R.id.submit_evaluate);
        TestEnv.waitFor("the comment reply", () -> "提交成功".equals(ShadowToast.getTextOfLatestToast()));
        Map<String, Object> comment = TestEnv.server().state.find("comments", "consume_id", id);
        assertEquals("打蜡效果好", comment.get("content"));
        assertEquals("10", comment.get("star_level"));

        // Reopening the orders shows the same row with a view-comment label, and following its
        // button reaches a screen that shows the stored text.
        Activity again = TestEnv.open(ServiceOderActivity.class, null);
        TestEnv.waitFor("all orders", () -> textsOf(page(again, 0)).contains("查看评价"));
        clickIn(page(again, 0), R.id.btn_wash_car_evaluate);
        Activity done = TestEnv.follow(again);
        click(done, R.id.btn_service_use_evaluate);
        Activity view = TestEnv.follow(done);
        TestEnv.waitForText(view, "打蜡效果好");
    }

    /** The intent my offer orders builds for a bought offer's row. */
    private static Intent orderIntent(Map<String, Object> c) {
        // Built from a consumes row: source_id, order_code, is_used, is_commented and the row id
        // as user_coupon_order_id. refund_state is fixed to noRefund and visible_bottom is set so
        // the bottom buttons show. Values pass through String.valueOf, so an absent field becomes
        // the text null.
        return new Intent().putExtra("source_id", String.valueOf(c.get("source_id"))).putExtra("order_code", String.valueOf(c.get("order_code")))
                .putExtra("refund_state", "noRefund").putExtra("visible_bottom", "visible_bottom").putExtra("is_used", String.valueOf(c.get("is_used")))
                .putExtra("is_commented", String.valueOf(c.get("is_commented"))).putExtra("user_coupon_order_id", String.valueOf(c.get("id")));
    }

    /**
     * Sets the text directly, with no key events or focus change.
     */
    private static void type(Activity screen, int id, String text) {
        ((TextView) screen.findViewById(id)).setText(text);
    }

    /** Buys an offer for the user with the balance, as the pay screen does; answers the purchase id. */
    private static String buyOffer(Map<String, Object> user, String offer, int amount) {
        // Overwrites the balance with 1000.00 and sets the pay password on every call, so repeated
        // purchases never run short of balance.
        user.put("total_point", "1000.00");
        user.put("pay_password", "123456");
        // source_type 2 marks an offer. The reply's info map carries user_coupon_order_id, the new
        // consumes row's id, which tests then pass as coupon_id for use and refund calls.
        return new CommonDataInfo(TestEnv.call("buy/payNew", "token", String.valueOf(user.get("token")), "source_type", "2", "id", offer,
                "amount", String.valueOf(amount), "pay_type", "meiche_balance", "pay_password", "123456")).getHashMapByKey("info").get("user_coupon_order_id").toString();
    }

    /** Clicks the first view with the id inside the list (its rows as laid out). */
    private static void clickIn(View root, int id) {
        // findViewById searches depth-first from root, so the first row's view with that id is the
        // one clicked.
        View v = root.findViewById(id);
        // A missing view fails with the id and root in the message, instead of a bare
        // NullPointerException.
        assertTrue("no view " + id + " in " + root, v != null);
        v.performClick();
        // Idling lets the click's queued work, replies and started activities run before the next
        // step.
        TestEnv.idle();
    }

    private static void click(Activity screen, int id) {
        // A missing view fails here with a NullPointerException, since findViewById answers null;
        // idling after the click readies the next step.
        screen.findViewById(id).performClick();
        TestEnv.idle();
    }
}
