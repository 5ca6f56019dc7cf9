package com.dravalor.jpos.printer;

import java.io.ByteArrayOutputStream;

/**
 * Run-length encoding of raster blocks, done in Java: no native library ships. The encoding is
 * PackBits: a count byte n, then n + 1 literal bytes for n 0..127, or one byte repeated 1 - n
 * times for n -1..-127.
 */
public class SpeedJNI {

    private byte[] encoded = new byte[0];

    /**
     * Encodes the first length bytes of data, keeps the result and returns its size.
     */
    public int CheckLength(byte[] data, int length) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        int i = 0;
        while (i < length) {
            int run = 1;
            while (i + run < length && run < 128 && data[i + run] == data[i]) {
                run++;
            }
            if (run > 1) {
                out.write(1 - run);
                out.write(data[i]);
                i += run;
            } else {
                int start = i;
                do {
                    i++;
                } while (i < length && i - start < 128 && !(i + 1 < length && data[i] == data[i + 1]));
                out.write(i - start - 1);
                out.write(data, start, i - start);
            }
        }
        encoded = out.toByteArray();
        return encoded.length;
    }

    /**
     * Copies length bytes of the kept result into buffer.
     */
    public void CopyLength(byte[] buffer, int length) {
        System.arraycopy(encoded, 0, buffer, 0, length);
    }

    public void ClearLength() {
        encoded = new byte[0];
    }
}
