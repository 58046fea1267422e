/*
 * Runs one patch task on a pool thread. It checks the algorithm, the old file and the patch's
 * magic, picks a resume offset from a saved record, and drives BsPatcher. It then deletes the
 * record, or saves a paused one, according to the outcome. The files are closed in finally and the
 * outcome goes to the listener in one onApkPatchState call.
 */
package com.tencent.yybsdk.apkpatch;

import com.tencent.yybsdk.apkpatch.database.ApkPatchTaskDao;
import com.tencent.yybsdk.apkpatch.log.PatchLog;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;

/**
 * @ClassName PatchTaskRunner
 * @Description (执行一个合成任务) Goes on from a paused record (status 4), and ends by closing
 * task.patchFile and reporting state 4, 6, 7 or 8 to the listener.
 */
public class PatchTaskRunner implements Runnable {

    private static final String TAG = PatchTaskRunner.class.getSimpleName();

    final BsPatcher patcher;
    private final ApkPatchTask task;
    private final ApkPatchListener listener;
    private final ApkPatchTaskDao dao;

    public PatchTaskRunner(ApkPatchTask task, ApkPatchListener listener, ApkPatchTaskDao dao) {
        this.task = task;
        this.listener = listener;
        this.dao = dao;
        this.patcher = new BsPatcher(task, listener);
    }

    @Override
    public void run() {
        // Failed is the default, so each early error branch only sets a code and a message.
        int state = 8;
        int errorCode = 0;
        String errorMsg = null;
        RandomAccessFile oldFile = null;
        RandomAccessFile newFile = null;
        File newApk = new File(task.newApkPath);
        try {
            if (task.algorithm != ApkPatchTask.ALGORITHM_BSDIFF40) {
                errorCode = -4;
                errorMsg = "unsupported algorithm " + task.algorithm;
            } else if (!new File(task.oldApkPath).isFile()) {
                errorCode = -1;
                errorMsg = "old apk not found: " + task.oldApkPath;
            } else {
                // The whole patch is read into memory; BsPatcher works on the array.
                byte[] patch = new byte[(int) task.patchFile.length()];
                task.patchFile.readFully(patch);
                // Under 32 bytes there is no full header to read.
                if (patch.length < 32 || !"BSDIFF40".equals(new String(patch, 0, 8, StandardCharsets.US_ASCII))) {
                    errorCode = -2;
                    errorMsg = "not a BSDIFF40 patch: " + task.patchFile.getPath();
                } else {
                    ApkPatchRecord record = dao.queryRecord(task);
                    long start = 0;
                    // Resumes only from a paused record whose partial file still holds at least
                    // the saved bytes; otherwise starts from 0, and BsPatcher cuts the file back
                    // to that start.
                    if (record != null && record.status == 4 && newApk.length() >= record.bspatchNewPointer) {
                        start = record.bspatchNewPointer;
                        PatchLog.info(TAG, "resume from " + start);
                    }
                    oldFile = new RandomAccessFile(task.oldApkPath, "r");
                    newFile = new RandomAccessFile(newApk, "rw");
                    // false means the patcher was stopped, and the canceled flag tells a cancel
                    // from a pause.
                    if (patcher.patch(patch, oldFile, newFile, start)) {
                        state = 7;
                        dao.deleteRecord(task);
                    } else if (patcher.patchInfo.isCanceled()) {
                        state = 6;
                        dao.deleteRecord(task);
                    } else {
                        state = 4;
                        dao.saveRecord(pausedRecord());
                    }
                }
            }
        } catch (IOException e) {
            // Covers read errors and the bad header or control values BsPatcher throws on; state
            // stays 8.
            errorCode = -3;
            errorMsg = "corrupt patch: " + e.getMessage();
        } finally {
            close(oldFile);
            close(newFile);
            close(task.patchFile);
        }
        // The partial file is deleted only after finally has closed newFile.
        if (state == 6) {
            newApk.delete();
        }
        if (errorMsg != null) {
            PatchLog.error(TAG, errorMsg);
        }
        listener.onApkPatchState(task, state, errorCode, errorMsg);
    }

    private ApkPatchRecord pausedRecord() {
        ApkPatchRecord record = new ApkPatchRecord();
        record.oldApkPath = task.oldApkPath;
        record.patchPath = task.patchFile.getPath();
        record.newApkPath = task.newApkPath;
        record.algorithm = task.algorithm;
        // Narrowed to int to fit the record's fields.
        record.bspatchNewPointer = (int) patcher.newPointer;
        record.bspatchOldPointer = (int) patcher.oldPointer;
        record.process = patcher.percent;
        record.status = 4;
        record.updateTime = System.currentTimeMillis();
        return record;
    }

    private static void close(Closeable closeable) {
        try {
            if (closeable != null) {
                closeable.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
