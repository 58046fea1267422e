package com.tencent.yybsdk.apkpatch;

/**
 * @ClassName ApkPatchRecord
 * @Description (任务断点记录) A row of apkpatchtask. A paused task is saved with status 4 and the
 * number of new bytes written in bspatchNewPointer.
 */
public class ApkPatchRecord {
    public String oldApkPath;
    public String patchPath;
    public String newApkPath;
    public short algorithm;

    public long successFileIndex;
    public long successFilePosition;
    public int process;
    public int successDeflateCount;
    public int successInflateCount;

    public int bspatchNewPointer;
    public int bspatchOldPointer;
    public int bspatchReadedBytes;

    public int status;
    public long updateTime;
}
