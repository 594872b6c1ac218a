/*
 * Robolectric tests of the launcher screen. Each test builds MainActivity through create, start
 * and resume, then checks the preferences, started activities, dialogs and static Constants it
 * leaves behind. Static state such as the launch guard and the screen-saving flag outlives a test,
 * so the @Before method resets it. started() drains the recorded activity starts, so each
 * assertion sees only the starts made since the previous call.
 */
package com.app.dstemplates;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.ActivityManager;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.os.Environment;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.view.MotionEvent;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileWriter;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

import com.jakewharton.processphoenix.ProcessPhoenix;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private SharedPreferences preferences;

    @Before
    public void freshProcess() throws Exception {
        // The launch guard is static, so it is reset here as a new process would have it.
        Field isStarted = MainActivity.class.getDeclaredField("isStarted");
        isStarted.setAccessible(true);
        isStarted.set(null, false);
        Constants.IS_SCREEN_SAVING = false;
        // Storage access is granted up front for every test; the launch test still expects the
        // screen to request it.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        preferences = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    }

    /** Every activity started so far, as class name or action. */
    private static List<String> started() {
        List<String> names = new ArrayList<>();
        // Each getNextStartedActivity call removes the intent it returns, so the loop empties the
        // queue and an immediate second call returns an empty list.
        for (Intent i; (i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null; ) {
            // Settings screens are started by action with no component, so the action names them.
            names.add(i.getComponent() != null ? i.getComponent().getClassName() : i.getAction());
        }
        return names;
    }

    @Test
    public void launchWritesDefaultsAndAsksForAccess() {
        // Impossible values, so the checks below prove that launch itself sets 01:00.
        Constants.RESTART_HOUR = -1;
        Constants.RESTART_MINUTE = -1;
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        assertEquals("Daily restart at 01:00", ((TextView) activity.findViewById(R.id.daily_restart_textView)).getText().toString());
        assertEquals(1, Constants.RESTART_HOUR);
        assertEquals(0, Constants.RESTART_MINUTE);
        assertEquals("yes", preferences.getString("RestartOnExit", null));
        assertEquals("portrait", preferences.getString("orientation", null));
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT, activity.getRequestedOrientation());
        assertTrue(Arrays.asList(shadowOf(activity).getLastRequestedPermission().requestedPermissions)
                .contains(Manifest.permission.WRITE_EXTERNAL_STORAGE));
        List<String> started = started();
        assertTrue(started.contains(Settings.ACTION_MANAGE_OVERLAY_PERMISSION));
        assertTrue(started.contains(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS));
        // Write-settings access is granted here, so the screen timeout is raised at once.
        assertEquals(Integer.MAX_VALUE, Settings.System.getInt(activity.getContentResolver(), Settings.System.SCREEN_OFF_TIMEOUT, 0));
    }

    @Test
    public void goSavesTheUrlAndOpensThePage() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Drains the starts made during launch, including the settings requests.
        started();

        activity.findViewById(R.id.buttonURl).performClick();
        assertEquals("No URl entered", ShadowToast.getTextOfLatestToast());
        assertFalse(started().contains(WebViewActivity.class.getName()));

        ((EditText) activity.findViewById(R.id.edittexturl)).setText(" https://example.org/page ");
        activity.findViewById(R.id.buttonURl).performClick();
        // The spaces typed around the URL are trimmed before it is saved.
        assertEquals("https://example.org/page", preferences.getString("url", null));
        assertEquals(Collections.singletonList(WebViewActivity.class.getName()), started());
    }

    @Test
    public void urlFileFillsTheField() throws Exception {
        // Written before launch so onCreate finds the file; the trailing newline is not kept in
        // the field.
        try (FileWriter writer = new FileWriter(new File(Environment.getExternalStorageDirectory(), "url.txt"))) {
            writer.write("https://example.org/from-file\n");
        }
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        new File(Environment.getExternalStorageDirectory(), "url.txt").delete();

        assertEquals("https://example.org/from-file", ((EditText) activity.findViewById(R.id.edittexturl)).getText().toString());
        assertEquals("https://example.org/from-file", preferences.getString("url", null));
    }

    @Test
    public void resumeOpensTheSavedPageOnce() {
        // commit writes synchronously, so the launch below sees the URL.
        preferences.edit().putString("url", "https://example.org/").commit();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        started();

        // Nothing has opened after 2.9 s, and by 3.1 s the page has, so the page opens about 3 s
        // after resume.
        ShadowLooper.idleMainLooper(2900, TimeUnit.MILLISECONDS);
        assertTrue(started().isEmpty());
        ShadowLooper.idleMainLooper(200, TimeUnit.MILLISECONDS);
        assertEquals(Collections.singletonList(WebViewActivity.class.getName()), started());
        // Twenty more seconds bring no second start, so the page is opened only once.
        ShadowLooper.idleMainLooper(20, TimeUnit.SECONDS);
        assertTrue(started().isEmpty());
    }

    @Test
    public void optionBoxesSaveAndShowTheirState() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        int[] boxes = {R.id.checkbox, R.id.restartcheckbox, R.id.restartcheckbox2};
        // Each of the three boxes starts checked; one click unchecks it and swaps its background
        // drawable.
        for (int id : boxes) {
            CheckBox box = activity.findViewById(id);
            assertTrue(box.isChecked());
            box.performClick();
            assertFalse(box.isChecked());
            // The box is unchecked at this point, so the unchecked drawable is the one expected.
            assertEquals(box.isChecked() ? R.drawable.ic_checkbox_selected : R.drawable.ic_checkbox,
                    shadowOf(box.getBackground()).getCreatedFromResId());
        }
        assertFalse(preferences.getBoolean("checked", true));
        assertEquals("no", preferences.getString("RestartOnExit", null));
        assertEquals("no", preferences.getString("RestartAt0", null));

        // A new instance reads the saved values back, so all three boxes come up unchecked.
        MainActivity relaunched = Robolectric.buildActivity(MainActivity.class).setup().get();
        for (int id : boxes) {
            CheckBox box = relaunched.findViewById(id);
            assertFalse(box.isChecked());
            assertEquals(R.drawable.ic_checkbox, shadowOf(box.getBackground()).getCreatedFromResId());
        }
    }

    @Test
    public void rotateFlipsTheOrientation() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Starting from portrait, one press switches to landscape and saves that orientation.
        activity.findViewById(R.id.button_rotate).performClick();
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, activity.getRequestedOrientation());
        assertEquals("landscape", preferences.getString("orientation", null));
    }

    @Test
    public void backAsksBeforeExiting() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        started();
        activity.onBackPressed();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // No only closes the dialog; the screen stays open.
        dialog.findViewById(R.id.button_no).performClick();
        assertFalse(dialog.isShowing());
        assertFalse(activity.isFinishing());

        // Restart on exit: the running idle service is stopped and the app is reborn.
        ActivityManager.RunningServiceInfo running = new ActivityManager.RunningServiceInfo();
        // Robolectric lists no running services on its own, so IdleService is listed as running
        // for the exit path to find and stop.
        running.service = new ComponentName(activity, IdleService.class);
        shadowOf((ActivityManager) activity.getSystemService(Context.ACTIVITY_SERVICE)).setServices(Collections.singletonList(running));
        activity.onBackPressed();
        ShadowDialog.getLatestDialog().findViewById(R.id.button_exit).performClick();
        assertEquals(IdleService.class.getName(), shadowOf(RuntimeEnvironment.getApplication()).getNextStoppedService().getComponent().getClassName());
        // RestartOnExit is still "yes" from launch, so exit starts ProcessPhoenix's activity
        // instead of simply finishing.
        assertEquals(Collections.singletonList(ProcessPhoenix.class.getName()), started());

        // With the option off, exit is a plain finish that starts no activity.
        preferences.edit().putString("RestartOnExit", "no").commit();
        activity.onBackPressed();
        ShadowDialog.getLatestDialog().findViewById(R.id.button_exit).performClick();
        assertTrue(activity.isFinishing());
        assertTrue(started().isEmpty());
    }

    @Test
    public void inactivityOpensThePresentation() throws Exception {
        // The controller is kept so the same instance can be paused and resumed.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        // Saved after launch; the countdown started on resume below uses them.
        preferences.edit().putString("url", "https://example.org/").putBoolean("RestartPresentation", true)
                .putInt("RestartPresentationTime", 2).commit();
        // Paused, the screen opens nothing however long it stays untouched.
        controller.pause();
        // Real sleeps are used, not looper idling, so the test relies on the countdown running in
        // wall-clock time off the main looper; 2.5 s paused is longer than the countdown, yet
        // nothing opens.
        Thread.sleep(2500);
        started();
        assertFalse(Constants.IS_SCREEN_SAVING);

        controller.resume();
        Thread.sleep(1000);
        long now = SystemClock.uptimeMillis();
        // The touch at 1 s restarts the countdown; without that, the countdown from resume would
        // already have fired by the check at 2.5 s.
        activity.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, 1, 0));
        Thread.sleep(1500);
        // 2.5 s after resume and 1.5 s after the touch, screen saving has not begun.
        assertFalse(Constants.IS_SCREEN_SAVING);
        Thread.sleep(1500);
        // 3 s after the touch, screen saving is on and the page was opened exactly once.
        assertTrue(Constants.IS_SCREEN_SAVING);
        assertEquals(Collections.singletonList(WebViewActivity.class.getName()), started());
    }
}
