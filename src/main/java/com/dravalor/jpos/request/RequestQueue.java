package com.dravalor.jpos.request;

import android.util.Log;

import java.io.IOException;
import java.io.OutputStream;
import java.util.LinkedList;

/**
 * The commands on their way to one port, first in, first out. A port drains it with start() and
 * stop(); getInstance() is the process-wide queue of the printer used without a connection.
 */
public class RequestQueue {

    private static final String TAG = "RequestQueue";
    private static RequestQueue instance;

    private final LinkedList<byte[]> requests = new LinkedList<byte[]>();
    private boolean asyncMode = true;
    private long queuedCount = 0;
    private long writtenCount = 0;
    private Thread writer;
    private IOException writeError;

    public static synchronized RequestQueue getInstance() {
        if (instance == null) {
            instance = new RequestQueue();
        }
        return instance;
    }

    /**
     * true: addRequest(data) returns at once; false: it returns once the port has written data.
     */
    public synchronized void setRequest(boolean async) {
        asyncMode = async;
    }

    public void addRequest(byte[] data) {
        addRequest(data, asyncMode);
    }

    /**
     * Queues data. Unless async, waits until the port has written it; with no port draining the
     * queue it only queues.
     */
    public synchronized void addRequest(byte[] data, boolean async) {
        requests.addLast(data);
        long number = ++queuedCount;
        notifyAll();
        while (!async && writer != null && writtenCount < number) {
            try {
                wait();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return;
            }
        }
    }

    /**
     * Writes the queue to out, in a thread of its own, until stop().
     */
    public synchronized void start(final OutputStream out) {
        writeError = null;
        writer = new Thread("RequestQueue writer") {
            @Override
            public void run() {
                drain(this, out);
            }
        };
        writer.start();
    }

    private void drain(Thread self, OutputStream out) {
        while (true) {
            byte[] data;
            synchronized (this) {
                while (requests.isEmpty() && writer == self) {
                    try {
                        wait();
                    } catch (InterruptedException e) {
                        return;
                    }
                }
                // Ends once all is written, or when another port has started on this queue.
                if (requests.isEmpty() || (writer != self && writer != null)) {
                    return;
                }
                data = requests.removeFirst();
            }
            IOException failure = null;
            try {
                out.write(data);
                out.flush();
            } catch (IOException e) {
                Log.e(TAG, "write failed", e);
                failure = e;
            }
            synchronized (this) {
                writtenCount++;
                notifyAll();
                if (failure != null) {
                    // Unless another port has started on this queue since.
                    if (writer == self || writer == null) {
                        writeError = failure;
                        writer = null;
                        dropQueued();
                    }
                    return;
                }
            }
        }
    }

    /**
     * Drops what is still queued, so waiters see it done and a later port starts clean.
     */
    private void dropQueued() {
        requests.clear();
        writtenCount = queuedCount;
        notifyAll();
    }

    /**
     * Writes what is still queued, then stops the writer. Throws what a write failed with, and
     * drops what was queued after that failure, so a later port starts clean.
     */
    public void stop() throws IOException {
        Thread thread;
        synchronized (this) {
            thread = writer;
            writer = null;
            notifyAll();
        }
        if (thread != null) {
            try {
                thread.join();
            } catch (InterruptedException e) {
                // The caller was cancelled: what is left is not printed.
                synchronized (this) {
                    dropQueued();
                }
                thread.interrupt();
                Thread.currentThread().interrupt();
            }
        }
        synchronized (this) {
            if (writeError != null) {
                IOException e = writeError;
                writeError = null;
                dropQueued();
                throw e;
            }
        }
    }
}
