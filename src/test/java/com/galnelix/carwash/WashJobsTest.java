package com.galnelix.carwash;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;

import com.galnelix.app.ZwyContextKeeper;
import com.galnelix.carwash.activity.BespeakActivity;
import com.galnelix.data.CommonDataInfo;
import com.galnelix.data.ZwyPreferenceManager;
import com.galnelix.decode.DateFormatManager;

import java.util.Map;

import org.json.JSONObject;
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

    @Before
    public void setUp() {
        TestEnv.reset();
    }

    /** E1: the seed user books tomorrow's first slot at store 1: success panel with the prices, the first-booking reward, the reminder. */
    @Test
    public void e1BookAWash() throws Exception {
        seedLogin();
        Activity a = openBespeak("1");
        String slot = book(a);
        Map<String, Object> o = TestEnv.server().state.find("orders", "user_id", "1");
        assertEquals(slot, o.get("from_time"));
        assertEquals("京A12345", o.get("plate_number"));
        assertEquals("init", o.get("status"));
        assertEquals("105.00", TestEnv.server().state.find("users", "user_id", "1").get("total_point"));
        assertEquals("预约成功，请准时前往", ShadowToast.getTextOfLatestToast());
        assertTrue(texts(ShadowDialog.getLatestDialog()).contains("恭喜您，首次预约获得奖励5.00元"));
        assertTrue(TestEnv.texts(a).contains(o.get("actual_price") + "元"));
        assertTrue(((CheckBox) a.findViewById(R.id.notification_checkbox1)).isChecked());
        assertEquals(DateFormatManager.dateFormat2.parse(slot).getTime(), ZwyPreferenceManager.getStartTime());
    }

    private static Map<String, Object> seedLogin() throws Exception {
        Map<String, Object> u = TestEnv.login("13800000000");
        JSONObject set = new JSONObject(new CommonDataInfo(TestEnv.call("user/setSetting")).getString("info"));
        ZwyContextKeeper.getInstance().getSharedPreferences("config", 0).edit()
                .putString("sevenday_active", set.getString("sevenday_active"))
                .putString("picc_active_1", set.getString("picc_active_1")).commit();
        return u;
    }

    /** Opens the booking screen with the extras the store detail gives it. */
    private static BespeakActivity openBespeak(String storeId) {
        Map<String, Object> s = TestEnv.server().state.find("stores", "store_id", storeId);
        return TestEnv.open(BespeakActivity.class, new Intent().putExtra("store_name", String.valueOf(s.get("name"))).putExtra("store_id", storeId)
                .putExtra("address", String.valueOf(s.get("address"))).putExtra("lat", String.valueOf(s.get("lat")))
                .putExtra("lng", String.valueOf(s.get("lng"))));
    }

    /** Picks tomorrow's first slot in the time dialog and books; returns the slot's from_time. */
    private static String book(Activity a) {
        Button book = a.findViewById(R.id.bespeak_button);
        TestEnv.waitFor("a car and a slot", book::isEnabled);
        a.findViewById(R.id.time_select_view).performClick();
        Dialog d = ShadowDialog.getLatestDialog();
        WheelView day = d.findViewById(R.id.day_wheel_view);
        day.setCurrentItem(1); // 明天 (the only day when no slot is left today)
        d.findViewById(R.id.sure_text).performClick();
        TestEnv.waitForText(a, "明天");
        String slot = new java.text.SimpleDateFormat("yyyy-MM-dd").format(new java.util.Date(System.currentTimeMillis() + 86400000L))
                + " " + ((TextView) a.findViewById(R.id.time_text)).getText().toString().substring(0, 5) + ":00";
        book.performClick();
        TestEnv.waitFor("the booking", () -> a.findViewById(R.id.bespeak_ok_view).getVisibility() == View.VISIBLE);
        return slot;
    }

    /** Every text a dialog shows. */
    private static String texts(Dialog d) {
        StringBuilder out = new StringBuilder();
        collect(d.getWindow().getDecorView(), out);
        return out.toString();
    }

    private static void collect(View v, StringBuilder out) {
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
