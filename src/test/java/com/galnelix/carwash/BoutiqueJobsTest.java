/*
 * Robolectric tests that drive the car boutique flash-sale screens by clicking views and reading
 * their texts, and check the server-side rows in TestEnv.server().state after each step. Each test
 * logs a user in, opens a screen with TestEnv.open or an ActivityController, and moves on to the
 * next screen with follow or next. Screens the flow later returns to are kept as controllers so
 * comeBack can replay the lifecycle. Orders are set up through boutiqueOrder, which makes the same
 * server calls the app and the payment side would. The shared view helpers locate rows by exact
 * text: find, rowWith and rowOf.
 */
package com.galnelix.carwash;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.alipay.android.app.sdk.AliPay;
import com.galnelix.carwash.activity.CarBoutiqueActivityNew;
import com.galnelix.carwash.activity.CarBoutiqueBigImgActivity;
import com.galnelix.carwash.activity.CarBoutiqueBillListActivity;
import com.galnelix.carwash.activity.CarBoutiqueFirstBuyActivity;
import com.galnelix.carwash.activity.CarBoutiqueGraphicDetail;
import com.galnelix.carwash.activity.CarBoutiqueListActivity;
import com.galnelix.carwash.activity.CarBoutiqueMCodeActivity;
import com.galnelix.carwash.activity.CarBoutiqueOrderDetailActivity;
import com.galnelix.carwash.activity.CarBoutiqueOrderListActivity;
import com.galnelix.carwash.activity.CarBoutiquePayOderNewActivity;
import com.galnelix.carwash.activity.ManageReceiveAddressActivity;
import com.galnelix.carwash.activity.PaySuccessActivity;
import com.galnelix.carwash.activity.SelectDirectPayActivity;
import com.galnelix.data.CommonDataInfo;

import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Jobs of the car boutique flash sales (精品闪购). */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h4000dp")
public class BoutiqueJobsTest {

    @Before
    public void setUp() {
        // Every test relies on the seed state reset here: payments.get(0) is taken as the test's
        // own payment, product 1 starts at a sell_out_num of 37, and the seed address with id 1
        // belongs to the first user.
        TestEnv.reset();
    }

    /** I1: the list shows every flash sale with its prices and sold count; one not yet started counts down and can't be opened. */
    @Test
    public void i1BrowseFlashSales() {
        // Opens the list directly with only the cityCode extra.
        Activity list = TestEnv.open(CarBoutiqueListActivity.class, new Intent().putExtra("cityCode", "010"));
        // Waiting for a product name means the list request has come back and the adapter is
        // filled.
        TestEnv.waitForText(list, "真皮方向盘套");
        ListView rows = (ListView) list.findViewById(R.id.x_list);
        // The adapter count includes header and footer views, so they are subtracted: with 4 seed
        // products, 1 header and 1 footer, getCount() is 6 and 6 − 1 − 1 = 4.
        assertEquals(TestEnv.server().state.table("boutiques").size(), rows.getCount() - rows.getHeaderViewsCount() - rows.getFooterViewsCount());
        assertTrue(TestEnv.texts(list).contains("已售37件"));
        // The not-yet-started product's row is taken by its name text, climbing up to the
        // clickview row.
        View soon = rowOf(list, "真皮方向盘套");
        assertEquals(View.VISIBLE, soon.findViewById(R.id.countdown_layout).getVisibility());
        // Duration.toDays truncates, so at 10:00 today the gap to midnight two days on is 38
        // hours, which gives "1". Only a run at exactly midnight would give "2".
        long days = java.time.Duration.between(java.time.LocalDateTime.now(), java.time.LocalDate.now().plusDays(2).atStartOfDay()).toDays();
        assertEquals(String.valueOf(days), ((TextView) soon.findViewById(R.id.tv_day)).getText().toString());
        // Only the hh:mm:ss shape is checked, because the seconds keep changing while the test
        // runs.
        assertTrue(((TextView) soon.findViewById(R.id.clock_time)).getText().toString().matches("\\d\\d:\\d\\d:\\d\\d"));
        // A row for a sale that has not started must be disabled, so clicking it starts nothing.
        assertFalse(soon.isEnabled());
        View open = rowOf(list, "车载空气净化器");
        assertEquals(View.GONE, open.findViewById(R.id.countdown_layout).getVisibility());
        ViewPager banners = (ViewPager) list.findViewById(R.id.view_pager_homepage);
        // The banner adapter fills from a separate request, so the test polls until it has two
        // pages instead of asserting at once.
        TestEnv.waitFor("two ela_page banners", () -> banners.getAdapter().getCount() == 2);
        assertEquals(View.VISIBLE, banners.getVisibility());
        // Only an open sale's row is clicked; it must start the product page, which then loads the
        // product's description text.
        open.performClick();
        Activity product = TestEnv.follow(list);
        assertTrue(product instanceof CarBoutiqueActivityNew);
        TestEnv.waitForText(product, "负离子净化");
    }

