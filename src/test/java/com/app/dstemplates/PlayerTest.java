/*
 * Tests WebViewActivity and IdleService under Robolectric: the loaded URL, the size and placement
 * rules, the touch-to-close rule tied to Constants.IS_SCREEN_SAVING, and the daily restart. The
 * restart is driven by advancing the main looper's clock instead of waiting in real time. Each
 * test saves preferences before building the activity or service, since both read them when they
 * run.
 */
package com.app.dstemplates;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.RelativeLayout;

import com.jakewharton.processphoenix.ProcessPhoenix;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;

import java.util.Calendar;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class PlayerTest {

    private SharedPreferences preferences;

    @Before
    public void setUp() {
        preferences = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
        // Saved before each test, so every WebViewActivity built here loads this URL at 800 x 600.
        preferences.edit().putString("url", "https://example.org/board").putString("width", "800").putString("height", "600").commit();
    }

    /**
     * The activity's content view holds the RelativeLayout, whose first child is the WebView.
     */
    private WebView openPage() {
        WebViewActivity activity = Robolectric.buildActivity(WebViewActivity.class).setup().get();
        ViewGroup content = activity.findViewById(android.R.id.content);
        return (WebView) ((ViewGroup) content.getChildAt(0)).getChildAt(0);
    }

    @Test
    public void pageIsLoadedAtTheSavedSizeAndPosition() {
        preferences.edit().putString("position", "Top Right").commit();
        WebView webView = openPage();
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) webView.getLayoutParams();
        assertEquals("https://example.org/board", shadowOf(webView).getLastLoadedUrl());
        assertTrue(webView.getSettings().getJavaScriptEnabled());
        assertEquals(800, params.width);
        assertEquals(600, params.height);
        // addRule with no value stores RelativeLayout.TRUE for that verb.
        assertEquals(RelativeLayout.TRUE, params.getRule(RelativeLayout.ALIGN_PARENT_TOP));
        assertEquals(RelativeLayout.TRUE, params.getRule(RelativeLayout.ALIGN_PARENT_RIGHT));
        // Opening the page must also start the restart service.
        assertEquals(IdleService.class.getName(),
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService().getComponent().getClassName());

        // With no saved position, the Center default applies.
        preferences.edit().remove("position").commit();
        params = (RelativeLayout.LayoutParams) openPage().getLayoutParams();
        assertEquals(RelativeLayout.TRUE, params.getRule(RelativeLayout.CENTER_IN_PARENT));
        // 0 means the rule was never added to these params.
        assertEquals(0, params.getRule(RelativeLayout.ALIGN_PARENT_RIGHT));
    }

    @Test
    public void touchClosesThePageOnlyWhenScreenSaving() {
        long now = SystemClock.uptimeMillis();
        for (boolean screenSaving : new boolean[]{false, true}) {
            // The flag is set before building, but the activity only reads it when a touch
            // arrives.
            Constants.IS_SCREEN_SAVING = screenSaving;
            WebViewActivity activity = Robolectric.buildActivity(WebViewActivity.class).setup().get();
            activity.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, 1, 0));
            // Without screen saving, the touch goes to the views and the activity stays open.
            assertEquals(screenSaving, activity.isFinishing());
        }
        // Reset so later tests start with screen saving off.
        Constants.IS_SCREEN_SAVING = false;
    }

    @Test
    public void dailyRestartRebirthsTheAppOnlyWhenEnabled() {
        for (String enabled : new String[]{"no", "yes"}) {
            preferences.edit().putString("RestartAt0", enabled).commit();
            Calendar at = Calendar.getInstance();
            // Two minutes ahead with the seconds cleared puts the restart between 1 and 2 minutes
            // away: at 10:00:40 the target is 10:02:00, 80 s off.
            at.setTimeInMillis(System.currentTimeMillis() + TimeUnit.MINUTES.toMillis(2));
            Constants.RESTART_HOUR = at.get(Calendar.HOUR_OF_DAY);
            Constants.RESTART_MINUTE = at.get(Calendar.MINUTE);
            // The start command is what schedules the restart.
            ServiceController<IdleService> service = Robolectric.buildService(IdleService.class).create().startCommand(0, 1);

            // Idling moves the looper clock forward; after one minute nothing has fired yet.
            ShadowLooper.idleMainLooper(1, TimeUnit.MINUTES);
            assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
            // Two more minutes carry the clock past the restart moment.
            ShadowLooper.idleMainLooper(2, TimeUnit.MINUTES);
            if (enabled.equals("yes")) {
                assertEquals(ProcessPhoenix.class.getName(),
                        shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getComponent().getClassName());
            } else {
                // With the switch off, the callback only reschedules for the next day, which lies
                // outside the idled window.
                assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
            }
            // Destroying clears the pending callback, so the one rescheduled in the "no" round
            // cannot fire during the "yes" round.
            service.destroy();
        }
    }
}
