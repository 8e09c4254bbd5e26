/*
 * Drives the WebView's file-upload path against a started app. Each onShowFileChooser launches a
 * chooser for a result, and the result fed back must reach the page's callback. Three rounds cover
 * the cases: a picked content URI, an OK result without data, which yields the camera photo's
 * path, and a cancel, which yields null.
 */
package com.welneno.midas;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;
import android.webkit.WebChromeClient;

import java.util.ArrayList;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

@RunWith(RobolectricTestRunner.class)
public class FileUploadTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void pageFileRequestGetsThePickedFileTheTakenPhotoOrNothing() throws Exception {
        AppRun run = new AppRun(AppRun.configFolder(folder.getRoot(), "1.2.0"));
        WebChromeClient chrome = shadowOf(run.webView()).getWebChromeClient();
        // Collects each value handed to the page's callback, in order, so each round can be
        // checked by its index.
        List<Uri[]> handedBack = new ArrayList<>();
        Uri picked = Uri.parse("content://media/external/file/7");

        assertTrue(chrome.onShowFileChooser(run.webView(), handedBack::add, null));
        IntentForResult chooser = shadowOf(run.activity).getNextStartedActivityForResult();
        assertEquals(MainActivity.FILE_CHOOSER_RESULT_CODE, chooser.requestCode);
        assertEquals(Intent.ACTION_GET_CONTENT, chooser.intent.<Intent>getParcelableExtra(Intent.EXTRA_INTENT).getAction());
        Intent camera = (Intent) chooser.intent.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS)[0];
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        // The camera writes to the same path that MainActivity keeps, which the OK-without-data
        // round relies on.
        assertEquals(Uri.parse(run.activity.mPhotoFilePath), camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT));
        shadowOf(run.activity).receiveResult(chooser.intent, Activity.RESULT_OK, new Intent().setData(picked));
        assertArrayEquals(new Uri[]{picked}, handedBack.get(0));
        // The callback is cleared once it has been answered.
        assertNull(run.activity.mFilePathCallback);

        chrome.onShowFileChooser(run.webView(), handedBack::add, null);
        shadowOf(run.activity).receiveResult(shadowOf(run.activity).getNextStartedActivityForResult().intent, Activity.RESULT_OK, null);
        assertArrayEquals(new Uri[]{Uri.parse(run.activity.mPhotoFilePath)}, handedBack.get(1));

        chrome.onShowFileChooser(run.webView(), handedBack::add, null);
        shadowOf(run.activity).receiveResult(shadowOf(run.activity).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        assertNull(handedBack.get(2));
        assertNull(run.activity.mFilePathCallback);

        // A result that arrives with no pending callback must not throw.
        run.activity.onActivityResult(MainActivity.FILE_CHOOSER_RESULT_CODE, Activity.RESULT_CANCELED, null);
    }
}
