/*
 * Static logger that sends each message to Logcat and, when saving is on, appends a timestamped
 * line to a file; all four level methods go through log().
 */
package com.tencent.yybsdk.apkpatch.log;

import android.content.Context;
import android.util.Log;

import com.tencent.yybsdk.apkpatch.ApkPatchManager;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * @ClassName PatchLog
 * @Description (日志) Writes to Logcat when outputEnabled, and appends each line to apkpatch.log in
 * the files directory of ApkPatchManager's context when saveEnabled.
 */
public class PatchLog {

    /**
     * By default output goes to Logcat and nothing is saved to the file.
     */
    public static boolean outputEnabled = true;
    public static boolean saveEnabled = false;

    private static final String FILE_NAME = "apkpatch.log";

    public static void debug(String tag, String msg) {
        log(Log.DEBUG, tag, msg);
    }

    public static void info(String tag, String msg) {
        log(Log.INFO, tag, msg);
    }

    public static void warn(String tag, String msg) {
        log(Log.WARN, tag, msg);
    }

    public static void error(String tag, String msg) {
        log(Log.ERROR, tag, msg);
    }

    /**
     * synchronized so that lines from several threads do not interleave in the file.
     */
    private static synchronized void log(int priority, String tag, String msg) {
        if (outputEnabled) {
            Log.println(priority, tag, msg);
        }
        if (!saveEnabled) {
            return;
        }
        // Without a context there is no files directory, so the line reaches Logcat only.
        Context context = ApkPatchManager.getInstance().getContext();
        if (context == null) {
            return;
        }
        String time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US).format(new Date());
        try (FileWriter writer = new FileWriter(new File(context.getFilesDir(), FILE_NAME), true)) {
            // The level letter is indexed from Log.VERBOSE (2), so DEBUG 3 gives D and ERROR 6
            // gives E; the writer opens in append mode and closes after each line.
            writer.write(time + " " + "VDIWE".charAt(priority - Log.VERBOSE) + "/" + tag + ": " + msg + "\n");
        } catch (IOException e) {
            Log.e(tag, "PatchLog save failed", e);
        }
    }
}
