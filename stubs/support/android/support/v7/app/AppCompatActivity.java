// Stand-in for the Android support library's AppCompatActivity (no registry here serves
// com.android.support): the platform Activity, which does the work the app asks of it.
package android.support.v7.app;

import android.app.Activity;

/**
 * No getSupportActionBar() here, unlike the support class.
 */
public class AppCompatActivity extends Activity {
}
