/*
 * Runs the app's cold start twice and checks where each run lands. launch() resolves the
 * manifest's launcher intent and opens it through TestEnv. It then steps the main looper for about
 * six seconds, starting requested services and following every activity the current screen starts,
 * and returns the screen left standing. The first run must end on a Guide screen, which touch()
 * swipes through and taps. Only after that does the second launch have to reach MainActivityNew
 * showing 北京. show() draws each landing screen into target/start-<run>.png and prints its class
 * and texts.
 */
package com.galnelix.carwash;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.galnelix.app.ZwyContextKeeper;
import com.galnelix.carwash.newFrame.MainActivityNew;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start: the backend stand-in, then App and the manifest's launcher activity as the host starts them, following
 * the screens it opens; prints where it lands and writes target/start-*.png. Run twice: a first run (the guide) and
 * the next run (the home tab).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        TestEnv.reset();
        System.out.println("backend stand-in: " + TestEnv.server().url());
        Activity first = launch();
        show("first run", first);
        assertTrue(first.getClass().getSimpleName().startsWith("Guide"));
        View flow = first.findViewById(R.id.viewflow);
        // Three right-to-left swipes, each from 90% to 10% of the flow's width, page through the
        // guide before the final tap.
        for (int page = 0; page < 3; page++) {
            touch(flow, flow.getWidth() * 0.9f, flow.getWidth() * 0.1f);
        }
        // With toX equal to x the gesture is a tap in the middle of the page; idling afterwards
        // lets whatever it starts settle before the second launch.
        touch(flow, flow.getWidth() / 2f, flow.getWidth() / 2f);
        TestEnv.idle();

        Activity next = launch();
        TestEnv.waitForText(next, "北京");
        show("next run", next);
        assertTrue(next instanceof MainActivityNew);
    }

    /** Starts the launcher activity and follows the screens it opens until one stays. */
    private static Activity launch() {
        Intent launcher = ZwyContextKeeper.getInstance().getPackageManager()
                .getLaunchIntentForPackage(ZwyContextKeeper.getInstance().getPackageName());
        Activity screen = TestEnv.open(classOf(launcher), launcher);
        // Each step advances 200 ms of looper time, so 30 steps give about 6 s. The short real
        // sleep lets work on other threads post back. A screen that starts another activity is
        // replaced by that one, so a chain of forwarding screens is followed to its end.
        for (int step = 0; step < 30; step++) { // about 6 s of the app's time
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
            sleep();
            TestEnv.startServices();
            if (shadowOf(screen).peekNextStartedActivity() != null) {
                screen = TestEnv.follow(screen);
            }
        }
        return screen;
    }

    /** A finger put down at x, moved to toX and lifted (a swipe, or a tap when toX == x). */
    private static void touch(View v, float x, float toX) {
        // All events share down time t: moves come 20 ms apart and the up comes at 120 ms. For x =
        // 900 and toX = 100 the moves go to 740, 580, 420, 260 and 100. The 500 ms idle afterwards
        // lets the view finish reacting to the gesture.
        long t = SystemClock.uptimeMillis();
        float y = v.getHeight() / 2f;
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        for (int i = 1; i <= 5; i++) {
            v.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 20, MotionEvent.ACTION_MOVE, x + (toX - x) * i / 5, y, 0));
        }
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 120, MotionEvent.ACTION_UP, toX, y, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
    }

    private static void sleep() {
        try {
            Thread.sleep(20);
        } catch (InterruptedException e) {
            // An interrupt is rethrown unchecked so the loop in launch() needs no throws clause.
            throw new IllegalStateException(e);
        }
    }

    @SuppressWarnings("unchecked")
    private static Class<? extends Activity> classOf(Intent intent) {
        try {
            // The launch intent carries an explicit component, whose class name is loaded so
            // TestEnv.open can build that activity; an intent without a component fails here.
            return (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void show(String run, Activity screen) throws Exception {
        TestEnv.idle();
        View root = screen.getWindow().getDecorView();
        // "first run" becomes target/start-first-run.png.
        File png = new File("target/start-" + run.replace(' ', '-') + ".png");
        png.getParentFile().mkdirs();
        // The size is clamped to at least 1 because createBitmap rejects a zero width or height,
        // which a decor view that has not been laid out would report.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("== " + run + ": " + screen.getClass().getName());
        System.out.println("   texts: " + TestEnv.texts(screen));
        System.out.println("   screenshot: " + png.getAbsolutePath());
    }
}
