/*
 * Tests the update flow. A separate local server process serves version.txt, so the version check
 * runs over the network, and the banner is read once the answer reaches the UI. The download half
 * uses Robolectric's download manager shadow instead of the network. It simulates completion with
 * a broadcast and sets the archive's package info to control which downloaded packages get
 * installed.
 */
package com.app.dstemplates;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.app.DownloadManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;

@RunWith(RobolectricTestRunner.class)
public class UpdateTest {

    /** Launches the screen and waits until the version answer, if any, has reached the UI. */
    private View bannerAfterVersionCheck(long waitMillis) throws Exception {
        // Cleared so the loop below can tell when a new answer arrives.
        Constants.AVAILABLE_VERSION = null;
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Polls in real time for up to waitMillis and stops early once a version has been stored.
        for (long end = System.currentTimeMillis() + waitMillis; Constants.AVAILABLE_VERSION == null && System.currentTimeMillis() < end; ) {
            Thread.sleep(50);
        }
        // A short grace period and then idling let the posted UI update run before the banner is
        // read.
        Thread.sleep(200);
        shadowOf(Looper.getMainLooper()).idle();
        return activity.findViewById(R.id.updateLayout);
    }

    @Test
    public void bannerShowsOnlyForAnotherServedVersion() throws Exception {
        // The server serves this folder, so rewriting version.txt changes the answer.
        Path folder = Files.createTempDirectory("update-server");
        // A separate JVM runs the server so it keeps answering while this test blocks; its output
        // goes to a log file.
        Process server = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/UpdateServer.java",
                folder.toString())
                .redirectErrorStream(true).redirectOutput(new File("target/update-server.log")).start();
        try {
            // Waits until the server accepts connections, retrying 100 ms apart for about 30 s,
            // then rethrows.
            for (int tries = 0; ; tries++) {
                try (Socket socket = new Socket("127.0.0.1", 443)) {
                    break;
                } catch (java.io.IOException e) {
                    if (tries > 300) throw e;
                    Thread.sleep(100);
                }
            }
            // A version other than the app's shows the banner.
            Files.write(folder.resolve("version.txt"), "v2.0.0".getBytes());
            assertEquals(View.VISIBLE, bannerAfterVersionCheck(20000).getVisibility());
            assertEquals("v2.0.0", Constants.AVAILABLE_VERSION);

            // The same version with a capital letter, spaces and a newline hides the banner, so
            // the comparison ignores case and surrounding whitespace.
            Files.write(folder.resolve("version.txt"), " V1.9.5 \n".getBytes());
            assertEquals(View.GONE, bannerAfterVersionCheck(20000).getVisibility());
            // The stored value is the raw answer, untrimmed.
            assertEquals(" V1.9.5 \n", Constants.AVAILABLE_VERSION);
        } finally {
            server.destroy();
            server.waitFor();
        }
        // With the server gone, no answer arrives, the version stays null and the banner stays
        // hidden; a short wait suffices since nothing will come.
        assertEquals(View.GONE, bannerAfterVersionCheck(2000).getVisibility());
        assertNull(Constants.AVAILABLE_VERSION);
    }

    /** Presses Update and checks the download it asks for, then lets the download complete. */
    private MainActivity updateAndComplete(PackageInfo archive) {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        while (shadowOf(activity).getNextStartedActivity() != null) ;
        View banner = activity.findViewById(R.id.updateLayout);
        // The banner is made visible directly, so no server is needed here.
        banner.setVisibility(View.VISIBLE);
        banner.findViewById(R.id.updateButton).performClick();
        assertEquals(View.GONE, banner.getVisibility());
        // Pressing Update hides the banner and marks an update in progress.
        assertTrue(Constants.IS_UPDATING);

        ShadowDownloadManager downloads = shadowOf((DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE));
        // The most recent download request is the one this press made.
        DownloadManager.Request request = downloads.getRequest(downloads.getRequestCount() - 1);
        // The package is saved under the app's own downloads folder.
        File apk = new File(activity.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), "DSTemplates.apk");
        assertEquals("https://updates.player.example/.apk/webview/DS-Templates.apk", shadowOf(request).getUri().toString());
        assertEquals("file://" + apk.getPath(), shadowOf(request).getDestination().toString());
        Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue(progress instanceof ProgressDialog && progress.isShowing());

        // Without archive info the downloaded file cannot be read as a package, which is the
        // unverifiable case.
        if (archive != null) {
            shadowOf(activity.getPackageManager()).setPackageArchiveInfo(apk.getPath(), archive);
        }
        // Completion is simulated with the broadcast the download manager sends.
        activity.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
        shadowOf(Looper.getMainLooper()).idle();
        // The progress dialog closes whatever the outcome.
        assertFalse(progress.isShowing());
        return activity;
    }

    @Test
    public void onlyAnUpdateSignedLikeTheAppIsInstalled() {
        MainActivity activity = updateAndComplete(null);
        // An unreadable package gives this toast, clears the updating state and starts nothing.
        assertEquals("Downloaded update could not be verified", ShadowToast.getTextOfLatestToast());
        assertFalse(Constants.IS_UPDATING);
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertFalse(activity.isFinishing());
        // With the updating flags cleared, the page opens again.
        ((EditText) activity.findViewById(R.id.edittexturl)).setText("https://example.org/");
        // The page opens again, so the failed update left nothing blocking it.
        activity.findViewById(R.id.buttonURl).performClick();
        assertEquals(WebViewActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        Signature signature = new Signature(new byte[]{1, 2, 3});
        ShadowPackageManager packages = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        // The installed app gets a known signature to compare archives against.
        packages.getInternalMutablePackageInfo(activity.getPackageName()).signatures = new Signature[]{signature};
        PackageInfo foreign = new PackageInfo();
        foreign.packageName = "com.other.app";
        foreign.signatures = new Signature[]{signature};
        // A matching signature on another package is rejected.
        updateAndComplete(foreign);
        assertFalse(Constants.IS_UPDATING);
        PackageInfo resigned = new PackageInfo();
        resigned.packageName = activity.getPackageName();
        resigned.signatures = new Signature[]{new Signature(new byte[]{9})};
        // The right package with a different signature is rejected, and the screen stays open.
        assertFalse(updateAndComplete(resigned).isFinishing());

        PackageInfo archive = new PackageInfo();
        archive.packageName = activity.getPackageName();
        archive.signatures = new Signature[]{signature};
        // Same package and same signature, so the install is started.
        activity = updateAndComplete(archive);
        Intent install = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        // The package is handed over through a content URI under this app's authority, not a file
        // URI.
        assertEquals("content://com.app.dstemplates/downloads/DSTemplates.apk", install.getData().toString());
        // The screen finishes once the installer has been started.
        assertTrue(activity.isFinishing());
        assertFalse(Constants.IS_UPDATING);
    }
}
