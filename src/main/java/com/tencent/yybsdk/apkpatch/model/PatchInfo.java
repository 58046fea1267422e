package com.tencent.yybsdk.apkpatch.model;

import com.tencent.yybsdk.apkpatch.PatchFuture;

/**
 * @ClassName PatchInfo
 * @Description (运行中任务的控制) The patcher checks it before each chunk: after stop() the task
 * saves its resume point and reports state 4, after cancel() it is deleted and reports state 6.
 */
public class PatchInfo {

    public PatchFuture future;
    private volatile boolean stopped;
    private volatile boolean canceled;

    public void stop() {
        stopped = true;
        if (future != null) {
            future.isStopping = true;
        }
    }

    public void cancel() {
        canceled = true;
        stop();
    }

    public boolean isStopped() {
        return stopped;
    }

    public boolean isCanceled() {
        return canceled;
    }
}
