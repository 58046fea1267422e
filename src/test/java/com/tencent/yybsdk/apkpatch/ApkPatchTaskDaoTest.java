/*
 * Robolectric tests for the SQLite store of patch-task records, covering saving, lookup and
 * deletion, cleanup of finished and stale rows, upgrading a version 5 table, and cleanup run by
 * the manager's init. Tasks point at patch files made in a JUnit temporary folder, records are
 * built from those tasks, and count() reads the apkpatchtask table directly through the dao's
 * helper to check how many rows exist.
 */
package com.tencent.yybsdk.apkpatch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.tencent.yybsdk.apkpatch.database.ApkPatchTaskDao;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.IOException;

@RunWith(RobolectricTestRunner.class)
public class ApkPatchTaskDaoTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * JUnit builds a fresh test instance for each test method, so each test gets its own dao over
     * the application context.
     */
    private final ApkPatchTaskDao dao = new ApkPatchTaskDao(context);

    @Test
    public void saveRecordUpdatesTheRowOfItsKey() throws IOException {
        ApkPatchTask task = task("a");
        dao.saveRecord(record(task, 4, 100, System.currentTimeMillis()));
        // Both saves come from the same task, so they share a key; the test expects one row
        // holding the later pointer of 200.
        dao.saveRecord(record(task, 4, 200, System.currentTimeMillis()));

        assertEquals(1, count());
        assertEquals(200, dao.queryRecord(task).bspatchNewPointer);
        dao.deleteRecord(task);
        assertNull(dao.queryRecord(task));
    }

    @Test
    public void deleteExpiredRecordsRemovesFinishedAndStaleRows() throws IOException {
        long now = System.currentTimeMillis();
        ApkPatchTask kept = task("kept");
        dao.saveRecord(record(kept, 4, 1, now));
        // The test name treats status 7 as finished and status 4 as still in progress.
        dao.saveRecord(record(task("finished"), 7, 1, now));
        // The L makes the arithmetic long: 31 × 24 × 3600 × 1000 = 2,678,400,000, which is past
        // the int maximum.
        dao.saveRecord(record(task("stale"), 4, 1, now - 31L * 24 * 3600 * 1000));

        assertTrue(dao.deleteExpiredRecords());
        assertEquals(1, count());
        assertNotNull(dao.queryRecord(kept));
    }

    @Test
    public void version5DatabaseIsUpgraded() throws IOException {
        File file = context.getDatabasePath("apkpatch.db");
        file.getParentFile().mkdirs();
        SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(file, null);
        // The table has the version 5 layout, without the algorithm and pointer columns the
        // current record writes.
        db.execSQL("CREATE TABLE apkpatchtask(_id INTEGER PRIMARY KEY AUTOINCREMENT, taskId INTEGER, oldApkPath TEXT,"
                + " patchPath TEXT, successFileIndex INTEGER, successFilePosition INTEGER, newApkPath TEXT,"
                + " status INTEGER, updateTime INTEGER)");
        db.setVersion(5);
        // The database is closed so the dao's helper opens it fresh, sees version 5 and must
        // migrate.
        db.close();

        ApkPatchTask task = task("a");
        // This first dao access triggers the upgrade; reading back 300 shows the pointer column
        // now exists.
        assertTrue(dao.saveRecord(record(task, 4, 300, System.currentTimeMillis())));
        assertEquals(300, dao.queryRecord(task).bspatchNewPointer);
    }

    @Test
    public void initRemovesFinishedRecordsAndLogsToFile() throws IOException {
        ApkPatchTask task = task("a");
        dao.saveRecord(record(task, 7, 1, System.currentTimeMillis()));
        File log = new File(context.getFilesDir(), "apkpatch.log");
        // The size is taken first so the check below sees only what init appended.
        long before = log.length();

        ApkPatchManager.getInstance().setLogFlags(false, true);
        ApkPatchManager.getInstance().init(context);
        // The manager is a singleton, so these flags are set back for later tests.
        ApkPatchManager.getInstance().setLogFlags(true, false);

        assertNull(dao.queryRecord(task));
        assertTrue(log.length() > before);
    }

    private ApkPatchTask task(String name) throws IOException {
        // newFile fails if the file already exists, so names must differ within one test.
        return new ApkPatchTask("/data/old.apk", folder.newFile(name + ".patch").getPath(), "/data/new.apk",
                ApkPatchTask.ALGORITHM_BSDIFF40);
    }

    private ApkPatchRecord record(ApkPatchTask task, int status, int newPointer, long updateTime) {
        ApkPatchRecord record = new ApkPatchRecord();
        record.oldApkPath = task.oldApkPath;
        record.patchPath = task.getTaskId();
        record.newApkPath = task.newApkPath;
        record.algorithm = task.algorithm;
        record.status = status;
        record.bspatchNewPointer = newPointer;
        record.updateTime = updateTime;
        return record;
    }

    private int count() {
        // count(*) yields exactly one row, read from column 0; try-with-resources closes the
        // cursor.
        try (Cursor cursor = dao.getDbHelper().getReadableDatabase().rawQuery("select count(*) from apkpatchtask", null)) {
            cursor.moveToFirst();
            return cursor.getInt(0);
        }
    }
}
