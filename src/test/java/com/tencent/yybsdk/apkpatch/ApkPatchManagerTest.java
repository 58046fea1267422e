/*
 * Drives the patch manager end to end on a generated file pair. setUp makes a 300000-byte old
 * file, a 320000-byte new one and a jbsdiff patch between them, and each test reads the states and
 * percents the listener records. Stops and cancels are issued inside the first progress callback
 * through atFirstProgress, so the running task halts at its next chunk boundary. ends and progress
 * are written on the patch thread and read on the test thread, hence the thread-safe collections.
 */
package com.tencent.yybsdk.apkpatch;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.tencent.yybsdk.apkpatch.database.ApkPatchTaskDao;

import io.sigpipe.jbsdiff.Diff;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.Random;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

@RunWith(RobolectricTestRunner.class)
public class ApkPatchManagerTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private final ApkPatchManager manager = ApkPatchManager.getInstance();
    private final ApkPatchTaskDao dao = new ApkPatchTaskDao(RuntimeEnvironment.getApplication());
    private final BlockingQueue<int[]> ends = new LinkedBlockingQueue<>();
    private final List<Integer> progress = new CopyOnWriteArrayList<>();
    /**
     * Runs on the first progress report of each start; does nothing by default.
     */
    private Consumer<ApkPatchTask> atFirstProgress = task -> { };
    private File oldApk;
    private File patch;
    private File newApk;
    private byte[] newBytes;

    @Before
    public void setUp() throws Exception {
        manager.init(RuntimeEnvironment.getApplication());
        manager.setListener(new ApkPatchListener() {
            public void onApkPatchProgress(ApkPatchTask task, int percent, int bytesSecond) {
                progress.add(percent);
                if (progress.size() == 1) {
                    atFirstProgress.accept(task);
                }
            }

            public void onApkPatchState(ApkPatchTask task, int state, int errorCode, String errorMsg) {
                ends.add(new int[]{state, errorCode});
            }
        });
        // A fixed seed makes the files, the patch and the first reported percent the same in every
        // run.
        Random random = new Random(7);
        byte[] oldBytes = new byte[300000];
        random.nextBytes(oldBytes);
        newBytes = Arrays.copyOf(oldBytes, 320000);
        for (int i = 0; i < newBytes.length; i += 997) {
            newBytes[i]++;
        }
        oldApk = write("old.apk", oldBytes);
        patch = folder.newFile("app.patch");
        try (FileOutputStream out = new FileOutputStream(patch)) {
            Diff.diff(oldBytes, newBytes, out);
        }
        newApk = new File(folder.getRoot(), "new.apk");
    }

    @Test
    public void patchEndsWithTheNewApk() throws Exception {
        assertEquals(7, start(task()));
        assertArrayEquals(newBytes, Files.readAllBytes(newApk.toPath()));
        // Percents must rise strictly and end at 100.
        for (int i = 1; i < progress.size(); i++) {
            assertTrue(progress.get(i) > progress.get(i - 1));
        }
        assertEquals(100, (int) progress.get(progress.size() - 1));
    }

    @Test
    public void stoppedTaskGoesOnWhereItStopped() throws Exception {
        int paused = pause();
        ApkPatchRecord record = dao.queryRecord(task());
        assertEquals(4, record.status);
        // Stops land between chunks, so the saved new pointer must equal the partial file's
        // length.
        assertEquals(newApk.length(), record.bspatchNewPointer);

        assertEquals(7, start(task()));
        // A resumed run reports only percents above where it stopped.
        assertTrue(progress.get(0) > paused);
        assertArrayEquals(newBytes, Files.readAllBytes(newApk.toPath()));
        assertNull(dao.queryRecord(task()));
    }

    @Test
    public void removedOrFinishedRecordIsNotResumed() throws Exception {
        int first = pause();
        manager.removeTask(patch.getPath());
        assertNull(dao.queryRecord(task()));
        assertFalse(newApk.exists());
        assertEquals(7, start(task()));
        // The first percent of a run from zero depends only on the patch, so seeing that percent
        // again shows a start from scratch.
        assertEquals(first, (int) progress.get(0));

        pause();
        ApkPatchRecord record = dao.queryRecord(task());
        // Any status other than 4 must make the runner ignore the record.
        record.status = 5;
        dao.saveRecord(record);
        assertEquals(7, start(task()));
        assertEquals(first, (int) progress.get(0));
        assertArrayEquals(newBytes, Files.readAllBytes(newApk.toPath()));
    }

    @Test
    public void cancelDeletesTheRecordAndTheNewApk() throws Exception {
        // The pause leaves a record and a partial file; the cancel then hits the resumed run.
        pause();
        atFirstProgress = task -> manager.cancelTask(task.getTaskId());
        assertEquals(6, start(task()));
        assertFalse(newApk.exists());
        assertNull(dao.queryRecord(task()));
    }

    @Test
    public void secondStartIsDroppedWhileRunningAndParkedWhileStopping() throws Exception {
        ApkPatchTask dropped = task();
        ApkPatchTask parked = task();
        // During the first progress: a start of the same task while it runs, a stop, then another
        // start while it is stopping. The test expects one state report in all, 7, a complete
        // file, and both extra tasks' patch files closed.
        atFirstProgress = task -> {
            manager.startPatch(dropped);
            manager.getPatchInfo(task.getTaskId()).stop();
            manager.startPatch(parked);
        };
        assertEquals(7, start(task()));
        assertFalse(dropped.patchFile.getFD().valid());
        assertFalse(parked.patchFile.getFD().valid());
        assertArrayEquals(newBytes, Files.readAllBytes(newApk.toPath()));
        assertNull(ends.poll());
    }

    @Test
    public void badInputEndsInState8() throws Exception {
        byte[] bytes = Files.readAllBytes(patch.toPath());
        // Missing old file, 29-byte text, a patch cut in half, algorithm 9: the runner gives -1,
        // -2 (too short for a header), -3 (an IOException while reading) and -4; only the sign is
        // checked.
        ApkPatchTask[] tasks = {
                new ApkPatchTask(oldApk.getPath() + ".missing", patch.getPath(), newApk.getPath(), ApkPatchTask.ALGORITHM_BSDIFF40),
                new ApkPatchTask(oldApk.getPath(), write("text.patch", "not a patch at all, only text".getBytes()).getPath(),
                        newApk.getPath(), ApkPatchTask.ALGORITHM_BSDIFF40),
                new ApkPatchTask(oldApk.getPath(), write("cut.patch", Arrays.copyOf(bytes, bytes.length / 2)).getPath(),
                        newApk.getPath(), ApkPatchTask.ALGORITHM_BSDIFF40),
                new ApkPatchTask(oldApk.getPath(), patch.getPath(), newApk.getPath(), (short) 9)};
        for (ApkPatchTask task : tasks) {
            manager.startPatch(task);
            // On timeout poll returns null and end[0] throws, failing the test.
            int[] end = ends.poll(20, TimeUnit.SECONDS);
            assertEquals(8, end[0]);
            assertTrue(end[1] < 0);
        }
    }

    @Test
    public void unknownIdsAndNullTaskAreIgnored() {
        // Neither an empty id nor a task that is not running has a PatchInfo, and a null task must
        // not throw.
        assertNull(manager.getPatchInfo(""));
        assertNull(manager.getPatchInfo(patch.getPath()));
        manager.startPatch(null);
    }

    private ApkPatchTask task() throws IOException {
        return new ApkPatchTask(oldApk.getPath(), patch.getPath(), newApk.getPath(), ApkPatchTask.ALGORITHM_BSDIFF40);
    }

    private int start(ApkPatchTask task) throws InterruptedException {
        progress.clear();
        manager.startPatch(task);
        // Returns the first state reported within 20 seconds; a timeout fails the test the same
        // way.
        return ends.poll(20, TimeUnit.SECONDS)[0];
    }

    /** Starts a task, stops it at its first progress and returns that percent. */
    private int pause() throws Exception {
        // Stops the task at its first progress, so it halts at the next chunk boundary and leaves
        // a partial file.
        atFirstProgress = task -> manager.getPatchInfo(task.getTaskId()).stop();
        assertEquals(4, start(task()));
        atFirstProgress = task -> { };
        // The partial file must be neither empty nor complete.
        assertTrue(newApk.length() > 0 && newApk.length() < newBytes.length);
        return progress.get(0);
    }

    private File write(String name, byte[] bytes) throws IOException {
        File file = folder.newFile(name);
        Files.write(file.toPath(), bytes);
        return file;
    }
}
