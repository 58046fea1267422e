package com.tencent.yybsdk.apkpatch;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.tencent.yybsdk.apkpatch.database.helper.DbHelperProvider;
import com.tencent.yybsdk.apkpatch.model.PatchInfo;

import java.io.File;

/**
 * @ClassName PatchStorage
 * @Description (任务的断点记录和未完成文件) cancel stops a running task for good; remove deletes a
 * paused task's records and partial new APK, so that its next start begins from zero.
 */
public class PatchStorage {

    private Context context;

    public void init(Context context) {
        this.context = context;
    }

    public void cancel(String taskId) {
        PatchInfo info = ApkPatchManager.getInstance().getPatchInfo(taskId);
        if (info != null) {
            info.cancel();
        }
    }

    public void remove(String taskId) {
        SQLiteDatabase db = DbHelperProvider.get(context).getWritableDatabase();
        Cursor cursor = db.rawQuery("select newApkPath from apkpatchtask where patchPath = ?", new String[]{taskId});
        try {
            while (cursor.moveToNext()) {
                new File(cursor.getString(0)).delete();
            }
        } finally {
            cursor.close();
        }
        db.delete("apkpatchtask", "patchPath = ?", new String[]{taskId});
    }
}
