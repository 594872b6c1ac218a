/*
 * Drives one Robolectric launch of whatever activity the manifest marks as launcher. It lets real
 * time pass for background work, then prints the restart label and whether the update banner is
 * visible.
 */
package com.app.dstemplates;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Starts the app in its host, Robolectric, as Android's launcher does: the package's launcher
 * intent is resolved and its activity created, started and resumed. Not part of the test run; the
 * README says how to start it.
 */
@RunWith(RobolectricTestRunner.class)
public class LaunchApp {

    @Test
    public void launch() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // Resolved from the manifest; the result is null when no launcher activity is declared.
        Intent launcher = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        Activity activity = Robolectric.buildActivity(Class.forName(launcher.getComponent().getClassName())
                .asSubclass(Activity.class), launcher).setup().get();
        // Real time passes so work on other threads, such as the version check, can finish before
        // the main looper runs what that work posted.
        Thread.sleep(3000);
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("Started " + activity.getLocalClassName() + ": "
                + ((TextView) activity.findViewById(R.id.daily_restart_textView)).getText()
                + ", update banner " + (activity.findViewById(R.id.updateLayout).isShown() ? "shown" : "hidden"));
    }
}
