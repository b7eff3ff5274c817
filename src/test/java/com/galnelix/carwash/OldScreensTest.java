/*
 * Drives older Android screens under Robolectric against the test server that TestEnv exposes,
 * checking that each screen shows server data and starts the expected next screen. Every test
 * starts from TestEnv.reset. Most tests then log in and seed server state through TestEnv.call or
 * direct State inserts. Each opens a screen, waits for text read back from the same State, clicks
 * views, and uses TestEnv.follow to get the activity the click started. clickRow is the shared
 * helper for list rows. Expected values come from State rows rather than literals wherever the
 * seed data decides them, so the checks follow whatever the seed holds.
 */
package com.galnelix.carwash;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.app.FragmentActivity;
import android.widget.ImageView;
import android.widget.ListView;

import com.galnelix.carwash.activity.CarBoutiqueImageListActivity;
import com.galnelix.carwash.activity.CarWashDetailNewActivity;
import com.galnelix.carwash.activity.EvaluationListActivity;
import com.galnelix.carwash.activity.CarBoutiquePayOderActivity;
import com.galnelix.carwash.activity.DirectPayActivity;
import com.galnelix.carwash.activity.HomePageFragmentActivityTest;
import com.galnelix.carwash.activity.PayListActivity;
import com.galnelix.carwash.activity.HomePageActivity;
import com.galnelix.carwash.activity.LimitLinesActivity;
import com.galnelix.carwash.activity.MyPreferentialActivity;
import com.galnelix.carwash.activity.PublishNeedsDetailActivity;
import com.galnelix.carwash.activity._4SSelectCarActivity;
import com.galnelix.carwash.activity.PayActivity;
import com.galnelix.carwash.activity.SelectDirectPayActivity;
import com.galnelix.carwash.activity.PreferentialActivity;
import com.galnelix.carwash.activity.StoreListActivity;
import com.galnelix.carwash.activity.StoreTpyeListActivity;

import com.galnelix.app.ZwyContextKeeper;
import com.galnelix.carwash.newFrame.HomePageFragment;
import com.galnelix.data.CommonDataInfo;
import com.galnelix.service.CommonUpdateService;

import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import server.Ledger;
import server.State;

/** Jobs of the older screens that nothing in the current navigation starts (M1-M3) and the old frame. */
@RunWith(RobolectricTestRunner.class)
public class OldScreensTest {

    @Before
    public void setUp() {
        // Reset before every test; the lookups below take get(0) of matching rows, so their
        // results depend on starting from the reset state.
        TestEnv.reset();
    }

    /** The row of a list at a data position (after the list's header rows), laid out and clicked. */
    static void clickRow(Activity screen, ListView list, int position, int clickId) {
        // The adapter count includes header rows, so it must exceed headers plus position; for
        // example, one header and position 0 need at least two items.
        TestEnv.waitFor("row " + position, () -> list.getAdapter() != null && list.getAdapter().getCount() > list.getHeaderViewsCount() + position);
        // getView with a null convertView builds a fresh row bound to the adapter's data, not the
        // view on screen. Clicking it still runs the listeners the adapter attached.
        android.view.View row = list.getAdapter().getView(list.getHeaderViewsCount() + position, null, list);
        (clickId == 0 ? row : row.findViewById(clickId)).performClick();
        // Lets posted work run, such as the activity start a click requests, before the caller
        // follows it.
        TestEnv.idle();
    }

