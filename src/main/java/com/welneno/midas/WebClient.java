/*
 * Decides where each WebView navigation goes: launcher paths open GameActivity, rewards paths open
 * BrowserWindowActivity, APK links open DownloadAPKActivity, and links to other hosts are handed
 * to external apps. Only links on the configured host, or its subdomains, load in the WebView.
 * When built with an activity, it also shows a spinner while each page loads.
 */
package com.welneno.midas;

import android.annotation.TargetApi;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.support.v7.app.AppCompatActivity;
import android.webkit.URLUtil;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import java.util.Locale;

public class WebClient extends WebViewClient {

    private String mWebViewUrl;
    private Context mContext;
    private ProgressDialog progressDialog;

    public WebClient(Context context) {

        mContext = context;
    }

    /**
     * Only this constructor creates the loading dialog; with the one-argument constructor page
     * loads show no spinner.
     */
    public WebClient(Context context, AppCompatActivity activity) {

        mContext = context;

        progressDialog = new ProgressDialog(activity);
        progressDialog.setCancelable(false);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.setMessage("Loading...");
        progressDialog.setProgress(0);
    }

    public void setWebViewUrl(String url) {

        mWebViewUrl = url;
    }

    public String getWebViewUrl() { return mWebViewUrl; }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {

        return uriHandler(url);
    }

    @TargetApi(Build.VERSION_CODES.N)
    @Override
    public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {

        return uriHandler(request.getUrl().toString());
    }

    /**
     * Returning true stops the WebView from loading the URL, and false lets it load in place. The
     * checks run in order as substring matches, so a URL containing "/launcher" opens GameActivity
     * whatever its host. Only URLs on the configured host fall through to false.
     */
    private boolean uriHandler(String url) {

        Uri uri = Uri.parse(url);

        if (url.contains("/launcher")) {

            Intent intent = new Intent(mContext, GameActivity.class);
            intent.putExtra("url", url);

            // The new-task flag is needed because mContext may be the application context.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
            intent.putExtra("com.android.browser.application_id", mContext.getPackageName());

            mContext.startActivity(intent);

            return true;

        } else if (url.contains("/rewards")) {

            Intent intent = new Intent(mContext, BrowserWindowActivity.class);
            intent.putExtra("url", url);

            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
            intent.putExtra("com.android.browser.application_id", mContext.getPackageName());

            mContext.startActivity(intent);

            return true;

        } else if (url.contains(".apk")) {

            String fileName = URLUtil.guessFileName(url, null, null);
            Intent intent = new Intent(mContext, DownloadAPKActivity.class);
            intent.putExtra("fileName", fileName);
            intent.putExtra("url", url);

            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);

            mContext.startActivity(intent);

            return true;
        }

        else if (!isWebViewHost(uri.getHost())) {

            // Links to other hosts never load in the WebView. "itms-services" links only show a
            // toast, and all others are offered to any app that can view them.
            if (url.contains("itms-services")) {

                Toast.makeText(mContext, "This action is not compatible with your device", Toast.LENGTH_SHORT).show();

                return true;

            } else {

                Intent intent = new Intent(Intent.ACTION_VIEW, uri);

                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
                intent.putExtra("com.android.browser.application_id", mContext.getPackageName());

                try {

                    // If no app handles the link, the exception is swallowed and the method still
                    // returns true, so the link simply does nothing.
                    mContext.startActivity(intent);

                } catch (ActivityNotFoundException e) {}

                return true;
            }
        }

        return false;
    }

    /**
     * Matches the host against the configured host or any of its subdomains, ignoring case.
     * Example: base "site.example" accepts "site.example" and "m.site.example" but not
     * "othersite.example", because the suffix must follow a dot. A null host or an unset base
     * returns false, so the link is treated as external.
     */
    private boolean isWebViewHost(String host) {

        String base = getWebViewUrl();

        if (host == null || base == null || base.isEmpty()) {

            return false;
        }

        host = host.toLowerCase(Locale.ROOT);
        base = base.toLowerCase(Locale.ROOT);

        return host.equals(base) || host.endsWith("." + base);
    }

    @Override
    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {

        super.onReceivedError(view, errorCode, description, failingUrl);
    }

    @TargetApi(Build.VERSION_CODES.M)
    @Override
    public void onReceivedError(WebView view, WebResourceRequest req, WebResourceError rerr) {

        // Redirect to deprecated method, so you can use it in all SDK versions
        onReceivedError(view, rerr.getErrorCode(), rerr.getDescription().toString(), req.getUrl().toString());
    }

    @Override
    public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {

        request.getRequestHeaders().put("X-Client-Wrapper", "1");

        return super.shouldInterceptRequest(view, request);
    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {

        super.onPageStarted(view, url, favicon);

        // Shown when each page starts loading and dismissed when it finishes.
        if (progressDialog != null) progressDialog.show();
    }

    @Override
    public void onPageFinished(WebView view, String url) {

        super.onPageFinished(view, url);

        if (progressDialog != null) progressDialog.dismiss();
    }
}