    /** I2: a product's buy button follows its times, stock and the user's orders; big images and the graphic detail. */
    @Test
    public void i2ProductStates() {
        TestEnv.login("13900001302");
        // buyButton returns the bare label only when the button is enabled for 抢购 and disabled for
        // every other label, so each of these four equalities also checks the enabled state.
        assertEquals("抢购", buyButton(product("1")));
        assertEquals("未开启", buyButton(product("2")));
        assertEquals("已结束", buyButton(product("3")));
        assertEquals("售罄", buyButton(product("4")));
        // The seed row is edited in place on the server and the page is opened again with
        // product(). The test expects a sale whose end offset is 0 to still accept purchases.
        TestEnv.server().state.find("boutiques", "id", "3").put("end_offset", "0");
        assertEquals("抢购", buyButton(product("3"))); // the sale's last day
        Activity bought = product("1");
        // The product image opens the big-image screen.
        bought.findViewById(R.id.imageView_products).performClick();
        Activity big = TestEnv.follow(bought);
        assertTrue(big instanceof CarBoutiqueBigImgActivity);
        bought.findViewById(R.id.graphic_detail).performClick();
        assertTrue(TestEnv.follow(bought) instanceof CarBoutiqueGraphicDetail);
        // Product 3 has no graphic detail, so the click only toasts and the test does not follow
        // it.
        product("3").findViewById(R.id.graphic_detail).performClick();
        assertEquals("暂无图文消息", ShadowToast.getTextOfLatestToast());
    }

    /** I3: 抢购 → order form with the default address → 提交订单 → pay (balance + Alipay) → 支付成功 → 查看订单. */
    @Test
    public void i3BuyProduct() {
        // The returned map is the user's server row; total_point is read from it again after
        // payment.
        Map<String, Object> user = TestEnv.login("13800000000");
        Activity product = product("1");
        product.findViewById(R.id.products_pay_now).performClick();
        Activity form = TestEnv.follow(product);
        assertTrue(form instanceof CarBoutiqueFirstBuyActivity);
        // The order form fills in the user's default seed address before it can be submitted.
        TestEnv.waitForText(form, "示例胡同12号");
        form.findViewById(R.id.submit_orders).performClick();
        // next is used because the pay screen starts only after the order request returns.
        Activity pay = next(form);
        assertTrue(pay instanceof SelectDirectPayActivity);
        // The first consume row of this user is the order just placed; it stays "init" until the
        // payment notify.
        Map<String, Object> order = TestEnv.server().state.where("consumes", "user_id", user.get("user_id")).get(0);
        assertEquals("init", order.get("state"));
        assertEquals("1", TestEnv.server().state.find("addresses", "id", order.get("address_id")).get("user_id"));
        // The pay screen shows 100.00, which the test pays alongside Alipay.
        TestEnv.waitForText(pay, "100.00");
        // Both payment options are selected. The totals below trace it: the order is 199.00,
        // Alipay is asked for 199.00 − 100.00 = 99.00, and total_point falls from 100.00 to 0.00.
        pay.findViewById(R.id.layout_one).performClick();
        pay.findViewById(R.id.layout_two).performClick();
        pay.findViewById(R.id.buy).performClick();
        // The Alipay result must be queued before the confirm click, because that click is what
        // starts the payment.
        AliPay.setNextResult("resultStatus={9000};memo={};result={}");
        ShadowDialog.getLatestDialog().findViewById(R.id.sure_text).performClick();
        Activity done = next(pay);
        assertTrue(done instanceof PaySuccessActivity);
        assertTrue(TestEnv.texts(done).contains("199.00元"));
        Map<String, Object> payment = TestEnv.server().state.table("payments").get(0);
        assertEquals("99.00", payment.get("amount"));
        // The payment notify is what moves the order to "finished" and raises the sold count from
        // 37 to 38. The screens alone leave the order in "init".
        TestEnv.call("side/payNotify", "trade_no", String.valueOf(payment.get("trade_no")), "status", "success");
        // order is the live server row, so it shows the state the notify just set.
        assertEquals("finished", order.get("state"));
        assertEquals("0.00", user.get("total_point"));
        assertEquals("38", TestEnv.server().state.find("boutiques", "id", "1").get("sell_out_num"));
        done.findViewById(R.id.button_oder).performClick();
        Activity detail = TestEnv.follow(done);
        assertTrue(detail instanceof CarBoutiqueOrderDetailActivity);
        TestEnv.waitForText(detail, String.valueOf(order.get("order_code")));
        TestEnv.waitForText(detail, "张三");
        // A paid, unshipped order shows 待发货 on its detail button.
        assertEquals("待发货", ((Button) detail.findViewById(R.id.btn_boutique_oder_pay_recieve)).getText().toString());
        // Once the user has bought product 1, its buy button reads 已购买, and buyButton expects it
        // disabled.
        assertEquals("已购买", buyButton(product("1")));
    }

