/*
 * Tests the settings dialog opened from MainActivity and the two standalone dialogs that share its
 * rules. The dialog has five tabs whose labels and bodies sit at matching indexes in TABS and
 * BODIES. Tests click controls and idle the main looper so posted work and listeners run. They
 * then read the saved preferences, Constants, toasts and the dialog's visibility.
 */
package com.app.dstemplates;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.SharedPreferences;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;

import androidx.appcompat.widget.SwitchCompat;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Field;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class SettingsDialogTest {

    /**
     * TABS[i] is the label that shows BODIES[i]; the two arrays must stay in the same order.
     */
    private static final int[] TABS = {R.id.textview_general_info, R.id.textview_cache_control,
            R.id.textview_change_daily_restart_time, R.id.textview_custom_resoltion, R.id.textview_change_screensaver};
    private static final int[] BODIES = {R.id.general_info_layout, R.id.cache_layout,
            R.id.restart_time_layout, R.id.custom_resolution_layout, R.id.screensaver_layout};

    private MainActivity activity;
    private SharedPreferences preferences;

    @Before
    public void launch() {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        preferences = PreferenceManager.getDefaultSharedPreferences(activity);
    }

    private Dialog openSettings() {
        activity.findViewById(R.id.button_settings).performClick();
        return latestDialog();
    }

    private Dialog latestDialog() {
        // Idling runs anything the click posted before the latest dialog is read.
        shadowOf(Looper.getMainLooper()).idle();
        return ShadowDialog.getLatestDialog();
    }

    private void assertOnlyShown(Dialog dialog, int shown) {
        // Only the body at index shown is VISIBLE; all the others must be GONE, not merely
        // INVISIBLE.
        for (int i = 0; i < BODIES.length; i++) {
            assertEquals(i == shown ? View.VISIBLE : View.GONE, dialog.findViewById(BODIES[i]).getVisibility());
        }
    }

    @Test
    public void settingsOpenOnGeneralAndTabsSwitchBodies() {
        Dialog dialog = openSettings();
        assertTrue(dialog.isShowing());
        assertOnlyShown(dialog, 0);
        assertEquals("APK Version: " + Constants.CURRENT_VERSION,
                ((TextView) dialog.findViewById(R.id.textview_apk_version)).getText().toString());

        // Walks the tabs in reverse so each one is selected while another tab was active.
        for (int tab : new int[]{4, 3, 2, 1, 0}) {
            dialog.findViewById(TABS[tab]).performClick();
            assertOnlyShown(dialog, tab);
            for (int i = 0; i < TABS.length; i++) {
                TextView label = dialog.findViewById(TABS[i]);
                // The selected label is white on a background, and the others are dark with no
                // background.
                assertEquals(activity.getColor(i == tab ? android.R.color.white : R.color.colorDark), label.getCurrentTextColor());
                assertEquals(i == tab, label.getBackground() != null);
            }
        }
    }

    @Test
    public void clearCacheEmptiesTheDataFolderButLib() throws Exception {
        // The parent of the cache folder is the app's data folder.
        File appDir = activity.getCacheDir().getParentFile();
        // lib is created to check that clearing keeps it.
        new File(appDir, "lib").mkdirs();
        new File(appDir, "files/page").mkdirs();
        new File(appDir, "files/page/cached.html").createNewFile();
        Dialog dialog = openSettings();

        dialog.findViewById(R.id.button_clear_cache).performClick();
        // Everything else, including the nested files folder, is gone.
        assertEquals(Arrays.asList("lib"), Arrays.asList(appDir.list()));
        assertEquals("Cache cleared", ShadowToast.getTextOfLatestToast());
        assertFalse(dialog.isShowing());
    }

    @Test
    public void restartTimeTabSavesThePickedTime() {
        Dialog dialog = openSettings();
        TimePicker picker = dialog.findViewById(R.id.timePicker);
        // Single-digit hour and minute show that the saved form is not zero-padded.
        picker.setHour(9);
        picker.setMinute(5);
        dialog.findViewById(R.id.updateButton).performClick();

        assertEquals("9:5", preferences.getString("RestartTimeShow", null));
        // This tab saves the seconds as a bare 0, unlike the standalone dialog below.
        assertEquals("9:5:0", preferences.getString("RestartTime", null));
        // The in-memory Constants change too, so IdleService uses the new time on its next start.
        assertEquals(9, Constants.RESTART_HOUR);
        assertEquals(5, Constants.RESTART_MINUTE);
        assertEquals("Daily restart at 9:5", ((TextView) activity.findViewById(R.id.daily_restart_textView)).getText().toString());
        assertFalse(dialog.isShowing());
    }

    /** Shared by the resolution tab and the standalone resolution dialog. */
    private void checkResolutionRules(Dialog dialog, int saveButton) {
        EditText width = dialog.findViewById(R.id.width_text);
        EditText height = dialog.findViewById(R.id.height_text);
        ((Spinner) dialog.findViewById(R.id.position_spinner)).setSelection(2);
        // Idling delivers the spinner's selection callback.
        shadowOf(Looper.getMainLooper()).idle();

        // A width of 0 is rejected with an error on the width field.
        width.setText("0");
        height.setText("600");
        dialog.findViewById(saveButton).performClick();
        assertEquals("Value can't be empty or 0", width.getError().toString());
        width.setText("800");
        // An empty height is rejected the same way.
        height.setText("");
        dialog.findViewById(saveButton).performClick();
        assertEquals("Value can't be empty or 0", height.getError().toString());
        // Position still holds the earlier Center, not the selected Top Right, so a rejected save
        // writes nothing and leaves the dialog open.
        assertEquals("Center", preferences.getString("position", null));
        assertTrue(dialog.isShowing());

        height.setText("600");
        // Both values are valid now, so the save goes through.
        dialog.findViewById(saveButton).performClick();
        assertEquals("Top Right", preferences.getString("position", null));
        assertEquals("800", preferences.getString("width", null));
        assertEquals("600", preferences.getString("height", null));
        // point keeps the spinner index, 2, next to the position name it maps to.
        assertEquals(2, preferences.getInt("point", 0));
        assertEquals("Resolution updated", ShadowToast.getTextOfLatestToast());
        assertFalse(dialog.isShowing());
    }

    @Test
    public void resolutionTabSavesOnlyValidSizes() {
        // Inside the settings dialog, the save button is updateResolutionButton.
        checkResolutionRules(openSettings(), R.id.updateResolutionButton);
    }

    @Test
    public void presentationSwitchIsSaved() {
        Dialog dialog = openSettings();
        ((SwitchCompat) dialog.findViewById(R.id.switchcompat)).performClick();
        // One click turns the presentation switch on from its default of off.
        assertTrue(preferences.getBoolean("RestartPresentation", false));
    }

    @Test
    public void closeButtonAndUseOfTheDialogRestartTheCountdown() throws Exception {
        // The field is read reflectively to detect when the countdown object is replaced.
        Field timer = MainActivity.class.getDeclaredField("inactivityTimer");
        timer.setAccessible(true);
        Dialog dialog = openSettings();
        Object before = timer.get(activity);

        long now = SystemClock.uptimeMillis();
        View content = ((View) dialog.findViewById(R.id.general_info_layout).getParent());
        // A touch anywhere in the dialog body counts as activity.
        content.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, 1, 0));
        // Arguments are evaluated left to right, so the old timer is passed first, and before then
        // holds the new one for the next check.
        assertNotSame(before, before = timer.get(activity));
        ((TimePicker) dialog.findViewById(R.id.timePicker)).setHour(3);
        // Changing the picker counts as activity, and so does typing below.
        assertNotSame(before, before = timer.get(activity));
        ((EditText) dialog.findViewById(R.id.height_text)).setText("480");
        assertNotSame(before, before = timer.get(activity));
        ((Spinner) dialog.findViewById(R.id.position_spinner)).setSelection(1);
        shadowOf(Looper.getMainLooper()).idle();
        // A spinner selection counts too, once its callback has run.
        assertNotSame(before, timer.get(activity));

        dialog.findViewById(R.id.button_close).performClick();
        assertFalse(dialog.isShowing());
    }

    @Test
    public void standaloneTimerDialogStoresMidnightAsHour24() {
        activity.timerDialog(activity);
        Dialog dialog = latestDialog();
        TimePicker picker = dialog.findViewById(R.id.timePicker);
        // Midnight is picked to check how hour 0 is stored.
        picker.setHour(0);
        picker.setMinute(30);
        dialog.findViewById(R.id.updateButton).performClick();

        assertEquals("0:30", preferences.getString("RestartTimeShow", null));
        // Hour 0 is stored as 24 with padded seconds, while the label keeps 0:30; IdleService's
        // lenient calendar turns hour 24 into 00 of the next day.
        assertEquals("24:30:00", preferences.getString("RestartTime", null));
        assertEquals("Daily restart at 0:30", ((TextView) activity.findViewById(R.id.daily_restart_textView)).getText().toString());
        assertFalse(dialog.isShowing());

        activity.timerDialog(activity);
        dialog = latestDialog();
        // Close dismisses the reopened dialog.
        dialog.findViewById(R.id.button_close).performClick();
        assertFalse(dialog.isShowing());
    }

    @Test
    public void standaloneResolutionDialogSavesOnlyValidSizes() {
        activity.updateResolution(activity);
        // The standalone dialog's save button is updateButton, and the rules are the same.
        checkResolutionRules(latestDialog(), R.id.updateButton);
    }
}
