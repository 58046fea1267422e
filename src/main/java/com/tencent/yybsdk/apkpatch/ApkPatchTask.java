package com.tencent.yybsdk.apkpatch;

import java.io.FileNotFoundException;
import java.io.RandomAccessFile;

/**
 * @ClassName ApkPatchTask
 * @Description (合成任务) Makes newApkPath from oldApkPath and the patch. The task id is the patch
 * file's path.
 */
public class ApkPatchTask {

    /**
     * The patch format of the bsdiff tool: "BSDIFF40", three lengths, three bzip2 blocks.
     */
    public static final short ALGORITHM_BSDIFF40 = 1;

    public String oldApkPath;
    public String newApkPath;
    public short algorithm;
    /**
     * Opened here. The manager closes it for a task it drops, the runner once the task ends.
     */
    public PatchFile patchFile;

    public ApkPatchTask(String oldApkPath, String patchPath, String newApkPath, short algorithm)
            throws FileNotFoundException {
        this.oldApkPath = oldApkPath;
        this.patchFile = new PatchFile(patchPath);
        this.newApkPath = newApkPath;
        this.algorithm = algorithm;
    }

    public String getTaskId() {
        return patchFile.getPath();
    }

    @Override
    public String toString() {
        return "ApkPatchTask{old=" + oldApkPath + ", patch=" + patchFile.getPath() + ", new=" + newApkPath
                + ", algorithm=" + algorithm + "}";
    }

    /**
     * The patch opened for reading, with the path it was opened from.
     */
    public static class PatchFile extends RandomAccessFile {
        private final String path;

        public PatchFile(String path) throws FileNotFoundException {
            super(path, "r");
            this.path = path;
        }

        public String getPath() {
            return path;
        }
    }
}