    /** I3 for a first purchase: no address yet, so the form sends the user to add one and takes it on return. */
    @Test
    public void i3FirstPurchaseAddsTheAddressFirst() {
        Map<String, Object> user = TestEnv.login("13900001303");
        Activity product = product("1");
        product.findViewById(R.id.products_pay_now).performClick();
        // The form is built through a controller from the intent the product page recorded, so
        // that comeBack can bring it to the front again after the address screens.
        ActivityController<CarBoutiqueFirstBuyActivity> back = Robolectric.buildActivity(CarBoutiqueFirstBuyActivity.class,
                shadowOf(product).getNextStartedActivity()).setup();
        Activity form = back.get();
        // With no address, the form must disable submitting and show the add-address prompt. Both
        // are polled together because the address request is asynchronous.
        TestEnv.waitFor("no address to send", () -> !form.findViewById(R.id.submit_orders).isEnabled()
                && form.findViewById(R.id.first_buy_recevie_address).getVisibility() == View.VISIBLE);
        form.findViewById(R.id.first_buy_recevie_address).performClick();
        Activity manage = TestEnv.follow(form);
        TestEnv.waitForText(manage, "暂时没有添加过联系人");
        manage.findViewById(R.id.add_new_address).performClick();
        Activity add = TestEnv.follow(manage);
        type(add, R.id.text_recieve_name, "王五");
        type(add, R.id.text_postal_code, "100000");
        type(add, R.id.text_city, "北京市西城区");
        type(add, R.id.text_detail_address, "金融街1号");
        add.findViewById(R.id.submit_orders).performClick();
        // Submitting the add form finishes it once the save request returns.
        TestEnv.waitFor("the add form closes", add::isFinishing);
        // The manage screen is closed by hand so that the order form is the screen being returned
        // to.
        manage.finish();
        // Replaying the lifecycle makes the form reload and show the address that was just added.
        comeBack(back);
        TestEnv.waitForText(form, "金融街1号");
        form.findViewById(R.id.submit_orders).performClick();
        assertTrue(next(form) instanceof SelectDirectPayActivity);
        Map<String, Object> order = TestEnv.server().state.where("consumes", "user_id", user.get("user_id")).get(0);
        Map<String, Object> address = TestEnv.server().state.find("addresses", "id", order.get("address_id"));
        assertEquals("金融街1号", address.get("address"));
        // The user's first address becomes the default ("1") without the set-default control being
        // touched. It takes the logged-in phone number.
        assertEquals("1", address.get("is_valid"));
        assertEquals("13900001303", address.get("phone_number"));
    }

    /** I4: M码购买 → a valid code from the seed list opens the order form with it; the order uses it up. */
    @Test
    public void i4BuyWithMCode() {
        Map<String, Object> user = TestEnv.login("13800000000");
        Activity product = product("1");
        product.findViewById(R.id.picc_mcode_intrance).performClick();
        Activity mcode = TestEnv.follow(product);
        assertTrue(mcode instanceof CarBoutiqueMCodeActivity);
        ((EditText) mcode.findViewById(R.id.ed_M_code)).setText(" M10001 ");
        mcode.findViewById(R.id.btn_pay_now).performClick();
        Activity form = next(mcode);
        // The success toast comes before the form is followed, and the form receives the code for
        // the order it sends.
        assertEquals("验证成功，您可以去购买了", ShadowToast.getTextOfLatestToast());
        assertTrue(form instanceof CarBoutiqueFirstBuyActivity);
        TestEnv.waitForText(form, "示例胡同12号");
        form.findViewById(R.id.submit_orders).performClick();
        assertTrue(next(form) instanceof SelectDirectPayActivity);
        Map<String, Object> code = TestEnv.server().state.find("mcodes", "code", "M10001");
        // The order request marks the code used and ties it to this user; the consume row keeps it
        // in validcode.
        assertEquals("1", code.get("used"));
        assertEquals(user.get("user_id"), code.get("user_id"));
        assertEquals("M10001", TestEnv.server().state.where("consumes", "user_id", user.get("user_id")).get(0).get("validcode"));
    }

    /** M-codes: empty asks for one, a wrong or used code is refused with the server's word and no order form; a code serves once. */
    @Test
    public void mcodeWrongUsedOrEmptyIsRefused() {
        Map<String, Object> user = TestEnv.login("13800000000");
        // Opened directly with the extras the product page would pass, so no product page is
        // needed.
        Activity mcode = TestEnv.open(CarBoutiqueMCodeActivity.class, new Intent().putExtra("id", "1").putExtra("name", "车载空气净化器")
                .putExtra("is_first_consume", "1"));
        mcode.findViewById(R.id.btn_pay_now).performClick();
        // An empty field is refused before any request, so the toast can be asserted at once.
        assertEquals("闪购码不能为空", ShadowToast.getTextOfLatestToast());
        // Per seed data, M99999 is not a code and M10003 is already used. Each is refused with the
        // server's message, shown as a toast and in the reminder view, and no screen is started.
        for (String[] c : new String[][] {{"M99999", "M码无效"}, {"M10003", "该M码已使用"}}) {
            ((EditText) mcode.findViewById(R.id.ed_M_code)).setText(c[0]);
            mcode.findViewById(R.id.btn_pay_now).performClick();
            TestEnv.waitFor("toast " + c[1], () -> c[1].equals(ShadowToast.getTextOfLatestToast()));
            assertEquals(View.VISIBLE, mcode.findViewById(R.id.tv_reminder).getVisibility());
            // getNextStartedActivity consumes the recorded intent, so each pass of the loop checks
            // only its own attempt.
            assertEquals(null, shadowOf(mcode).getNextStartedActivity());
        }
        // An order form's fields sent straight to the server with code M10002, so the same request
        // can be repeated.
        String[] kv = {"token", String.valueOf(user.get("token")), "id", "1", "master_name", "张三", "phone_number", "13800000000",
                "code", "100010", "city", "北京市东城区", "address", "示例胡同12号", "validcode", "M10002"};
        assertEquals("200", new CommonDataInfo(TestEnv.call("auto_boutique/order", kv)).getString("result_code"));
        // Repeating the identical request must fail on the code now being used, so only one
        // consume row exists afterwards.
        CommonDataInfo again = new CommonDataInfo(TestEnv.call("auto_boutique/order", kv));
        assertEquals("该M码已使用", again.getString("errors"));
        assertEquals(1, TestEnv.server().state.where("consumes", "user_id", user.get("user_id")).size());
    }

