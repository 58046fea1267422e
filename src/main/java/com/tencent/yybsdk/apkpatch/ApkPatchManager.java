/*
 * Runs APK patch tasks on a small thread pool and passes their progress and state to one outside
 * listener. startPatch wraps each task in a PatchTaskRunner and a PatchFuture, records the future
 * by task id and submits it; a task whose id is still stopping is parked in waitingTasks instead.
 * Runners report back through this class's ApkPatchListener methods. These drop finished or paused
 * futures, restart a parked task when there is one, and otherwise forward the state. Creating the
 * record store in init also purges ended or stale rows.
 */
package com.tencent.yybsdk.apkpatch;

import android.content.Context;
import android.text.TextUtils;

import com.tencent.yybsdk.apkpatch.database.ApkPatchTaskDao;
import com.tencent.yybsdk.apkpatch.log.PatchLog;
import com.tencent.yybsdk.apkpatch.model.PatchInfo;

import java.io.IOException;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.TimeUnit;

/**
 * @ClassName ApkPatchManager
 * @Description (对外接口类)
 */
public class ApkPatchManager implements ApkPatchListener {

    private static final String TAG = ApkPatchManager.class.getSimpleName();
    private static ApkPatchManager instance = null;
    /**
     * Tasks parked until the patch under the same key stops. There is at most one per key, since
     * startPatch uses putIfAbsent.
     */
    private final ConcurrentHashMap<String, ApkPatchTask> waitingTasks = new ConcurrentHashMap<>();
    /**
     * Live futures by key. An entry means the task is running or stopping, so a second startPatch
     * for the same id is refused or parked.
     */
    private final ConcurrentHashMap<String, PatchFuture> futureTasks = new ConcurrentHashMap<>();
    private ApkPatchListener listener;
    private PatchThreadPool threadPool;
    private Context context;
    private ApkPatchTaskDao dao;

    private PatchStorage storage;


    private ApkPatchManager() {
        // The pool is built with 3 and 3 threads and a 30-second keep-alive over a
        // LinkedBlockingQueue with no capacity given, which means Integer.MAX_VALUE.
        threadPool = new PatchThreadPool(3, 3, 30l, TimeUnit.SECONDS,
                new LinkedBlockingQueue<Runnable>());

        storage = new PatchStorage();
    }

    /**
     * Created on first call. init(context) must run before startPatch, because dao is only
     * created there.
     */
    public static ApkPatchManager getInstance() {
        if (instance == null) {
            instance = new ApkPatchManager();
            PatchLog.debug(TAG, "this: " + instance);
        }
        return instance;
    }

    public Context getContext() {
        return this.context;
    }

    /**
     * The order matters: storage and dao are set up first, because the purge below goes through
     * the new dao.
     */
    public void init(Context context) {
        setContext(context);
        storage.init(context);
        dao = new ApkPatchTaskDao(context);
        boolean deleteOk = dao.deleteExpiredRecords();
        PatchLog.debug(TAG, "delete finished or expired apk patch task, result = " + deleteOk);
    }

    public void setContext(Context context) {
        this.context = context;
    }

    public void setListener(ApkPatchListener listener) {
        this.listener = listener;
    }

    public void startPatch(ApkPatchTask task) {

        if (task == null) {
            PatchLog.error(TAG, "startPatch param task == null");
            return;
        }

        PatchLog.debug(TAG, "startPatch called with param " + task.toString());
        boolean started = false;
        PatchFuture future = futureTasks.get(task.getTaskId());

        if (future != null) {

            if (future.isStopping) {
                // 上一个任务正在停止，当前任务排队等待
                PatchLog.debug(TAG, "waiting last Task for stopping");
                getPatchInfo(task.getTaskId()).stop();
                // started is true only when no task was already parked for this id. A second
                // waiting task is not queued, and its file is closed below.
                started = waitingTasks.putIfAbsent(task.getTaskId(), task) == null;
            } else {
                PatchLog.warn(TAG, "Task has existed1");
            }
        } else {

            //采用线程池的方式接管任务
            PatchTaskRunner runner = new PatchTaskRunner(task, this, dao);
            future = new PatchFuture(runner);

            // The future is registered before execute, so callbacks from the runner can already
            // find it.
            futureTasks.put(task.getTaskId(), future);

            try {
                // 如果线程池未满，立即执行。
                threadPool.execute(future);
                started = true;
            } catch (RejectedExecutionException e) {
                PatchLog.error(TAG, "mApkPatchThreadPool is full.");

                futureTasks.remove(task.getTaskId());
                // Reports the rejection as state 8 with error -32. This path calls listener
                // directly, so setListener must have run first.
                listener.onApkPatchState(task, 8, -32, null);
            }

        }

        // A task that was neither submitted nor parked closes its patch file here. Tasks handed to
        // the pool or parked keep their file open.
        if (!started) {
            try {
                task.patchFile.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

    }

    public void cancelTask(String taskId) {
        // Delegates to PatchStorage only; futureTasks and waitingTasks are left as they are.
        storage.cancel(taskId);
    }

    public void removeTask(String taskId) {
        storage.remove(taskId);
    }

    public void setLogFlags(boolean isOut, boolean isSave) {
        PatchLog.outputEnabled = isOut;
        PatchLog.saveEnabled = isSave;
    }

    // ApkPatchListener实现

    @Override
    public void onApkPatchProgress(ApkPatchTask task, int progress, int bytesSecond) {
        if (listener != null) {
            listener.onApkPatchProgress(task, progress, bytesSecond);
        }
    }

    @Override
    public void onApkPatchState(ApkPatchTask task, int state, int errorCode, String errorMsg) {
        PatchLog.debug(TAG, "onApkPatchState, state = " + state + " errorCode = " + errorCode + " errorMsg = " + errorMsg + "\n"
                + " task = " + task.toString());

        switch (state) {
            // 暂停或取消
            case 4:
            case 6:
                PatchLog.info(TAG, "remove future task from mApkFutureTaskMap"
                        + " as the task pause|cancel");
                // Removal uses the patch file's path, while startPatch stores both maps under
                // getTaskId(). These lookups therefore match only when the two strings are equal.
                futureTasks.remove(task.patchFile.getPath());

                ApkPatchTask waitingTask = waitingTasks.get(task.patchFile.getPath());
                if (waitingTask != null) {
                    PatchLog.debug(TAG, "start a waiting task");
                    waitingTasks.remove(task.patchFile.getPath());
                    // A parked task is started in place of reporting the pause or cancel to the
                    // listener.
                    startPatch(waitingTask);
                } else {
                    listener.onApkPatchState(task, state, errorCode, errorMsg);
                }

                break;

            // 任务结束
            case 7:
            case 8:
                PatchLog.info(TAG, "remove future task from mApkFutureTaskMap as the task end");
                futureTasks.remove(task.patchFile.getPath());

                if (listener != null) {
                    listener.onApkPatchState(task, state, errorCode, errorMsg);
                }

                break;
            // Any other state is only logged, and its future stays registered.
            default:
                break;
        }
    }

    public PatchInfo getPatchInfo(String taskId) {

        if (TextUtils.isEmpty(taskId)) {
            return null;
        }

        PatchFuture future = futureTasks.get(taskId);
        if (future != null) {
            // Returns the live patcher's info. The result is null for an empty id or when no
            // future is registered.
            return future.runner.patcher.patchInfo;
        }

        return null;
    }

}
