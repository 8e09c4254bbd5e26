/*
 * Application-wide holder. onCreate stores the instance for the static getInstance, which
 * NetworkReceiver uses to reach system services. The first addRequestQueue call creates a Volley
 * request queue, and later calls reuse it.
 */
package com.welneno.midas;

import android.app.Application;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;

public class MidasApp extends Application {

    private static MidasApp mInstance;
    private RequestQueue mRequestQueue;

    @Override
    public void onCreate() {
        super.onCreate();

        mInstance = this;
    }

    public static synchronized MidasApp getInstance() {

        return mInstance;
    }

    public void setNetworkReceiverListener(NetworkReceiver.NetworkReceiverListener listener) {

        NetworkReceiver.networkReceiverListener = listener;
    }

    /**
     * This is synchronized so that two first calls cannot build two queues.
     */
    public synchronized <T> void addRequestQueue(Request<T> request) {

        if (mRequestQueue == null) {

            mRequestQueue = Volley.newRequestQueue(getApplicationContext());
        }

        mRequestQueue.add(request);
    }
}