    /** I5: add an address, make it the default by editing it, delete the old one after the confirm dialog. */
    @Test
    public void i5ManageAddresses() {
        Map<String, Object> user = TestEnv.login("13800000000");
        // The manage screen is kept as a controller so comeBack can refresh it after the add and
        // edit screens.
        ActivityController<ManageReceiveAddressActivity> back = openAddresses();
        Activity manage = back.get();
        manage.findViewById(R.id.add_new_address).performClick();
        Activity add = TestEnv.follow(manage);
        type(add, R.id.text_recieve_name, "李四");
        type(add, R.id.text_postal_code, "200000");
        type(add, R.id.text_city, "上海市");
        type(add, R.id.text_detail_address, "南京路8号");
        // This user already has the seed default. After the click, the new address is saved as
        // non-default ("0") with the logged-in phone.
        add.findViewById(R.id.set_common_recieve_adderss_view).performClick();
        add.findViewById(R.id.submit_orders).performClick();
        TestEnv.waitFor("the add form closes", add::isFinishing);
        Map<String, Object> added = TestEnv.server().state.find("addresses", "address", "南京路8号");
        assertEquals("0", added.get("is_valid"));
        assertEquals("13800000000", added.get("phone_number"));
        // The row's phone is changed on the server so the edit below can be seen to keep it, not
        // overwrite it with the login phone.
        added.put("phone_number", "13900000012"); // another recipient's phone
        comeBack(back);
        TestEnv.waitForText(manage, "南京路8号");
        // The edit link of the row showing 李四 opens the edit form for that address.
        rowWith(manage, "李四").findViewById(R.id.textView_edit).performClick();
        Activity edit = TestEnv.follow(manage);
        type(edit, R.id.text_detail_address, "南京东路9号");
        // On a non-default address the control makes it the default: the edited row turns "1" and
        // the seed address id 1 turns "0". Its address text changes, and its phone stays as set
        // above.
        edit.findViewById(R.id.set_common_recieve_adderss_view).performClick();
        edit.findViewById(R.id.submit_orders).performClick();
        TestEnv.waitFor("the edit form closes", edit::isFinishing);
        assertEquals("南京东路9号", added.get("address"));
        assertEquals("13900000012", added.get("phone_number"));
        assertEquals("1", added.get("is_valid"));
        assertEquals("0", TestEnv.server().state.find("addresses", "id", "1").get("is_valid"));
        comeBack(back);
        TestEnv.waitForText(manage, "南京东路9号");
        // A non-default address shows its selection checkbox, so the old default can now be chosen
        // for deletion.
        assertEquals(View.VISIBLE, rowWith(manage, "张三").findViewById(R.id.imageView_select_modify).getVisibility());
        ((CheckBox) rowWith(manage, "张三").findViewById(R.id.imageView_select_modify)).performClick();
        manage.findViewById(R.id.delete_address).performClick();
        // Deletion runs only after the dialog's confirm. The row disappears once the server reply
        // is back, leaving one address.
        ShadowDialog.getLatestDialog().findViewById(R.id.sure_text).performClick();
        TestEnv.waitFor("张三 gone", () -> !TestEnv.texts(manage).contains("张三"));
        assertEquals(1, TestEnv.server().state.where("addresses", "user_id", user.get("user_id")).size());
        assertTrue(TestEnv.texts(manage).contains("南京东路9号"));
    }

