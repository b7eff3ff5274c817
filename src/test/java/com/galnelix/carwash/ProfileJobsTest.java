/*
 * Drives the profile screens end to end under Robolectric against the local BackendServer, one
 * scenario per test: changing the profile photo, adding, editing and removing cars, and reading
 * system and bidding messages. Before each test, TestEnv.reset puts the server back to its seed
 * and clears the app's singletons. Each test then logs a seeded user in, opens screens and clicks
 * their views. It uses TestEnv.waitFor to pump the main looper while the app's requests run on
 * other threads. Outcomes are checked through toasts, on-screen texts and the server's state
 * tables. Screens started for a result are opened by hand, and their results are passed back with
 * receiveResult.
 */
package com.galnelix.carwash;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import cn.jpush.android.api.JPushInterface;

import com.galnelix.carwash.activity.AddCarActivity;
import com.galnelix.carwash.activity.My4SMessageListActivity;
import com.galnelix.carwash.activity.MyCarActivity;
import com.galnelix.carwash.activity.MyMessageActivity;
import com.galnelix.carwash.activity.NeedsDetailActivity;
import com.galnelix.carwash.activity.MySystemMessageActivity;
import com.galnelix.carwash.activity.SelectCarModelActivity;
import com.galnelix.carwash.activity.SelectInsuranceActivity;
import com.galnelix.carwash.newFrame.MainActivityNew;
import com.galnelix.data.CommonDataInfo;
import com.galnelix.data.NetDataManager;
import com.galnelix.db.DBManager;
import com.galnelix.net.ZwyDefine;
import com.galnelix.view.SideBar;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;

import me.maxwin.view.XListView;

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

import server.BackendServer;

/** Jobs B1-B5: profile photo, cars, system and bidding messages. */
@RunWith(RobolectricTestRunner.class)
public class ProfileJobsTest {
    /**
     * The server returned by TestEnv.reset; tests read its state tables to see what the app sent,
     * and change them to alter data behind the app's back.
     */
    private BackendServer server;

    /**
     * Runs before every test, so seed data, cleared singletons and the mounted storage state never
     * carry over from an earlier test.
     */
    @Before
    public void setUp() {
        // Waits for earlier requests to settle, reseeds the server and recreates the app's tables
        // before this test touches anything.
        server = TestEnv.reset();
        // Code that checks Environment.getExternalStorageState now sees MEDIA_MOUNTED; the photo
        // tests use head.jpg and head.png under the external storage directory.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    }

    /** B1: 我的 → avatar → album → crop → upload; on a later visit without the file it comes back from the server. */
    @Test
    public void b1ChangeProfilePhoto() throws Exception {
        // The test reads this map's "img" after the upload to see the address the server stored.
        Map<String, Object> user = TestEnv.login("13912345678");
        Activity main = mine();
        // Tapping the header opens the source picker, which is then the latest dialog.
        click(main, R.id.imageView_header);
        Dialog picker = ShadowDialog.getLatestDialog();
        picker.findViewById(R.id.select_from_album).performClick();
        // getNextStartedActivityForResult takes the pending request off the queue, so the next
        // call returns the crop request instead.
        Intent pick = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        // The album image is fetched from the server into the cache dir, so the picked Uri points
        // at a real file.
        File photo = new File(main.getCacheDir(), "album.png");
        try (InputStream in = new URL(server.url() + "img/album.png").openStream()) {
            Files.copy(in, photo.toPath());
        }
        // Delivers the pick to main's onActivityResult as the system would; the app answers by
        // asking to crop that same Uri.
        shadowOf(main).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
        Intent crop = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals("com.android.camera.action.CROP", crop.getAction());
        assertEquals(Uri.fromFile(photo), crop.getData());
        // A crop answers with a bitmap in the "data" extra; here it is a blank 64x64 image.
        shadowOf(main).receiveResult(crop, Activity.RESULT_OK,
                new Intent().putExtra("data", Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888)));
        // The upload runs on another thread, so the test polls for the success toast while idling
        // the looper every 10 ms, for at most 10 s.
        TestEnv.waitFor("the upload", () -> "添加头像成功~".equals(ShadowToast.getTextOfLatestToast()));
        String url = String.valueOf(user.get("img"));
        assertTrue(url, url.startsWith(server.url()));
        // head.jpg must exist after the upload, and it is deleted here. The check after the next
        // visit can then only pass if the file is written again from the server's copy.
        File head = new File(Environment.getExternalStorageDirectory(), "head.jpg");
        // delete returns false when the file is absent, which fails the test.
        assertTrue(head.delete());
        // A second visit to 我的 finds no local head.jpg, so the photo has to come back from the
        // server address.
        mine();
        TestEnv.waitFor("the photo back from the server", head::exists);
    }

