package com.dravalor.jpos.request;

import com.dravalor.port.android.BluetoothPort;

import java.io.IOException;
import java.io.InputStream;

/**
 * Reads a reply from the Bluetooth port, waiting for it at most the given time.
 */
public class BlockingReadStatus {

    private static final long POLL_INTERVAL = 10;
    private static volatile boolean stopped = false;

    private final long timeout;

    public BlockingReadStatus(long timeout) {
        this.timeout = timeout;
    }

    /**
     * Ends the read in progress; it returns what it has.
     */
    static void stopReading() {
        stopped = true;
    }

    /**
     * Returns the number of bytes read, 0 when nothing came in time, -1 with no port or a broken
     * stream.
     */
    public int readData(byte[] buffer) throws InterruptedException {
        InputStream input = BluetoothPort.getInputStream();
        if (input == null) {
            return -1;
        }
        stopped = false;
        long end = System.currentTimeMillis() + timeout;
        try {
            while (true) {
                int available = input.available();
                if (available > 0) {
                    return input.read(buffer, 0, Math.min(available, buffer.length));
                }
                if (stopped || System.currentTimeMillis() >= end) {
                    return 0;
                }
                Thread.sleep(POLL_INTERVAL);
            }
        } catch (IOException e) {
            return -1;
        }
    }
}