    /** The last address stays: nothing selectable with the default alone; once it is no longer the default, deleting it is refused. */
    @Test
    public void lastAddressCannotBeDeleted() {
        Map<String, Object> user = TestEnv.login("13800000000");
        ActivityController<ManageReceiveAddressActivity> back = openAddresses();
        Activity manage = back.get();
        // With the default as the only address, its checkbox is INVISIBLE. Deleting then has
        // nothing selected and only toasts.
        assertEquals(View.INVISIBLE, rowWith(manage, "张三").findViewById(R.id.imageView_select_modify).getVisibility());
        manage.findViewById(R.id.delete_address).performClick();
        assertEquals("请先选择要删除的项目", ShadowToast.getTextOfLatestToast());
        rowWith(manage, "张三").findViewById(R.id.textView_edit).performClick();
        Activity edit = TestEnv.follow(manage);
        // On the default address the control clears it, so the seed address becomes "0" and
        // selectable.
        edit.findViewById(R.id.set_common_recieve_adderss_view).performClick();
        edit.findViewById(R.id.submit_orders).performClick();
        TestEnv.waitFor("the edit form closes", edit::isFinishing);
        assertEquals("0", TestEnv.server().state.find("addresses", "id", "1").get("is_valid"));
        comeBack(back);
        TestEnv.waitFor("张三 selectable", () -> rowWith(manage, "张三").findViewById(R.id.imageView_select_modify).getVisibility() == View.VISIBLE);
        ((CheckBox) rowWith(manage, "张三").findViewById(R.id.imageView_select_modify)).performClick();
        manage.findViewById(R.id.delete_address).performClick();
        // Even when selected, the last address is refused in the app with a toast, and it is not
        // removed.
        assertEquals("请至少保留一个联系地址", ShadowToast.getTextOfLatestToast());
        assertEquals(1, TestEnv.server().state.where("addresses", "user_id", user.get("user_id")).size());
        // The server keeps the same rule: a direct delete call gets the same message and the count
        // stays 1.
        CommonDataInfo refused = new CommonDataInfo(TestEnv.call("auto_boutique/delete", "token", String.valueOf(user.get("token")), "id", "1"));
        assertEquals("请至少保留一个联系地址", refused.getString("errors"));
        assertEquals(1, TestEnv.server().state.where("addresses", "user_id", user.get("user_id")).size());
    }

    /** I6: 精品订单 lists the orders by state in its tabs; a row opens the order detail with its address. */
    @Test
    public void i6OrdersByState() {
        Map<String, Object> user = TestEnv.login("13800000000");
        // Four orders of product 1, one per state. The labels checked below match them: init 待支付,
        // finished 待发货, sended 待收货, received 订单完成.
        Map<String, Object> unpaid = boutiqueOrder(user, "init");
        Map<String, Object> paid = boutiqueOrder(user, "finished");
        boutiqueOrder(user, "sended");
        boutiqueOrder(user, "received");
        Activity orders = TestEnv.open(CarBoutiqueOrderListActivity.class, null);
        // 订单完成 is waited for as a sign that the rows have loaded on the first tab.
        TestEnv.waitForText(orders, "订单完成");
        String all = TestEnv.texts(orders);
        for (String state : new String[] {"待支付", "待发货", "待收货", "订单完成"}) {
            assertTrue(state + " in " + all, all.contains(state));
        }
        // The tab click switches the pager; the page's list is polled until it holds only the paid
        // order.
        orders.findViewById(R.id.tv_waite_send_goods).performClick();
        ViewPager pager = (ViewPager) orders.findViewById(R.id.view_pager);
        TestEnv.waitFor("one paid order on the 待发货 tab", () -> rowsOn(pager) == 1);
        // The row is found by its recorded date text, which is unique to the paid order here.
        View row = rowWith(currentPage(pager), String.valueOf(paid.get("date_recorded")));
        row.findViewById(R.id.wash_oder_click_view).performClick();
        Activity detail = TestEnv.follow(orders);
        assertTrue(detail instanceof CarBoutiqueOrderDetailActivity);
        TestEnv.waitForText(detail, "示例胡同12号");
        assertTrue(TestEnv.texts(detail).contains(String.valueOf(paid.get("order_code"))));
        assertEquals("待发货", ((Button) detail.findViewById(R.id.btn_boutique_oder_pay_recieve)).getText().toString());
        // On a paid, unshipped order the detail button only toasts and changes nothing.
        detail.findViewById(R.id.btn_boutique_oder_pay_recieve).performClick();
        assertEquals("美车吧发货中，请耐心等待~", ShadowToast.getTextOfLatestToast());
        orders.findViewById(R.id.tv_waite_pay_oder).performClick();
        TestEnv.waitFor("one order on the 待付款 tab", () -> rowsOn(pager) == 1);
        // Switching to the unpaid tab lists only the init order.
        assertNotNull(find(currentPage(pager), String.valueOf(unpaid.get("date_recorded"))));
    }

