/*
 * Checks that the manifest lets WeChat start WXEntryActivity by its name and that the activity
 * closes as soon as it is set up.
 */
package com.valdemex.rmapp.wxapi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;

import com.valdemex.rmapp.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class WXEntryActivityTest {
    @Test
    public void weChatStartsItByNameAndItCloses() {
        // The leading dot is expanded to com.valdemex.rmapp.wxapi.WXEntryActivity.
        Intent intent = new Intent().setComponent(
                ComponentName.unflattenFromString("com.valdemex.rmapp/.wxapi.WXEntryActivity"));
        ActivityInfo info = RuntimeEnvironment.getApplication().getPackageManager()
                .resolveActivity(intent, 0).activityInfo;
        // It must be exported so another app's intent can reach it.
        assertTrue(info.exported);
        assertEquals(R.style.DCloudTranslucentTheme, info.getThemeResource());

        // setup() runs create, start and resume, so finishing by then means it closes with no user
        // input.
        WXEntryActivity activity = Robolectric.buildActivity(WXEntryActivity.class, intent).setup().get();
        assertTrue(activity.isFinishing());
    }
}
