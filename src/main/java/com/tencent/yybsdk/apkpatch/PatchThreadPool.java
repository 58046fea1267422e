/*
 * A ThreadPoolExecutor that hands all five settings unchanged to the standard constructor and adds
 * no behavior of its own.
 */
package com.tencent.yybsdk.apkpatch;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * @ClassName PatchThreadPool
 * @Description (合成任务线程池)
 */
public class PatchThreadPool extends ThreadPoolExecutor {

    public PatchThreadPool(int corePoolSize, int maximumPoolSize, long keepAliveTime, TimeUnit unit,
                           BlockingQueue<Runnable> workQueue) {
        super(corePoolSize, maximumPoolSize, keepAliveTime, unit, workQueue);
    }
}
