/*
 * Reports connectivity changes to one listener held in a static field, which
 * MidasApp.setNetworkReceiverListener sets. isConnected reads the active network through the
 * application instance, so MidasApp.onCreate must have run first.
 */
package com.welneno.midas;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class NetworkReceiver extends BroadcastReceiver {

    public static NetworkReceiverListener networkReceiverListener;

    public interface NetworkReceiverListener {

        void onNetworkConnectionChanged(boolean isConnected);
    }

    @Override
    public void onReceive(Context context, Intent intent) {

        // Broadcasts that arrive before a listener is set are dropped.
        if (networkReceiverListener != null) {

            networkReceiverListener.onNetworkConnectionChanged(isConnected());
        }
    }

    public static boolean isConnected() {

        ConnectivityManager connectivityManager = (ConnectivityManager) MidasApp.getInstance()
                .getSystemService(Context.CONNECTIVITY_SERVICE);

        NetworkInfo activeNetwork = connectivityManager.getActiveNetworkInfo();

        // No active network counts as disconnected.
        return activeNetwork != null && activeNetwork.isConnected();
    }
}
