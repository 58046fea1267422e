/*
 * Example run with no assertions. It builds an activity under Robolectric and runs init with the
 * game type from a system property. It then prints the values SdkActivity exposes, installs a
 * callback that prints what it receives, and calls each channel entry point once with sample
 * arguments.
 */
package com.evnodor.sdk;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/**
 * The engine's part, with Robolectric as the Android host: mvn test -Dtest=SdkBridgeExample [-Dgametype=creator]
 */
@RunWith(RobolectricTestRunner.class)
public class SdkBridgeExample {

    @Test
    public void run() {
        // Sends Robolectric's captured Log output to standard output, so SdkActivity's logging
        // appears in the run.
        ShadowLog.stream = System.out;
        Activity activity = Robolectric.buildActivity(SdkActivity.class).setup().get();
        // The gametype system property chooses the engine, unity when it is unset.
        SdkActivity.init(System.getProperty("gametype", "unity"), activity, activity, activity.getApplicationContext());

        System.out.println("gameType=" + SdkActivity.getGameType() + " channelID=" + SdkActivity.getChannelID()
                + " sourceID=" + SdkActivity.getSourceID() + " bundleId=" + SdkActivity.getBundleId());
        System.out.println("deviceID=" + SdkActivity.getDeviceID() + " coreVersion=" + SdkActivity.getCoreVersion()
                + " system=" + SdkActivity.getPhoneSystem() + " model=" + SdkActivity.getPhoneModel()
                + " brand=" + SdkActivity.getPhoneBrand() + " pushToken=" + SdkActivity.getPushToken());

        // Installed before the calls below, so anything sent back through evalUnity or evalJS is
        // printed.
        SdkHelper.setSdkCallback(new SdkHelper.sdkCallback() {
            public void evalUnity(String tag, String method, String data) {
                System.out.println("evalUnity " + tag + " " + method + " " + data);
            }

            public void evalJS(String jsScript) {
                System.out.println("evalJS " + jsScript);
            }
        });
        SdkActivity.Log("calling the channel services");
        SdkActivity.login("{}");
        SdkActivity.logout("{}");
        SdkActivity.pay("{\"price\":600}");
        SdkActivity.wxAuth("state1");
        SdkActivity.advInit("{}");
        // advReady's answer is printed, not checked.
        System.out.println("advReady=" + SdkActivity.advReady("video", "main"));
        SdkActivity.advShow("video", "main");
        SdkActivity.sdkPay("{\"price\":600}");
        SdkActivity.iapQuery("{}");
        SdkActivity.iapConsume("{}");
        SdkActivity.sendWXText("hello", 0);
        SdkActivity.sendWXLink("title", "desc", "https://example.com", "", "tag", 0);
    }
}
