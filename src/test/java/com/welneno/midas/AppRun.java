package com.welneno.midas;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.ViewFlipper;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import configserver.ConfigServer;

/** The app started as a phone starts it: MainActivity from the launcher intent, its start-up run
 *  against the config-server stand-in serving a folder. */
class AppRun {

    /**
     * SITE is the only domain named in list.json, so it is the page that gets loaded.
     */
    static final String SITE = "https://www.site.example/";

    final ConfigServer server;
    final MainActivity activity;

    /** A config folder in which the first config domain has no list.json and the second names SITE. */
    static File configFolder(File dir, String androidVersion) throws Exception {
        // The first config domain gets no folder, so the server answers 404 for it and the app
        // must move on to the second.
        File list = new File(dir, "m.config-two.example/native/list.json");
        list.getParentFile().mkdirs();
        Files.writeString(list.toPath(), "{\"android_version\": \"" + androidVersion + "\", \"domains\": [\"" + SITE + "\"]}");
        return dir;
    }

    AppRun(File folder) throws Exception {
        server = new ConfigServer(folder);
        try {
            Context context = RuntimeEnvironment.getApplication();
            Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
            // Going through the launcher intent checks that the manifest's launcher is
            // MainActivity; the cast fails otherwise.
            Class<? extends Activity> launcher = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
            activity = (MainActivity) Robolectric.buildActivity(launcher, launch).setup().get();
            // This takes the permission request off the queue, so tests see only the activities
            // started afterwards.
            shadowOf(activity).getNextStartedActivity(); // the permission request

            // Start-up waits one second before it checks the connection.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            // Waits up to 200 × 50 ms = 10 s for the lookup to either load a URL or flip away from
            // page 0.
            for (int i = 0; i < 200 && shadowOf(webView()).getLastLoadedUrl() == null && page() == 0; i++) {
                Thread.sleep(50);
                shadowOf(Looper.getMainLooper()).idle();
            }
        } finally {
            // The server is stopped even if start-up fails. Requests made after the constructor
            // are never answered.
            server.stop();
        }
    }

    WebView webView() {
        return activity.findViewById(R.id.webview);
    }

    int page() {
        return ((ViewFlipper) activity.findViewById(R.id.flipper)).getDisplayedChild();
    }

    /** What the DownloadManager broadcasts when download `id` is complete; returns the activity then started. */
    static Intent complete(long id) {
        Context app = RuntimeEnvironment.getApplication();
        app.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
        shadowOf(Looper.getMainLooper()).idle();
        // Gives null when nothing was started, for example when the receiver ignored the id.
        return shadowOf((Application) app).getNextStartedActivity();
    }
}
