package com.tencent.yybsdk.apkpatch;

import java.util.concurrent.FutureTask;

/**
 * @ClassName PatchFuture
 * @Description (线程池中的任务) isStopping is set by PatchInfo.stop and stays set until the runner
 * reports state 4 or 6.
 */
public class PatchFuture extends FutureTask<Void> {

    final PatchTaskRunner runner;
    public volatile boolean isStopping;

    public PatchFuture(PatchTaskRunner runner) {
        super(runner, null);
        this.runner = runner;
        runner.patcher.patchInfo.future = this;
    }
}