    /** I7: product page → 精品闪购订单 → the unpaid order → 支付订单 with its address → pay by Alipay → 支付成功; the lists and the detail show it paid, once. */
    @Test
    public void i7PayUnpaidOrder() {
        Map<String, Object> user = TestEnv.login("13800000000");
        Map<String, Object> order = boutiqueOrder(user, "init");
        Activity product = product("1");
        // The product page's title-right text opens the bill list. That list is kept as a
        // controller so it can be refreshed after paying.
        product.findViewById(R.id.title_right_text).performClick();
        ActivityController<CarBoutiqueBillListActivity> back = Robolectric.buildActivity(CarBoutiqueBillListActivity.class,
                shadowOf(product).getNextStartedActivity()).setup();
        Activity bills = back.get();
        TestEnv.waitForText(bills, "待支付");
        // The row is the clickview around the 待支付 label of the single unpaid order.
        rowOf(bills, "待支付").performClick();
        Activity payOrder = TestEnv.follow(bills);
        assertTrue(payOrder instanceof CarBoutiquePayOderNewActivity);
        TestEnv.waitForText(payOrder, "示例胡同12号");
        // The pay-order screen shows the 199.00 total and the seed address.
        assertTrue(TestEnv.texts(payOrder).contains("199.00元"));
        payOrder.findViewById(R.id.submit_orders).performClick();
        Activity pay = TestEnv.follow(payOrder);
        assertTrue(pay instanceof SelectDirectPayActivity);
        TestEnv.waitForText(pay, "100.00");
        // Only the Alipay option is chosen here, so the payment carries the full 199.00 and
        // total_point stays at 100.00.
        pay.findViewById(R.id.layout_two).performClick();
        pay.findViewById(R.id.buy).performClick();
        AliPay.setNextResult("resultStatus={9000};memo={};result={}");
        ShadowDialog.getLatestDialog().findViewById(R.id.sure_text).performClick();
        Activity done = next(pay);
        assertTrue(done instanceof PaySuccessActivity);
        Map<String, Object> payment = TestEnv.server().state.table("payments").get(0);
        assertEquals("199.00", payment.get("amount"));
        // consume_ids holds the id of the existing order, so paying again does not create a new
        // order.
        assertEquals(String.valueOf(order.get("id")), payment.get("consume_ids"));
        TestEnv.call("side/payNotify", "trade_no", String.valueOf(payment.get("trade_no")), "status", "success");
        assertEquals("finished", order.get("state"));
        assertEquals("100.00", user.get("total_point"));
        comeBack(back);
        // After refreshing, the bill list shows the order as 待收货 and no longer shows 待支付.
        TestEnv.waitForText(bills, "待收货");
        assertFalse(TestEnv.texts(bills).contains("待支付"));
        done.findViewById(R.id.button).performClick();
        // Shipping is done by a direct server call, which moves the finished order to sended.
        TestEnv.call("side/shipOrder", "id", String.valueOf(order.get("id")));
        Activity orders = TestEnv.open(CarBoutiqueOrderListActivity.class, null);
        ViewPager pager = (ViewPager) orders.findViewById(R.id.view_pager);
        // A single row means the paid order is listed once, not again beside its unpaid form.
        TestEnv.waitFor("the order listed once", () -> rowsOn(pager) == 1);
        rowWith(currentPage(pager), "待收货").findViewById(R.id.wash_oder_click_view).performClick();
        Activity detail = TestEnv.follow(orders);
        TestEnv.waitForText(detail, "示例胡同12号");
        // A shipped order's detail button offers 确认收货.
        assertEquals("确认收货", ((Button) detail.findViewById(R.id.btn_boutique_oder_pay_recieve)).getText().toString());
    }

    /** I8: a shipped order's detail → 确认收货 → confirm → 已收货; then 设置 in 全部 hides the received order. */
    @Test
    public void i8ConfirmReceiptAndHide() {
        Map<String, Object> user = TestEnv.login("13800000000");
        Map<String, Object> shipped = boutiqueOrder(user, "sended");
        Map<String, Object> paid = boutiqueOrder(user, "finished");
        // Built as a controller so comeBack can reload it after the detail screen changes the
        // order.
        ActivityController<CarBoutiqueOrderListActivity> back = Robolectric.buildActivity(CarBoutiqueOrderListActivity.class).setup();
        Activity orders = back.get();
        ViewPager pager = (ViewPager) orders.findViewById(R.id.view_pager);
        // The first tab lists both orders, so it reaches 2 once loaded.
        TestEnv.waitFor("both orders listed", () -> rowsOn(pager) == 2);
        // The row's btn_wash_car_evaluate button opens the detail for the shipped order.
        rowWith(currentPage(pager), "待收货").findViewById(R.id.btn_wash_car_evaluate).performClick();
        Activity detail = TestEnv.follow(orders);
        TestEnv.waitForText(detail, "确认收货");
        detail.findViewById(R.id.btn_boutique_oder_pay_recieve).performClick();
        // Receipt is confirmed only through the dialog's confirm. The server row then reads
        // "received" and the button reads 已收货.
        ShadowDialog.getLatestDialog().findViewById(R.id.sure_btn_delete).performClick();
        TestEnv.waitFor("receipt confirmed", () -> "收货确认，祝您生活愉快！".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("已收货", ((Button) detail.findViewById(R.id.btn_boutique_oder_pay_recieve)).getText().toString());
        assertEquals("received", shipped.get("state"));
        // The detail is finished by hand so that the list is the screen returned to.
        detail.finish();
        comeBack(back);
        TestEnv.waitForText(orders, "订单完成");
        View page = currentPage(pager);
        // btn_set puts the page into select mode. After idle, only the received order shows a
        // checkbox; the paid 待发货 order's stays GONE.
        page.findViewById(R.id.btn_set).performClick();
        TestEnv.idle();
        View received = rowWith(currentPage(pager), "订单完成");
        assertEquals(View.VISIBLE, received.findViewById(R.id.checkbox_select).getVisibility());
        assertEquals(View.GONE, rowWith(currentPage(pager), "待发货").findViewById(R.id.checkbox_select).getVisibility());
        // Selecting the received row and deleting hides it with is_display "0". The row stays on
        // the server, and the paid order keeps "1".
        received.findViewById(R.id.click_view).performClick();
        page.findViewById(R.id.btn_delete_all).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.sure_btn_delete).performClick();
        TestEnv.waitFor("the received order hidden", () -> rowsOn(pager) == 1);
        assertEquals("0", shipped.get("is_display"));
        assertEquals("1", paid.get("is_display"));
    }

