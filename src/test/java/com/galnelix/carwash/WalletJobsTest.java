package com.galnelix.carwash;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.widget.ListView;

import com.galnelix.carwash.activity.MyBillActivity;
import com.galnelix.carwash.activity.ScoreKnowActivity;
import com.galnelix.carwash.newFrame.MainActivityNew;
import com.galnelix.data.CommonDataInfo;

import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Jobs of the wallet: balance, bills, recharges, gifts, points. */
@RunWith(RobolectricTestRunner.class)
public class WalletJobsTest {
    private static final String SEED_PHONE = "13800000000";

    @Before
    public void setUp() {
        TestEnv.reset();
    }

    /** F1: 我的 shows the balance and points from the server; 我的账单 lists the history newest first, ten a page. */
    @Test
    public void f1BalanceAndBillHistory() {
        TestEnv.login("13900000011");
        String token = String.valueOf(TestEnv.server().state.find("users", "phone_number", SEED_PHONE).get("token"));
        for (int i = 1; i <= 11; i++) {
            ok(TestEnv.call("point/gift", "token", token, "phone_number", "13900000011", "point", "1", "pay_password", "123456"));
        }
        paid(ok(TestEnv.call("pay/getAlipayOrder", "token", token, "price", "30")).getString("trade_no"));
        TestEnv.login(SEED_PHONE);

        Activity main = TestEnv.open(MainActivityNew.class, null);
        main.findViewById(R.id.bottombar_content3).performClick();
        TestEnv.waitForText(main, "余额:129.00元");
        assertTrue(TestEnv.texts(main).contains("积分:20"));

        main.findViewById(R.id.my_bill_view).performClick();
        Activity bills = TestEnv.follow(main);
        assertTrue(bills instanceof MyBillActivity);
        ListView list = (ListView) bills.findViewById(R.id.x_list);
        TestEnv.waitFor("first page", () -> list.getAdapter().getCount() == 1 + 10 + 1);
        TestEnv.waitForText(bills, "首次充值奖励");
        assertTrue(TestEnv.texts(bills).contains("首次充值奖励 | 查看 | +10.00 | "));
        assertTrue(TestEnv.texts(bills).contains("赠送给13900000011 | 查看 | -1.00 | "));
        list.setSelection(list.getCount() - 1);
        TestEnv.idle();
        clickText(bills, "查看更多");
        TestEnv.waitFor("second page", () -> list.getAdapter().getCount() == 1 + 13 + 1);
        assertTrue(!TestEnv.texts(bills).contains("查看更多"));
    }

    /** F7: 了解积分 from 我的. */
    @Test
    public void f7HowPointsWork() {
        TestEnv.login(SEED_PHONE);
        Activity main = TestEnv.open(MainActivityNew.class, null);
        main.findViewById(R.id.bottombar_content3).performClick();
        TestEnv.idle();
        main.findViewById(R.id.textView_know_score).performClick();
        Activity know = TestEnv.follow(main);
        assertTrue(know instanceof ScoreKnowActivity);
        TestEnv.waitForText(know, "了解积分");
        assertTrue(TestEnv.texts(know).contains("积分"));
    }

    private static CommonDataInfo ok(String reply) {
        CommonDataInfo r = new CommonDataInfo(reply);
        assertEquals(reply, "200", r.getString("result_code"));
        return new CommonDataInfo(r.getHashMapByKey("info"));
    }

    /** The payment side reports the payment as made. */
    private static void paid(String tradeNo) {
        ok(TestEnv.call("side/payNotify", "trade_no", tradeNo, "status", "success"));
    }

    private static void clickText(Activity a, String text) {
        View v = find(a.getWindow().getDecorView(), text);
        assertTrue("no \"" + text + "\" on " + TestEnv.texts(a), v != null);
        v.performClick();
    }

    private static View find(View v, String text) {
        if (v.getVisibility() != View.VISIBLE) {
            return null;
        }
        if (v instanceof android.widget.TextView && text.equals(((android.widget.TextView) v).getText().toString())) {
            return v;
        }
        if (v instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) {
                View f = find(((android.view.ViewGroup) v).getChildAt(i), text);
                if (f != null) {
                    return f;
                }
            }
        }
        return null;
    }
}
