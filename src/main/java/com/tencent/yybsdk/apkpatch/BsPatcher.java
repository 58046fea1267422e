/*
 * Rebuilds a new file from an old file and an in-memory BSDIFF40 patch. patch() reads the 32-byte
 * header, opens the control, diff and extra bzip2 blocks and walks the control triples. copy()
 * writes each block in chunks of at most CHUNK_SIZE bytes, addOld() adds old-file bytes into diff
 * chunks, and report() sends rising percents to the listener. newPointer, oldPointer and percent
 * are package-visible so the runner can save them as a resume point after a stop.
 */
package com.tencent.yybsdk.apkpatch;

import com.tencent.yybsdk.apkpatch.model.PatchInfo;

import org.apache.commons.compress.compressors.bzip2.BZip2CompressorInputStream;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * @ClassName BsPatcher
 * @Description (BSDIFF40 合成) Applies a patch chunk by chunk. Before each chunk it checks patchInfo,
 * so a task stops at a chunk boundary with newPointer bytes of the new file written.
 */
public class BsPatcher {

    /**
     * Both buffers have this size, so n and to - from in addOld never index past either.
     */
    private static final int CHUNK_SIZE = 8192;

    public final PatchInfo patchInfo = new PatchInfo();
    /**
     * Counts every new-file byte walked in this run from 0, including the skipped ones below
     * start.
     */
    long newPointer;
    /**
     * After a control seek this can go negative or past oldSize; addOld clips it.
     */
    long oldPointer;
    /**
     * Highest percent reported so far; report sends only values above it.
     */
    int percent;

    private final ApkPatchTask task;
    private final ApkPatchListener listener;
    private final byte[] buffer = new byte[CHUNK_SIZE];
    private final byte[] oldBuffer = new byte[CHUNK_SIZE];
    private RandomAccessFile oldFile;
    private RandomAccessFile newFile;
    private long oldSize;
    private long newSize;
    private long start;
    private long startTime;

    BsPatcher(ApkPatchTask task, ApkPatchListener listener) {
        this.task = task;
        this.listener = listener;
    }

    /**
     * Writes the new file from byte start on. The bytes before start are the ones an earlier run
     * wrote: their part of the patch is read again but not written. Returns false if stopped first.
     */
    boolean patch(byte[] patch, RandomAccessFile oldFile, RandomAccessFile newFile, long start) throws IOException {
        // The magic at offset 0 is checked by the caller; the extra block is whatever follows the
        // diff block.
        long ctrlLength = offtin(patch, 8);
        long diffLength = offtin(patch, 16);
        newSize = offtin(patch, 24);
        if (ctrlLength < 0 || diffLength < 0 || newSize < 0 || 32 + ctrlLength + diffLength > patch.length) {
            throw new IOException("bad header");
        }
        DataInputStream ctrl = block(patch, 32, ctrlLength);
        DataInputStream diff = block(patch, 32 + ctrlLength, diffLength);
        DataInputStream extra = block(patch, 32 + ctrlLength + diffLength, patch.length - 32 - ctrlLength - diffLength);

        this.oldFile = oldFile;
        this.newFile = newFile;
        this.oldSize = oldFile.length();
        this.start = start;
        // Cuts off any bytes past start, so writing goes on right at the resume point with no
        // stale tail.
        newFile.setLength(start);
        newFile.seek(start);
        newPointer = 0;
        oldPointer = 0;
        // Starting at the percent already covered means a resumed run reports only higher
        // percents; e.g. start 160000 of 320000 gives 50.
        percent = percentOf(start);
        startTime = System.currentTimeMillis();

        byte[] control = new byte[24];
        while (newPointer < newSize) {
            ctrl.readFully(control);
            long diffCount = offtin(control, 0);
            long extraCount = offtin(control, 8);
            // A triple is diff count, extra count, then an old-file seek; diff bytes are added to
            // old bytes, extra bytes are copied as they are.
            if (diffCount < 0 || extraCount < 0 || newPointer + diffCount + extraCount > newSize) {
                throw new IOException("bad control block");
            }
            // The || short-circuits, so a stop inside the diff part leaves the extra part unread.
            if (!copy(diff, diffCount, true) || !copy(extra, extraCount, false)) {
                return false;
            }
            oldPointer += offtin(control, 16);
        }
        return true;
    }

    private boolean copy(DataInputStream in, long count, boolean addOld) throws IOException {
        while (count > 0) {
            if (patchInfo.isStopped()) {
                return false;
            }
            int n = (int) Math.min(count, CHUNK_SIZE);
            in.readFully(buffer, 0, n);
            // written is how much of this chunk an earlier run already wrote. With start 10000 the
            // chunk at newPointer 0 (n 8192) is skipped, the one at 8192 gets offset 1808 and
            // writes 6384 bytes, and from 16384 on written is negative and the whole chunk is
            // written.
            long written = start - newPointer;
            if (written < n) {
                int offset = (int) Math.max(written, 0);
                if (addOld) {
                    addOld(offset, n);
                }
                newFile.write(buffer, offset, n - offset);
                report(newPointer + n);
            }
            newPointer += n;
            if (addOld) {
                oldPointer += n;
            }
            count -= n;
        }
        return true;
    }

    // 差分字节加上旧文件中对应位置的字节，超出旧文件的部分不加
    private void addOld(int offset, int n) throws IOException {
        // Clips the old range to the file and to the chunk's unwritten part; base maps back into
        // buffer. Example: oldPointer -3, offset 0, n 10 gives from 0, to 7, base 3, so
        // buffer[3..9] gets old bytes 0..6.
        long from = Math.max(oldPointer + offset, 0);
        long to = Math.min(oldPointer + n, oldSize);
        if (from < to) {
            oldFile.seek(from);
            oldFile.readFully(oldBuffer, 0, (int) (to - from));
            int base = (int) (from - oldPointer);
            for (int i = 0; i < to - from; i++) {
                buffer[base + i] += oldBuffer[i];
            }
        }
    }

    private void report(long position) {
        int current = percentOf(position);
        if (current > percent) {
            percent = current;
            // At least 1 ms so the rate never divides by zero; the rate counts only bytes written
            // in this run.
            long millis = Math.max(System.currentTimeMillis() - startTime, 1);
            listener.onApkPatchProgress(task, current, (int) ((position - start) * 1000 / millis));
        }
    }

    private int percentOf(long position) {
        // An empty new file counts as done. Example: position 8192 of 320000 gives 2.
        return newSize == 0 ? 100 : (int) (position * 100 / newSize);
    }

    private static DataInputStream block(byte[] patch, long offset, long length) throws IOException {
        return new DataInputStream(new BZip2CompressorInputStream(
                new ByteArrayInputStream(patch, (int) offset, (int) length)));
    }

    // bsdiff 的 8 字节整数：小端，最高位为符号位
    private static long offtin(byte[] buf, int offset) {
        // Sign-magnitude, little-endian: the low 7 bits of byte 7 are the top bits and its high
        // bit is the sign, so 05 00 00 00 00 00 00 80 reads as -5.
        long value = buf[offset + 7] & 0x7F;
        for (int i = 6; i >= 0; i--) {
            value = (value << 8) | (buf[offset + i] & 0xFF);
        }
        return (buf[offset + 7] & 0x80) != 0 ? -value : value;
    }
}
