package com.galnelix.carwash;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.galnelix.carwash.activity.CarBoutiqueActivityNew;
import com.galnelix.carwash.activity.CarBoutiqueBigImgActivity;
import com.galnelix.carwash.activity.CarBoutiqueGraphicDetail;
import com.galnelix.carwash.activity.CarBoutiqueFirstBuyActivity;
import com.galnelix.carwash.activity.CarBoutiqueListActivity;
import com.galnelix.carwash.activity.CarBoutiqueOrderDetailActivity;
import com.galnelix.carwash.activity.PaySuccessActivity;
import com.galnelix.carwash.activity.SelectDirectPayActivity;
import com.alipay.android.app.sdk.AliPay;
import com.galnelix.data.CommonDataInfo;

import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Jobs of the car boutique flash sales (精品闪购). */
@RunWith(RobolectricTestRunner.class)
public class BoutiqueJobsTest {

    @Before
    public void setUp() {
        TestEnv.reset();
    }

    /** I1: the list shows every flash sale with its prices and sold count; one not yet started counts down and can't be opened. */
    @Test
    public void i1BrowseFlashSales() {
        Activity list = TestEnv.open(CarBoutiqueListActivity.class, new Intent().putExtra("cityCode", "010"));
        TestEnv.waitForText(list, "真皮方向盘套");
        ListView rows = (ListView) list.findViewById(R.id.x_list);
        assertEquals(TestEnv.server().state.table("boutiques").size(), rows.getCount() - rows.getHeaderViewsCount() - rows.getFooterViewsCount());
        assertTrue(TestEnv.texts(list).contains("已售37件"));
        View soon = rowOf(list, "真皮方向盘套");
        assertEquals(View.VISIBLE, soon.findViewById(R.id.countdown_layout).getVisibility());
        assertEquals("1", ((TextView) soon.findViewById(R.id.tv_day)).getText().toString());
        assertTrue(((TextView) soon.findViewById(R.id.clock_time)).getText().toString().matches("\\d\\d:\\d\\d:\\d\\d"));
        assertFalse(soon.isEnabled());
        View open = rowOf(list, "车载空气净化器");
        assertEquals(View.GONE, open.findViewById(R.id.countdown_layout).getVisibility());
        TestEnv.waitFor("ela_page banners", () -> list.findViewById(R.id.view_pager_homepage).getVisibility() == View.VISIBLE);
        assertEquals(2, ((android.support.v4.view.ViewPager) list.findViewById(R.id.view_pager_homepage)).getAdapter().getCount());
        open.performClick();
        Activity product = TestEnv.follow(list);
        assertTrue(product instanceof CarBoutiqueActivityNew);
        TestEnv.waitForText(product, "负离子净化");
    }

    /** I2: a product's buy button follows its times, stock and the user's orders; big images and the graphic detail. */
    @Test
    public void i2ProductStates() {
        TestEnv.login("13900001302");
        assertEquals("抢购", buyButton(product("1")));
        assertEquals("未开启", buyButton(product("2")));
        assertEquals("已结束", buyButton(product("3")));
        assertEquals("售罄", buyButton(product("4")));
        Activity bought = product("1");
        bought.findViewById(R.id.imageView_products).performClick();
        Activity big = TestEnv.follow(bought);
        assertTrue(big instanceof CarBoutiqueBigImgActivity);
        bought.findViewById(R.id.graphic_detail).performClick();
        assertTrue(TestEnv.follow(bought) instanceof CarBoutiqueGraphicDetail);
        product("3").findViewById(R.id.graphic_detail).performClick();
        assertEquals("暂无图文消息", ShadowToast.getTextOfLatestToast());
    }

    /** I3: 抢购 → order form with the default address → 提交订单 → pay (balance + Alipay) → 支付成功 → 查看订单. */
    @Test
    public void i3BuyProduct() {
        Map<String, Object> user = TestEnv.login("13800000000");
        Activity product = product("1");
        product.findViewById(R.id.products_pay_now).performClick();
        Activity form = TestEnv.follow(product);
        assertTrue(form instanceof CarBoutiqueFirstBuyActivity);
        TestEnv.waitForText(form, "示例胡同12号");
        form.findViewById(R.id.submit_orders).performClick();
        Activity pay = next(form);
        assertTrue(pay instanceof SelectDirectPayActivity);
        Map<String, Object> order = TestEnv.server().state.where("consumes", "user_id", user.get("user_id")).get(0);
        assertEquals("init", order.get("state"));
        assertEquals("1", TestEnv.server().state.find("addresses", "id", order.get("address_id")).get("user_id"));
        TestEnv.waitForText(pay, "100.00");
        pay.findViewById(R.id.layout_one).performClick();
        pay.findViewById(R.id.layout_two).performClick();
        pay.findViewById(R.id.buy).performClick();
        AliPay.setNextResult("resultStatus={9000};memo={};result={}");
        ShadowDialog.getLatestDialog().findViewById(R.id.sure_text).performClick();
        Activity done = next(pay);
        assertTrue(done instanceof PaySuccessActivity);
        Map<String, Object> payment = TestEnv.server().state.table("payments").get(0);
        assertEquals("99.00", payment.get("amount"));
        TestEnv.call("side/payNotify", "trade_no", String.valueOf(payment.get("trade_no")), "status", "success");
        assertEquals("finished", order.get("state"));
        assertEquals("0.00", user.get("total_point"));
        assertEquals("38", TestEnv.server().state.find("boutiques", "id", "1").get("sell_out_num"));
        done.findViewById(R.id.button_oder).performClick();
        Activity detail = TestEnv.follow(done);
        assertTrue(detail instanceof CarBoutiqueOrderDetailActivity);
        TestEnv.waitForText(detail, String.valueOf(order.get("order_code")));
        TestEnv.waitForText(detail, "张三");
        assertEquals("待发货", ((Button) detail.findViewById(R.id.btn_boutique_oder_pay_recieve)).getText().toString());
        assertEquals("已购买", buyButton(product("1")));
    }

    /** The screen the activity starts once its request has come back. */
    private static Activity next(Activity from) {
        TestEnv.waitFor("a screen started from " + from.getClass().getSimpleName(), () -> shadowOf(from).peekNextStartedActivity() != null);
        return TestEnv.follow(from);
    }

    private static Activity product(String id) {
        Activity a = TestEnv.open(CarBoutiqueActivityNew.class, new Intent().putExtra("id", id).putExtra("cityCode", "010"));
        String name = String.valueOf(TestEnv.server().state.find("boutiques", "id", id).get("name"));
        TestEnv.waitForText(a, name);
        return a;
    }

    private static String buyButton(Activity product) {
        Button b = (Button) product.findViewById(R.id.products_pay_now);
        return b.getText() + (b.isEnabled() == "抢购".contentEquals(b.getText()) ? "" : " (enabled " + b.isEnabled() + ")");
    }

    /** The row (its clickview) of a list that shows the text. */
    private static View rowOf(Activity a, String text) {
        View v = find(a.getWindow().getDecorView(), text);
        assertNotNull("no row shows " + text, v);
        while (v.getId() != R.id.clickview) {
            v = (View) v.getParent();
        }
        return v;
    }

    private static View find(View v, String text) {
        if (v instanceof TextView && text.contentEquals(((TextView) v).getText())) {
            return v;
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View f = find(((ViewGroup) v).getChildAt(i), text);
                if (f != null) {
                    return f;
                }
            }
        }
        return null;
    }
}
