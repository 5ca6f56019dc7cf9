package com.dravalor.port.android;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import com.dravalor.jpos.request.RequestQueue;

import java.io.IOException;
import java.io.InputStream;
import java.util.UUID;

/**
 * A printer on Bluetooth SPP. It drains the process-wide RequestQueue, the one a printer made
 * without a connection uses, and BlockingReadStatus reads its input.
 */
public class BluetoothPort {

    private static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
    private static BluetoothPort connectedPort;

    private BluetoothSocket socket;
    private InputStream input;

    /**
     * The input of the connected port, or null when none is connected.
     */
    public static synchronized InputStream getInputStream() {
        return connectedPort == null ? null : connectedPort.input;
    }

    public void connect(String address) throws IOException {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (adapter == null) {
            throw new IOException("No Bluetooth on this device");
        }
        BluetoothDevice device;
        try {
            device = adapter.getRemoteDevice(address);
        } catch (IllegalArgumentException e) {
            throw new IOException("Not a Bluetooth address: " + address);
        }
        adapter.cancelDiscovery();
        socket = device.createRfcommSocketToServiceRecord(SPP_UUID);
        try {
            socket.connect();
            input = socket.getInputStream();
            RequestQueue.getInstance().start(socket.getOutputStream());
        } catch (IOException e) {
            socket.close();
            throw e;
        }
        synchronized (BluetoothPort.class) {
            connectedPort = this;
        }
    }

    /**
     * Writes what is still queued, then closes the socket.
     */
    public void disconnect() throws IOException {
        try {
            RequestQueue.getInstance().stop();
        } finally {
            synchronized (BluetoothPort.class) {
                if (connectedPort == this) {
                    connectedPort = null;
                }
            }
            socket.close();
        }
    }
}
