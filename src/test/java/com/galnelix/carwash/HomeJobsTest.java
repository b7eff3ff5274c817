/*
 * Starts the app and checks that the home tab shows the city's limit digits and the title of the
 * first nearby offer. Both expected values are read straight from the server through TestEnv.call.
 */
package com.galnelix.carwash;

import android.app.Activity;

import com.galnelix.data.CommonDataInfo;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Jobs of the home tab. */
@RunWith(RobolectricTestRunner.class)
public class HomeJobsTest {

    @Before
    public void setUp() {
        TestEnv.reset();
    }

    /** A1: the start opens the home tab with the city's limit digits and the nearest offer from the server. */
    @Test
    public void a1StartShowsHomeFromTheServer() {
        Activity home = TestEnv.startApp();
        String limits = new CommonDataInfo(TestEnv.call("limit_number1/get", "city", "010")).getString("info");
        // The offer list is asked for at one fixed point, and the title of its first entry is the
        // text expected on the home.
        String firstOffer = new CommonDataInfo(TestEnv.call("store/firstOnsaleList", "lat", "39.9087", "lng", "116.3975"))
                .getJSONArray("info").optJSONObject(0).optString("title");
        TestEnv.waitForText(home, limits);
        TestEnv.waitForText(home, firstOffer);
    }
}