    /** Shipping and receipt follow the order: only a paid order ships, only a shipped one is received, once. */
    @Test
    public void shippingAndReceiptFollowTheOrderState() {
        Map<String, Object> user = TestEnv.login("13800000000");
        String token = String.valueOf(user.get("token"));
        Map<String, Object> unpaid = boutiqueOrder(user, "init");
        Map<String, Object> paid = boutiqueOrder(user, "finished");
        // The server refuses to ship an unpaid order, and refuses receipt for a paid order that
        // has not shipped.
        assertEquals("只能发货已付款的订单", new CommonDataInfo(TestEnv.call("side/shipOrder", "id", String.valueOf(unpaid.get("id")))).getString("errors"));
        assertEquals("商品尚未发货", new CommonDataInfo(TestEnv.call("trading_center/confirmationReceived", "token", token,
                "id", String.valueOf(paid.get("id")))).getString("errors"));
        // Ship and then confirm succeed; a second confirm of the same order is refused.
        TestEnv.call("side/shipOrder", "id", String.valueOf(paid.get("id")));
        TestEnv.call("trading_center/confirmationReceived", "token", token, "id", String.valueOf(paid.get("id")));
        assertEquals("该订单不能确认收货", new CommonDataInfo(TestEnv.call("trading_center/confirmationReceived", "token", token,
                "id", String.valueOf(paid.get("id")))).getString("errors"));
        // A second user asking to confirm the first user's order is told it does not exist, and
        // the order stays "received".
        Map<String, Object> other = TestEnv.login("13900001308");
        assertEquals("订单不存在", new CommonDataInfo(TestEnv.call("trading_center/confirmationReceived", "token", String.valueOf(other.get("token")),
                "id", String.valueOf(paid.get("id")))).getString("errors"));
        assertEquals("received", paid.get("state"));
    }

    /** The server takes an order only inside the sale and while stock lasts, and only with a complete address. */
    @Test
    public void orderRefusedOutsideTheSaleOrSoldOut() {
        Map<String, Object> user = TestEnv.login("13800000000");
        // Product ids with the message each must get: 2 not started, 3 ended, 4 sold out, and 9
        // not in the seed.
        String[][] cases = {{"2", "抢购尚未开始"}, {"3", "抢购已结束"}, {"4", "商品已售罄"}, {"9", "商品不存在"}};
        for (String[] c : cases) {
            CommonDataInfo r = new CommonDataInfo(TestEnv.call("auto_boutique/order", "token", String.valueOf(user.get("token")), "id", c[0],
                    "master_name", "张三", "phone_number", "13800000000", "code", "100010", "city", "北京市东城区", "address", "示例胡同12号"));
            assertEquals(c[1], r.getString("errors"));
        }
        // Leaving out code, city and address must be refused as incomplete.
        CommonDataInfo noAddress = new CommonDataInfo(TestEnv.call("auto_boutique/order", "token", String.valueOf(user.get("token")), "id", "1",
                "master_name", "张三", "phone_number", "13800000000"));
        assertEquals("请填写完整的收货信息", noAddress.getString("errors"));
        // No refused request may leave a consume row or change the sold count of 37.
        assertTrue(TestEnv.server().state.where("consumes", "user_id", user.get("user_id")).isEmpty());
        assertEquals("37", TestEnv.server().state.find("boutiques", "id", "1").get("sell_out_num"));
    }

    /** A boutique order of the user (product 1, the seed address) taken to the state, as the user, the payment side and the shop would. */
    static Map<String, Object> boutiqueOrder(Map<String, Object> user, String state) {
        // The token of the user's server row authorizes the order, pay and confirm calls.
        String token = String.valueOf(user.get("token"));
        // Places the order and takes info.order_id from the reply; the order starts in "init".
        String id = new CommonDataInfo(new CommonDataInfo(TestEnv.call("auto_boutique/order", "token", token, "id", "1", "money", "199",
                "master_name", "张三", "phone_number", "13800000000", "code", "100010", "city", "北京市东城区", "address", "示例胡同12号"))
                .getHashMapByKey("info")).getString("order_id");
        // Every state past "init" is paid first: a 199 direct Alipay payment, then a success
        // notify, which moves the order to "finished".
        if (!"init".equals(state)) {
            String trade = new CommonDataInfo(new CommonDataInfo(TestEnv.call("buy/payNew", "token", token, "source_type", "3", "id", id,
                    "pay_type", "alipay_direct", "money", "199", "direct_money", "199")).getHashMapByKey("info")).getString("trade_no");
            TestEnv.call("side/payNotify", "trade_no", trade, "status", "success");
        }
        // "sended" and "received" also ship the order, and "received" then confirms receipt, in
        // that order, because the server refuses both steps out of order.
        if ("sended".equals(state) || "received".equals(state)) {
            TestEnv.call("side/shipOrder", "id", id);
        }
        if ("received".equals(state)) {
            TestEnv.call("trading_center/confirmationReceived", "token", token, "id", id);
        }
        // The returned map is the live server row, so callers read later state changes through it.
        // The assertion stops a test from running on an order that never reached the state.
        Map<String, Object> row = TestEnv.server().state.find("consumes", "id", id);
        assertEquals(state, row.get("state"));
        return row;
    }

