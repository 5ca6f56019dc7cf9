/*
 * Picks the first interface with both a bulk OUT and a bulk IN endpoint, opens and claims it, and
 * starts this connection's own RequestQueue writing through an OutputStream that sends bulk
 * transfers. Reads queue one UsbRequest on the IN endpoint and wait up to devTimeout for it.
 * devTimeout bounds both writes and reads and can be changed after construction. close stops the
 * queue first, so what is queued is written before the interface is released.
 */
package com.dravalor.port.android;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.hardware.usb.UsbRequest;

import com.dravalor.jpos.request.RequestQueue;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.util.concurrent.TimeoutException;

/**
 * A printer on USB: the queue goes out on the first interface's bulk OUT endpoint, replies come
 * in on its bulk IN endpoint.
 */
public class USBPortConnection implements DeviceConnection {

    /**
     * A queue of its own, separate from the process-wide instance that BluetoothPort drains.
     */
    private final RequestQueue queue = new RequestQueue();
    private UsbInterface usbInterface;
    private UsbEndpoint outEndpoint;
    private UsbEndpoint inEndpoint;
    private final UsbDeviceConnection connection;
    private final UsbRequest inRequest = new UsbRequest();
    private int devTimeout = 5000;
    private boolean closed = false;

    public USBPortConnection(UsbManager manager, UsbDevice device) throws IOException {
        // The search stops at the first interface having both directions. Within one interface,
        // the last bulk endpoint found in each direction is the one kept.
        for (int i = 0; i < device.getInterfaceCount() && inEndpoint == null; i++) {
            UsbInterface candidate = device.getInterface(i);
            UsbEndpoint out = null;
            UsbEndpoint in = null;
            for (int j = 0; j < candidate.getEndpointCount(); j++) {
                UsbEndpoint endpoint = candidate.getEndpoint(j);
                if (endpoint.getType() != UsbConstants.USB_ENDPOINT_XFER_BULK) {
                    continue;
                }
                if (endpoint.getDirection() == UsbConstants.USB_DIR_OUT) {
                    out = endpoint;
                } else {
                    in = endpoint;
                }
            }
            if (out != null && in != null) {
                usbInterface = candidate;
                outEndpoint = out;
                inEndpoint = in;
            }
        }
        if (inEndpoint == null) {
            throw new IOException("No bulk interface on " + device.getDeviceName());
        }
        connection = manager.openDevice(device);
        if (connection == null) {
            throw new IOException("Cannot open " + device.getDeviceName());
        }
        // Claiming with force detaches any kernel driver. On failure of either step, the device
        // connection is closed before throwing.
        if (!connection.claimInterface(usbInterface, true) || !inRequest.initialize(connection, inEndpoint)) {
            connection.close();
            throw new IOException("Cannot claim " + device.getDeviceName());
        }
        queue.start(new OutputStream() {
            @Override
            public void write(int b) throws IOException {
                write(new byte[] { (byte)b }, 0, 1);
            }

            @Override
            public void write(byte[] data, int offset, int length) throws IOException {
                // A bulk transfer may send fewer bytes than asked, so sending resumes from the new
                // offset until all are sent. A result of 0 or less ends the write with an
                // IOException, which the queue's writer records and stop() rethrows.
                while (length > 0) {
                    int sent = connection.bulkTransfer(outEndpoint, data, offset, length, devTimeout);
                    if (sent <= 0) {
                        throw new IOException("USB write failed");
                    }
                    offset += sent;
                    length -= sent;
                }
            }
        });
    }

    @Override
    public RequestQueue getQueue() {
        return queue;
    }

    @Override
    public int readData(byte[] buffer) throws IOException {
        if (closed) {
            return -1;
        }
        ByteBuffer received = ByteBuffer.wrap(buffer);
        if (!inRequest.queue(received)) {
            return -1;
        }
        try {
            // Waits for completion of a queued request; inRequest is the only UsbRequest this
            // class queues.
            connection.requestWait(devTimeout);
        } catch (TimeoutException e) {
            // The timed-out request is cancelled and then waited for, so it is no longer pending
            // when the next readData queues it again.
            inRequest.cancel();
            connection.requestWait();
            return 0;
        }
        // The request fills the buffer from position 0, so the position after completion is the
        // number of bytes received.
        return received.position();
    }

    @Override
    public void setDevTimeout(int timeout) {
        devTimeout = timeout;
    }

    @Override
    public void close() throws IOException {
        try {
            queue.stop();
        } finally {
            // Runs even when stop() rethrows a write error, so the device is always released.
            // After this, readData returns -1.
            closed = true;
            inRequest.close();
            connection.releaseInterface(usbInterface);
            connection.close();
        }
    }
}
