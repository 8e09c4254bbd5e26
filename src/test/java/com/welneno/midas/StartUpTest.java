/*
 * Checks MainActivity's start-up with no config server running. At creation it requests storage
 * and camera permissions and registers its network and download receivers. Only after a one-second
 * delay does it check the connection, showing the loading dialog when online and the retry page
 * when offline. It also checks that a connectivity broadcast reaches the activity's state.
 */
package com.welneno.midas;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.DownloadManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.widget.ViewFlipper;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class StartUpTest {

    private final Context app = RuntimeEnvironment.getApplication();

    /**
     * Unlike AppRun, this starts the activity without the launcher intent; setup runs it from
     * create through resume.
     */
    private MainActivity start() {
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    @Test
    public void asksPermissionsRegistersReceiversAndChecksTheConnectionAfterOneSecond() {
        MainActivity activity = start();

        assertArrayEquals(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA},
                shadowOf(activity).getLastRequestedPermission().requestedPermissions);
        assertTrue(shadowOf(activity.getApplication()).getReceiversForIntent(new Intent(ConnectivityManager.CONNECTIVITY_ACTION)).get(0) instanceof NetworkReceiver);
        assertTrue(shadowOf(activity.getApplication()).getReceiversForIntent(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE)).get(0) instanceof DownloadApplicationReceiver);
        // Nothing is shown before the delay has passed.
        assertNull(ShadowDialog.getLatestDialog());

        // Advancing the main looper by one second runs the delayed connection check.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));

        ProgressDialog loading = (ProgressDialog) ShadowDialog.getLatestDialog(); // shown; no config server answers here
        assertEquals("Loading...", shadowOf(loading).getMessage());
    }

    @Test
    public void offlineShowsTheRetryPageWhoseButtonStartsTheActivityAgain() {
        // A null active network makes NetworkReceiver.isConnected return false.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        MainActivity activity = start();
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));

        assertEquals(1, ((ViewFlipper) activity.findViewById(R.id.flipper)).getDisplayedChild());
        // When offline, the loading dialog is never shown.
        assertNull(ShadowDialog.getLatestDialog());

        activity.findViewById(R.id.retry_button).performClick();

        assertTrue(activity.isFinishing());
        // Retry finishes the current activity and starts MainActivity anew.
        assertEquals(MainActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void connectivityBroadcastReachesTheActivity() {
        MainActivity activity = start();

        // Robolectric's default network is connected, so the listener should record true.
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(getMainLooper()).idle();

        assertEquals(true, ReflectionHelpers.getField(activity, "mIsConnected"));
    }
}
