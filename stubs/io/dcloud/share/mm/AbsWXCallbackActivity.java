/*
 * Stand-in for the WeChat share module's callback activity: WeChat's service is not rebuilt here,
 * so it takes the intent WeChat started it with and closes.
 */
package io.dcloud.share.mm;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;

public class AbsWXCallbackActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d("AbsWXCallbackActivity", "WeChat callback: " + getIntent());
        finish();
    }
}
