/*
 * Opens a TCP connection to a printer with five-second connect and read timeouts and starts a
 * RequestQueue writing to the socket's output stream, while readData takes replies straight from
 * its input stream. If connecting, setting the timeout or starting the queue fails, the socket is
 * closed before the exception is rethrown. close stops the queue first and closes the socket even
 * when stopping throws.
 */
package com.dravalor.port.android;

import com.dravalor.jpos.request.RequestQueue;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketException;
import java.net.SocketTimeoutException;

/**
 * A printer on the network, reached over TCP.
 */
public class WiFiPortConnection implements DeviceConnection {

    private static final int CONNECT_TIMEOUT = 5000;
    private static final int READ_TIMEOUT = 5000;

    private final Socket socket;
    private final RequestQueue queue = new RequestQueue();

    public WiFiPortConnection(String host, int port) throws IOException {
        socket = new Socket();
        try {
            socket.connect(new InetSocketAddress(host, port), CONNECT_TIMEOUT);
            socket.setSoTimeout(READ_TIMEOUT);
            queue.start(socket.getOutputStream());
        } catch (IOException e) {
            socket.close();
            throw e;
        }
    }

    @Override
    public RequestQueue getQueue() {
        return queue;
    }

    @Override
    public int readData(byte[] buffer) throws IOException {
        if (socket.isClosed()) {
            return -1;
        }
        try {
            return socket.getInputStream().read(buffer);
        } catch (SocketTimeoutException e) {
            return 0;
        }
    }

    @Override
    public void setDevTimeout(int timeout) {
        try {
            socket.setSoTimeout(timeout);
        } catch (SocketException e) {
            // A closed socket has no timeout to set; its reads return -1.
        }
    }

    @Override
    public void close() throws IOException {
        try {
            queue.stop();
        } finally {
            socket.close();
        }
    }
}
