/*
 * Checks the app's core under Robolectric. Start-up must leave the context keeper with its
 * handler, push initialised and a writable database. A user saved and then read back by a rebuilt
 * UserDataManager must still be logged in, and must be logged out after removal. A screen must
 * fill its title and version texts, and every layout must inflate. Each test starts from
 * TestEnv.reset; the user test clears the manager's static singleton by reflection between steps.
 */
package com.galnelix.carwash;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import cn.jpush.android.api.JPushInterface;

import com.galnelix.app.ZwyContextKeeper;
import com.galnelix.carwash.activity.AboutUsActivity;
import com.galnelix.data.CommonDataInfo;
import com.galnelix.data.UserDataManager;
import com.galnelix.db.DBManager;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The app's start-up, its stored user, its base screen and its layouts. */
@RunWith(RobolectricTestRunner.class)
public class CoreTest {

    @Before
    public void setUp() {
        TestEnv.reset();
    }

    @Test
    public void appStartsWithContextDatabaseAndPush() {
        assertTrue(ZwyContextKeeper.getInstance() instanceof App);
        assertNotNull(ZwyContextKeeper.getHandler());
        assertTrue(JPushInterface.isInitialized());
        assertTrue(DBManager.getInstance().getWrite().isOpen());
    }

    @Test
    public void userIsSavedLoadedBackAndRemoved() throws Exception {
        // The JSON carries the user id, phone and token that initUserData takes; the phone number
        // is the value checked after reloading.
        CommonDataInfo info = new CommonDataInfo("{\"user_id\":\"7\",\"phone_number\":\"13900000007\",\"token\":\"t7\"}");
        UserDataManager.getInstance().initUserData(info);
        UserDataManager.getInstance().save();
        // Nulling the static singleton makes getInstance build a new manager, so the asserts below
        // see what that manager reads back, not the object that was saved.
        forgetUserDataManager();
        assertTrue(UserDataManager.getInstance().isLogin());
        assertEquals("13900000007", UserDataManager.getInstance().getPhoneNumber());
        // Saving leaves a file named user_data in the keeper's data path.
        assertTrue(new File(ZwyContextKeeper.getDataPath(), "user_data").exists());

        UserDataManager.getInstance().removeInfo();
        // Cleared again so the logged-out check also runs on a rebuilt manager.
        forgetUserDataManager();
        assertFalse(UserDataManager.getInstance().isLogin());
    }

    /**
     * getDeclaredField reaches the private static field by its name, and set(null, null) works
     * because the field is static; renaming the field makes this throw.
     */
    private static void forgetUserDataManager() throws Exception {
        Field f = UserDataManager.class.getDeclaredField("userDataManager");
        f.setAccessible(true);
        f.set(null, null);
    }

    @Test
    public void screenRunsInitTitleAndInitViewAfterSettingItsContent() {
        AboutUsActivity about = TestEnv.open(AboutUsActivity.class, null);
        assertEquals("关于我们", ((TextView) about.findViewById(R.id.title_text)).getText().toString());
        assertEquals("V1.0", ((TextView) about.findViewById(R.id.version_text)).getText().toString());
    }

    /** Every layout of R.layout inflates with the app's theme and holds every id that its XML declares. */
    @Test
    public void everyLayoutInflatesWithItsIds() throws Exception {
        LayoutInflater inflater = LayoutInflater.from(new ContextThemeWrapper(ZwyContextKeeper.getInstance(), R.style.AppTheme));
        // Only ids declared with @+id/ are captured, so ids a layout merely references with @id/
        // are not checked.
        Pattern idPattern = Pattern.compile("android:id=\"@\\+id/(\\w+)\"");
        List<String> failures = new ArrayList<>();
        for (Field f : R.layout.class.getFields()) {
            File xml = new File("src/main/res/layout/" + f.getName() + ".xml");
            // A layout with no XML under src/main/res/layout, such as one from a library, has no
            // source to read ids from and is skipped.
            if (!xml.exists()) {
                continue;
            }
            try {
                // Inflating with a null parent inflates the root alone; any inflation error is
                // caught below and recorded for this layout.
                View root = inflater.inflate(f.getInt(null), null);
                Matcher m = idPattern.matcher(new String(Files.readAllBytes(xml.toPath()), "UTF-8"));
                while (m.find()) {
                    // An id name absent from R.id makes getField throw NoSuchFieldException, which
                    // also lands in the failures.
                    if (root.findViewById(R.id.class.getField(m.group(1)).getInt(null)) == null) {
                        failures.add(f.getName() + " lacks " + m.group(1));
                    }
                }
            } catch (Exception e) {
                failures.add(f.getName() + ": " + e);
            }
        }
        // Every layout is checked before this single assert, so one run lists each failing layout
        // and id in the message.
        assertTrue(failures.toString(), failures.isEmpty());
    }
}
