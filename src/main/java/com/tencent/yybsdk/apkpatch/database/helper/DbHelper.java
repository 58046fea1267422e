/*
 * Opens the database through SQLiteOpenHelper and hands all schema work to one DbTable. Create
 * runs its create SQL, upgrade runs its statements and then its hook, and downgrade and close go
 * to its hooks.
 */
package com.tencent.yybsdk.apkpatch.database.helper;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.tencent.yybsdk.apkpatch.database.ApkPatchTaskDao;
import com.tencent.yybsdk.apkpatch.database.DbTable;

/**
 * @ClassName DbHelper
 * @Description (数据库) apkpatch.db at version 6, holding the apkpatchtask table.
 */
public class DbHelper extends SQLiteOpenHelper {

    private static final String DB_NAME = "apkpatch.db";
    private static final int DB_VERSION = 6;

    private final DbTable table = new ApkPatchTaskDao();

    public DbHelper(Context context) {
        super(context, DB_NAME, null, DB_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL(table.getCreateSql());
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // A null array means no statements for this step; the table's own onUpgrade still runs
        // afterwards.
        String[] sqls = table.getUpgradeSql(oldVersion, newVersion);
        if (sqls != null) {
            for (String sql : sqls) {
                db.execSQL(sql);
            }
        }
        table.onUpgrade(oldVersion, newVersion, db);
    }

    @Override
    public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        table.onDowngrade(oldVersion, newVersion, db);
    }

    @Override
    public synchronized void close() {
        // The database is closed before the table is told.
        super.close();
        table.onClose();
    }
}
