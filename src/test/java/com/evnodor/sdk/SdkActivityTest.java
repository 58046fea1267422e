/*
 * Robolectric tests of SdkActivity's static state. init is expected to read channel, source and
 * bundle id from the manifest meta-data and the device id from Settings.Secure. It is also
 * expected to replace the log tag for some game types.
 */
package com.evnodor.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.provider.Settings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class SdkActivityTest {

    /**
     * Built and set up once per test instance, then passed as the context arguments of init.
     */
    private final Activity activity = Robolectric.buildActivity(SdkActivity.class).setup().get();

    @Test
    public void initReadsTheManifestAndDevice() {
        // Set before init, so init reads this value as the device id.
        Settings.Secure.putString(activity.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3");
        SdkActivity.init("unity", activity, activity, activity.getApplicationContext());

        assertEquals("demo_channel", SdkActivity.getChannelID());
        assertEquals("demo_source", SdkActivity.getSourceID());
        assertEquals("com.evnodor.demo", SdkActivity.getBundleId());
        assertEquals("1.0.3", SdkActivity.getCoreVersion());
        assertEquals("unity", SdkActivity.getGameType());
        assertEquals("a1b2c3", SdkActivity.getDeviceID());
    }

    @Test
    public void initWithoutMetaDataLeavesTheFieldsNull() {
        // Running init once with meta-data and once without shows that a second init clears values
        // the first one set, rather than keeping them.
        SdkActivity.init("unity", activity, activity, activity);
        shadowOf(activity.getPackageManager()).getInternalMutablePackageInfo(activity.getPackageName())
                .applicationInfo.metaData = null;
        SdkActivity.init("unity", activity, activity, activity);

        assertNull(SdkActivity.getChannelID());
        assertNull(SdkActivity.getSourceID());
        assertNull(SdkActivity.getBundleId());
    }

    @Test
    public void initReplacesTheLogTagForCreatorAndUnityOnly() {
        // The custom tag must survive a cocos2dx init and be replaced after a creator init; each
        // check reads the first message logged under its tag.
        SdkActivity.setLogTag("[MINE]");
        SdkActivity.init("cocos2dx", activity, activity, activity);
        SdkActivity.Log("kept");
        SdkActivity.init("creator", activity, activity, activity);
        SdkActivity.Log("replaced");

        assertEquals("kept", ShadowLog.getLogsForTag("[MINE]").get(0).msg);
        assertEquals("replaced", ShadowLog.getLogsForTag("[POLARIS_cocos_JS]").get(0).msg);
    }
}
