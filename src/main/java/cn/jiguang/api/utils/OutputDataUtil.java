/*
 * Big-endian encoder: each write grows the array if needed, stores the value's low bytes at the
 * end and advances count, writeU16At patches an earlier position in place, and toByteArray trims
 * to count.
 */
package cn.jiguang.api.utils;

import java.util.Arrays;

/** Writes big-endian values into a byte buffer that grows as needed. */
public class OutputDataUtil {

    private byte[] buffer;
    /**
     * Bytes written so far, which is also where the next write goes.
     */
    private int count;

    public OutputDataUtil(int capacity) {
        buffer = new byte[capacity];
    }

    private void writeBytes(long value, int size) {
        if (count + size > buffer.length) {
            // Doubling, or exactly enough when one write needs more than double, keeps appends
            // cheap; e.g. length 4, count 3 and an 8-byte write grow the array to 11.
            buffer = Arrays.copyOf(buffer, Math.max(buffer.length * 2, count + size));
        }
        writeBytesAt(value, size, count);
        count += size;
    }

    private void writeBytesAt(long value, int size, int position) {
        for (int i = 0; i < size; i++) {
            buffer[position + i] = (byte) (value >>> (8 * (size - 1 - i)));
        }
    }

    public void writeU8(int value) {
        writeBytes(value, 1);
    }

    public void writeU16(int value) {
        writeBytes(value, 2);
    }

    public void writeU32(long value) {
        writeBytes(value, 4);
    }

    public void writeU64(long value) {
        writeBytes(value, 8);
    }

    /** A 16-bit length, then the bytes. */
    public void writeByteArrayincludeLength(byte[] bytes) {
        writeU16(bytes.length);
        for (byte b : bytes) {
            writeU8(b);
        }
    }

    public void writeU16At(int value, int position) {
        writeBytesAt(value, 2, position);
    }

    public int current() {
        return count;
    }

    public byte[] toByteArray() {
        return Arrays.copyOf(buffer, count);
    }
}
