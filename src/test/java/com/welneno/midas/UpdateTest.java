/*
 * Checks AppVersion's ordering and the update offer made when the config list's android_version is
 * newer than the app's. A newer version shows an "Application Update" dialog. Its positive button
 * enqueues the versioned APK into the external Downloads folder, and completion of that download
 * opens the installer. Cancel closes the dialog with nothing enqueued, and an equal version leaves
 * only the loading dialog.
 */
package com.welneno.midas;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DownloadManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class UpdateTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Serves a config list that names AppRun.SITE with the given android_version.
     */
    private AppRun runWithServerVersion(String version) throws Exception {
        return new AppRun(AppRun.configFolder(folder.getRoot(), version));
    }

    @Test
    public void versionsCompareNumericallyPartByPart() {
        // As numbers, "10" beats "9", though as text it would sort below it.
        assertEquals(1, new AppVersion("1.10").compareTo(new AppVersion("1.9.9")));
        assertEquals(-1, new AppVersion("1.2.0").compareTo(new AppVersion("1.2.1")));
        assertEquals(0, new AppVersion("1.2").compareTo(new AppVersion("1.2.0")));
        // A longer version is not larger because of its length: "2" beats "1.99" at the first
        // part.
        assertEquals(1, new AppVersion("2").compareTo(new AppVersion("1.99")));
    }

    @Test
    public void sameVersionOnTheServerOffersNoUpdate() throws Exception {
        runWithServerVersion("1.2");

        // With no offer made, the latest dialog is still the loading dialog.
        assertTrue(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog);
    }

    @Test
    public void newerVersionIsOfferedDownloadedAndInstalled() throws Exception {
        AppRun run = runWithServerVersion("1.10.0");
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Application Update 1.10.0", shadowOf(dialog).getTitle());
        assertEquals("Cancel", dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getText());

        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling the main looper runs anything the click posted, before the request is read.
        shadowOf(getMainLooper()).idle();

        DownloadManager downloads = (DownloadManager) run.activity.getSystemService(Context.DOWNLOAD_SERVICE);
        DownloadManager.Request request = shadowOf(downloads).getRequest(0);
        // The APK name carries the server's version, and the file keeps that name in the Downloads
        // folder.
        String apk = "app-operator_prime-release-1.10.0.apk";
        assertEquals("https://downloads.example/apps/android/" + apk, shadowOf(request).getUri().toString());
        assertEquals(new File(run.activity.getExternalFilesDir("Download"), apk).getPath(), shadowOf(request).getDestination().getPath());
        assertEquals("Midas", shadowOf(request).getTitle());

        shadowOf(request).setStatus(DownloadManager.STATUS_SUCCESSFUL);
        // The first enqueued download has id 0, the id this completion broadcast carries.
        Intent installer = AppRun.complete(0);
        assertEquals("application/vnd.android.package-archive", installer.getType());
        assertEquals(downloads.getUriForDownloadedFile(0), installer.getData());
    }

    @Test
    public void cancelClosesTheOfferAndDownloadsNothing() throws Exception {
        AppRun run = runWithServerVersion("1.2.1");
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();

        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(getMainLooper()).idle();

        assertFalse(dialog.isShowing());
        assertEquals(0, shadowOf((DownloadManager) run.activity.getSystemService(Context.DOWNLOAD_SERVICE)).getRequestCount());
    }
}