    private static View currentPage(ViewPager pager) {
        // The fragment for the current tab comes from the adapter; its view is null until that
        // fragment has been laid out.
        Fragment f = ((FragmentPagerAdapter) pager.getAdapter()).getItem(pager.getCurrentItem());
        return f.getView();
    }

    private static int rowsOn(ViewPager pager) {
        View page = currentPage(pager);
        // -1 tells pollers the page is not ready yet, where a row count would be compared instead.
        if (page == null) {
            return -1;
        }
        ListView list = (ListView) page.findViewById(R.id.x_list);
        // Headers and footers are subtracted as in the list test, so an empty page gives 0.
        return list.getCount() - list.getHeaderViewsCount() - list.getFooterViewsCount();
    }

    /**
     * The id must point to an EditText, or the cast fails.
     */
    static void type(Activity a, int id, String text) {
        ((EditText) a.findViewById(id)).setText(text);
    }

    /** A screen the user will leave for another one and come back to. */
    private static ActivityController<ManageReceiveAddressActivity> openAddresses() {
        // setup() runs the screen through resume; the wait for the seed address proves its list
        // has loaded.
        ActivityController<ManageReceiveAddressActivity> c = Robolectric.buildActivity(ManageReceiveAddressActivity.class).setup();
        TestEnv.waitForText(c.get(), "示例胡同12号");
        return c;
    }

    /** The user comes back to a screen that stayed below another one. */
    static void comeBack(ActivityController<?> c) {
        // Replays what the screen goes through when a screen above it closes; idle then runs the
        // reload it posts.
        c.pause().stop().restart().start().resume();
        TestEnv.idle();
    }

    /** The list row (a child of the list) that shows the text. */
    static View rowWith(Activity a, String text) {
        // Searches the whole window starting at the decor view.
        return rowWith(a.getWindow().getDecorView(), text);
    }

    static View rowWith(View root, String text) {
        // find returns the first view whose text equals the string exactly, in depth-first child
        // order.
        View v = find(root, text);
        assertNotNull("no row shows " + text, v);
        // Climbs until the parent is a ListView. The text must therefore sit inside a list row, or
        // the climb runs past the root.
        while (!(v.getParent() instanceof ListView)) {
            v = (View) v.getParent();
        }
        return v;
    }

    /** The screen the activity starts once its request has come back. */
    static Activity next(Activity from) {
        // peekNextStartedActivity leaves the intent in place, so follow can still take it after
        // the wait.
        TestEnv.waitFor("a screen started from " + from.getClass().getSimpleName(), () -> shadowOf(from).peekNextStartedActivity() != null);
        return TestEnv.follow(from);
    }

    private static Activity product(String id) {
        // Opens the product page with the same cityCode as the list and waits for the name from
        // the seed row, so callers get a loaded page.
        Activity a = TestEnv.open(CarBoutiqueActivityNew.class, new Intent().putExtra("id", id).putExtra("cityCode", "010"));
        String name = String.valueOf(TestEnv.server().state.find("boutiques", "id", id).get("name"));
        TestEnv.waitForText(a, name);
        return a;
    }

    private static String buyButton(Activity product) {
        Button b = (Button) product.findViewById(R.id.products_pay_now);
        // A mismatch is made visible in the string: an enabled 售罄 returns "售罄 (enabled true)" and
        // a disabled 抢购 returns "抢购 (enabled false)". The plain label only comes back when the
        // state fits.
        return b.getText() + (b.isEnabled() == "抢购".contentEquals(b.getText()) ? "" : " (enabled " + b.isEnabled() + ")");
    }

    /** The row (its clickview) of a list that shows the text. */
    static View rowOf(Activity a, String text) {
        View v = find(a.getWindow().getDecorView(), text);
        assertNotNull("no row shows " + text, v);
        // Climbs to the nearest ancestor with id clickview. The text must lie inside one, or the
        // climb leaves the view tree.
        while (v.getId() != R.id.clickview) {
            v = (View) v.getParent();
        }
        return v;
    }

    static View find(View v, String text) {
        // contentEquals compares whole texts, so "已售37件" does not match "37", and the texts' span
        // types do not matter.
        if (v instanceof TextView && text.contentEquals(((TextView) v).getText())) {
            return v;
        }
        if (v instanceof ViewGroup) {
            // Children are searched in order, so when several rows show the same text, the first
            // one in the layout wins.
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View f = find(((ViewGroup) v).getChildAt(i), text);
                if (f != null) {
                    return f;
                }
            }
        }
        // null when no TextView under v shows exactly the text; the callers turn that into a
        // failed assertion.
        return null;
    }
}
