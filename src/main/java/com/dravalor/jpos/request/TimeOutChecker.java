package com.dravalor.jpos.request;

import android.util.Log;

/**
 * Watches a read without a connection: unless interrupted within the time, it ends the read in
 * progress and logs the command that got no reply.
 */
public class TimeOutChecker implements Runnable {

    private static final String TAG = "TimeOutChecker";
    private static final long DEFAULT_TIMEOUT = 3000;

    private final byte[] command;
    private final long timeout;

    public TimeOutChecker(byte[] command) {
        this(command, DEFAULT_TIMEOUT);
    }

    public TimeOutChecker(byte[] command, long timeout) {
        this.command = command;
        this.timeout = timeout;
    }

    @Override
    public void run() {
        try {
            Thread.sleep(timeout);
        } catch (InterruptedException e) {
            return;
        }
        BlockingReadStatus.stopReading();
        StringBuilder hex = new StringBuilder();
        if (command != null) {
            for (byte b : command) {
                hex.append(String.format("%02X ", b & 0xff));
            }
        }
        Log.w(TAG, "No reply within " + timeout + " ms to " + hex.toString().trim());
    }
}