    /** B1: the camera writes its shot where it was asked to and returns no data; the crop takes that file. */
    @Test
    public void b1PhotoFromCamera() throws Exception {
        Map<String, Object> user = TestEnv.login("13912345678");
        // Registers MediaScanner under the "media" authority, so calls made to the media provider
        // during the capture get an answer instead of failing.
        Robolectric.setupContentProvider(MediaScanner.class, "media");
        Activity main = mine();
        click(main, R.id.imageView_header);
        ShadowDialog.getLatestDialog().findViewById(R.id.select_from_photo).performClick();
        Intent shoot = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, shoot.getAction());
        // The app must hand the camera a file to write to; the test then plays the camera and
        // writes there itself.
        Uri output = shoot.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // Only the path is compared, so the Uri's scheme does not matter here.
        assertEquals(new File(Environment.getExternalStorageDirectory(), "head.png").getPath(), output.getPath());
        try (InputStream in = new URL(server.url() + "img/shot.png").openStream()) {
            // REPLACE_EXISTING overwrites a head.png that is already there instead of throwing
            // FileAlreadyExistsException.
            Files.copy(in, new File(output.getPath()).toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
        }
        // Null data is what a camera returns after writing to EXTRA_OUTPUT; the crop must
        // therefore take the output Uri, which is checked next.
        shadowOf(main).receiveResult(shoot, Activity.RESULT_OK, null);
        Intent crop = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(output, crop.getData());
        shadowOf(main).receiveResult(crop, Activity.RESULT_OK,
                new Intent().putExtra("data", Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888)));
        TestEnv.waitFor("the upload", () -> "添加头像成功~".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(String.valueOf(user.get("img")).startsWith(server.url()));
    }

    /** B2: 我的 → 我的车库 → add: brand by the A-Z bar, model, size and insurer. */
    @Test
    public void b2AddCar() {
        Map<String, Object> user = TestEnv.login("13912345678");
        Activity main = mine();
        click(main, R.id.my_car_view);
        // follow opens the activity the garage button started, with the intent it was given.
        Activity garage = TestEnv.follow(main);
        assertTrue(garage instanceof MyCarActivity);
        // This user has no car, so the garage ends on its no-car layout once the car list has
        // loaded.
        TestEnv.waitFor("the empty garage", () -> garage.findViewById(R.id.nocar_add_car_layout).getVisibility() == View.VISIBLE);
        click(garage, R.id.nocar_add_car);
        Activity brands = TestEnv.follow(garage);
        ListView list = (ListView) brands.findViewById(R.id.list);
        // Any child row means the brand list has arrived from the server.
        TestEnv.waitFor("the brands", () -> list.getChildCount() > 0);
        // Touching D scrolls the brand list so that its first visible row is 大众; touching "All"
        // brings back the top, where 宝马 is the second row.
        touchLetter(brands.findViewById(R.id.sidrbar), "D");
        assertEquals("大众", ((TextView) list.getChildAt(0).findViewById(R.id.model_name)).getText().toString());
        touchLetter(brands.findViewById(R.id.sidrbar), "All");
        assertEquals("宝马", ((TextView) list.getChildAt(1).findViewById(R.id.model_name)).getText().toString());
        // click_view opens the model list in the same activity rather than starting a new screen.
        list.getChildAt(1).findViewById(R.id.click_view).performClick();
        ListView models = (ListView) brands.findViewById(R.id.child_list);
        // 宝马 has three models, and the third is 宝马X5.
        TestEnv.waitFor("the models", () -> models.getChildCount() == 3);
        assertEquals("宝马X5", ((TextView) models.getChildAt(2).findViewById(R.id.model_name)).getText().toString());
        models.getChildAt(2).findViewById(R.id.click_view).performClick();
        // Picking a model starts the add-car screen, which shows the model name.
        Activity add = TestEnv.follow(brands);
        assertEquals("宝马X5", ((TextView) add.findViewById(R.id.select_car_model_text)).getText().toString());
        // The plate is typed in lower case, yet the server row is looked up as 沪B67890, so the app
        // upper-cases it before sending.
        type(add, R.id.car_number_edit, "沪b67890");
        // model_2 is stored as cate "suv", as asserted at the end; model_3 gives "seven" in
        // b3EditAndRemoveCar.
        click(add, R.id.model_2);
        click(add, R.id.btn_select_insurance);
        Intent pick = shadowOf(add).getNextStartedActivityForResult().intent;
        // Robolectric does not launch the insurer screen itself, so the test opens it with the
        // very intent that asked for a result.
        Activity insurers = TestEnv.open(SelectInsuranceActivity.class, pick);
        XListView rows = (XListView) insurers.findViewById(R.id.x_list);
        // The adapter count also includes the header views and one footer, so the count has to
        // exceed headers + 1 before the rows are there.
        TestEnv.waitFor("the insurers", () -> rows.getAdapter().getCount() > rows.getHeaderViewsCount() + 1);
        // The test expects the row at this position to be 平安保险.
        rows.performItemClick(null, rows.getHeaderViewsCount() + 1, 0);
        // Confirming with the title's right text sets the result and finishes the insurer screen.
        click(insurers, R.id.title_right_text);
        // The result code and intent are passed back by hand, because the two activities are not
        // linked under Robolectric.
        shadowOf(add).receiveResult(pick, shadowOf(insurers).getResultCode(), shadowOf(insurers).getResultIntent());
        assertEquals("平安保险", ((TextView) add.findViewById(R.id.txt_select_insurance)).getText().toString());
        click(add, R.id.add_button);
        // The screen finishes itself only after the server has accepted the car.
        TestEnv.waitFor("the new car", add::isFinishing);
        assertEquals("添加成功", ShadowToast.getTextOfLatestToast());
        Map<String, Object> car = server.state.find("cars", "plate_number", "沪B67890");
        assertEquals(user.get("user_id"), car.get("user_id"));
        // 203 is the brand id of 宝马X5, the same id the offline test reads from the cache.
        assertEquals("203", car.get("brand_id"));
        assertEquals("suv", car.get("cate"));
        assertEquals("平安保险", car.get("insurers_name"));
    }

