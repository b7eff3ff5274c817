/*
 * Drives the home's information screens and the settings screen under Robolectric against the test
 * server, checking both what the screens show and what the server stored. home() starts the app
 * and waits for the location and the menu. traffic, clickMenu, webPage, feedback and
 * checkForUpdate each follow one user action to the next screen by reading the started intents
 * from the shadows. Expected values are mostly read back from TestEnv.server().state tables, so
 * the tests follow the seeded data. TestEnv.login returns the user row that the sign-in tests read
 * and change.
 */
package com.galnelix.carwash;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.support.v4.view.ViewPager;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import com.galnelix.carwash.activity.AboutUsActivity;
import com.galnelix.carwash.activity.AdvertisementActivity;
import com.galnelix.carwash.activity.AutoInsuranceCalculatorActivity;
import com.galnelix.carwash.activity.DialogActivity;
import com.galnelix.carwash.activity.LimitSearchCityActivity;
import com.galnelix.carwash.activity.SetActivity;
import com.galnelix.carwash.activity.SplashActivity;
import com.galnelix.carwash.activity.SuggestionActivity;
import com.galnelix.carwash.activity.TrafficActivity;
import com.galnelix.carwash.activity.TrafficDetailInfoActivity;
import com.galnelix.carwash.newFrame.HomePageNewMainFragment;
import com.galnelix.carwash.newFrame.MainActivityNew;
import com.galnelix.app.ZwyContextKeeper;
import com.galnelix.data.ZwyPreferenceManager;
import com.galnelix.service.CommonUpdateService;
import com.galnelix.db.DBManager;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Jobs of the home information services (C1-C9) and of the settings (L1-L6). */
@RunWith(RobolectricTestRunner.class)
public class InfoJobsTest {

    @Before
    public void setUp() {
        TestEnv.reset();
    }

    /** The home tab after the start from SplashActivity: located (the location broadcast) and its menu loaded. */
    static Activity home() {
        // Cleared first because the field is static: the wait below then passes only once this
        // start has located the city, not on a value left from an earlier run.
        HomePageNewMainFragment.cityCode = null;
        Activity home = TestEnv.startApp();
        TestEnv.waitFor("the location", () -> HomePageNewMainFragment.cityCode != null);
        TestEnv.waitForText(home, "附近洗车");
        return home;
    }

    /** The limits screen as the home's traffic_view opens it, with its controller. */
    private static ActivityController<TrafficActivity> traffic(Activity home) {
        // The click only records the start; getNextStartedActivity takes that intent off the
        // queue, so a later check does not see it again.
        home.findViewById(R.id.traffic_view).performClick();
        Intent next = shadowOf(home).getNextStartedActivity();
        assertEquals(TrafficActivity.class.getName(), next.getComponent().getClassName());
        // Building from the recorded intent carries its extras into the screen; setup runs the
        // screen through create, start and resume, and idle then lets its posted work run.
        ActivityController<TrafficActivity> c = Robolectric.buildActivity(TrafficActivity.class, next).setup();
        TestEnv.idle();
        return c;
    }

    /** Clicks the home menu entry whose label starts with the text, in the menu grid on screen. */
    static void clickMenu(Activity home, String label) {
        for (GridView grid : views(home.getWindow().getDecorView(), GridView.class)) {
            // isShown skips grids on hidden pages. Each item is the entry's JSONObject, matched on
            // the start of its name, so a name carrying more text after the label still matches.
            for (int i = 0; grid.isShown() && i < grid.getCount(); i++) {
                if (((JSONObject) grid.getItemAtPosition(i)).optString("name").startsWith(label)) {
                    // The view argument is null: the click goes to the grid's item listener with
                    // position and id both set to the index.
                    grid.performItemClick(null, i, i);
                    TestEnv.idle();
                    return;
                }
            }
        }
        // The message lists the texts on the screen, so a missing or renamed entry shows up in the
        // failure.
        throw new AssertionError("no menu entry " + label + " on " + TestEnv.texts(home));
    }

