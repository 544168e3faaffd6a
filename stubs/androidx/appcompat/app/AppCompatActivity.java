// Stand-in for AndroidX's androidx.appcompat.app.AppCompatActivity, which no registry here serves:
// Cordova's activity extends it and calls only what android.app.Activity already has.
package androidx.appcompat.app;

import android.app.Activity;

/**
 * Unlike AndroidX's AppCompatActivity, offers no support action bar.
 */
public class AppCompatActivity extends Activity {
}
