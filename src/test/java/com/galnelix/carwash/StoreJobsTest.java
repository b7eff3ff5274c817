/*
 * Store-finding flows driven through real screens against the server that TestEnv resets before
 * each test. Each test clicks views, follows the activities they start with TestEnv.follow, and
 * asserts on list rows, shown texts, started intents and the rows the server stored. The helpers
 * read lists through their adapters: rows() collects the CommonDataInfo names, and row() builds a
 * row view offset past the headers. waitForRows and waitForOffers poll with TestEnv.waitFor until
 * a list matches, then check again once replies settle. The expected names, ids, addresses and
 * orders all follow the server's store data, which some tests extend before opening a screen.
 */
package com.galnelix.carwash;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.Instrumentation;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.amap.api.maps2d.CameraUpdateFactory;
import com.amap.api.maps2d.MapView;
import com.amap.api.maps2d.model.LatLng;
import com.amap.api.maps2d.model.Marker;
import com.galnelix.carwash.activity.AmbitusActivity;
import com.galnelix.carwash.activity.AmbitusListActivity;
import com.galnelix.carwash.activity.BespeakActivity;
import com.galnelix.carwash.activity.CarWashDetailNewActivity;
import com.galnelix.carwash.activity.CarWashDetailNewTwoActivity;
import com.galnelix.carwash.activity.DirectPayActivity;
import com.galnelix.carwash.activity.EvaluationListActivity;
import com.galnelix.carwash.activity.FeaturesDetailActivity;
import com.galnelix.carwash.activity.LocationActivity;
import com.galnelix.carwash.activity.LoginActivity;
import com.galnelix.carwash.activity.SearchActivity;
import com.galnelix.carwash.activity.SearchStoreListActivity;
import com.galnelix.carwash.activity.SearchTodayPreferentialActivity;
import com.galnelix.carwash.activity.TodayPreferentialDetailsActivity;
import com.galnelix.carwash.activity.WishActivity;
import com.galnelix.carwash.activity.ZwyCameraActicity;
import com.galnelix.carwash.newFrame.MainActivityNew;
import com.galnelix.carwash.newFrame.StoreListFragment;
import com.galnelix.data.CommonDataInfo;
import com.galnelix.data.StringDataManager;
import com.galnelix.decode.MyLocationManager;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import server.State;

/** Jobs of finding stores: lists, map, search, detail, call, navigate, comments, offers by category, wishes. */
@RunWith(RobolectricTestRunner.class)
public class StoreJobsTest {

    @Before
    public void setUp() {
        // Resetting first gives every test the same server data and app state, whatever the
        // previous test left behind.
        TestEnv.reset();
        // A picked image stays in these statics until its screen is destroyed, which a test does not do.
        WishActivity.save_image_path = null;
        ZwyCameraActicity.resetImgFile();
    }

    /** D1: the store tab lists the city's stores nearest first; the core-store filter and the price sort ask again. */
    @Test
    public void d1StoreListTab() {
        View tab = storeTab();
        // The fragment's view belongs to the hosting MainActivityNew, so follow and waitForText
        // work on that activity.
        Activity main = (Activity) tab.getContext();
        ListView list = tab.findViewById(R.id.x_list);
        waitForRows(list, "天安门东洗车行", "前门汽车美容店", "王府井车之家", "和平门快洗", "西单精洗美车中心", "复兴门洗车坊");
        // waitForText searches every text of the activity, so this only proves that some row shows
        // this distance.
        TestEnv.waitForText(main, "491m");

        tab.findViewById(R.id.search_item_one_view).performClick();
        View filter = latestPopup();
        // Ticking the core-store box and then tv_gone closes the filter and makes the list ask
        // again; the round badge then counts one active filter.
        filter.findViewById(R.id.check_center_store).performClick();
        filter.findViewById(R.id.tv_gone).performClick();
        waitForRows(list, "天安门东洗车行", "王府井车之家", "西单精洗美车中心");
        assertEquals("1", ((TextView) tab.findViewById(R.id.tv_condition_round)).getText().toString());

        tab.findViewById(R.id.search_item_two_view).performClick();
        ListView sorts = latestPopup().findViewById(R.id.lv_search_pop_two);
        // Sort row 1 is the price sort: after it the order changes and tv_item_two reads 价格最低.
        row(sorts, 1).findViewById(R.id.click_view_search_item).performClick();
        waitForRows(list, "天安门东洗车行", "西单精洗美车中心", "王府井车之家");
        assertEquals("价格最低", ((TextView) tab.findViewById(R.id.tv_item_two)).getText().toString());

        // After the price sort, row 1 is 西单精洗美车中心, so its detail shows that store's address.
        row(list, 1).findViewById(R.id.click_view_ambi).performClick();
        Activity detail = TestEnv.follow(main);
        assertTrue(detail instanceof CarWashDetailNewTwoActivity);
        TestEnv.waitForText(detail, "北京市西城区西单北大街88号");
    }

