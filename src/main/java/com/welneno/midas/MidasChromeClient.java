/*
 * Answers a page's file-input request by opening a chooser for any openable file, with a camera
 * option. It parks the WebView's callback in MainActivity's fields so that MainActivity's result
 * handling can hand the choice back. setMainActivity must be called before any file request,
 * because every path dereferences mMainActivity.
 */
package com.welneno.midas;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import java.io.IOException;

public class MidasChromeClient extends WebChromeClient {

    private MainActivity mMainActivity;

    // The page's file request is answered from MainActivity, which setMainActivity hands in
    public MidasChromeClient(Context context) {
    }

    public void setMainActivity(MainActivity mainActivity) {

        mMainActivity = mainActivity;
    }

    // Lollipop and later
    @Override
    public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback,
                                     FileChooserParams fileChooserParams) {

        mMainActivity.mFilePathCallback = filePathCallback;

        openFileChooser();

        // Returning true tells the WebView that this client takes charge of calling
        // filePathCallback.
        return true;
    }

    // Before Lollipop
    public void openFileChooser(ValueCallback<Uri> uploadMsg, String acceptType, String capture) {

        mMainActivity.mUploadMessage = uploadMsg;

        openFileChooser();
    }

    private void openFileChooser() {

        Intent contentSelection = new Intent(Intent.ACTION_GET_CONTENT);
        contentSelection.addCategory(Intent.CATEGORY_OPENABLE);
        contentSelection.setType("*/*");

        Intent chooser = Intent.createChooser(contentSelection, "Choose a file");

        // The path is cleared first, so a failed image-file creation leaves no earlier photo path
        // behind. In that case the chooser offers only file selection.
        mMainActivity.mPhotoFilePath = null;

        try {

            // If createImageFile throws, the camera option is left out and the chooser still
            // opens.
            Uri photoUri = Uri.fromFile(mMainActivity.createImageFile());
            mMainActivity.mPhotoFilePath = photoUri.toString();

            Intent takePicture = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            takePicture.putExtra(MediaStore.EXTRA_OUTPUT, photoUri);

            chooser.putExtra(Intent.EXTRA_INITIAL_INTENTS, new Intent[]{takePicture});

        } catch (IOException e) {}

        // The request code lets MainActivity tell this result apart from others.
        mMainActivity.startActivityForResult(chooser, MainActivity.FILE_CHOOSER_RESULT_CODE);
    }
}
