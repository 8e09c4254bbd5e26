/*
 * Boots a WebView shell: after a one-second delay it walks the configured list of config domains,
 * fetching a JSON list from each in turn until one answers with an "android_version" string and a
 * "domains" array. The first entry of that array becomes the page loaded into the WebView, and its
 * host tells WebClient which links stay in the app. Once the page loads, the server version is
 * compared with the installed one, and an update dialog can enqueue an APK download. A ViewFlipper
 * switches between the web page (child 0) and a retry screen (child 1), whose button relaunches
 * the activity. The activity also answers WebView file-chooser callbacks in onActivityResult.
 */
package com.welneno.midas;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.DownloadManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.DownloadListener;
import android.webkit.URLUtil;
import android.webkit.ValueCallback;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ViewFlipper;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends AppCompatActivity implements NetworkReceiver.NetworkReceiverListener {

    public static final boolean VERBOSE = false;
    public static final String LOG_TAG = MainActivity.class.getSimpleName();
    public static final String SERVER_TAG = "ServerTag";
    /**
     * Request code for the file chooser; onActivityResult delivers a chosen file only when the
     * result comes back with this code.
     */
    public static final int FILE_CHOOSER_RESULT_CODE = 1;
    private final String TEST_ACTIVE_DOMAIN = "test-config.example";

    /**
     * Read from resources in onCreate. checkDomains indexes into it, so it must be set before the
     * delayed domain check runs.
     */
    private String[] mConfigDomains;
    private String mWebUrl = "";
    private WebView mWebView;

    private boolean mIsConnected;
    /**
     * Raw "android_version" string from the config response. It is set just before
     * checkServerVersion and is also used to build the APK file name, so the update dialog and its
     * download depend on a successful config fetch.
     */
    private String mServerVersion;
    /**
     * Domain currently being tried; the config URL and the default download path are both built
     * from it.
     */
    private String mActiveDomain = "";
    /**
     * Position of the domain to try after the current one fails. checkDomains increments it before
     * sending its request and resets it to 0 once the list is used up.
     */
    private int mNextDomainIndex = 0;
    private NetworkReceiver mReceiver;
    private DownloadManager downloadManager;
    /**
     * Id returned by DownloadManager.enqueue. It is passed to the download-complete receiver so
     * that receiver can match the broadcast for this download.
     */
    private long mDownloadId;
    private DownloadApplicationReceiver downloadApplicationReceiver;
    private ProgressDialog progressDialog;

    /**
     * Pending file-chooser callbacks. This class never assigns them except to clear them in
     * onActivityResult, which delivers the chosen file into the one that matches the SDK level.
     * mPhotoFilePath is the fallback result when the chooser returns no intent.
     */
    public ValueCallback<Uri> mUploadMessage;
    public ValueCallback<Uri[]> mFilePathCallback;
    public String mPhotoFilePath;
    public ImageView imageView;

    private View.OnClickListener onRetryListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Relaunches the same intent after finish, so onCreate and the whole domain search run
            // again from scratch. The no-animation flag hides the swap.
            Intent intent = getIntent();
            finish();
            intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
            startActivity(intent);
        }
    };

    private View.OnKeyListener onMyKeyboardListener = new View.OnKeyListener() {
        public boolean onKey(View view, int keyCode, KeyEvent event) {
            // Only key-down is handled, so one back press moves back one page. When the WebView
            // has no history the listener returns false and the activity's normal back handling
            // runs.
            if (event.getAction() == KeyEvent.ACTION_DOWN) {
                WebView webView = (WebView) view;
                switch (keyCode) {
                    case KeyEvent.KEYCODE_BACK:
                        if (webView.canGoBack()) {
                            webView.goBack();
                            return true;
                        }
                        break;
                }
            }

            return false;
        }
    };

    private DialogInterface.OnClickListener DownloadApplicationListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            // Dismisses the dialog, builds the APK URL from the server version and saves the file
            // into the app's external Downloads folder under the same name. The download id is
            // recorded with the receiver.
            dialog.cancel();

            String localFileName = getApplicationFileName();
            String downloadPath = getDownloadPath(localFileName);

            downloadManager = (DownloadManager) getSystemService(DOWNLOAD_SERVICE);

            DownloadManager.Request request = new DownloadManager.Request(Uri.parse(downloadPath));

            request.setDestinationInExternalFilesDir(MainActivity.this, Environment.DIRECTORY_DOWNLOADS, localFileName);
            request.setTitle(getResources().getString(R.string.app_name));
            request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
            request.setVisibleInDownloadsUi(true);

            mDownloadId = downloadManager.enqueue(request);

            // The receiver is created in initialiseReceivers, so it exists here as long as the
            // activity has not been destroyed.
            downloadApplicationReceiver.setDownloadId(mDownloadId);
        }
    };

    private DialogInterface.OnClickListener CancelDownloadApplicationListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            dialog.cancel();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // The order matters: receivers are registered before any download can be enqueued, the
        // loading dialog is built before CheckDomains shows it, and the domain list is read before
        // the delayed task uses it.
        verifyPermissions();

        initialiseReceivers();

        initializeLoading();

        initializeConfigDomains();

        // Only this operator shows the background image while loading
        if ("operator_prime".contentEquals("operator_nova")) {

            imageView = findViewById(R.id.imageBackground);
            imageView.setVisibility(View.VISIBLE);
        }

        // After one second, starts the domain search if NetworkReceiver reports a connection;
        // otherwise it shows the retry screen straight away.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {

                if (NetworkReceiver.isConnected()) {
                    new CheckDomains().execute();
                }
                else {

                    Button retryButton = findViewById(R.id.retry_button);
                    retryButton.setOnClickListener(onRetryListener);

                    ViewFlipper viewFlipper = findViewById(R.id.flipper);
                    // Child 1 of the flipper is the retry layout; child 0 holds the WebView.
                    viewFlipper.setDisplayedChild(1);
                }
            }
        }, 1000);
    }

    private void initializeConfigDomains() {

        mConfigDomains = getResources().getStringArray(R.array.config_domains);
    }

    private void initialiseReceivers() {

        mReceiver = new NetworkReceiver();
        // Registered at runtime for connectivity broadcasts and unregistered in onDestroy.
        registerReceiver(mReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
        MidasApp.getInstance().setNetworkReceiverListener(this);

        downloadApplicationReceiver = new DownloadApplicationReceiver();
        IntentFilter downloadIntentFilter = new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE);
        registerReceiver(downloadApplicationReceiver, downloadIntentFilter);
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Each receiver is set to null after it is unregistered, so a second call does not try to
        // unregister it again.
        if (mReceiver != null) {
            this.unregisterReceiver(mReceiver);
            mReceiver = null;
        }

        if (downloadApplicationReceiver != null) {
            this.unregisterReceiver(downloadApplicationReceiver);
            downloadApplicationReceiver = null;
        }
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private void setCookieManager(WebView view, boolean acceptThirdPartyCookies) {

        // API 21 and later have a per-WebView third-party cookie switch. Older versions only have
        // the global accept-cookie flag, so there the same boolean turns all cookies on or off.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {

            CookieManager.getInstance().setAcceptThirdPartyCookies(view, acceptThirdPartyCookies);
        }

        else {

            CookieManager.getInstance().setAcceptCookie(acceptThirdPartyCookies);
        }
    }

    /**
     * doInBackground only sends the first config request, and the results arrive later through the
     * Volley listeners. So onPostExecute does not mark the end of the search; checkDomains hides
     * the spinner itself.
     */
    private class CheckDomains extends AsyncTask<String, Void, String> {

        @Override
        protected String doInBackground(String... params) {

            checkDomains(0);

            return null;
        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            showLoading();
        }

        @Override
        protected void onProgressUpdate(Void... values) {
        }
    }

    /**
     * Tries the domain at position and, on any failure, calls itself again with mNextDomainIndex.
     * Example with two domains A and B: checkDomains(0) sets the index to 1 and requests A. An
     * error calls checkDomains(1), which sets the index to 2 and requests B. A second error calls
     * checkDomains(2), which is past the end, so it resets the index to 0, hides the spinner and
     * shows the retry screen.
     */
    private void checkDomains(final int position) {

        if(position >= mConfigDomains.length) {

            mNextDomainIndex = 0;

            hideLoading();
            Button retryButton = findViewById(R.id.retry_button);
            retryButton.setOnClickListener(onRetryListener);
            ((ViewFlipper) findViewById(R.id.flipper)).setDisplayedChild(1);

            return;
        }

        // Incremented before the request, so both callbacks already hold the next position.
        mNextDomainIndex++;

        mActiveDomain = mConfigDomains[position];

        final String url = getConfigUrl();

        AppDomainsCallback callback = new AppDomainsCallback() {

            public void onSuccess(JSONObject response) {

                try {

                    // A missing key or an empty "domains" array throws JSONException, which is
                    // caught below to move on to the next domain.
                    String serverVersion = response.getString("android_version");

                    JSONArray jsonArray = response.getJSONArray("domains");

                    mWebUrl = jsonArray.getString(0);

                    mServerVersion = serverVersion;

                    WebClient webClient = new WebClient(MidasApp.getInstance().getApplicationContext(), MainActivity.this);
                    // Only the host is passed; WebClient keeps links on that host or its
                    // subdomains inside the WebView.
                    webClient.setWebViewUrl(Uri.parse(mWebUrl).getHost());

                    final MidasChromeClient chromeClient = new MidasChromeClient(MidasApp.getInstance().getApplicationContext());
                    chromeClient.setMainActivity(MainActivity.this);

                    ViewFlipper viewFlipper = findViewById(R.id.flipper);

                    Button retryButton = findViewById(R.id.retry_button);
                    retryButton.setOnClickListener(onRetryListener);

                    mWebView = findViewById(R.id.webview);
                    mWebView.setWebViewClient(webClient);
                    mWebView.getSettings().setJavaScriptEnabled(true);
                    mWebView.setBackgroundColor(Color.parseColor("#34373A"));

                    mWebView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);

                    mWebView.setWebChromeClient(chromeClient);

                    mWebView.setHorizontalScrollBarEnabled(false);

                    mWebView.setOnKeyListener(onMyKeyboardListener);

                    // Downloads whose URL contains ".apk" are handed to DownloadAPKActivity with
                    // the guessed file name and the URL; other downloads are ignored.
                    mWebView.setDownloadListener(new DownloadListener() {

                        public void onDownloadStart(String url, String userAgent,
                                                    String contentDisposition, String mimetype,
                                                    long contentLength) {

                            if (url.contains(".apk")) {

                                String fileName = URLUtil.guessFileName(url, contentDisposition, mimetype);
                                Intent intent = new Intent(getApplicationContext(), DownloadAPKActivity.class);
                                intent.putExtra("fileName", fileName);
                                intent.putExtra("url", url);

                                // The new-task flag is needed because the activity is started from
                                // the application context.
                                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);

                                getApplicationContext().startActivity(intent);
                            }
                        }
                    });

                    setCookieManager(mWebView, true);

                    if (imageView != null) imageView.setVisibility(View.GONE);

                    hideLoading();

                    // Connectivity is checked again because the response may arrive after the
                    // network has dropped. The version check runs only when the page is loaded.
                    if (NetworkReceiver.isConnected()) {

                        mWebView.loadUrl(mWebUrl);
                        viewFlipper.setDisplayedChild(0);

                        checkServerVersion();
                    } else {

                        viewFlipper.setDisplayedChild(1);
                    }

                } catch (JSONException e) {

                    // A malformed config response counts as a failed domain.
                    checkDomains(mNextDomainIndex);
                }
            }

            @Override
            public void onError(VolleyError error) {

                checkDomains(mNextDomainIndex);
            }
        };

        getAppDomains(url, callback);
    }

    private String getConfigUrl(){

        String url = "https://upd." + mActiveDomain + "/list.json";

        if ("operator_prime".contentEquals("operator_delta") ||
                "operator_prime".contentEquals("operator_prime")) {

            url = "https://m." + mActiveDomain + "/native/list.json";
        }

        return url;
    }

    @Override
    public void onNetworkConnectionChanged(boolean isConnected) { mIsConnected = isConnected; }

    /**
     * Returns the installed versionName, or an empty string if the package lookup fails.
     */
    public String getApplicationVersion() {

        Context context = MainActivity.this.getApplicationContext();
        PackageManager packageManager = context.getPackageManager();
        String packageName = context.getPackageName();
        String applicationVersion = "";

        try {

            PackageInfo packageInfo = packageManager.getPackageInfo(packageName, 0);
            applicationVersion = packageInfo.versionName;

        } catch (PackageManager.NameNotFoundException e) {}

        return applicationVersion;
    }

    private void checkServerVersion() {

        String appVersionName = getApplicationVersion();

        // mServerVersion must already be set, which checkDomains does just before calling here.
        // Only a compareTo result of exactly 1 opens the dialog; any other result shows nothing.
        AppVersion serverAppVersion = new AppVersion(mServerVersion.trim());
        AppVersion localAppVersion = new AppVersion(appVersionName.trim());

        if(serverAppVersion.compareTo(localAppVersion) == 1) {

            new AlertDialog.Builder(this)
                    .setTitle("Application Update " + mServerVersion)
                    .setMessage("New application version is available for download.")
                    .setPositiveButton("Update Now", DownloadApplicationListener)
                    .setNegativeButton("Cancel", CancelDownloadApplicationListener)
                    .show();
        }
    }

    private String getDownloadPath(String fileName) {

        String path = "https://" + mActiveDomain + "/apps/android/" + fileName;

        if ("operator_prime".contentEquals("operator_delta") ||
                "operator_prime".contentEquals("operator_prime")) {

            path = "https://downloads.example/apps/android/" + fileName;
        }

        return path;
    }

    private String getApplicationFileName() {

        // Example: server version "2.1" gives "app-operator_prime-release-2.1.apk". The same name
        // is used for the download URL and for the local file.
        return "app-operator_prime-release-" + mServerVersion + ".apk";
    }

    public static interface AppDomainsCallback {

        public void onSuccess(JSONObject response);

        public void onError(VolleyError error);
    }

    /**
     * Sends one GET request that expects a JSON object and forwards either the parsed object or
     * the error to callback.
     */
    public void getAppDomains(String url, final AppDomainsCallback callback) {

        JsonObjectRequest jsonObjReq = new JsonObjectRequest(Request.Method.GET, url, (JSONObject) null,
                new Response.Listener<JSONObject>() {

                    @Override
                    public void onResponse(JSONObject response) {

                        callback.onSuccess(response);
                    }
                }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {

                callback.onError(error);
            }
        })
        {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {

                Map<String, String> headers = new HashMap<String, String>();

                // Every config request carries this fixed User-Agent.
                headers.put("User-Agent", "PrimeMobileA/1.0");

                return headers;
            }
        };

        // The tag lets queued requests be cancelled as a group with Volley's cancelAll. A retry
        // count of 0 means a timeout goes straight to onError, and from there to the next domain.
        jsonObjReq.setTag(SERVER_TAG);
        jsonObjReq.setRetryPolicy(new DefaultRetryPolicy(DefaultRetryPolicy.DEFAULT_TIMEOUT_MS, 0,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

        MidasApp.getInstance().addRequestQueue(jsonObjReq);
    }

    private void initializeLoading() {

        progressDialog = new ProgressDialog(this);
        // The dialog cannot be cancelled, so the user cannot dismiss it during the domain search.
        progressDialog.setCancelable(false);
        progressDialog.setMessage("Loading...");
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.setProgress(0);
    }

    private void showLoading() {

        // The isShowing check means repeated calls during the domain search neither show the
        // dialog twice nor dismiss a dialog that is not showing.
        if(progressDialog != null && !progressDialog.isShowing()) {

            progressDialog.show();
        }
    }

    private void hideLoading() {

        if(progressDialog != null && progressDialog.isShowing()) {

            progressDialog.dismiss();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent)
    {
        super.onActivityResult(requestCode, resultCode, intent);

        // API 21 and later answer the Uri[] callback; older versions answer the single-Uri
        // callback.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {

            Uri[] results = null;

            if (resultCode == Activity.RESULT_OK) {

                if (requestCode == FILE_CHOOSER_RESULT_CODE) {

                    if (null == mFilePathCallback) {

                        return;
                    }

                    if (intent == null) {

                        // Use the captured photo when no data was returned
                        if (mPhotoFilePath != null) {

                            results = new Uri[]{Uri.parse(mPhotoFilePath)};
                        }
                    } else {

                        String dataString = intent.getDataString();

                        if (dataString != null) {

                            results = new Uri[]{Uri.parse(dataString)};
                        }
                    }
                }
            }

            // The callback is always answered, with null on cancel or any other request code, and
            // then cleared. This finishes the page's pending file input and leaves room for a new
            // chooser callback.
            if (mFilePathCallback != null) mFilePathCallback.onReceiveValue(results);
            mFilePathCallback = null;
        }

        else {

            if (requestCode == FILE_CHOOSER_RESULT_CODE) {

                if (null == mUploadMessage) {

                    return;
                }

                // Null is delivered when the chooser was cancelled or returned no intent.
                Uri result = intent == null || resultCode != Activity.RESULT_OK ? null : intent.getData();

                mUploadMessage.onReceiveValue(result);
                mUploadMessage = null;
            }

        }
    }

    /**
     * Creates an empty file in the shared Pictures folder, named "img_" plus a yyyyMMdd_HHmmss
     * timestamp. createTempFile adds a unique suffix before ".jpg", so two captures in the same
     * second do not clash.
     */
    public File createImageFile() throws IOException {

        // Create an image file name
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        String imageFileName = "img_"+timeStamp+"_";
        File storageDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);

        return File.createTempFile(imageFileName, ".jpg", storageDir);
    }

    private void verifyPermissions() {

        // Below API 23 permissions are granted at install time, so both count as granted and no
        // request is made.
        int permissionCameraStorage = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ?

                ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) :
                PackageManager.PERMISSION_GRANTED;

        int permissionCamera = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ?

                ContextCompat.checkSelfPermission(this, android.Manifest.permission.CAMERA) :
                PackageManager.PERMISSION_GRANTED;

        // If either permission is missing, both are requested together with request code 1.
        if (permissionCameraStorage != PackageManager.PERMISSION_GRANTED ||
                permissionCamera != PackageManager.PERMISSION_GRANTED) {

            ActivityCompat.requestPermissions(

                    this, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE, android.Manifest.permission.CAMERA}, 1);
        }
    }
}