    /** D2: the home menu's car-wash list shows each of its two tabs' stores once, also when the service's location broadcast comes in later. */
    @Test
    public void d2CarWashListFromTheHomeMenu() {
        Activity home = InfoJobsTest.home();
        InfoJobsTest.clickMenu(home, "附近洗车");
        Activity list = TestEnv.follow(home);
        assertTrue(list instanceof AmbitusListActivity);
        ListView rows = list.findViewById(R.id.x_list);
        waitForRows(rows, "天安门东洗车行", "前门汽车美容店", "王府井车之家", "和平门快洗", "西单精洗美车中心", "复兴门洗车坊");

        // give_text and bill_text switch the list's two tabs. locateAgain() after each switch
        // replays the location broadcast, and waitForRows checks the rows again once replies
        // settle. A late reply that added its stores a second time would therefore fail here.
        list.findViewById(R.id.give_text).performClick();
        locateAgain();
        waitForRows(rows, "天安门东洗车行", "王府井车之家", "西单精洗美车中心");
        list.findViewById(R.id.bill_text).performClick();
        locateAgain();
        waitForRows(rows, "天安门东洗车行", "前门汽车美容店", "王府井车之家", "和平门快洗", "西单精洗美车中心", "复兴门洗车坊");

        // In nearest-first order row 1 is 前门汽车美容店, whose address the detail must show.
        row(rows, 1).findViewById(R.id.click_view_ambi).performClick();
        Activity detail = TestEnv.follow(list);
        assertTrue(detail instanceof CarWashDetailNewTwoActivity);
        TestEnv.waitForText(detail, "北京市东城区前门大街20号");
    }

    /** A screen asks for the position again, as the home does when it shows: the service broadcasts the new fix. */
    private static void locateAgain() {
        // Deactivating before activating makes the manager request a fresh fix, whose broadcast
        // reaches every screen that listens.
        MyLocationManager.getInstance().deactivate();
        MyLocationManager.getInstance().activate();
    }