    /**
     * Walks the tree depth first, root included, and returns every view of the class in layout
     * order.
     */
    private static <T extends View> List<T> views(View v, Class<T> cls) {
        List<T> out = new ArrayList<>();
        if (cls.isInstance(v)) {
            out.add(cls.cast(v));
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                out.addAll(views(((ViewGroup) v).getChildAt(i), cls));
            }
        }
        return out;
    }

    /** The text of the latest toast, also of the app's own centred toast (layout my_toast). */
    private static String toast() {
        Toast t = ShadowToast.getLatestToast();
        if (t == null) {
            return null;
        }
        View v = t.getView();
        // For the app's centred toast the text sits in the custom view's R.id.context and is read
        // from there; any other toast falls back to the shadow's recorded text.
        return v != null && v.findViewById(R.id.context) != null ? ((TextView) v.findViewById(R.id.context)).getText().toString()
                : ShadowToast.getTextOfLatestToast();
    }

    /** C1: the home's traffic view opens the limits of the located city, today and the next six days. */
    @Test
    public void c1LimitsOfTheLocatedCity() {
        TrafficActivity traffic = traffic(home()).get();
        TestEnv.waitForText(traffic, "五环路以内");
        // Only six names: below, Sunday is read with Saturday's rule.
        String[] week = {"Monday", "Tuesday", "Wednesday", "Thursday", "Friday", "Saturday"};
        // The seeded rule row for city code 010, whose columns are named by English weekday.
        java.util.Map<String, Object> rule = TestEnv.server().state.find("limit_rules", "city_code", "010");
        java.time.LocalDate day = java.time.LocalDate.now();
        int[] ids = {R.id.tv_today_limit, R.id.tv_two_limit, R.id.tv_three_limit, R.id.tv_four_limit,
                R.id.tv_five_limit, R.id.tv_six_limit, R.id.tv_seven_limit};
        for (int id : ids) {
            // getValue counts Monday as 1 and Sunday as 7, and min caps it at 6. So Monday reads
            // week[0], and Sunday (7, capped to 6) reads week[5], Saturday.
            String expected = String.valueOf(rule.get(week[Math.min(day.getDayOfWeek().getValue(), 6) - 1]));
            // The date is the assertion message, so a wrong digit names its day.
            assertEquals(day.toString(), expected, ((android.widget.TextView) traffic.findViewById(id)).getText().toString());
            day = day.plusDays(1);
        }
    }

    /** C2: the traffic tab lists the city's news, a row opens its detail. */
    @Test
    public void c2TrafficNewsAndDetail() {
        TrafficActivity traffic = traffic(home()).get();
        // bill_text switches to the news tab; the wait then needs a news row's text on screen.
        traffic.findViewById(R.id.bill_text).performClick();
        TestEnv.waitForText(traffic, "东二环、北二环");
        ListView list = (ListView) traffic.findViewById(R.id.listView_traffic_info);
        // getChildAt counts laid-out rows, so 0 is the first visible row, whose click view opens
        // the detail.
        list.getChildAt(0).findViewById(R.id.traffic_click_view).performClick();
        Activity detail = TestEnv.follow(traffic);
        assertTrue(detail instanceof TrafficDetailInfoActivity);
        TestEnv.waitForText(detail, "错峰出行");
        // The detail shows the item's stored time with its seconds.
        TestEnv.waitForText(detail, "2026-12-14 07:45:00");
    }

    /** C3: the title's city opens the city list (cached in SQLite); the typed city reloads both tabs. */
    @Test
    public void c3SwitchTheCity() {
        ActivityController<TrafficActivity> c = traffic(home());
        TrafficActivity traffic = c.get();
        // 北京's rules first: a reply that came in after the switch would overwrite 天津's
        TestEnv.waitForText(traffic, String.valueOf(TestEnv.server().state.find("limit_rules", "city_code", "010").get("desc")));
        traffic.findViewById(R.id.title_right_text).performClick();
        Activity pick = TestEnv.follow(traffic);
        assertTrue(pick instanceof LimitSearchCityActivity);
        ListView cities = (ListView) pick.findViewById(R.id.list);
        // Done when the list holds as many rows as the limit_cities table.
        TestEnv.waitFor("the cities", () -> cities.getCount() == TestEnv.server().state.table("limit_cities").size());
        // A second wait, for the SQLite cache: exitsNull on city must turn false before the typed
        // search runs.
        TestEnv.waitFor("the city cache", () -> DBManager.getInstance().exitsNull("city") == false);
        ((EditText) pick.findViewById(R.id.edit_city)).setText("天津市");
        // A search with a typed name sets a result and finishes the picker at once, which the next
        // assert checks.
        pick.findViewById(R.id.search).performClick();
        assertTrue(pick.isFinishing());
        // Pausing, delivering the result, then resuming follows the order Android uses for a
        // screen that gets a result back. The request intent names the picker so the shadow finds
        // the request code it was started with.
        c.pause();
        shadowOf(traffic).receiveResult(new Intent(traffic, LimitSearchCityActivity.class), shadowOf(pick).getResultCode(),
                shadowOf(pick).getResultIntent());
        c.resume();
        // Both tabs reload for the new city: a news line, then the rule text of 022, then the city
        // name.
        TestEnv.waitForText(traffic, "外环线部分桥梁");
        TestEnv.waitForText(traffic, String.valueOf(TestEnv.server().state.find("limit_rules", "city_code", "022").get("desc")));
        TestEnv.waitForText(traffic, "天津");
    }

    /** C4: the home menu's 签到 signs in once a day: points on the user, the label counts the days; shown in 我的; a second tap is refused. */
    @Test
    public void c4DailySignIn() {
        // Logged in before the start so the home reads this user's sign-in days. The returned map
        // is the user's server row and is read again after each tap.
        Map<String, Object> user = TestEnv.login("13900000004");
        Activity home = home();
        TestEnv.waitForText(home, "签到0天");
        clickMenu(home, "签到");
        TestEnv.waitForText(home, "签到1天");
        assertEquals("签到成功，积分+5", toast());
        // The server stores points and days as strings.
        assertEquals("5", user.get("score"));
        assertEquals("1", user.get("days"));
        clickMenu(home, "签到");
        // Waited for rather than asserted at once, since the refusal may show after the tap
        // returns.
        TestEnv.waitFor("the refusal", () -> "您今天已经签到过!".equals(toast()));
        // Points stay at 5: the second tap added nothing.
        assertEquals("5", user.get("score"));
        ((RadioButton) home.findViewById(R.id.bottombar_content3)).performClick();
        TestEnv.waitForText(home, "积分:5");
    }

    /** The web page the home opened last: its title shown and the url its WebView loaded. */
    private static String webPage(Activity from, Class<?> screen, String title) {
        Activity page = TestEnv.follow(from);
        // An exact class match, so another web screen or a subclass fails.
        assertEquals(screen, page.getClass());
        TestEnv.waitForText(page, title);
        // The shadow records the last url handed to the WebView without loading it.
        return shadowOf((WebView) page.findViewById(R.id.webview)).getLastLoadedUrl();
    }

    private static String setting(String key) {
        // Settings rows pair a key with a value; String.valueOf turns the stored value into the
        // url compared by the callers.
        return String.valueOf(TestEnv.server().state.find("settings", "key", key).get("value"));
    }

    /** C5: the insurance calculator opens the server's calculator page of the located city, one outside the seeded cities too. */
    @Test
    public void c5InsuranceCalculator() {
        Activity home = home();
        home.findViewById(R.id.insurance_calc).performClick();
        // The screen starts after an asynchronous step. peek waits without taking the intent,
        // which stays queued for webPage to follow.
        TestEnv.waitFor("the calculator", () -> shadowOf(home).peekNextStartedActivity() != null);
        // For a seeded city the page is the url stored for 010 in insurance_cities.
        assertEquals(TestEnv.server().state.find("insurance_cities", "city_code", "010").get("url"),
                webPage(home, AutoInsuranceCalculatorActivity.class, "车险计算"));
        HomePageNewMainFragment.cityCode = "0571"; // located in a city outside insurance_cities
        home.findViewById(R.id.insurance_calc).performClick();
        TestEnv.waitFor("the calculator", () -> shadowOf(home).peekNextStartedActivity() != null);
        // For an unseeded city the url is built from the code: 0571 gives the server's
        // img/insurance-calc-0571.png.
        assertEquals(TestEnv.server().url() + "img/insurance-calc-0571.png", webPage(home, AutoInsuranceCalculatorActivity.class, "车险计算"));
    }

    /** C6: the designated-driver page (login) opens the server's url for the located point. */
    @Test
    public void c6DesignatedDriver() {
        TestEnv.login("13900000006");
        Activity home = home();
        home.findViewById(R.id.go_home_maintenance).performClick();
        TestEnv.waitFor("the driver page", () -> shadowOf(home).peekNextStartedActivity() != null);
        String url = webPage(home, AutoInsuranceCalculatorActivity.class, "爱代驾");
        // Only the whole degrees are checked, lng 116 and lat 39, so the decimals of the location
        // do not matter; lng comes first in the query.
        assertTrue(url, url.startsWith(setting("adj_url") + "?lng=116.") && url.contains("&lat=39."));
    }

    /** C7: the menu's partner entry (appid 5, login) opens the partner url from the server. */
    @Test
    public void c7PartnerPage() {
        TestEnv.login("13900000007");
        Activity home = home();
        clickMenu(home, "车行易");
        TestEnv.waitFor("the partner page", () -> shadowOf(home).peekNextStartedActivity() != null);
        // The partner page's url is exactly the cxy_url setting, with no query added.
        assertEquals(setting("cxy_url"), webPage(home, AutoInsuranceCalculatorActivity.class, "车行易"));
    }

    /** C8: a web menu entry opens its url under its name; a banner opens its advertisement page. */
    @Test
    public void c8WebMenuEntryAndBanner() {
        Activity home = home();
        clickMenu(home, "违章查询");
        // The url stored on the menus row named 违章查询 is loaded as it stands.
        assertEquals(TestEnv.server().state.find("menus", "name", "违章查询").get("url"),
                webPage(home, AutoInsuranceCalculatorActivity.class, "违章查询"));
        ViewPager banner = (ViewPager) home.findViewById(R.id.view_pager_homepage);
        // Banner pages are added only once the ads arrive, so the wait is for a first child.
        TestEnv.waitFor("the banner", () -> banner.getChildCount() > 0);
        banner.getChildAt(0).performClick();
        String url = webPage(home, AdvertisementActivity.class, "活动详情");
        // Any home_page ad may sit first, so the url must match one of them rather than a fixed
        // row.
        assertTrue(url, TestEnv.server().state.where("ads", "type", "home_page").stream().anyMatch(ad -> url.equals(ad.get("url"))));
    }

    /** C9: a stored booking start (here due in 30 minutes) schedules the "short" alarm 30 minutes before; it shows the reminder that opens the home. */
    @Test
    public void c9WashBookingReminder() throws Exception {
        // The extra second keeps the trigger time (start less 30 minutes) one second in the future
        // when the alarm is set.
        long start = System.currentTimeMillis() + Duration.ofMinutes(30).toMillis() + 1000;
        ZwyPreferenceManager.setStartTime(start);
        ZwyPreferenceManager.setGuideFlag(true);
        TestEnv.open(SplashActivity.class, null);
        // Advances the main looper's clock by five seconds so the splash's delayed steps run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        TestEnv.startServices();
        ShadowAlarmManager alarms = shadowOf((AlarmManager) RuntimeEnvironment.getApplication().getSystemService(Context.ALARM_SERVICE));
        ShadowAlarmManager.ScheduledAlarm reminder = null;
        // Alarms are told apart by the action of the intent saved in their PendingIntent; the last
        // one with action short is kept.
        for (ShadowAlarmManager.ScheduledAlarm a : alarms.getScheduledAlarms()) {
            if ("short".equals(shadowOf(a.operation).getSavedIntent().getAction())) {
                reminder = a;
            }
        }
        // Trigger = start - 30 min = now + 31 min + 1 s - 30 min = now + 1 s.
        assertEquals(start - Duration.ofMinutes(30).toMillis(), reminder.getTriggerAtMs());
        reminder.operation.send(); // its time has come: the app reads the wall clock
        TestEnv.idle();
        NotificationManager nm = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        List<Notification> shown = shadowOf(nm).getAllNotifications();
        assertEquals(1, shown.size());
        assertEquals("您的洗车预约还有半个小时就到了", shadowOf(shown.get(0)).getContentText());
        assertEquals(MainActivityNew.class.getName(),
                shadowOf(shown.get(0).contentIntent).getSavedIntent().getComponent().getClassName());
        // The stored start time is back to 0 once the reminder has been shown.
        assertEquals(0L, ZwyPreferenceManager.getStartTime());
    }

    /** The feedback screen as the settings open it, with the text typed into its fields. */
    private static Activity feedback(Activity settings, String contact, String content) {
        settings.findViewById(R.id.suggestion_view).performClick();
        Activity screen = TestEnv.follow(settings);
        assertEquals(SuggestionActivity.class, screen.getClass());
        // A null contact leaves the field as the screen filled it, which for a logged-in user is
        // the phone.
        if (contact != null) {
            ((EditText) screen.findViewById(R.id.address_edit)).setText(contact);
        }
        ((EditText) screen.findViewById(R.id.commen_edit)).setText(content);
        // The helper only taps send and does not wait for the reply, so callers wait for the
        // toast.
        screen.findViewById(R.id.send_button).performClick();
        return screen;
    }

    /** L1: feedback is sent with the contact (the phone, filled in) and the device details, and the screen closes. */
    @Test
    public void l1SendFeedback() {
        Map<String, Object> user = TestEnv.login("13900000011");
        Activity settings = TestEnv.open(SetActivity.class, null);
        Activity screen = feedback(settings, null, "希望周末多开放预约时段");
        TestEnv.waitFor("the thanks", () -> "谢谢您的建议，我们会做得更好".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(screen.isFinishing());
        List<Map<String, Object>> stored = TestEnv.server().state.where("feedbacks", "user_id", user.get("user_id"));
        assertEquals(1, stored.size());
        assertEquals("13900000011", stored.get(0).get("contact"));
        // The stored content is the typed text, two spaces, then the device details starting with
        // appversion:[.
        assertTrue(String.valueOf(stored.get(0).get("content")).startsWith("希望周末多开放预约时段  appversion:["));
    }

    /** Feedback rules: sending starts disabled; a contact or text emptied again is refused on the screen; the same feedback twice by the server. */
    @Test
    public void feedbackRefusesEmptyAndRepeated() {
        Activity settings = TestEnv.open(SetActivity.class, null);
        settings.findViewById(R.id.suggestion_view).performClick();
        Activity screen = TestEnv.follow(settings);
        EditText contact = (EditText) screen.findViewById(R.id.address_edit);
        EditText content = (EditText) screen.findViewById(R.id.commen_edit);
        View send = screen.findViewById(R.id.send_button);
        assertTrue(!send.isEnabled());
        contact.setText("13900000012");
        content.setText("希望周末多开放预约时段");
        // Enabled once both fields hold text.
        assertTrue(send.isEnabled());
        contact.setText("");
        send.performClick();
        assertEquals("请输入您的联系方式", ShadowToast.getTextOfLatestToast());
        contact.setText("13900000012");
        content.setText("");
        send.performClick();
        assertEquals("请输入反馈意见", ShadowToast.getTextOfLatestToast());
        // No row on the server: both refusals stayed on the device.
        assertEquals(0, TestEnv.server().state.table("feedbacks").size());
        feedback(settings, "13900000012", "希望周末多开放预约时段");
        TestEnv.waitFor("the thanks", () -> "谢谢您的建议，我们会做得更好".equals(ShadowToast.getTextOfLatestToast()));
        // Same contact and same text again: this time the server answers with the duplicate
        // refusal.
        Activity again = feedback(settings, "13900000012", "希望周末多开放预约时段");
        TestEnv.waitFor("the refusal", () -> "请不要重复提交".equals(ShadowToast.getTextOfLatestToast()));
        // A refused send keeps the screen open.
        assertTrue(!again.isFinishing());
        // Another contact with the same text is accepted, so the same text from a different
        // contact is not a repeat.
        feedback(settings, "13900000013", "希望周末多开放预约时段");
        TestEnv.waitFor("the thanks", () -> "谢谢您的建议，我们会做得更好".equals(ShadowToast.getTextOfLatestToast()));
        // Two rows: the first send and the other contact's.
        assertEquals(2, TestEnv.server().state.table("feedbacks").size());
    }

    /** L3: the hotline row's dialog dials the hotline. */
    @Test
    public void l3CallTheHotline() {
        Activity settings = TestEnv.open(SetActivity.class, null);
        settings.findViewById(R.id.hot_line_view).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        dialog.findViewById(R.id.call_phone_text).performClick();
        Intent dial = shadowOf(settings).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        // ACTION_DIAL only fills the dialer with the number; no call is placed.
        assertEquals("tel:4000000000", dial.getDataString());
        // The dialog closes once the number is handed on.
        assertTrue(!dialog.isShowing());
    }

    /** L4: rating opens the market page of the app; without a market app the screen says so. */
    @Test
    public void l4RateInAMarket() {
        Activity settings = TestEnv.open(SetActivity.class, null);
        // With checkActivities on, starting an intent that no activity resolves throws, as on a
        // device without a market app; the screen answers that with the toast.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        settings.findViewById(R.id.score_view).performClick();
        assertEquals("很遗憾，您手机不支持该功能~", ShadowToast.getTextOfLatestToast());
        Intent market = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.galnelix.carwash"));
        ResolveInfo app = new ResolveInfo();
        app.activityInfo = new ActivityInfo();
        app.activityInfo.packageName = "market.app";
        app.activityInfo.name = "market.app.Details";
        // Registering a market activity for the details intent lets the same click start it.
        shadowOf(settings.getPackageManager()).addResolveInfoForIntent(market, app);
        settings.findViewById(R.id.score_view).performClick();
        Intent started = shadowOf(settings).getNextStartedActivity();
        // Only the data is compared; it holds the app's own package as the page id.
        assertEquals(market.getData(), started.getData());
    }

    /** L6: about shows the installed version; the sound switch is stored and shown again. */
    @Test
    public void l6AboutAndSoundSwitch() {
        Activity settings = TestEnv.open(SetActivity.class, null);
        // The settings row shows the installed version name after its prefix.
        TestEnv.waitForText(settings, "当前版本V1.0");
        settings.findViewById(R.id.about_us_view).performClick();
        Activity about = TestEnv.follow(settings);
        assertEquals(AboutUsActivity.class, about.getClass());
        TestEnv.waitForText(about, "V1.0");
        CheckBox ring = (CheckBox) settings.findViewById(R.id.ring_checkbox);
        assertTrue(ring.isChecked());
        // Tapping the row, not the box, flips the stored sound flag.
        settings.findViewById(R.id.ring_view).performClick();
        assertTrue(!ZwyPreferenceManager.getSoundFlag());
        // A new settings screen reads the flag back, so its box is unchecked.
        Activity reopened = TestEnv.open(SetActivity.class, null);
        assertTrue(!((CheckBox) reopened.findViewById(R.id.ring_checkbox)).isChecked());
    }

    /** L2: the share window offers WeChat moments, WeChat and Weibo; neither app is installed, as the device says. */
    @Test
    public void l2ShareTheApp() {
        Activity settings = TestEnv.open(SetActivity.class, null);
        // Each pair is an entry's label and the toast expected without the app; both WeChat
        // targets give the same toast.
        String[][] targets = {{"朋友圈", "您还没有安装微信"}, {"微信", "您还没有安装微信"}, {"新浪微博", "您还没有安装微博客户端"}};
        for (String[] target : targets) {
            // Reopened on each round, because every entry click closes the window.
            settings.findViewById(R.id.share_view).performClick();
            PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
            assertTrue(popup.isShowing());
            // cover_view shows while the window is up and is gone after an entry is picked.
            assertEquals(View.VISIBLE, settings.findViewById(R.id.cover_view).getVisibility());
            for (TextView entry : views(popup.getContentView(), TextView.class)) {
                // An exact match, so 微信 does not also pick 朋友圈 and each round clicks a single
                // entry.
                if (entry.getText().toString().equals(target[0])) {
                    entry.performClick();
                }
            }
            assertEquals(target[1], ShadowToast.getTextOfLatestToast());
            assertTrue(!popup.isShowing());
            assertEquals(View.GONE, settings.findViewById(R.id.cover_view).getVisibility());
        }
    }

    /** The settings screen of a started app (its update service running). */
    private static Activity startedSettings() {
        // The same start as the reminder test (splash, five seconds of looper time, then the
        // services), so the update check has its service running.
        ZwyPreferenceManager.setGuideFlag(true);
        TestEnv.open(SplashActivity.class, null);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        TestEnv.startServices();
        return TestEnv.open(SetActivity.class, null);
    }

    /** Taps the update row and returns the update prompt it opens (DialogActivity), or null if none opened. */
    private static Activity checkForUpdate(Activity settings, String toast) {
        // Cleared so a toast from an earlier check cannot end the wait.
        ShadowToast.reset();
        // getNextStartedActivity pops one intent per call; the empty loop drains the queue, so
        // only a screen started by this tap is found.
        while (shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity() != null) {
            continue; // the screens started before
        }
        settings.findViewById(R.id.update_view).performClick();
        // Ends on the expected toast or on a started screen. Callers pass "-" when a prompt is
        // expected, leaving the started screen as the way out.
        TestEnv.waitFor("the update check", () -> toast.equals(ShadowToast.getTextOfLatestToast())
                || shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        // The prompt is opened with the started intent and its extras.
        return next == null ? null : TestEnv.open(DialogActivity.class, next);
    }

    private static List<Notification> notifications() {
        return shadowOf((NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE))
                .getAllNotifications();
    }

    /** L5: no newer version: 当前版本为最新; a newer one on the server: the prompt, the download and its install notification. */
    @Test
    public void l5CheckForUpdatesAndInstall() throws Exception {
        Activity settings = startedSettings();
        // No version newer than the installed one yet, so no prompt opens.
        assertEquals(null, checkForUpdate(settings, "当前版本为最新"));
        // side/publishVersion adds version 2 on the server, so the next check finds a newer one.
        TestEnv.call("side/publishVersion", "version_code", "2", "version_name", "2.0", "desc", "修复已知问题");
        Activity prompt = checkForUpdate(settings, "-");
        // The prompt joins the version name and the description with a newline.
        TestEnv.waitForText(prompt, "版本:2.0\n修复已知问题");
        prompt.findViewById(R.id.sure_btn_delete).performClick();
        assertTrue(prompt.isFinishing());
        // The download runs in the background; its end is seen through the toast.
        TestEnv.waitFor("the download", () -> "下载完成".equals(ShadowToast.getTextOfLatestToast()));
        File apk = new File(ZwyContextKeeper.getSDCardPath() + CommonUpdateService.download_name);
        String url = String.valueOf(TestEnv.server().state.find("versions", "version_code", "2").get("url"));
        // The saved file must match, byte for byte, what the version's url serves.
        try (java.io.InputStream in = new java.net.URL(url).openStream()) {
            assertTrue(java.util.Arrays.equals(in.readAllBytes(), Files.readAllBytes(apk.toPath())));
        }
        assertEquals(1, notifications().size());
        Intent install = shadowOf(notifications().get(0).contentIntent).getSavedIntent();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        // The install notification's intent views the downloaded file with the package-archive
        // type.
        assertEquals(Uri.fromFile(apk), install.getData());
        assertEquals("application/vnd.android.package-archive", install.getType());
        // The stored update flag is set as well.
        assertTrue(ZwyPreferenceManager.isUpdateFlag(settings));
    }

    /** Update download: a failed download closes the download notification under the id it was shown with. */
    @Test
    public void updateDownloadFailureClosesTheNotification() {
        Activity settings = startedSettings();
        TestEnv.call("side/publishVersion", "version_code", "2", "version_name", "2.0");
        checkForUpdate(settings, "-").findViewById(R.id.sure_btn_delete).performClick();
        // The first, working download leaves one notification.
        TestEnv.waitFor("the download", () -> "下载完成".equals(ShadowToast.getTextOfLatestToast()) && notifications().size() == 1);
        // Version 3's url is files/missing.apk, whose download the test expects to fail.
        TestEnv.call("side/publishVersion", "version_code", "3", "version_name", "3.0", "url", TestEnv.server().url() + "files/missing.apk");
        Activity prompt = checkForUpdate(settings, "-");
        // With no desc, the prompt shows a placeholder line under the version.
        TestEnv.waitForText(prompt, "版本:3.0\n更新内容：暂无描述");
        prompt.findViewById(R.id.sure_btn_delete).performClick();
        TestEnv.waitFor("the failure", () -> "下载失败,请稍后重试".equals(ShadowToast.getTextOfLatestToast()));
        // None remain, the one from the first download included.
        assertEquals(0, notifications().size());
    }

    /** Sign-in days: they run on from a sign-in yesterday and start again after a day missed. */
    @Test
    public void signInCountsConsecutiveDays() {
        Map<String, Object> user = TestEnv.login("13900000014");
        // Three days with a sign-in yesterday: the run continues, so 3 becomes 4.
        user.put("days", "3");
        user.put("last_sign", java.time.LocalDate.now().minusDays(1).toString());
        Activity home = home();
        TestEnv.waitForText(home, "签到3天");
        clickMenu(home, "签到");
        TestEnv.waitForText(home, "签到4天");
        // A second user, last signed in two days ago, starts again: 3 is shown as 0, then 1.
        Map<String, Object> other = TestEnv.login("13900000015");
        other.put("days", "3");
        other.put("last_sign", java.time.LocalDate.now().minusDays(2).toString());
        // A fresh start so the home reads the new user.
        home = home();
        TestEnv.waitForText(home, "签到0天");
        clickMenu(home, "签到");
        TestEnv.waitForText(home, "签到1天");
    }

    /** Limits of a city without limit rules: the hint instead of the week. */
    @Test
    public void limitsOfACityWithoutRules() {
        // Opened straight with the extras the screen reads, for a city code with no rule row.
        TrafficActivity traffic = TestEnv.open(TrafficActivity.class, new Intent().putExtra("city", "成都")
                .putExtra("cityCode", "028").putExtra("type", "limit"));
        TestEnv.waitForText(traffic, "暂无该城市的限行信息");
        // The week's panel is hidden, and a second hint stands in for the absent news.
        assertEquals(View.GONE, traffic.findViewById(R.id.content_view).getVisibility());
        TestEnv.waitForText(traffic, "暂时没有该城市的路况信息");
    }
}
