package com.tencent.yybsdk.apkpatch;

/**
 * @ClassName ApkPatchListener
 * @Description (合成进度和状态回调) State 4 is paused, 6 canceled, 7 finished and 8 failed, with a
 * negative errorCode and a message.
 */
public interface ApkPatchListener {

    void onApkPatchProgress(ApkPatchTask task, int progress, int bytesSecond);

    void onApkPatchState(ApkPatchTask task, int state, int errorCode, String errorMsg);
}