    /** B2: a malformed plate number is refused on the phone; one the user already has, by the server. */
    @Test
    public void b2PlateNumberRules() {
        TestEnv.login("13800000000");
        // Opened directly with brand extras, which skips the brand and model pickers.
        Activity add = TestEnv.open(AddCarActivity.class, new Intent().putExtra("brand_id", "502").putExtra("brand", "速腾"));
        // No letter follows the province character, so the phone refuses the plate; the toast is
        // checked without waiting because no request is made.
        type(add, R.id.car_number_edit, "京12345");
        click(add, R.id.add_button);
        assertEquals("车牌号格式不正确，请重新输入", ShadowToast.getTextOfLatestToast());
        // This form passes the phone's check, but this user already has 京A12345, so the server
        // refuses it as a duplicate.
        type(add, R.id.car_number_edit, "京a12345");
        click(add, R.id.add_button);
        TestEnv.waitFor("the answer", () -> "该车牌号已添加".equals(ShadowToast.getTextOfLatestToast()));
        // The table still holds only the seeded car.
        assertEquals(1, server.state.table("cars").size());
    }

    /** B2: brands and models, once loaded, come from the SQLite cache when the server can't be reached. */
    @Test
    public void b2BrandsFromTheCacheWhenOffline() {
        TestEnv.login("13912345678");
        // This first visit loads the brands from the server and fills the SQLite cache.
        Activity first = TestEnv.open(SelectCarModelActivity.class, null);
        TestEnv.waitFor("the brands", () -> ((ListView) first.findViewById(R.id.list)).getChildCount() > 0);
        int models = 0;
        // The expected cache size comes from the server's seed: each brand's "child" list counts
        // its models.
        for (Map<String, Object> brand : server.state.table("car_brands")) {
            models += ((List<?>) brand.get("child")).size();
        }
        // The lambda below can capture only effectively final locals, so the running total is
        // copied into all.
        int all = models;
        int makes = server.state.table("car_brands").size();
        // Waits until both cache tables hold exactly the seeded brands and models before the
        // server is cut off.
        TestEnv.waitFor("the cache", () -> rows("brand") == makes && rows("brand_child") == all);
        String host = ZwyDefine.OFFICIAL_HOST;
        // Pointing the host at port 9 on loopback makes the app's requests miss BackendServer. The
        // field is static, so the finally block restores it for later tests.
        ZwyDefine.OFFICIAL_HOST = "http://127.0.0.1:9/";
        try {
            Activity brands = TestEnv.open(SelectCarModelActivity.class, null);
            ListView list = (ListView) brands.findViewById(R.id.list);
            TestEnv.waitFor("the cached brands", () -> list.getChildCount() > 1);
            assertEquals("宝马", ((TextView) list.getChildAt(1).findViewById(R.id.model_name)).getText().toString());
            list.getChildAt(1).findViewById(R.id.click_view).performClick();
            ListView children = (ListView) brands.findViewById(R.id.child_list);
            TestEnv.waitFor("the cached models", () -> children.getChildCount() == 3);
            children.getChildAt(2).findViewById(R.id.click_view).performClick();
            // Only the started intent is checked; the add-car screen is not opened.
            Intent add = shadowOf(brands).getNextStartedActivity();
            assertEquals("203", add.getStringExtra("brand_id"));
            assertEquals("宝马X5", add.getStringExtra("brand"));
        } finally {
            ZwyDefine.OFFICIAL_HOST = host;
        }
    }

