package com.galnelix.carwash;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.galnelix.carwash.activity.NeedsDetailActivity;
import com.galnelix.carwash.activity.PublishNeedsDetailActivity;
import com.galnelix.carwash.activity.PublishNeedsImageActivity;
import com.galnelix.carwash.activity.PublishNeedsSucessActivity;
import com.galnelix.carwash.activity.ZwyCameraActicity;
import com.galnelix.data.CommonDataInfo;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;

import kankan.wheel.widget.WheelView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

/** Jobs K1-K10: 4S repair bidding. */
@RunWith(RobolectricTestRunner.class)
public class BiddingJobsTest {

    @Before
    public void setUp() {
        TestEnv.reset();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    }

    /** K1: car, insurer, city and date picked, a photo from the album, published; the server holds the need with its photo. */
    @Test
    public void k1PublishNeedWithPhoto() throws Exception {
        TestEnv.login("13800000000");
        PublishNeedsDetailActivity detail = TestEnv.open(PublishNeedsDetailActivity.class, publishIntent());

        detail.findViewById(R.id.btn_select_car).performClick();
        Activity cars = TestEnv.follow(detail);
        TestEnv.waitForText(cars, "京A12345");
        clickText(cars, "京A12345");
        returnResult(detail, cars);

        detail.findViewById(R.id.btn_select_insurance).performClick();
        Activity insurers = TestEnv.follow(detail);
        TestEnv.waitForText(insurers, "平安保险");
        ListView list = insurers.findViewById(R.id.x_list);
        list.performItemClick(null, 2, 0);
        insurers.findViewById(R.id.title_right_text).performClick();
        returnResult(detail, insurers);

        detail.findViewById(R.id.btn_select_city).performClick();
        Activity cities = TestEnv.follow(detail);
        TestEnv.waitForText(cities, "天津市");
        clickText(cities, "北京市");
        returnResult(detail, cities);

        detail.findViewById(R.id.btn_select_date).performClick();
        Dialog date = ShadowDialog.getLatestDialog();
        ((WheelView) date.findViewById(R.id.wheel)).setCurrentItem(3);
        date.findViewById(R.id.btn_confirm).performClick();
        ((EditText) detail.findViewById(R.id.txt_remark)).setText("左前门刮伤");
        TestEnv.waitForText(detail, "速腾(");
        assertTrue(TestEnv.texts(detail).contains("平安保险"));

        detail.findViewById(R.id.title_right_text).performClick();
        TestEnv.waitFor("the photo step", () -> shadowOf(detail).peekNextStartedActivity() != null);
        ActivityController<PublishNeedsImageActivity> photos = openController(PublishNeedsImageActivity.class,
                shadowOf(detail).getNextStartedActivity());
        PublishNeedsImageActivity image = photos.get();
        addAlbumPhoto(photos, photoFile("dent"));
        image.findViewById(R.id.title_right_text).performClick();
        TestEnv.waitFor("published", () -> "发布成功".equals(ShadowToast.getTextOfLatestToast()));

        List<Map<String, Object>> needs = TestEnv.server().state.table("biddings");
        assertEquals(1, needs.size());
        Map<String, Object> need = needs.get(0);
        assertEquals("速腾", need.get("car_brand"));
        assertEquals("平安保险", need.get("insurer_name"));
        assertEquals("北京市", need.get("city"));
        assertEquals("左前门刮伤", need.get("msg_left"));
        assertEquals(1, ((List<?>) need.get("imgs")).size());

        Activity done = TestEnv.follow(image);
        assertTrue(done instanceof PublishNeedsSucessActivity);
        done.findViewById(R.id.btn_needs).performClick();
        Activity shown = TestEnv.follow(done);
        assertTrue(shown instanceof NeedsDetailActivity);
        TestEnv.waitForText(shown, "订单号：" + need.get("order_id"));
        assertTrue(TestEnv.texts(shown).contains("左前门刮伤"));
    }

    // ---- helpers ----

    /** The intent the old home builds for the publish screen: the location fix. */
    private static Intent publishIntent() {
        return new Intent().putExtra("lat", 39.9087).putExtra("lng", 116.3975).putExtra("district", "东城区示例路8号")
                .putExtra("city", "北京市").putExtra("cityCode", "010");
    }

    private static <T extends Activity> ActivityController<T> openController(Class<T> screen, Intent intent) {
        ActivityController<T> c = Robolectric.buildActivity(screen, intent.setClass(RuntimeEnvironment.getApplication(), screen)).setup();
        TestEnv.idle();
        return c;
    }

    /** Hands a finished screen's result back to the screen that started it for a result. */
    private static void returnResult(Activity caller, Activity child) {
        assertTrue(child.getClass().getSimpleName() + " finished", child.isFinishing());
        Intent request = child.getIntent();
        shadowOf(caller).receiveResult(request, shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
        TestEnv.idle();
    }

    /** Clicks the view that shows the text (or its clickable parent). */
    private static void clickText(Activity a, String text) {
        View v = findText(a.getWindow().getDecorView(), text);
        assertTrue("no \"" + text + "\" on " + a.getClass().getSimpleName(), v != null);
        while (!v.hasOnClickListeners() && v.getParent() instanceof View) {
            v = (View) v.getParent();
        }
        v.performClick();
        TestEnv.idle();
    }

    private static View findText(View v, String text) {
        if (v instanceof android.widget.TextView && text.equals(((android.widget.TextView) v).getText().toString())) {
            return v;
        }
        if (v instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) {
                View found = findText(((android.view.ViewGroup) v).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** A small picture file, as the album hands it out. */
    private static File photoFile(String name) throws Exception {
        File f = File.createTempFile(name, ".png");
        f.deleteOnExit();
        Files.write(f.toPath(), new byte[] {(byte) 0x89, 'P', 'N', 'G', 13, 10, 26, 10});
        return f;
    }

    /** Add → 相册 → the album (a device) returns the file → back on the photo screen. */
    private static void addAlbumPhoto(ActivityController<PublishNeedsImageActivity> photos, File file) {
        PublishNeedsImageActivity image = photos.get();
        image.findViewById(R.id.btn_add).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.select_from_album).performClick();
        photos.pause();
        ActivityController<ZwyCameraActicity> camera = openController(ZwyCameraActicity.class, shadowOf(image).getNextStartedActivity());
        Intent pick = shadowOf(camera.get()).getNextStartedActivity();
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        shadowOf(camera.get()).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
        assertTrue(camera.get().isFinishing());
        photos.resume();
        TestEnv.idle();
    }
}
