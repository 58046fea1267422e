/*
 * Stores resumable progress for APK patch tasks in the SQLite table apkpatchtask, keyed by old APK
 * path, patch path, new APK path and algorithm. saveRecord updates the matching row and inserts
 * one when none matched. queryRecord and deleteRecord find rows by the same four values, taken
 * from a task. deleteExpiredRecords prunes ended or stale rows, and the DbTable methods supply the
 * table name, the create SQL and the columns added for schema version 5 to 6. Each access gets a
 * helper from DbHelperProvider with this object's context.
 */
package com.tencent.yybsdk.apkpatch.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.tencent.yybsdk.apkpatch.ApkPatchRecord;
import com.tencent.yybsdk.apkpatch.ApkPatchTask;
import com.tencent.yybsdk.apkpatch.database.helper.DbHelper;
import com.tencent.yybsdk.apkpatch.database.helper.DbHelperProvider;

/**
 * @ClassName ApkPatchTaskDao
 * @Description (操作数据库的类)
 */
public class ApkPatchTaskDao implements DbTable {

    private final String oldApkPathColumn = "oldApkPath";
    private final String patchPathColumn = "patchPath";
    private final String newApkPathColumn = "newApkPath";
    /**
     * The same literal name appears in the raw SQL of queryRecord, deleteRecord, updateRecord and
     * getCreateSql, so renaming it means changing all of those.
     */
    private final String algorithmsColumn = "alorithms";

    private final String processColumn = "process";
    private final String successFileIndexColumn = "successFileIndex";
    private final String successFilePositionColumn = "successFilePosition";


    private final String bspatchNewPointerColumn = "bspatchNewPointer";
    private final String bspatchOldPointerColumn = "bspatchOldPointer";
    private final String bspatchReadedBytesColumn = "bspatchReadedBytes";

    private final String successInflateCountColumn = "successInflateCount";
    private final String successDeflateCountColumn = "successDeflateCount";

    private final String statusColumn = "status";
    private final String updateTimeColumn = "updateTime";

    public Context context;

    /**
     * Leaves context null, so getDbHelper passes null to DbHelperProvider.
     */
    public ApkPatchTaskDao() {
    }

    public ApkPatchTaskDao(Context context) {
        this.context = context;
    }

