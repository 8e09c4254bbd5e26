/*
 * Starts the app through AppRun with the folder named by the config.folder system property. It
 * then prints the displayed flipper page, the WebView's last loaded URL and each dialog that is
 * still showing.
 */
package com.welneno.midas;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** The README's start, not a test: `mvn -q test -Dtest=Start -Dconfig.folder=FOLDER` launches the app
 *  with the config-server stand-in serving FOLDER and prints what the screen then shows. */
@RunWith(RobolectricTestRunner.class)
public class Start {

    @Test
    public void start() throws Exception {
        // Fails at start-up if config.folder is unset, because new File(null) throws
        // NullPointerException.
        AppRun run = new AppRun(new File(System.getProperty("config.folder")));

        System.out.println("page: " + run.page());
        System.out.println("url: " + shadowOf(run.webView()).getLastLoadedUrl());
        for (Dialog shown : ShadowDialog.getShownDialogs()) {
            AlertDialog dialog = (AlertDialog) shown;
            // Dialogs that were shown earlier and have since closed are skipped.
            if (!dialog.isShowing()) continue;
            CharSequence title = shadowOf(dialog).getTitle();
            // A dialog without a title is named by its message instead.
            StringBuilder line = new StringBuilder("dialog: " + (!TextUtils.isEmpty(title) ? title : shadowOf(dialog).getMessage()));
            for (int which : new int[]{DialogInterface.BUTTON_POSITIVE, DialogInterface.BUTTON_NEGATIVE}) {
                Button button = dialog.getButton(which);
                // Buttons the dialog hides, such as an absent Cancel, are left out of the line.
                if (button.getVisibility() == View.VISIBLE) line.append(" [").append(button.getText()).append("]");
            }
            System.out.println(line);
        }
    }
}