    /** D3: the map shows the nearby stores as markers, again around where the camera moves; a marker's window leads to detail and booking; back on the list, the map's tab is chosen. */
    @Test
    public void d3StoresOnTheMap() {
        TestEnv.login("13900000003");
        // The map test opens the list directly, so nearHere supplies the position extras the home
        // menu would put.
        Activity list = TestEnv.open(AmbitusListActivity.class, nearHere(new Intent()));
        ListView rows = list.findViewById(R.id.x_list);
        waitForRows(rows, "天安门东洗车行", "前门汽车美容店", "王府井车之家", "和平门快洗", "西单精洗美车中心", "复兴门洗车坊");
        list.findViewById(R.id.give_text).performClick();
        waitForRows(rows, "天安门东洗车行", "王府井车之家", "西单精洗美车中心");

        // title_right_text on the list opens the map screen, AmbitusActivity.
        list.findViewById(R.id.title_right_text).performClick();
        Activity map = TestEnv.follow(list);
        assertTrue(map instanceof AmbitusActivity);
        MapView mapView = map.findViewById(R.id.map);
        // The marker's window fills with the store's address; button2 in it starts the booking for
        // store 2, 西单精洗美车中心.
        marker(mapView, "西单精洗美车中心").performClick();
        TestEnv.waitForText(map, "北京市西城区西单北大街88号");
        mapView.findViewById(R.id.button2).performClick();
        Intent book = shadowOf(map).getNextStartedActivity();
        assertEquals(BespeakActivity.class.getName(), book.getComponent().getClassName());
        assertEquals("2", book.getStringExtra("store_id"));

        marker(mapView, "复兴门洗车坊").performClick();
        TestEnv.waitForText(map, "北京市西城区复兴门内大街50号");
        // For 复兴门洗车坊 the window hides button2, so only button1, which opens the detail, is used.
        assertEquals(View.INVISIBLE, mapView.findViewById(R.id.button2).getVisibility());
        mapView.findViewById(R.id.button1).performClick();
        Activity detail = TestEnv.follow(map);
        TestEnv.waitForText(detail, "北京市西城区复兴门内大街50号");

        // The camera moves next to 复兴门洗车坊, and the stores are fetched again around the new centre.
        // The wait passes only when the first marker with distance "0" belongs to that store,
        // which shows distances were worked out from the new centre.
        mapView.getMap().moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(39.9070, 116.3570), 16));
        TestEnv.waitFor("the stores around the new centre", () -> {
            for (Marker m : mapView.getMap().getMapScreenMarkers()) {
                if (m.getObject() instanceof CommonDataInfo && "0".equals(((CommonDataInfo) m.getObject()).getString("dis"))) {
                    return "复兴门洗车坊".equals(((CommonDataInfo) m.getObject()).getString("name"));
                }
            }
            return false;
        });
        marker(mapView, "复兴门洗车坊").performClick();
        TestEnv.waitForText(map, "0m");

        map.findViewById(R.id.title_left_text).performClick();
        // Robolectric does not hand a finished activity's result back by itself. So the map's
        // result code and intent are delivered to the list, and onResume is run on the list by
        // hand. The list must then show all six stores again.
        shadowOf(list).receiveResult(map.getIntent(), shadowOf(map).getResultCode(), shadowOf(map).getResultIntent());
        new Instrumentation().callActivityOnResume(list);
        waitForRows(rows, "天安门东洗车行", "前门汽车美容店", "王府井车之家", "和平门快洗", "西单精洗美车中心", "复兴门洗车坊");
    }

    /** D4: the search page offers the hot words that match what is typed; 搜索 lists the stores of the keyword. */
    @Test
    public void d4SearchStoresByKeyword() {
        Activity home = TestEnv.startApp();
        home.findViewById(R.id.search_homepage_layout).performClick();
        Activity search = TestEnv.follow(home);
        assertTrue(search instanceof SearchActivity);
        ListView words = search.findViewById(R.id.lv_search);
        // All ten hot words load first; typing 精洗 then narrows the adapter to the one matching
        // word.
        TestEnv.waitFor("hot words", () -> words.getAdapter().getCount() == 10);
        ((EditText) search.findViewById(R.id.ed_search)).setText("精洗");
        TestEnv.waitFor("matching hot words", () -> words.getAdapter().getCount() == 1);
        assertEquals("精洗", words.getAdapter().getItem(0));

        // The query carries over: the result screen's box shows 精洗 and lists only the store whose
        // name contains it.
        search.findViewById(R.id.search_view).performClick();
        Activity found = TestEnv.follow(search);
        assertTrue(found instanceof SearchStoreListActivity);
        ListView rows = found.findViewById(R.id.x_list);
        waitForRows(rows, "西单精洗美车中心");
        assertEquals("精洗", ((EditText) found.findViewById(R.id.ed_store_search)).getText().toString());

        ((EditText) found.findViewById(R.id.ed_store_search)).setText("门");
        found.findViewById(R.id.search_view).performClick();
        // "门" matches four store names; row 2 among them is 和平门快洗, and its detail shows its
        // address.
        waitForRows(rows, "天安门东洗车行", "前门汽车美容店", "和平门快洗", "复兴门洗车坊");
        row(rows, 2).findViewById(R.id.click_view_ambi).performClick();
        Activity detail = TestEnv.follow(found);
        TestEnv.waitForText(detail, "北京市西城区和平门外大街8号");
    }

    /** D5: a store's detail shows its prices by car size, surcharge, offers and newest comments; booking asks for a login, pay-now opens the payment with the prices. */
    @Test
    public void d5StoreDetail() {
        Activity detail = openDetail("1");
        TestEnv.waitForText(detail, "全车打蜡8折");
        for (String shown : new String[] {"天安门东洗车行", "北京市东城区东长安街1号", "25.00", "30.00", "35.00", "加价10.00元",
                "精洗套餐特惠", "预约后到店直接洗，很方便。", "一般般。", "排队时间有点长，洗得还不错。"}) {
            TestEnv.waitForText(detail, shown);
        }
        // 洗得很干净 is store 1's oldest comment (the last row in d8), so its absence shows the detail
        // keeps only the newest ones.
        assertFalse(TestEnv.texts(detail).contains("洗得很干净"));

        // Booking without a login starts LoginActivity; after TestEnv.login, title_right_text
        // starts the booking with store 1's id.
        detail.findViewById(R.id.btn_pre).performClick();
        assertEquals(LoginActivity.class.getName(), shadowOf(detail).getNextStartedActivity().getComponent().getClassName());
        TestEnv.login("13900000005");
        detail.findViewById(R.id.title_right_text).performClick();
        Intent book = shadowOf(detail).getNextStartedActivity();
        assertEquals(BespeakActivity.class.getName(), book.getComponent().getClassName());
        assertEquals("1", book.getStringExtra("store_id"));
        detail.findViewById(R.id.now_wash).performClick();
        Intent pay = shadowOf(detail).getNextStartedActivity();
        assertEquals(DirectPayActivity.class.getName(), pay.getComponent().getClassName());
        // The payment gets the prices shown on the detail; "suv" carries 30.00, the middle of the
        // three size prices.
        assertEquals("30.00", pay.getStringExtra("suv"));

        detail.findViewById(R.id.tv_all_pref).performClick();
        TestEnv.waitForText(TestEnv.follow(detail), "全车打蜡8折");
    }

    /** D5 (bill variant): the older detail from a bill shows the store with its featured services. */
    @Test
    public void d5StoreDetailWithFeaturedServices() {
        // The older detail is opened with only the store's id and name.
        Activity detail = TestEnv.open(CarWashDetailNewActivity.class,
                new Intent().putExtra("store_id", "1").putExtra("store_name", "天安门东洗车行"));
        TestEnv.waitForText(detail, "北京市东城区东长安街1号");
        for (String shown : new String[] {"98.00元", "980.00元", "299.00元", "金牌洗车行，机洗快速，预约不排队。", "预约后到店直接洗，很方便。", "加价10.00元"}) {
            TestEnv.waitForText(detail, shown);
        }

        // features_one_view_two starts the service detail with id 1.
        detail.findViewById(R.id.features_one_view_two).performClick();
        Intent service = shadowOf(detail).getNextStartedActivity();
        assertEquals(FeaturesDetailActivity.class.getName(), service.getComponent().getClassName());
        assertEquals("1", service.getStringExtra("id"));
    }

    /** D6: the detail's phone opens the call dialog with the store's number; its number dials. */
    @Test
    public void d6CallAStore() {
        Activity detail = openDetail("2");
        TestEnv.waitForText(detail, "010-66020002");
        detail.findViewById(R.id.phone_view).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        TextView number = dialog.findViewById(R.id.call_phone_text);
        assertEquals("010-66020002", number.getText().toString());
        // Tapping the number starts an ACTION_DIAL with a tel: URI and dismisses the dialog.
        number.performClick();
        Intent dial = shadowOf(detail).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:010-66020002", dial.getDataString());
        assertFalse(dialog.isShowing());
    }

    /** D7: without the AMap app, navigation plans the drive from here to the store in the app and offers the AMap download; with it, AMap opens. */
    @Test
    public void d7NavigateToAStore() {
        Activity detail = openDetail("2");
        TestEnv.waitForText(detail, "北京市西城区西单北大街88号");
        detail.findViewById(R.id.loaction_view).performClick();
        Activity route = TestEnv.follow(detail);
        assertTrue(route instanceof LocationActivity);
        MapView mapView = route.findViewById(R.id.map);
        // The route map must show both end markers; the return values are not needed because
        // marker() itself waits for them.
        marker(mapView, "起点");
        marker(mapView, "终点");

        // The offer to download AMap appears only after some looper time, so 3 s are idled before
        // reading the latest dialog.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        Dialog offer = ShadowDialog.getLatestDialog();
        assertEquals("下载高德地图，体验更优质导航服务", ((TextView) offer.findViewById(R.id.dialog_message)).getText().toString());
        offer.findViewById(R.id.sure_text).performClick();
        // Its confirm button starts a view of the AMap package download.
        assertTrue(shadowOf(route).getNextStartedActivity().getDataString().endsWith("amap_android.apk"));

        // Installing a package named com.autonavi.minimap makes the same tap hand the route to
        // that app instead.
        PackageInfo amap = new PackageInfo();
        amap.packageName = "com.autonavi.minimap";
        shadowOf(detail.getPackageManager()).installPackage(amap);
        detail.findViewById(R.id.loaction_view).performClick();
        Intent viewMap = shadowOf(detail).getNextStartedActivity();
        assertEquals("com.autonavi.minimap", viewMap.getPackage());
        // 39.913 and 116.374 are store 2's coordinates; the same latitude comes back as to_lat in
        // mapNavigatesToABookedStore.
        assertTrue(viewMap.getDataString().startsWith("androidamap://viewMap?") && viewMap.getDataString().contains("lat=39.913&lon=116.374"));
    }

    /** D8: all of a store's comments, newest first, ten a page; 查看更多 brings the rest. */
    @Test
    public void d8StoreComments() {
        // Eight new comments for store 1, with minutes 1 to 8 in date_recorded, so 第8条评价 is the
        // newest. With store 1's four earlier comments the store has twelve: a first page of ten,
        // then two more.
        for (int i = 1; i <= 8; i++) {
            TestEnv.server().state.insert("comments", "id", State.row("store_id", "1", "user_id", "0", "star_level", "8",
                    "content", "第" + i + "条评价", "phone_number", "13500000000", "date_recorded", "2026-12-10 10:0" + i + ":00"));
        }
        Activity detail = openDetail("1");
        TestEnv.waitForText(detail, "第8条评价");
        detail.findViewById(R.id.tv_all_evaluate).performClick();
        Activity comments = TestEnv.follow(detail);
        assertTrue(comments instanceof EvaluationListActivity);
        ListView list = comments.findViewById(R.id.x_list);
        TestEnv.waitFor("a page of comments", () -> contents(list).size() == 10);
        assertEquals("第8条评价", contents(list).get(0));
        // Index 8 is the newest of the earlier comments, right after the eight new ones.
        assertEquals("预约后到店直接洗，很方便。", contents(list).get(8));

        ((ViewGroup) list.getAdapter().getView(list.getAdapter().getCount() - 1, null, list)).getChildAt(0).performClick();
        TestEnv.waitFor("the last page", () -> contents(list).size() == 12);
        assertEquals("洗得很干净，服务态度好！", contents(list).get(11));
        // Phone numbers are shown masked, 135****0000 for 13500000000.
        TestEnv.waitForText(comments, "135****0000");
    }

    /** The comment texts of the list's rows, as its adapter shows them. */
    private static List<String> contents(ListView list) {
        List<String> out = new ArrayList<>();
        // Only positions between the header and the footer are read; getView builds a fresh row
        // for each, so rows off screen are read too.
        for (int i = list.getHeaderViewsCount(); i < list.getAdapter().getCount() - list.getFooterViewsCount(); i++) {
            out.add(((TextView) list.getAdapter().getView(i, null, list).findViewById(R.id.content)).getText().toString());
        }
        return out;
    }

    /** D9: a hot word opens the offers of its category near here; the sort and category pop-ups ask again; a home menu category lists its offers. */
    @Test
    public void d9OffersByServiceCategory() {
        // SearchActivity is opened without the home screen, so the city and position it needs are
        // set directly.
        StringDataManager.getInstance().setCityCode("010");
        StringDataManager.getInstance().setLat(39.9087);
        StringDataManager.getInstance().setLng(116.3975);
        Activity search = TestEnv.open(SearchActivity.class, null);
        ListView words = search.findViewById(R.id.lv_search);
        TestEnv.waitFor("hot words", () -> words.getAdapter().getCount() == 10);
        // Hot word row 6 is 保养, as the current-search label then reads.
        row(words, 6).findViewById(R.id.tv_title).performClick();
        Activity offers = TestEnv.follow(search);
        assertTrue(offers instanceof SearchTodayPreferentialActivity);
        TestEnv.waitForText(offers, "当前搜索:保养");
        ListView list = offers.findViewById(R.id.x_list);
        waitForOffers(list, "空调清洗特价", "小保养套餐");

        offers.findViewById(R.id.search_item_two_view).performClick();
        ListView sorts = latestPopup().findViewById(R.id.lv_search_pop_two);
        // Sort row 1 reverses the two offers' order.
        row(sorts, 1).findViewById(R.id.click_view_search_item).performClick();
        waitForOffers(list, "小保养套餐", "空调清洗特价");

        TextView category = offers.findViewById(R.id.tv_item_one);
        // tv_item_one reads 洗车 only once the category directory has arrived, so the pop-up opened
        // next has its lists.
        TestEnv.waitFor("the category directory", () -> "洗车".equals(category.getText().toString()));
        offers.findViewById(R.id.search_item_one_view).performClick();
        View cates = latestPopup();
        ListView parents = cates.findViewById(R.id.listView1);
        // Picking parent row 1 fills listView2 with that category's children, 全部 first. Child row
        // 3 is 封釉, which leaves one offer.
        row(parents, 1).findViewById(R.id.click_view_search_item_one).performClick();
        ListView childs = cates.findViewById(R.id.listView2);
        assertEquals("全部", ((TextView) row(childs, 0).findViewById(R.id.tv_search_item_two)).getText().toString());
        assertEquals("内饰清洗", ((TextView) row(childs, 1).findViewById(R.id.tv_search_item_two)).getText().toString());
        row(childs, 3).findViewById(R.id.click_view_search_item_two).performClick();
        TestEnv.waitForText(offers, "当前搜索:封釉");
        waitForOffers(list, "全车打蜡8折");

        row(list, 0).findViewById(R.id.click_views).performClick();
        Intent detail = shadowOf(offers).getNextStartedActivity();
        assertEquals(TodayPreferentialDetailsActivity.class.getName(), detail.getComponent().getClassName());
        // The offer's row starts its detail with id 2.
        assertEquals("2", detail.getStringExtra("id"));

        Activity home = InfoJobsTest.home();
        InfoJobsTest.clickMenu(home, "美容装饰");
        // The home menu's 美容装饰 opens a list that shows the same offer.
        waitForOffers(TestEnv.follow(home).findViewById(R.id.x_list), "全车打蜡8折");
    }

    /** D10: a wish with a photo from the album reaches the server with its image and the place it was made. */
    @Test
    public void d10SuggestANewCarWash() throws Exception {
        Map<String, Object> user = TestEnv.login("13900000010");
        Activity wish = TestEnv.open(WishActivity.class, null);
        EditText address = wish.findViewById(R.id.address_edit);
        // The address field fills from the location lookup, and later that same text must reach
        // the server.
        TestEnv.waitFor("the address from the location", () -> address.getText().length() > 0);

        // External storage is reported as mounted before the photo is chosen, so choosing from the
        // album can go ahead.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        wish.findViewById(R.id.add_image).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.select_from_album).performClick();
        Activity camera = TestEnv.follow(wish);
        // The photo file is written before the pick result returns its file URI, so the upload
        // finds the bytes.
        File photo = new File(wish.getCacheDir(), "wish.png");
        Files.write(photo.toPath(), "a photo of the car wash".getBytes("UTF-8"));
        Intent pick = shadowOf(camera).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        // Delivering the result finishes the camera screen. Resuming the wish screen by hand shows
        // add_phone_image for the picked photo.
        shadowOf(camera).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
        assertTrue(camera.isFinishing());
        new Instrumentation().callActivityOnResume(wish);
        assertEquals(View.VISIBLE, wish.findViewById(R.id.add_phone_image).getVisibility());

        ((EditText) wish.findViewById(R.id.name_edit)).setText("东四洗车行");
        ((EditText) wish.findViewById(R.id.phone_edit)).setText("010-64000000");
        wish.findViewById(R.id.title_right_text).performClick();
        TestEnv.waitFor("the thanks", () -> "我们会尽快加入此车行，谢谢您的反馈".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(wish.isFinishing());
        Map<String, Object> stored = TestEnv.server().state.find("wishes", "user_id", user.get("user_id"));
        assertEquals("东四洗车行", stored.get("store_name"));
        assertEquals("010-64000000", stored.get("phone_number"));
        assertEquals(address.getText().toString(), stored.get("address"));
        // The wish keeps the position of its making, the latitude 39.9087 that the environment
        // reports.
        assertEquals("39.9087", stored.get("lat"));
        // The stored img is a URL served by the test server; reading it back proves the uploaded
        // bytes arrived whole.
        try (InputStream in = new URL(String.valueOf(stored.get("img"))).openStream()) {
            assertEquals("a photo of the car wash", new String(in.readAllBytes(), "UTF-8"));
        }
    }

    /** Harmless mistake: both store search boxes refuse an empty or blank keyword and keep the list. */
    @Test
    public void searchBoxesRefuseAnEmptyKeyword() {
        View tab = storeTab();
        ListView list = tab.findViewById(R.id.x_list);
        waitForRows(list, "天安门东洗车行", "前门汽车美容店", "王府井车之家", "和平门快洗", "西单精洗美车中心", "复兴门洗车坊");
        ((EditText) tab.findViewById(R.id.ed_store_search)).setText("   ");
        tab.findViewById(R.id.search_view).performClick();
        assertEquals("请输入商户名称", ShadowToast.getTextOfLatestToast());

        Activity found = TestEnv.open(SearchStoreListActivity.class, new Intent().putExtra("content", "西单"));
        ListView rows = found.findViewById(R.id.x_list);
        waitForRows(rows, "西单精洗美车中心");
        // Clearing toasts first means the next assertion cannot pass on the toast from the store
        // tab.
        ShadowToast.reset();
        ((EditText) found.findViewById(R.id.ed_store_search)).setText("");
        found.findViewById(R.id.search_view).performClick();
        assertEquals("请输入商户名称", ShadowToast.getTextOfLatestToast());
        TestEnv.idle();
        // Neither refused search changed its list: the result screen keeps its one row and the
        // store tab keeps all six.
        assertEquals(Arrays.asList("西单精洗美车中心"), rows(rows));
        assertEquals(6, rows(list).size());
    }

    /** Harmless mistake: a wish needs the car wash's name and a phone number, nothing is sent without them; a guest may wish. */
    @Test
    public void wishNeedsANameAndAPhoneButNoLogin() {
        Activity wish = TestEnv.open(WishActivity.class, null);
        EditText name = wish.findViewById(R.id.name_edit);
        EditText phone = wish.findViewById(R.id.phone_edit);
        name.setText("东四洗车行");
        // The phone is checked when a name is present, and the name when only a phone is present.
        // Neither refusal sends anything or closes the screen.
        wish.findViewById(R.id.title_right_text).performClick();
        assertEquals("联系电话不能为空", ShadowToast.getTextOfLatestToast());
        name.setText("");
        phone.setText("010-64000000");
        wish.findViewById(R.id.title_right_text).performClick();
        assertEquals("洗车行名字不能为空", ShadowToast.getTextOfLatestToast());
        TestEnv.idle();
        assertFalse(wish.isFinishing());
        assertTrue(TestEnv.server().state.table("wishes").isEmpty());

        name.setText("东四洗车行");
        wish.findViewById(R.id.title_right_text).performClick();
        TestEnv.waitFor("the thanks", () -> "我们会尽快加入此车行，谢谢您的反馈".equals(ShadowToast.getTextOfLatestToast()));
        Map<String, Object> stored = TestEnv.server().state.find("wishes", "store_name", "东四洗车行");
        // A wish from a guest without a photo is stored with an empty user_id and an empty img.
        assertEquals("", stored.get("user_id"));
        assertEquals("", stored.get("img"));
    }

    /** The store tab (first page 1) and the car-wash list (first page 0) both page ten stores at a time until a short page. */
    @Test
    public void storeListsPageTenAtATime() {
        // Six copies of store 6 get ids 7 to 12 and latitudes 39.957 to 39.962 (for i = 7, "39.9"
        // + 57). They lie farther than the six existing stores, so they sort after them. That
        // gives twelve stores: a full first page of ten with 远郊洗车7 at index 6, then two more.
        for (int i = 7; i <= 12; i++) {
            Map<String, Object> store = new LinkedHashMap<>(TestEnv.server().state.find("stores", "store_id", "6"));
            store.put("store_id", String.valueOf(i));
            store.put("name", "远郊洗车" + i);
            store.put("lat", "39.9" + (50 + i));
            TestEnv.server().state.table("stores").add(store);
        }
        ListView tab = storeTab().findViewById(R.id.x_list);
        Activity list = TestEnv.open(AmbitusListActivity.class, nearHere(new Intent()));
        for (ListView rows : new ListView[] {tab, list.findViewById(R.id.x_list)}) {
            TestEnv.waitFor("a first page", () -> rows(rows).size() == 10);
            assertEquals("远郊洗车7", rows(rows).get(6));
            // The footer's first child is the more button. It shows after a full page and is GONE
            // once a short page of two arrives.
            View more = ((ViewGroup) rows.getAdapter().getView(rows.getAdapter().getCount() - 1, null, rows)).getChildAt(0);
            assertEquals(View.VISIBLE, more.getVisibility());
            more.performClick();
            TestEnv.waitFor("the second page", () -> rows(rows).size() == 12);
            assertEquals("远郊洗车12", rows(rows).get(11));
            assertEquals(View.GONE, more.getVisibility());
        }
    }

    /** The detail follows the store: no booking buttons where it takes no bookings, no pay-now while out of service, no seven-seat price where it has none. */
    @Test
    public void detailFollowsTheStoreState() {
        // Store 6 takes no bookings, so its booking button and label are hidden while pay-now
        // stays.
        Activity noBooking = openDetail("6");
        TestEnv.waitForText(noBooking, "北京市西城区和平门外大街8号");
        assertEquals(View.INVISIBLE, noBooking.findViewById(R.id.btn_pre).getVisibility());
        assertEquals(View.GONE, noBooking.findViewById(R.id.tv_can_pre).getVisibility());
        assertEquals(View.VISIBLE, noBooking.findViewById(R.id.now_wash).getVisibility());

        // Store 5 is out of service: pay-now is gone and the in-service image shows.
        Activity closed = openDetail("5");
        TestEnv.waitForText(closed, "北京市西城区复兴门内大街50号");
        assertEquals(View.GONE, closed.findViewById(R.id.now_wash).getVisibility());
        assertEquals(View.VISIBLE, closed.findViewById(R.id.in_service_image).getVisibility());

        Activity noSeven = openDetail("2");
        // Store 2 has no seven-seat price, so that row is hidden and its text says 暂不支持.
        TestEnv.waitForText(noSeven, "七座以上：暂不支持");
        assertEquals(View.GONE, noSeven.findViewById(R.id.seven_car_price_layout).getVisibility());
        assertEquals(View.VISIBLE, noSeven.findViewById(R.id.btn_pre).getVisibility());
    }

    /** On the map a store the user has booked is named at the top and its window's button navigates there. */
    @Test
    public void mapNavigatesToABookedStore() {
        Map<String, Object> user = TestEnv.login("13900000012");
        // An order in status init for store 2 makes that store the user's booked one.
        TestEnv.server().state.insert("orders", "id", State.row("user_id", user.get("user_id"), "store_id", "2", "status", "init"));
        Activity map = TestEnv.open(AmbitusActivity.class, new Intent().putExtra("position", 0).putExtra("store_type", "2"));
        MapView mapView = map.findViewById(R.id.map);
        marker(mapView, "西单精洗美车中心").performClick();
        TestEnv.waitForText(map, "已预约商户:西单精洗美车中心");
        Button go = mapView.findViewById(R.id.button2);
        assertEquals("导航", go.getText().toString());
        go.performClick();
        Intent route = shadowOf(map).getNextStartedActivity();
        assertEquals(LocationActivity.class.getName(), route.getComponent().getClassName());
        // The route gets the store's latitude as to_lat and the user's position as lat.
        assertEquals(39.913, route.getDoubleExtra("to_lat", 0), 1e-9);
        assertEquals(39.9087, route.getDoubleExtra("lat", 0), 1e-9);
    }

    private static void waitForOffers(ListView list, String... titles) {
        List<String> want = Arrays.asList(titles);
        TestEnv.waitFor("offers " + want, () -> {
            List<String> shown = new ArrayList<>();
            for (int i = list.getHeaderViewsCount(); i < list.getAdapter().getCount() - list.getFooterViewsCount(); i++) {
                // row() adds the header count back, so the position is first reduced by it.
                shown.add(((TextView) row(list, i - list.getHeaderViewsCount()).findViewById(R.id.preferential_content)).getText().toString());
            }
            return shown.equals(want);
        });
    }

    private static Activity openDetail(String storeId) {
        // The extras follow the store's server row (bespeak, name and sevenday_active), with both
        // coupon fields set to "0".
        Map<String, Object> store = TestEnv.server().state.find("stores", "store_id", storeId);
        return TestEnv.open(CarWashDetailNewTwoActivity.class, new Intent().putExtra("store_id", storeId)
                .putExtra("intent_bespeak", String.valueOf(store.get("bespeak"))).putExtra("store_name", String.valueOf(store.get("name")))
                .putExtra("sevenday_active", String.valueOf(store.get("sevenday_active"))).putExtra("coupon_id", "0").putExtra("coupon_type", "0"));
    }

    /** The map's marker of the store, once the nearby stores have come. */
    private static View marker(MapView mapView, String name) {
        // A one-element array lets the lambda hand back the view it finds; the loop keeps the last
        // child whose content description equals the name.
        View[] found = new View[1];
        TestEnv.waitFor("marker " + name, () -> {
            for (int i = 0; i < mapView.getChildCount(); i++) {
                if (name.equals(String.valueOf(mapView.getChildAt(i).getContentDescription()))) {
                    found[0] = mapView.getChildAt(i);
                }
            }
            return found[0] != null;
        });
        return found[0];
    }

    /** D2 (old pay mode): the car-wash list picks the store to pay at, all nearby stores at once, and opens the payment with its prices. */
    @Test
    public void d2CarWashListPicksAStoreToPay() {
        // isSelect puts the list in pay mode: select_text shows and all six stores arrive at once.
        Activity list = TestEnv.open(AmbitusListActivity.class, new Intent().putExtra("isSelect", true));
        assertEquals(View.VISIBLE, list.findViewById(R.id.select_text).getVisibility());
        ListView rows = list.findViewById(R.id.x_list);
        waitForRows(rows, "天安门东洗车行", "前门汽车美容店", "王府井车之家", "和平门快洗", "西单精洗美车中心", "复兴门洗车坊");
        row(rows, 1).findViewById(R.id.click_view_ambi).performClick();
        Intent pay = shadowOf(list).getNextStartedActivity();
        assertEquals(DirectPayActivity.class.getName(), pay.getComponent().getClassName());
        // Row 1, 前门汽车美容店, is store 3; the payment gets its id and its standard and seven-seat
        // prices.
        assertEquals("3", pay.getStringExtra("store_id"));
        assertEquals("20.00", pay.getStringExtra("standard"));
        assertEquals("30.00", pay.getStringExtra("seven"));
    }

    /** The extras the home menu puts for a screen that needs the position (startIntent). */
    private static Intent nearHere(Intent intent) {
        return intent.putExtra("lat", 39.9087).putExtra("lng", 116.3975).putExtra("district", "东城区")
                .putExtra("city", "北京市").putExtra("cityCode", "010");
    }

    /** The home screen's store tab (its second tab), as a tap on 门店 shows it with the app's services running. */
    private static View storeTab() {
        MainActivityNew main = TestEnv.startApp();
        main.findViewById(R.id.bottombar_content2).performClick();
        TestEnv.idle();
        // The fragment is looked up by the tag that its class name gives it.
        return main.getSupportFragmentManager().findFragmentByTag(StoreListFragment.class.getName()).getView();
    }

    /** The store names in the list's rows (past its header). */
    private static List<String> rows(ListView list) {
        List<String> out = new ArrayList<>();
        ListAdapter a = list.getAdapter();
        // A null adapter gives an empty list. Items that are not CommonDataInfo, such as header
        // and footer entries, are skipped.
        for (int i = 0; a != null && i < a.getCount(); i++) {
            if (a.getItem(i) instanceof CommonDataInfo) {
                out.add(((CommonDataInfo) a.getItem(i)).getString("name"));
            }
        }
        return out;
    }

    /** The view of the list's row (counted past its header), as the list would show it. */
    private static View row(ListView list, int index) {
        // A null convertView makes the adapter inflate a new row each time.
        return list.getAdapter().getView(index + list.getHeaderViewsCount(), null, list);
    }

    private static void waitForRows(ListView list, String... names) {
        List<String> want = Arrays.asList(names);
        // The description is built once, before waiting, so it shows the rows as they were at the
        // call.
        TestEnv.waitFor("rows " + want + " (shows " + rows(list) + ")", () -> rows(list).equals(want));
        // After settling, the rows are checked once more, so replies that come in after the first
        // match cannot change the list unnoticed.
        TestEnv.settle();
        assertEquals("rows once all replies are in", want, rows(list));
    }

    private static View latestPopup() {
        PopupWindow p = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        // Only the latest pop-up is read, so the click before this call must have opened a pop-up
        // that is still showing.
        assertTrue(p != null && p.isShowing());
        return p.getContentView();
    }
}
