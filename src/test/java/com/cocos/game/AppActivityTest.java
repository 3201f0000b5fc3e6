/*
 * Starts AppActivity through AppHost and checks what the first start leaves behind. The channel
 * values must be written to the deviceHtData preferences, and a visible splash image must appear
 * that hideSplash later hides.
 */
package com.cocos.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class AppActivityTest {

    @Test
    public void startShowsSplashAndWritesChannel() throws Exception {
        ActivityController<AppActivity> controller = AppHost.start();
        AppActivity activity = controller.get();
        SharedPreferences sp = activity.getSharedPreferences("deviceHtData", 0);
        assertEquals("YINGYONG", sp.getString("market", null));
        assertEquals("0", sp.getString("channel_ads", null));
        ViewGroup content = activity.findViewById(android.R.id.content);
        // The splash is expected as the content view's second child, added after whatever comes
        // first.
        View splash = content.getChildAt(1);
        assertTrue(splash instanceof ImageView);
        assertEquals(View.VISIBLE, splash.getVisibility());
        AppActivity.hideSplash();
        // hideSplash's change only takes effect once the main looper runs, hence the idle before
        // the check.
        AppHost.idle();
        assertEquals(View.GONE, splash.getVisibility());
        // Runs the rest of the lifecycle so the activity is torn down before the next test.
        controller.pause().stop().destroy();
    }
}