    /**
     * Returns false only when an exception reaches the catch below. A null record writes nothing
     * and still returns true.
     */
    public boolean saveRecord(ApkPatchRecord record) {
        try {
            if (record != null) {
                SQLiteDatabase db = getDbHelper().getWritableDatabase();
                int count = updateRecord(record, db);
                // count is 0 when no row matched and -2 when the update threw, so both cases fall
                // through to an insert.
                if (count <= 0) {
                    db.insert("apkpatchtask", null, toContentValues(record));
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }

    public ApkPatchRecord queryRecord(ApkPatchTask task) {
        Cursor cursor = null;
        ApkPatchRecord record = null;
        // If any of the three paths is empty or null, the query is skipped and null is returned.
        // task and its patchFile must themselves be non-null.
        if (!TextUtils.isEmpty(task.oldApkPath) && !TextUtils.isEmpty(task.patchFile.getPath()) && !TextUtils.isEmpty(task.newApkPath)) {
            try {
                cursor = getDbHelper().getReadableDatabase().rawQuery("select * from apkpatchtask where oldApkPath = ?" +
                        " and patchPath = ? and newApkPath = ? and " +
                        "alorithms = ?", new String[]{task.oldApkPath, task.patchFile.getPath(), task.newApkPath, "" + task.algorithm});
                if (cursor != null) {
                    // Only the first matching row is read. The finally block still closes the
                    // cursor after this return.
                    if (cursor.moveToFirst()) {
                        record = readRecord(cursor);
                        return record;
                    }
                }
            } catch (Exception e) {
                // A query error is printed and yields null, the same result as no match.
                e.printStackTrace();
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        }
        return record;
    }

    public boolean deleteRecord(ApkPatchTask task) {
        // If any path is empty, nothing is deleted, yet true is still returned.
        if (!TextUtils.isEmpty(task.oldApkPath) && !TextUtils.isEmpty(task.patchFile.getPath()) && !TextUtils.isEmpty(task.newApkPath)) {
            try {
                getDbHelper().getWritableDatabase().delete("apkpatchtask", "oldApkPath = ? and patchPath = ? and newApkPath = ? and alorithms = ?", new String[]
                        {task.oldApkPath, task.patchFile.getPath(), task.newApkPath, "" + task.algorithm});
            } catch (Exception e) {
                e.printStackTrace();
                return false;
            }
        }
        return true;
    }

    public boolean deleteExpiredRecords() {
        boolean result = false;

        try {
            // 删除已结束或超过30天未更新的记录
            StringBuilder whereClause = new StringBuilder();
            // Builds "status>4 or updateTime<cutoff". The cutoff is the current time minus
            // 2,592,000,000 ms, which is 30 × 24 × 3600 × 1000.
            whereClause.append(statusColumn).append(">").append(4);
            whereClause.append(" or ");
            whereClause.append(updateTimeColumn)
                    .append("<").append(System.currentTimeMillis() - 2592000000L);

            SQLiteDatabase sqLiteDatabase = getDbHelper().getWritableDatabase();
            int count = sqLiteDatabase.delete("apkpatchtask", whereClause.toString(), null);
            // true means at least one row was deleted. An empty table, no match or an error all
            // give false.
            if (count > 0) {
                result = true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }


    @Override
    public String getTableName() {
        return "apkpatchtask";
    }

    @Override
    public String getCreateSql() {
        StringBuilder sb = new StringBuilder();
        sb.append("CREATE TABLE if not exists apkpatchtask");
        sb.append("( ");
        // The four key columns have no unique constraint. A second row for the same key is avoided
        // only by saveRecord updating before it inserts.
        sb.append("_id INTEGER PRIMARY KEY AUTOINCREMENT,")
                .append(" taskId INTEGER ,").append(" oldApkPath TEXT,").append(" patchPath TEXT,")
                .append(" successFileIndex INTEGER,").append(" alorithms TEXT,")
                .append(" successFilePosition INTEGER ,")
                .append(" newApkPath TEXT,").append(" status INTEGER,").append(" updateTime INTEGER,")
                .append(" process INTEGER,")
                .append(" bspatchNewPointer INTEGER,")
                .append(" bspatchOldPointer INTEGER,")
                .append(" bspatchReadedBytes INTEGER,")
                .append(" successInflateCount INTEGER,")
                .append(" successDeflateCount INTEGER");

        sb.append(");");
        return sb.toString();
    }

    @Override
    public void onClose() {
    }

    @Override
    public void onUpgrade(int oldVersion, int newVersion, SQLiteDatabase db) {

    }

    @Override
    public void onDowngrade(int oldVersion, int newVersion, SQLiteDatabase db) {

    }

    @Override
    public String[] getUpgradeSql(int oldVersion, int newVersion) {
        // Only the step from version 5 to 6 has SQL; any other pair of versions returns null.
        if (oldVersion == 5 && newVersion == 6) {
            return new String[]{"ALTER TABLE apkpatchtask ADD alorithms INTEGER;",
                    "ALTER TABLE apkpatchtask ADD process INTEGER;",
                    "ALTER TABLE apkpatchtask ADD successInflateCount INTEGER;",
                    "ALTER TABLE apkpatchtask ADD successDeflateCount INTEGER;",
                    "ALTER TABLE apkpatchtask ADD bspatchNewPointer INTEGER;",
                    "ALTER TABLE apkpatchtask ADD bspatchOldPointer INTEGER;",
                    "ALTER TABLE apkpatchtask ADD bspatchReadedBytes INTEGER;"};
        }
        return null;
    }

    public DbHelper getDbHelper() {
        return DbHelperProvider.get(context);
    }

    private ContentValues toContentValues(ApkPatchRecord record) {
        ContentValues cv = new ContentValues();

        cv.put(oldApkPathColumn, record.oldApkPath);
        cv.put(patchPathColumn, record.patchPath);
        cv.put(newApkPathColumn, record.newApkPath);
        // Written as the decimal string of algorithm, so it compares equal with the "" + algorithm
        // arguments in the where clauses.
        cv.put(algorithmsColumn, record.algorithm + "");

        cv.put(successFileIndexColumn, record.successFileIndex);
        cv.put(successFilePositionColumn, record.successFilePosition);
        cv.put(processColumn, record.process);
        cv.put(successDeflateCountColumn, record.successDeflateCount);
        cv.put(successInflateCountColumn, record.successInflateCount);

        cv.put(bspatchNewPointerColumn, record.bspatchNewPointer);
        cv.put(bspatchOldPointerColumn, record.bspatchOldPointer);
        cv.put(bspatchReadedBytesColumn, record.bspatchReadedBytes);

        cv.put(statusColumn, record.status);
        cv.put(updateTimeColumn, record.updateTime);

        return cv;
    }

    /**
     * Returns the number of rows changed: 0 when none matched, -1 for a null record and -2 if the
     * update threw.
     */
    private int updateRecord(ApkPatchRecord record, SQLiteDatabase db) {
        if (record == null) {
            return -1;
        }
        int count = 0;
        try {
            ContentValues cv = toContentValues(record);
            String whereClause = "oldApkPath = ? and patchPath = ? and newApkPath=? and alorithms=?";
            count = db.update("apkpatchtask", cv, whereClause, new String[]
                    {record.oldApkPath, record.patchPath, record.newApkPath, record.algorithm + ""});
            if (count <= 0) {
                count = 0;
            }
        } catch (Exception e) {
            e.printStackTrace();
            count = -2;
        }

        return count;
    }

    /**
     * Columns are looked up by name, so their order in the table does not matter. Each field comes
     * from the cursor's current row.
     */
    private ApkPatchRecord readRecord(Cursor cursor) {
        ApkPatchRecord record = new ApkPatchRecord();
        record.oldApkPath = cursor.getString(cursor
                .getColumnIndex(oldApkPathColumn));

        record.patchPath = cursor.getString(cursor
                .getColumnIndex(patchPathColumn));


        record.newApkPath = cursor.getString(cursor
                .getColumnIndex(newApkPathColumn));

        // Parses the stored text back into a Short. A null or non-numeric value throws here, and
        // queryRecord then catches the exception and returns null.
        record.algorithm = Short.valueOf(cursor.getString(cursor
                .getColumnIndex(algorithmsColumn)));

        record.successFileIndex = cursor.getLong(cursor
                .getColumnIndex(successFileIndexColumn));

        record.successFilePosition = cursor.getLong(cursor
                .getColumnIndex(successFilePositionColumn));

        record.status = cursor.getInt(cursor
                .getColumnIndex(statusColumn));

        record.updateTime = cursor.getLong(cursor
                .getColumnIndex(updateTimeColumn));

        record.successDeflateCount = cursor.getInt(cursor
                .getColumnIndex(successDeflateCountColumn));
        record.successInflateCount = cursor.getInt(cursor
                .getColumnIndex(successInflateCountColumn));

        record.bspatchNewPointer = cursor.getInt(cursor
                .getColumnIndex(bspatchNewPointerColumn));

        record.bspatchReadedBytes = cursor.getInt(cursor
                .getColumnIndex(bspatchReadedBytesColumn));

        record.bspatchOldPointer = cursor.getInt(cursor
                .getColumnIndex(bspatchOldPointerColumn));


        record.process = cursor.getInt(cursor
                .getColumnIndex(processColumn));
        return record;
    }

}