    /** M1: 美容装饰 lists its categories; a category lists its stores; a store opens its detail. */
    @Test
    public void m1StoresByServiceCategory() {
        // The parent_id extra must match the parent_id of the cates rows looked up below, or
        // get(0) finds nothing and throws.
        Intent intent = new Intent().putExtra("title", "美容装饰").putExtra("parent_id", "4");
        StoreTpyeListActivity types = TestEnv.open(StoreTpyeListActivity.class, intent);
        // The first category under that parent; its name is the text the type list must show.
        Map<String, Object> cate = TestEnv.server().state.where("cates", "parent_id", "4").get(0);
        TestEnv.waitForText(types, String.valueOf(cate.get("name")));
        clickRow(types, (ListView) types.findViewById(R.id.x_list), 0, R.id.btn_item);

        // follow returns the activity that the clicked screen started.
        Activity stores = TestEnv.follow(types);
        assertTrue(stores instanceof StoreListActivity);
        Map<String, Object> store = null;
        for (Map<String, Object> s : TestEnv.server().state.table("stores")) {
            // cate_ids is a comma-separated list. Wrapping both sides in commas matches whole ids
            // only; for example, id 1 against "11,12" tests ",11,12," for ",1,", which fails as it
            // should.
            if (("," + s.get("cate_ids") + ",").contains("," + cate.get("id") + ",")) {
                store = s;
                break;
            }
        }
        // If no store lists the category, store stays null and this line throws.
        TestEnv.waitForText(stores, String.valueOf(store.get("name")));
        clickRow(stores, (ListView) stores.findViewById(R.id.x_list), 0, R.id.click_view_ambi);

        Activity detail = TestEnv.follow(stores);
        assertTrue(detail instanceof CarWashDetailNewActivity);
        TestEnv.waitForText(detail, String.valueOf(store.get("address")));
        // The category id chosen on the first screen must travel through the store list to the
        // detail screen as the cate_id extra.
        assertEquals(cate.get("id"), detail.getIntent().getStringExtra("cate_id"));
    }

    /** M3: the old coupon list shows a bought coupon with its code; a tap opens the coupon with the code. */
    @Test
    public void m3OldCouponList() {
        Map<String, Object> user = TestEnv.login("13800000000");
        // Buys coupon 1 through the server API with the pay password, which gives this user a
        // user_coupons row holding a code.
        TestEnv.call("coupon/buy", "token", String.valueOf(user.get("token")), "coupon_id", "1", "number", "1", "pay_password", "123456");
        String code = String.valueOf(TestEnv.server().state.where("user_coupons", "user_id", user.get("user_id")).get(0).get("code"));

        MyPreferentialActivity list = TestEnv.open(MyPreferentialActivity.class, null);
        // The list shows the code after a fixed prefix, so the wait matches prefix and code
        // together.
        TestEnv.waitForText(list, "验证码:" + code);
        clickRow(list, (ListView) list.findViewById(R.id.x_list), 0, R.id.click_view);

        Activity coupon = TestEnv.follow(list);
        assertTrue(coupon instanceof PreferentialActivity);
        TestEnv.waitForText(coupon, "洗车立减10元券");
        // The code must also appear among the coupon screen's texts, not just in its title.
        assertTrue(TestEnv.texts(coupon).contains(code));
    }

