package com.galnelix.carwash;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Service;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.galnelix.app.ZwyContextKeeper;
import com.galnelix.carwash.activity.SplashActivity;
import com.galnelix.carwash.newFrame.MainActivityNew;
import com.galnelix.data.CommonDataInfo;
import com.galnelix.data.UserDataManager;
import com.galnelix.data.ZwyPreferenceManager;
import com.galnelix.utils.UpdateState;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.time.Duration;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import server.BackendServer;

/** Test helpers: the backend stand-in, the main looper, a logged-in user, the texts on a screen. */
public final class TestEnv {
    private static BackendServer server;

    private TestEnv() {
    }

    /** The backend stand-in (one per test sandbox), with the app pointed at it; reset to its seed data. */
    public static synchronized BackendServer server() {
        try {
            if (server == null) {
                server = BackendServer.start(0);
                System.setProperty("carwash.host", server.url());
            }
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        return server;
    }

    /** A fresh start: server back to its seed, the app's singletons forgotten. */
    public static BackendServer reset() {
        // replies to an earlier test's requests must not land in this one (a stale token would log it out)
        settle();
        server().reset();
        clearStatic("com.galnelix.data.UserDataManager", "userDataManager");
        clearStatic("com.galnelix.data.StringDataManager", "instance");
        clearStatic("com.galnelix.db.DBManager", "dbm");
        clearStatic("com.galnelix.decode.MyLocationManager", "mylocationManager");
        clearStatic("com.galnelix.decode.ProgressDialogManager", "dialog");
        ((App) ZwyContextKeeper.getInstance()).createTable();
        try {
            for (java.lang.reflect.Field flag : UpdateState.class.getFields()) {
                flag.setBoolean(null, false); // each starts false in a new process
            }
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
        return server;
    }

    /** Lets the app's running requests end (at most 15 s, for a loaded machine) and their replies land, also those of the requests the replies send. */
    public static void settle() {
        long end = System.currentTimeMillis() + 15000;
        idle();
        while (requestsRunning() && System.currentTimeMillis() < end) {
            sleep(10);
            idle();
        }
    }

    private static boolean requestsRunning() {
        for (Map.Entry<Thread, StackTraceElement[]> thread : Thread.getAllStackTraces().entrySet()) {
            // the app's own thread classes count before their first frame runs too
            if (thread.getKey() != Thread.currentThread() && thread.getKey().getClass().getName().startsWith("com.galnelix.")) {
                return true;
            }
            for (StackTraceElement frame : thread.getValue()) {
                if (thread.getKey() != Thread.currentThread() && frame.getClassName().startsWith("com.galnelix.")) {
                    return true;
                }
            }
        }
        return false;
    }

    private static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void clearStatic(String cls, String field) {
        try {
            java.lang.reflect.Field f = Class.forName(cls).getDeclaredField(field);
            f.setAccessible(true);
            f.set(null, null);
        } catch (Exception e) {
            throw new IllegalStateException(cls + "." + field, e);
        }
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Types the pay password into the pay-password dialog, which sends it at the sixth digit. */
    public static void payPassword(String password) {
        ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.password_edit)).setText(password);
        idle();
    }

    /** Runs the main looper until the condition holds (requests run on their own threads), at most 10 s. */
    public static void waitFor(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        idle();
        while (!condition.getAsBoolean()) {
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
            sleep(10);
            idle();
        }
    }

    /** Runs the main looper until the screen shows the text. */
    public static void waitForText(Activity activity, String text) {
        waitFor("\"" + text + "\" on " + activity.getClass().getSimpleName() + " (shows: " + texts(activity) + ")",
                () -> texts(activity).contains(text));
    }

    /** Every text the screen shows (visible TextViews), joined by " | ". */
    public static String texts(Activity activity) {
        StringBuilder out = new StringBuilder();
        collect(activity.getWindow().getDecorView(), out);
        return out.toString();
    }

    private static void collect(View v, StringBuilder out) {
        if (v.getVisibility() != View.VISIBLE) {
            return;
        }
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
            out.append(((TextView) v).getText()).append(" | ");
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                collect(((ViewGroup) v).getChildAt(i), out);
            }
        }
    }

    /** Creates and starts the services that the app asked to start, as the host would. */
    @SuppressWarnings("unchecked")
    public static void startServices() {
        Intent intent;
        while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            try {
                Class<? extends Service> cls = (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
                Robolectric.buildService(cls, intent).create().startCommand(0, 1);
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
        }
        idle();
    }

    /** The start after the guide: the splash, the services it starts, then the home screen it opens. */
    public static MainActivityNew startApp() {
        ZwyPreferenceManager.setGuideFlag(true);
        Activity splash = open(SplashActivity.class, null);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        startServices();
        return (MainActivityNew) follow(splash);
    }

    /** Opens a screen as the app would start it. */
    public static <T extends Activity> T open(Class<T> screen, Intent intent) {
        ActivityController<T> c = Robolectric.buildActivity(screen,
                intent == null ? new Intent(ZwyContextKeeper.getInstance(), screen) : intent.setClass(ZwyContextKeeper.getInstance(), screen));
        T activity = c.setup().get();
        idle();
        return activity;
    }

    /** The screen that the activity started last, opened with the intent it was given. */
    public static Activity follow(Activity from) {
        Intent next = shadowOf(from).getNextStartedActivity();
        assertTrue("no screen started from " + from.getClass().getSimpleName(), next != null);
        try {
            @SuppressWarnings("unchecked")
            Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(next.getComponent().getClassName());
            return open(cls, next);
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Sends a request to the server as another party would (a shop, the payment side), returns the reply. */
    public static String call(String suffix, String... kv) {
        try {
            StringBuilder body = new StringBuilder();
            for (int i = 0; i + 1 < kv.length; i += 2) {
                body.append(body.length() == 0 ? "" : "&").append(kv[i]).append('=').append(URLEncoder.encode(kv[i + 1], "UTF-8"));
            }
            HttpURLConnection c = (HttpURLConnection) new URL(server().url() + suffix).openConnection();
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            try (OutputStream out = c.getOutputStream()) {
                out.write(body.toString().getBytes("UTF-8"));
            }
            try (InputStream in = c.getInputStream()) {
                return new String(in.readAllBytes(), "UTF-8");
            }
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** Logs a user in with the SMS code, on the server and in the app, as LoginActivity leaves it. */
    public static Map<String, Object> login(String phone) {
        call("user/sendPassCode", "phone_number", phone);
        String code = String.valueOf(server().state.vars.get("passcode:" + phone));
        CommonDataInfo info = new CommonDataInfo(new CommonDataInfo(call("user/aKeyLogin", "phone_number", phone,
                "passcode", code, "source", "android")).getHashMapByKey("info"));
        ZwyContextKeeper.getInstance().getSharedPreferences("login", 0).edit()
                .putString("user_id", info.getString("user_id")).putString("phone_number", phone)
                .putString("token", info.getString("token")).putString("password", info.getString("password")).commit();
        ZwyPreferenceManager.setIsLoginFlag(true);
        UserDataManager.getInstance().initUserData(info);
        UserDataManager.getInstance().save();
        return server().state.find("users", "phone_number", phone);
    }

    /** The visible view under root that shows exactly the text, or null. */
    public static View find(View root, String text) {
        if (root.getVisibility() != View.VISIBLE) {
            return null;
        }
        if (root instanceof TextView && text.equals(((TextView) root).getText().toString())) {
            return root;
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View found = find(((ViewGroup) root).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** A device's content provider that answers nothing; a test's provider overrides what the app asks of it. */
    public static class Provider extends ContentProvider {
        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            return null;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }
}
