/*
 * Command-line example of the patch API. It starts the manager on the Robolectric application and
 * prints progress and state callbacks. It patches the files named by the old, patch and new system
 * properties, then waits for the first state and reports the new file's size.
 */
package com.tencent.yybsdk.apkpatch;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * The calling app's part: mvn test -Dtest=ApkPatchExample -Dold=old.apk -Dpatch=app.patch -Dnew=new.apk
 */
@RunWith(RobolectricTestRunner.class)
public class ApkPatchExample {

    @Test
    public void run() throws Exception {
        // Filled by the listener on the patch thread, read by the test thread.
        BlockingQueue<Integer> end = new LinkedBlockingQueue<>();
        ApkPatchManager manager = ApkPatchManager.getInstance();
        manager.init(RuntimeEnvironment.getApplication());
        manager.setListener(new ApkPatchListener() {
            public void onApkPatchProgress(ApkPatchTask task, int progress, int bytesSecond) {
                System.out.println("progress " + progress + "% " + bytesSecond + " B/s");
            }

            public void onApkPatchState(ApkPatchTask task, int state, int errorCode, String errorMsg) {
                System.out.println("state " + state + " errorCode " + errorCode + " " + errorMsg);
                end.add(state);
            }
        });
        String newApk = System.getProperty("new");
        manager.startPatch(new ApkPatchTask(System.getProperty("old"), System.getProperty("patch"), newApk,
                ApkPatchTask.ALGORITHM_BSDIFF40));
        // take() has no timeout, so a run that never reports a state blocks here.
        System.out.println("end state " + end.take() + ", " + newApk + " is " + new File(newApk).length() + " bytes");
    }
}