    /** M2: the old wallet page shows the pending booking; 去付款 and its confirmation pay it from the balance. */
    @Test
    public void m2OldWalletPaysThePendingBooking() {
        Map<String, Object> user = TestEnv.login("13800000000");
        // Now plus 86400000 ms (24 hours), formatted as a date only, so the booking's 10:00–11:00
        // window falls on the next day.
        String day = new java.text.SimpleDateFormat("yyyy-MM-dd").format(new java.util.Date(System.currentTimeMillis() + 86400000L));
        TestEnv.call("order/create", "token", String.valueOf(user.get("token")), "plate_number", "京A12345", "car_id", "1",
                "source", "picc_app", "store_id", "1", "store_name", "x", "from_time", day + " 10:00:00", "to_time", day + " 11:00:00",
                "is_bespeak", "1", "is_bind", "0");
        // The wait for payment below polls this same map, so it sees the new status only if the
        // server updates this row object in place.
        Map<String, Object> order = TestEnv.server().state.where("orders", "user_id", user.get("user_id")).get(0);

        PayActivity wallet = TestEnv.open(PayActivity.class, null);
        TestEnv.waitForText(wallet, String.valueOf(order.get("store_name")));
        wallet.findViewById(R.id.pay_button1).performClick();
        // The latest dialog is the confirmation that pay_button1 opened; sure_text accepts it.
        ShadowDialog.getLatestDialog().findViewById(R.id.sure_text).performClick();

        Activity pay = TestEnv.follow(wallet);
        assertTrue(pay instanceof SelectDirectPayActivity);
        // The pending order's id reaches the payment screen as the id extra.
        assertEquals(order.get("order_id"), pay.getIntent().getStringExtra("id"));
        TestEnv.waitForText(pay, "账户余额");
        // Selects the first payment option before buy opens a second confirmation and then the
        // password entry.
        pay.findViewById(R.id.checkbox_one).performClick();
        pay.findViewById(R.id.buy).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.sure_text).performClick();
        TestEnv.payPassword("123456");
        TestEnv.waitFor("paid", () -> "finished".equals(order.get("status")));
        // Payment must log a balance deduction whose point text is a minus sign followed by
        // Ledger.money of the order's actual_price.
        assertTrue(TestEnv.server().state.where("point_log", "user_id", user.get("user_id")).stream()
                .anyMatch(r -> r.get("point").equals("-" + Ledger.money(Double.parseDouble(String.valueOf(order.get("actual_price")))))));
    }

    /** M2 without a pending booking: the page offers paying at a store, chosen from the nearby list, then the store's price. */
    @Test
    public void m2WithoutBookingPaysAStoreChosenFromTheList() {
        TestEnv.login("13800000000");
        PayActivity wallet = TestEnv.open(PayActivity.class, null);
        // With no booking the page shows pay_view once loading ends, and bespeak_view must stay
        // hidden.
        TestEnv.waitFor("pay view", () -> wallet.findViewById(R.id.pay_view).isShown());
        assertFalse(wallet.findViewById(R.id.bespeak_view).isShown());
        wallet.findViewById(R.id.pay_button2).performClick();
        Activity stores = TestEnv.follow(wallet);
        // The store list is opened in selection mode through the isSelect extra.
        assertTrue(stores.getIntent().getBooleanExtra("isSelect", false));
        TestEnv.startServices();
        Map<String, Object> store = TestEnv.server().state.find("stores", "store_id", "1");
        TestEnv.waitForText(stores, String.valueOf(store.get("name")));
        clickRow(stores, (ListView) stores.findViewById(R.id.x_list), 0, R.id.click_view_ambi);
        Activity pay = TestEnv.follow(stores);
        assertTrue(pay instanceof DirectPayActivity);
        // The name shown is whatever store_name extra the list passed on, so any chosen store
        // satisfies the check.
        TestEnv.waitForText(pay, String.valueOf(pay.getIntent().getStringExtra("store_name")));
    }

    /** The old home tab: limits of the located city from the server; its buttons reach the limits, 4S and publish-need jobs. */
    @Test
    public void oldHomeShowsTheCitysLimitsAndReachesItsJobs() {
        TestEnv.login("13800000000");
        // the service that SplashActivity starts at the start, which broadcasts each location fix
        ZwyContextKeeper.getInstance().startService(new Intent(ZwyContextKeeper.getInstance(), CommonUpdateService.class));
        // Runs the services started so far, including the one just started above.
        TestEnv.startServices();
        HomePageActivity home = TestEnv.open(HomePageActivity.class, null);
        // The expected text comes from the same endpoint for city code 010, so the check follows
        // the server data rather than a fixed string.
        String limits = new CommonDataInfo(TestEnv.call("limit_number1/get", "city", "010")).getString("info");
        TestEnv.waitForText(home, limits);

        home.findViewById(R.id.home_page_limit).performClick();
        // Each click is followed at once, so each follow sees the activity that click started.
        assertTrue(TestEnv.follow(home) instanceof LimitLinesActivity);
        home.findViewById(R.id.btn_4s_shop).performClick();
        assertTrue(TestEnv.follow(home) instanceof _4SSelectCarActivity);
        home.findViewById(R.id.btn_publish_needs).performClick();
        assertTrue(TestEnv.follow(home) instanceof PublishNeedsDetailActivity);
    }

    /** The other screens that nothing starts open by intent, with the extras their code reads, and show their data. */
    @Test
    public void orphanScreensOpenByIntentAndShowTheirData() throws Exception {
        Map<String, Object> user = TestEnv.login("13800000000");
        String token = String.valueOf(user.get("token"));
        String day = new java.text.SimpleDateFormat("yyyy-MM-dd").format(new java.util.Date(System.currentTimeMillis() + 86400000L));
        // Creates a booking for the next day and pays it, then orders boutique product 1, giving
        // the list screens below rows to show.
        TestEnv.call("order/create", "token", token, "plate_number", "京A12345", "car_id", "1", "source", "picc_app", "store_id", "1",
                "store_name", "x", "from_time", day + " 10:00:00", "to_time", day + " 11:00:00", "is_bespeak", "1", "is_bind", "0");
        TestEnv.call("order/pay", "token", token, "order_id", String.valueOf(TestEnv.server().state.table("orders").get(0).get("order_id")),
                "pay_password", "123456");
        TestEnv.call("auto_boutique/order", "token", token, "id", "1", "money", "199", "master_name", "张三", "phone_number", "13800000000",
                "code", "100010", "city", "北京市", "address", "示例胡同12号", "is_valid", "1");
        // st is the live server state that the screens read and that the later lookups reread.
        State st = TestEnv.server().state;
        String product = String.valueOf(st.find("boutiques", "id", "1").get("name"));
        String store = String.valueOf(st.find("stores", "store_id", "1").get("name"));
        // Each row holds an activity's simple class name, the intent to open it with, and a text
        // it must show.
        Object[][] screens = {
            {"CarBoutiqueActivity", new Intent().putExtra("cityCode", "010").putExtra("id", "1"), product},
            {"CarBoutiqueNoFirstBuyActivity", new Intent().putExtra("id", "1").putExtra("name", product).putExtra("meiche_price", "199")
                    .putExtra("is_first_consume", "0").putExtra("img", ""), String.valueOf(st.find("addresses", "user_id", "1").get("address"))},
            {"CarWashDetailactivity", new Intent().putExtra("store_id", "1"), String.valueOf(st.find("stores", "store_id", "1").get("tel"))},
            {"MyBespeakActivity", new Intent(), store},
            {"MyNewBillActivity", new Intent(), store},
            {"MyNewBillBoutiqueDetailsActivity", new Intent().putExtra("common_id",
                    String.valueOf(st.where("consumes", "source_type", "3").get(0).get("id"))), product},
            {"ShareActivity", new Intent().putExtra("shareInfo", "分享的文字"), "分享的文字"},
            {"TrafficInfoActivity", new Intent().putExtra("city", "北京市").putExtra("cityCode", "010"),
                    String.valueOf(st.where("traffic", "city_code", "010").get(0).get("infomation"))},
            {"MyActivity", new Intent(), String.valueOf(user.get("email"))},
            {"LimitLinesActivity", new Intent().putExtra("city", "北京市").putExtra("cityCode", "010"),
                    String.valueOf(st.find("limit_rules", "city_code", "010").get("desc"))},
            {"TradingCenterActivity", new Intent(), "我的账单"},
            {"CarBoutiqueImageListActivity", new Intent(), "图文详情"},
            {"CarBoutiquePay", new Intent(), "精品支付"},
            {"CityActivity", new Intent(), "选择城市"},
            {"ProvinceActivity", new Intent(), "选择省份"},
            {"ContactActivity", new Intent(), "选择联系人"},
            {"ShowToWaiterActivity", new Intent(), "请向服务员出示此页面"},
        };
        // Class names are resolved by reflection, so a renamed or missing activity fails with
        // ClassNotFoundException.
        for (Object[] screen : screens) {
            @SuppressWarnings("unchecked")
            Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName("com.galnelix.carwash.activity." + screen[0]);
            // Opens the screen and waits until the row's expected text appears.
            TestEnv.waitForText(TestEnv.open(cls, (Intent) screen[1]), (String) screen[2]);
        }
        // These two screens are only opened; the test checks no text for them.
        TestEnv.open(PayListActivity.class, null);
        TestEnv.open(HomePageFragmentActivityTest.class, null);
        // The count before opening is the index the new row will take; for example, with one
        // boutique order already present, the new one is at index 1.
        int orders = st.where("consumes", "source_type", "3").size();
        Activity payOrder = TestEnv.open(CarBoutiquePayOderActivity.class, new Intent().putExtra("id", "1").putExtra("name", product)
                .putExtra("flag", true).putExtra("meiche_price", "199").putExtra("recieve_name", "张三").putExtra("phone_number", "13800000000")
                .putExtra("postal_code", "100010").putExtra("city", "北京市").putExtra("detail_address", "示例胡同12号")
                .putExtra("is_set_common_recieve_adderss", "1"));
        // Opening this screen with these extras must add a boutique consume row, whose order_code
        // it must then show.
        TestEnv.waitFor("the new order", () -> st.where("consumes", "source_type", "3").size() > orders);
        TestEnv.waitForText(payOrder, String.valueOf(st.where("consumes", "source_type", "3").get(orders).get("order_code")));

        // the image list shows each row's picture, and one source's comments list each comment
        ListView images = TestEnv.open(CarBoutiqueImageListActivity.class, null).findViewById(R.id.x_list);
        // Waits for more than two rows and for row 1's picture to be built from something other
        // than the item_icon drawable, meaning the loaded image replaced the default.
        TestEnv.waitFor("a row's picture", () -> images.getAdapter().getCount() > 2 && shadowOf(((ImageView) images.getAdapter()
                .getView(1, null, images).findViewById(R.id.image_carboutique_listitem)).getDrawable()).getCreatedFromResId() != R.drawable.item_icon);
        // Inserts a comment straight into State for source 1, without an API call.
        st.insert("comments", "id", State.row("source_type", "2", "source_id", "1", "store_id", "0", "star_level", "8",
                "content", "特惠很划算", "phone_number", "13500000000", "date_recorded", "2026-12-10 10:00:00"));
        // The comment list opened for store 1 with source_type extra 3 must show the inserted
        // comment's content.
        TestEnv.waitForText(TestEnv.open(EvaluationListActivity.class, new Intent().putExtra("store_id", "1").putExtra("source_type", "3")), "特惠很划算");
    }

    /** The unused home fragment, hosted as MainActivity would: the city's limits, and its 4S and publish-need entries. */
    @Test
    public void oldHomeFragmentShowsLimitsAndReachesTheNeedsJobs() {
        TestEnv.login("13800000000");
        // Starts the same update service as the old home test, before the fragment is hosted.
        ZwyContextKeeper.getInstance().startService(new Intent(ZwyContextKeeper.getInstance(), CommonUpdateService.class));
        TestEnv.startServices();
        // setup takes the plain host through create, start and resume, so the fragment added next
        // runs its full lifecycle.
        FragmentActivity host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        HomePageFragment home = new HomePageFragment();
        host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, home).commit();
        // Runs the commit now, so the fragment's view exists before getView is used below.
        host.getSupportFragmentManager().executePendingTransactions();
        // The limits text is read from the server for city code 010, as in the activity test.
        String limits = new CommonDataInfo(TestEnv.call("limit_number1/get", "city", "010")).getString("info");
        TestEnv.waitForText(host, limits);

        // Clicks go to views inside the fragment's own view, not the host's.
        home.getView().findViewById(R.id.btn_4s_shop).performClick();
        // The fragment starts activities through its host, so follow is called on the host.
        assertTrue(TestEnv.follow(host) instanceof _4SSelectCarActivity);
        home.getView().findViewById(R.id.btn_publish_needs).performClick();
        assertTrue(TestEnv.follow(host) instanceof PublishNeedsDetailActivity);
    }
}
