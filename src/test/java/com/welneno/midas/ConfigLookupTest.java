/*
 * Checks how start-up finds its site. The app asks each config domain for native/list.json in
 * turn, shows the first site of the answering list in the WebView, and falls back to a retry page
 * when no domain answers. The @Before run serves a folder in which only the second domain has a
 * list, and that list names AppRun.SITE.
 */
package com.welneno.midas;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;

import java.util.Arrays;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class ConfigLookupTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private AppRun run;

    @Before
    public void startApp() throws Exception {
        run = new AppRun(AppRun.configFolder(folder.getRoot(), "1.2.0"));
    }

    @Test
    public void triesEachConfigDomainInTurnUntilOneAnswers() {
        // Each recorded request includes the user agent, so this also checks the
        // "PrimeMobileA/1.0" header the app sends.
        assertEquals(Arrays.asList("m.config-one.example/native/list.json PrimeMobileA/1.0",
                "m.config-two.example/native/list.json PrimeMobileA/1.0"), run.server.requests);
    }

    @Test
    public void whenNoConfigDomainAnswersShowsTheRetryPage() throws Exception {
        // An empty folder answers 404 for both domains.
        run = new AppRun(folder.newFolder());

        assertEquals(1, run.page());
        // The loading dialog must be closed once the retry page shows.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        run.activity.findViewById(R.id.retry_button).performClick();
        assertTrue(run.activity.isFinishing());
    }

    @Test
    public void showsTheFirstSiteOfTheListAndGoesBackInItsHistory() {
        WebView webView = run.webView();

        assertEquals(0, run.page());
        assertEquals(AppRun.SITE, shadowOf(webView).getLastLoadedUrl());
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        // Pages of the site may not load plain-http content.
        assertEquals(WebSettings.MIXED_CONTENT_NEVER_ALLOW, webView.getSettings().getMixedContentMode());
        // The client keeps the site's host without its scheme or path.
        assertEquals("www.site.example", ((WebClient) shadowOf(webView).getWebViewClient()).getWebViewUrl());

        // Robolectric's WebView hands no key to its listener: call the one that is set on it
        View.OnKeyListener keys = ReflectionHelpers.getField(ReflectionHelpers.getField(webView, "mListenerInfo"), "mOnKeyListener");
        // With history available, the back key must go back in the WebView and be reported as
        // handled.
        shadowOf(webView).setCanGoBack(true);
        assertTrue(keys.onKey(webView, KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));

        assertEquals(1, shadowOf(webView).getGoBackInvocations());
    }
}
