package com.galnelix.carwash;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;
import android.widget.TextView;

import com.galnelix.carwash.newFrame.MainActivityNew;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import server.BackendServer;

/** Jobs B1-B5: profile photo, cars, system and bidding messages. */
@RunWith(RobolectricTestRunner.class)
public class ProfileJobsTest {
    private BackendServer server;

    @Before
    public void setUp() {
        server = TestEnv.reset();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    }

    /** B1: 我的 → avatar → album → crop → upload; on a later visit without the file it comes back from the server. */
    @Test
    public void b1ChangeProfilePhoto() throws Exception {
        Map<String, Object> user = TestEnv.login("13912345678");
        Activity main = mine();
        click(main, R.id.imageView_header);
        Dialog picker = ShadowDialog.getLatestDialog();
        picker.findViewById(R.id.select_from_album).performClick();
        Intent pick = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        File photo = new File(main.getCacheDir(), "album.png");
        try (InputStream in = new URL(server.url() + "img/album.png").openStream()) {
            Files.copy(in, photo.toPath());
        }
        shadowOf(main).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
        Intent crop = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals("com.android.camera.action.CROP", crop.getAction());
        assertEquals(Uri.fromFile(photo), crop.getData());
        shadowOf(main).receiveResult(crop, Activity.RESULT_OK,
                new Intent().putExtra("data", Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888)));
        TestEnv.waitFor("the upload", () -> "添加头像成功~".equals(ShadowToast.getTextOfLatestToast()));
        String url = String.valueOf(user.get("img"));
        assertTrue(url, url.startsWith(server.url()));
        File head = new File(Environment.getExternalStorageDirectory(), "head.jpg");
        assertTrue(head.delete());
        mine();
        TestEnv.waitFor("the photo back from the server", head::exists);
    }

    // ---- helpers ----

    /** MainActivityNew with the 我的 tab shown. */
    private static Activity mine() {
        Activity main = TestEnv.open(MainActivityNew.class, null);
        click(main, R.id.bottombar_content3);
        return main;
    }

    private static void type(Activity a, int id, String text) {
        ((TextView) a.findViewById(id)).setText(text);
    }

    private static void click(Activity a, int id) {
        View v = a.findViewById(id);
        assertTrue("clickable " + a.getResources().getResourceEntryName(id), v.performClick());
        TestEnv.idle();
    }
}