    /** B3: a garage row opens 修改爱车; the changed car shows on return; the delete dialog removes it. */
    @Test
    public void b3EditAndRemoveCar() {
        TestEnv.login("13800000000");
        // The controller is kept, so pause and resume can later play the return from the edit
        // screen.
        ActivityController<MyCarActivity> c = Robolectric.buildActivity(MyCarActivity.class).setup();
        Activity garage = c.get();
        ListView list = (ListView) garage.findViewById(R.id.list);
        TestEnv.waitFor("the car", () -> list.getChildCount() == 1);
        list.getChildAt(0).findViewById(R.id.car_text).performClick();
        Activity edit = TestEnv.follow(garage);
        // The title 修改爱车 shows the add-car form opened in edit mode for this car.
        TestEnv.waitForText(edit, "修改爱车");
        assertEquals("京A12345", ((TextView) edit.findViewById(R.id.car_number_edit)).getText().toString());
        type(edit, R.id.car_number_edit, "京B54321");
        // model_3 is stored as cate "seven".
        click(edit, R.id.model_3);
        click(edit, R.id.add_button);
        TestEnv.waitFor("the change", edit::isFinishing);
        assertEquals("修改成功", ShadowToast.getTextOfLatestToast());
        Map<String, Object> car = server.state.find("cars", "car_id", "1");
        assertEquals("京B54321", car.get("plate_number"));
        assertEquals("seven", car.get("cate"));
        // Pausing and resuming plays the return to the garage, which then shows the changed plate.
        c.pause().resume();
        TestEnv.waitForText(garage, "京B54321");
        // img_select opens the delete dialog, and sure_btn_delete confirms the removal.
        list.getChildAt(0).findViewById(R.id.img_select).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.sure_btn_delete).performClick();
        TestEnv.waitFor("the empty garage", () -> garage.findViewById(R.id.nocar_add_car_layout).getVisibility() == View.VISIBLE);
        assertEquals(0, server.state.table("cars").size());
    }

    /** B3: a car removed elsewhere leaves the garage when 修改爱车 returns without a change. */
    @Test
    public void b3CarRemovedElsewhereLeavesTheGarage() {
        TestEnv.login("13800000000");
        ActivityController<MyCarActivity> c = Robolectric.buildActivity(MyCarActivity.class).setup();
        ListView list = (ListView) c.get().findViewById(R.id.list);
        TestEnv.waitFor("the car", () -> list.getChildCount() == 1);
        list.getChildAt(0).findViewById(R.id.car_text).performClick();
        // The edit screen closes without a change, then the car is removed on the server alone; on
        // resume the garage reloads and empties.
        TestEnv.follow(c.get()).finish();
        server.state.table("cars").clear();
        c.pause().resume();
        TestEnv.waitFor("the empty garage", () -> c.get().findViewById(R.id.nocar_add_car_layout).getVisibility() == View.VISIBLE);
        assertEquals(0, list.getAdapter().getCount());
    }

    /** B4: a pushed "user_message" puts the red dot on 我的; its notification opens the system messages, paged. */
    @Test
    public void b4ReadSystemMessages() {
        Map<String, Object> user = TestEnv.login("13800000000");
        for (int i = 1; i <= 11; i++) {
            TestEnv.call("side/sendMessage", "phone_number", "13800000000", "message", "消息" + i);
        }
        Activity main = mine();
        View dot = main.findViewById(R.id.img_new_message);
        // The dot stays hidden until a push arrives.
        assertEquals(View.INVISIBLE, dot.getVisibility());
        // the push as JPush hands it to the app: its notification arrives, then the user opens it
        Intent push = new Intent().putExtra(JPushInterface.EXTRA_EXTRA,
                "{\"action_type\":\"user_message\",\"action\":\"{\\\"message\\\":\\\"消息11\\\",\\\"name\\\":\\\"系统消息\\\"}\"}")
                .addCategory(main.getPackageName()).setPackage(main.getPackageName());
        // The category and package are the app's own, so the app's receiver gets the broadcast;
        // receiving the notification lights the dot.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(push).setAction(JPushInterface.ACTION_NOTIFICATION_RECEIVED));
        TestEnv.idle();
        assertEquals(View.VISIBLE, dot.getVisibility());
        // Opening the notification makes the app start its main screen from the application
        // context. The test takes that start from the application's shadow and opens it, and the
        // main screen then goes on to the system messages.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(push).setAction(JPushInterface.ACTION_NOTIFICATION_OPENED));
        TestEnv.idle();
        Activity opened = TestEnv.open(MainActivityNew.class,
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        Activity messages = TestEnv.follow(opened);
        assertTrue(messages instanceof MySystemMessageActivity);
        XListView rows = (XListView) messages.findViewById(R.id.x_list);
        // The first page holds 10 of the 12 messages, plus the header views and one footer.
        TestEnv.waitFor("the first page", () -> rows.getAdapter().getCount() == rows.getHeaderViewsCount() + 10 + 1);
        TestEnv.waitForText(messages, "消息11");
        // Scrolling to the last row brings the footer's 查看更多 into the views that clickText
        // searches.
        rows.setSelection(rows.getAdapter().getCount() - 1);
        TestEnv.idle();
        clickText(messages, "查看更多");
        // The second page adds the remaining two messages: 12 in all.
        TestEnv.waitFor("the second page", () -> rows.getAdapter().getCount() == rows.getHeaderViewsCount() + 12 + 1);
        assertEquals(12, server.state.where("messages", "user_id", user.get("user_id")).size());
    }

    /** B5: 我的消息 → 竞标消息: a need's thread of messages (published, reviewed, a bid) and the way to the need. */
    @Test
    public void b5ReadBiddingMessages() throws Exception {
        TestEnv.login("13800000000");
        // The need's photo is fetched from the server so that img1 names a real file.
        File photo = new File(RuntimeEnvironment.getApplication().getCacheDir(), "car.png");
        try (InputStream in = new URL(server.url() + "img/car.png").openStream()) {
            Files.copy(in, photo.toPath());
        }
        java.util.HashMap<String, Object> need = new java.util.HashMap<>();
        need.put("city", "北京市");
        need.put("car_brand", "大众");
        need.put("car_cate", "suv");
        need.put("img1", photo.getPath());
        // The need is created through the app's own POST helper; the new bidding_id is read from
        // the reply's "info" map.
        String id = new CommonDataInfo(new CommonDataInfo(NetDataManager.connectServiceByPost(
                ZwyDefine.getUrl(ZwyDefine.USER_BIDDING_CREATE), need)).getHashMapByKey("info")).getString("bidding_id");
        // The server's side endpoints pass the review and add a bid of 800 from shop 1, giving the
        // thread three messages.
        TestEnv.call("side/reviewNeed", "id", id, "pass", "1");
        TestEnv.call("side/bid", "id", id, "shop_id", "1", "price", "800");
        Activity messages = TestEnv.open(MyMessageActivity.class, null);
        // The need was posted with car_cate "suv", and its row shows 大众(中型车).
        TestEnv.waitForText(messages, "大众(中型车)");
        clickRow(messages, "大众(中型车)");
        Activity thread = TestEnv.follow(messages);
        assertTrue(thread instanceof My4SMessageListActivity);
        TestEnv.waitForText(thread, "示例大众4S店参与了竞标，报价800元");
        assertTrue(TestEnv.texts(thread).contains("您的维修需求已发布，正在等待审核"));
        // clickRow clicks the parent of the text view; that opens the need's detail screen, with
        // the bidding id as an extra.
        clickRow(thread, "示例大众4S店参与了竞标，报价800元");
        Intent detail = shadowOf(thread).getNextStartedActivity();
        assertEquals(NeedsDetailActivity.class.getName(), detail.getComponent().getClassName());
        assertEquals(id, detail.getStringExtra("bidding_id"));
        // a thread longer than a page: the next page brings the rest, each message once
        for (int i = 1; i <= 10; i++) {
            // Ten copies of the thread's first message are inserted, each with new text, so the
            // thread grows to 13 messages.
            server.state.insert("bidding_msgs", "id", new java.util.HashMap<>(server.state.where("bidding_msgs", "bidding_id", id).get(0)))
                    .put("message", "旧消息" + i);
        }
        // A fresh thread screen is opened with a copy of the old intent, so it loads the grown
        // thread from the start.
        ListView rows = TestEnv.open(My4SMessageListActivity.class, new Intent(thread.getIntent())).findViewById(R.id.x_list);
        TestEnv.waitFor("a page of messages", () -> rows.getAdapter().getCount() == rows.getHeaderViewsCount() + 10 + 1);
        ((ViewGroup) rows.getAdapter().getView(rows.getAdapter().getCount() - 1, null, rows)).getChildAt(0).performClick();
        // The second page brings the remaining three messages once each: 10 + 3 = 13.
        TestEnv.waitFor("the next page", () -> rows.getAdapter().getCount() == rows.getHeaderViewsCount() + 13 + 1);
        // With "system" set, the messages screen shows the system messages rather than the bidding
        // threads.
        Activity system = TestEnv.open(MyMessageActivity.class, new Intent().putExtra("system", true));
        TestEnv.waitForText(system, "欢迎使用洗车服务，首次预约洗车可享优惠。");
        assertFalse(TestEnv.texts(system).contains("大众(中型车)"));
    }

    // ---- helpers ----

    /** The device's media provider, as far as the system asks it when a camera is handed a file to write: it scans the file. */
    public static class MediaScanner extends TestEnv.Provider {
        /**
         * Answers any call with the file named by arg as an EXTRA_STREAM file Uri; method and
         * extras are ignored.
         */
        @Override
        public Bundle call(String method, String arg, Bundle extras) {
            Bundle out = new Bundle();
            out.putParcelable(Intent.EXTRA_STREAM, Uri.fromFile(new File(arg)));
            return out;
        }
    }

    /**
     * Counts a table's rows in the app's SQLite database, returning 0 if the query yields no row;
     * table is put straight into the SQL.
     */
    private static int rows(String table) {
        try (Cursor c = DBManager.getInstance().getRead().rawQuery("select count(*) from " + table, null)) {
            return c.moveToFirst() ? c.getInt(0) : 0;
        }
    }

    /** MainActivityNew with the 我的 tab shown. */
    private static Activity mine() {
        // bottombar_content3 is the tab that shows 我的.
        Activity main = TestEnv.open(MainActivityNew.class, null);
        click(main, R.id.bottombar_content3);
        return main;
    }

    /** A finger put down on the letter of the A-Z bar and lifted. */
    private static void touchLetter(View bar, String letter) {
        // Aims at the middle of the letter's slot: (index + 0.5) × height / letter count. For
        // index 4 in a 540-px bar with 27 letters, y = 4.5 × 540 / 27 = 90. An absent letter gives
        // index -1 and a y above the bar.
        float y = (java.util.Arrays.asList(SideBar.letters).indexOf(letter) + 0.5f) * bar.getHeight() / SideBar.letters.length;
        // x is 1 and both times are 0; only y selects the letter.
        bar.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, y, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 1, y, 0));
        TestEnv.idle();
    }

    /** Clicks the visible text view showing exactly the text. */
    private static void clickText(Activity a, String text) {
        View v = TestEnv.find(a.getWindow().getDecorView(), text);
        // Fails with the screen's name when the text is not visible, or when its view has no click
        // listener.
        assertTrue("no \"" + text + "\" on " + a.getClass().getSimpleName(), v != null && v.performClick());
        TestEnv.idle();
    }

    /** Clicks the list row (its click_view) that shows the text. */
    private static void clickRow(Activity a, String text) {
        View v = TestEnv.find(a.getWindow().getDecorView(), text);
        // The text's parent is the row's click_view, so the parent is clicked, not the text.
        assertTrue("no row \"" + text + "\" on " + a.getClass().getSimpleName(), v != null && ((View) v.getParent()).performClick());
        TestEnv.idle();
    }


    /**
     * Sets the text directly, without key events; text watchers still run.
     */
    private static void type(Activity a, int id, String text) {
        ((TextView) a.findViewById(id)).setText(text);
    }

    private static void click(Activity a, int id) {
        View v = a.findViewById(id);
        // performClick returns false for a view without a listener; the message names its resource
        // entry.
        assertTrue("clickable " + a.getResources().getResourceEntryName(id), v.performClick());
        TestEnv.idle();
    }
}
