package com.welneno.midas;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.view.ViewGroup;
import android.webkit.WebView;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class LinkRoutingTest {

    private static final String APK = "https://files.example/apps/app-release.apk";

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private final Application app = RuntimeEnvironment.getApplication();
    private AppRun run;
    private WebClient client;

    @Before
    public void startApp() throws Exception {
        run = new AppRun(AppRun.configFolder(folder.getRoot(), "1.2.0"));
        client = (WebClient) shadowOf(run.webView()).getWebViewClient();
    }

    /**
     * Asserts that the client took over the link, and returns the activity it started, or null
     * when it started none.
     */
    private Intent follow(String url) {
        assertTrue(client.shouldOverrideUrlLoading(run.webView(), url));
        return shadowOf(app).getNextStartedActivity();
    }

    /**
     * GameActivity and BrowserWindowActivity set a bare WebView as their content, so it is the
     * content view's first child.
     */
    private static String shownUrl(Activity activity) {
        ViewGroup content = activity.findViewById(android.R.id.content);
        return shadowOf((WebView) content.getChildAt(0)).getLastLoadedUrl();
    }

    @Test
    public void gameAndRewardsLinksOpenTheirWindows() {
        Intent game = follow("https://www.site.example/launcher?game=7");
        assertEquals(GameActivity.class.getName(), game.getComponent().getClassName());
        assertEquals("https://www.site.example/launcher?game=7", shownUrl(Robolectric.buildActivity(GameActivity.class, game).setup().get()));

        Intent rewards = follow("https://www.site.example/rewards");
        assertEquals(BrowserWindowActivity.class.getName(), rewards.getComponent().getClassName());
        assertEquals("https://www.site.example/rewards", shownUrl(Robolectric.buildActivity(BrowserWindowActivity.class, rewards).setup().get()));
    }

    @Test
    public void siteLinksStayOtherHostsGoOutAndIosLinksAreRefused() {
        assertFalse(client.shouldOverrideUrlLoading(run.webView(), "https://www.site.example/lobby"));
        // Subdomains of the site's host also stay in the WebView.
        assertFalse(client.shouldOverrideUrlLoading(run.webView(), "https://live.www.site.example/table"));
        assertNull(shadowOf(app).getNextStartedActivity());

        // A link to another host is handed to the system as an ACTION_VIEW for the same URL.
        Intent out = follow("https://help.example/faq");
        assertEquals(Intent.ACTION_VIEW, out.getAction());
        assertEquals("https://help.example/faq", out.getDataString());

        // An itms-services link starts nothing and shows a toast instead.
        assertNull(follow("itms-services://?action=download-manifest&url=https://www.site.example/app.plist"));
        assertEquals("This action is not compatible with your device", ShadowToast.getTextOfLatestToast());

        // With checkActivities on, starting an intent that no activity handles throws. The client
        // must still report the market link as handled.
        shadowOf(app).checkActivities(true);
        assertTrue(client.shouldOverrideUrlLoading(run.webView(), "market://details?id=com.example"));
    }

    @Test
    public void pageLoadShowsTheLoadingDialogUntilItFinishes() {
        client.onPageStarted(run.webView(), AppRun.SITE, null);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());

        client.onPageFinished(run.webView(), AppRun.SITE);
        assertFalse(ShadowDialog.getLatestDialog().isShowing());

        // A client built from the bare application context, not an activity, must get through a
        // page load without throwing.
        WebClient withoutDialog = new WebClient(app);
        withoutDialog.onPageStarted(run.webView(), AppRun.SITE, null);
        withoutDialog.onPageFinished(run.webView(), AppRun.SITE);
    }

    @Test
    public void apkDownloadsOpenTheInstallerWhenComplete() {
        // A download from the page and a followed APK link must start the same component, which
        // receives the URL's last path segment as fileName.
        shadowOf(run.webView()).getDownloadListener().onDownloadStart(APK, "", null, "application/vnd.android.package-archive", 1);
        Intent fromPage = shadowOf(app).getNextStartedActivity();
        Intent fromLink = follow(APK);
        assertEquals(fromPage.getComponent(), fromLink.getComponent());
        assertEquals("app-release.apk", fromLink.getStringExtra("fileName"));

        Robolectric.buildActivity(DownloadAPKActivity.class, fromLink).setup();
        DownloadManager downloads = (DownloadManager) app.getSystemService(Context.DOWNLOAD_SERVICE);
        DownloadManager.Request request = shadowOf(downloads).getRequest(0);
        assertEquals(APK, shadowOf(request).getUri().toString());
        // The file lands in the app's external Downloads folder under that fileName.
        assertTrue(shadowOf(request).getDestination().getPath().endsWith("/Download/app-release.apk"));

        shadowOf(request).setStatus(DownloadManager.STATUS_SUCCESSFUL);
        // A completion broadcast for another download id starts nothing.
        assertNull(AppRun.complete(5));

        // Id 0 belongs to the only enqueued download, so the receiver opens the installer for its
        // file.
        Intent installer = AppRun.complete(0);
        assertEquals(Intent.ACTION_VIEW, installer.getAction());
        assertEquals("application/vnd.android.package-archive", installer.getType());
        assertEquals(downloads.getUriForDownloadedFile(0), installer.getData());
    }
}
