/*
 * Starts a DownloadManager download of the intent's "url" into the app's external Downloads folder
 * under the name in "fileName". It hands the download id to a DownloadApplicationReceiver
 * registered on the application context, then finishes at once without showing anything.
 */
package com.welneno.midas;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;

public class DownloadAPKActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        DownloadManager.Request request = new DownloadManager.Request(Uri.parse(getIntent().getStringExtra("url")));
        request.setDestinationInExternalFilesDir(this, Environment.DIRECTORY_DOWNLOADS, getIntent().getStringExtra("fileName"));
        request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);

        // The application, not this activity without a window, waits for the download to complete and opens the installer
        DownloadManager downloadManager = (DownloadManager) getApplicationContext().getSystemService(DOWNLOAD_SERVICE);

        DownloadApplicationReceiver receiver = new DownloadApplicationReceiver();
        // The receiver compares the id from enqueue with each completion broadcast and ignores
        // broadcasts for other downloads.
        receiver.setDownloadId(downloadManager.enqueue(request));
        getApplicationContext().registerReceiver(receiver, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));

        finish();
    }
}
