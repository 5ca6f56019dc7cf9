package com.dravalor.port.android;

import com.dravalor.jpos.request.RequestQueue;

import java.io.IOException;

/**
 * An open connection to a printer: its own request queue, drained into the device, and reads of
 * what the device sends back.
 */
public interface DeviceConnection {

    RequestQueue getQueue();

    /**
     * Reads what the device sent into buffer: the number of bytes read, 0 when nothing came within
     * the timeout, -1 when the connection is closed.
     */
    int readData(byte[] buffer) throws IOException;

    void setDevTimeout(int timeout);

    /**
     * Writes what is still queued, then closes.
     */
    void close() throws IOException;
}
