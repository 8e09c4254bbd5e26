/*
 * Fills the activity with a WebView that has JavaScript on and loads the intent's "url" extra;
 * BrowserWindowActivity inherits this unchanged.
 */
package com.welneno.midas;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;

public class GameActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        WebView webView = new WebView(this);
        webView.getSettings().setJavaScriptEnabled(true);
        setContentView(webView);

        webView.loadUrl(getIntent().getStringExtra("url"));
    }
}
