package com.galnelix.carwash;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.widget.ListView;

import com.galnelix.carwash.activity.CarWashDetailNewActivity;
import com.galnelix.carwash.activity.MyPreferentialActivity;
import com.galnelix.carwash.activity.PreferentialActivity;
import com.galnelix.carwash.activity.StoreListActivity;
import com.galnelix.carwash.activity.StoreTpyeListActivity;

import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Jobs of the older screens that nothing in the current navigation starts (M1-M3) and the old frame. */
@RunWith(RobolectricTestRunner.class)
public class OldScreensTest {

    @Before
    public void setUp() {
        TestEnv.reset();
    }

    /** The row of a list at a data position (after the list's header rows), laid out and clicked. */
    static void clickRow(Activity screen, ListView list, int position, int clickId) {
        TestEnv.waitFor("row " + position, () -> list.getAdapter() != null && list.getAdapter().getCount() > list.getHeaderViewsCount() + position);
        android.view.View row = list.getAdapter().getView(list.getHeaderViewsCount() + position, null, list);
        (clickId == 0 ? row : row.findViewById(clickId)).performClick();
        TestEnv.idle();
    }

    /** M1: 美容装饰 lists its categories; a category lists its stores; a store opens its detail. */
    @Test
    public void m1StoresByServiceCategory() {
        Intent intent = new Intent().putExtra("title", "美容装饰").putExtra("parent_id", "4");
        StoreTpyeListActivity types = TestEnv.open(StoreTpyeListActivity.class, intent);
        Map<String, Object> cate = TestEnv.server().state.where("cates", "parent_id", "4").get(0);
        TestEnv.waitForText(types, String.valueOf(cate.get("name")));
        clickRow(types, (ListView) types.findViewById(R.id.x_list), 0, R.id.btn_item);

        Activity stores = TestEnv.follow(types);
        assertTrue(stores instanceof StoreListActivity);
        Map<String, Object> store = null;
        for (Map<String, Object> s : TestEnv.server().state.table("stores")) {
            if (("," + s.get("cate_ids") + ",").contains("," + cate.get("id") + ",")) {
                store = s;
                break;
            }
        }
        TestEnv.waitForText(stores, String.valueOf(store.get("name")));
        clickRow(stores, (ListView) stores.findViewById(R.id.x_list), 0, R.id.click_view_ambi);

        Activity detail = TestEnv.follow(stores);
        assertTrue(detail instanceof CarWashDetailNewActivity);
        TestEnv.waitForText(detail, String.valueOf(store.get("address")));
        assertEquals(cate.get("id"), detail.getIntent().getStringExtra("cate_id"));
    }

    /** M3: the old coupon list shows a bought coupon with its code; a tap opens the coupon with the code. */
    @Test
    public void m3OldCouponList() {
        Map<String, Object> user = TestEnv.login("13800000000");
        TestEnv.call("coupon/buy", "token", String.valueOf(user.get("token")), "coupon_id", "1", "number", "1", "pay_password", "123456");
        String code = String.valueOf(TestEnv.server().state.where("user_coupons", "user_id", user.get("user_id")).get(0).get("code"));

        MyPreferentialActivity list = TestEnv.open(MyPreferentialActivity.class, null);
        TestEnv.waitForText(list, "验证码:" + code);
        clickRow(list, (ListView) list.findViewById(R.id.x_list), 0, R.id.click_view);

        Activity coupon = TestEnv.follow(list);
        assertTrue(coupon instanceof PreferentialActivity);
        TestEnv.waitForText(coupon, "洗车立减10元券");
        assertTrue(TestEnv.texts(coupon).contains(code));
    }
}
