package com.galnelix.carwash;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;

import com.galnelix.carwash.activity.TodayPreferentialDetailsActivity;
import com.galnelix.data.CommonDataInfo;

import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Jobs G1-G9 (offers, coupons, service orders) and H1-H2 (store featured services). */
@RunWith(RobolectricTestRunner.class)
public class OfferJobsTest {

    @Before
    public void setUp() {
        TestEnv.reset();
    }

    /** G1: an offer's detail shows its title, store, price and the comments other buyers left. */
    @Test
    public void g1ViewAnOffer() {
        Map<String, Object> other = TestEnv.login("13900000001");
        String token = String.valueOf(other.get("token"));
        other.put("total_point", "100.00");
        String id = new CommonDataInfo(TestEnv.call("buy/payNew", "token", token, "source_type", "2", "id", "1", "amount", "1",
                "pay_type", "meiche_balance")).getHashMapByKey("info").get("user_coupon_order_id").toString();
        TestEnv.call("coupon/immediateUsed", "token", token, "coupon_id", id);
        TestEnv.call("trading_center/comment", "token", token, "id", id, "source_type", "2", "star", "8", "comment", "划算，洗得干净");

        Activity detail = TestEnv.open(TodayPreferentialDetailsActivity.class,
                new Intent().putExtra("id", "1").putExtra("titleFlag", true));
        TestEnv.waitForText(detail, "划算，洗得干净");
        String shown = TestEnv.texts(detail);
        assertTrue(shown, shown.contains("特惠详情") && shown.contains("精洗套餐特惠") && shown.contains("天安门东洗车行") && shown.contains("39元"));
    }
}
