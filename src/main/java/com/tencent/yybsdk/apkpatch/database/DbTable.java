package com.tencent.yybsdk.apkpatch.database;

import android.database.sqlite.SQLiteDatabase;

/**
 * @ClassName DbTable
 * @Description (数据库表) What DbHelper asks of its table.
 */
public interface DbTable {

    String getTableName();

    String getCreateSql();

    void onClose();

    void onUpgrade(int oldVersion, int newVersion, SQLiteDatabase db);

    void onDowngrade(int oldVersion, int newVersion, SQLiteDatabase db);

    /**
     * The statements that take the table from oldVersion to newVersion, or null.
     */
    String[] getUpgradeSql(int oldVersion, int newVersion);
}
