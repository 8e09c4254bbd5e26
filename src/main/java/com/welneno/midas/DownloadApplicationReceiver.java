/*
 * Opens the package installer for one finished download. On each completion broadcast it compares
 * the broadcast's id with the one given to setDownloadId. On a match it starts an ACTION_VIEW
 * intent for the downloaded file.
 */
package com.welneno.midas;

import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class DownloadApplicationReceiver extends BroadcastReceiver {

    private long mDownloadId = -1;

    public void setDownloadId(long downloadId) {

        mDownloadId = downloadId;
    }

    @Override
    public void onReceive(Context context, Intent intent) {

        long downloadId = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1);

        if (downloadId != mDownloadId) {

            return;
        }

        DownloadManager downloadManager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);

        Intent install = new Intent(Intent.ACTION_VIEW);
        install.setDataAndType(downloadManager.getUriForDownloadedFile(downloadId), "application/vnd.android.package-archive");
        // NEW_TASK lets a context that is not an activity start the installer. READ_URI_PERMISSION
        // lets the installer read the download's content URI.
        install.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);

        context.startActivity(install);
    }
}
