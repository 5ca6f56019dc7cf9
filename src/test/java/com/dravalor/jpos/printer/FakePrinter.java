package com.dravalor.jpos.printer;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;

/**
 * A test printer on 127.0.0.1 (ephemeral port), one connection: it records every byte, and after
 * each read passes what came since its last answer to replier, sending back what that returns.
 */
public class FakePrinter implements Closeable {
    private final ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
    private final ByteArrayOutputStream got = new ByteArrayOutputStream();
    private final Map<String, byte[]> answers = new ConcurrentHashMap<>();
    private final Thread thread = new Thread(this::serve);
    /** Default: the answer set with answer() for the query the pending bytes end with. */
    public volatile Function<byte[], byte[]> replier = p -> {
        String s = text(p);
        for (Map.Entry<String, byte[]> e : answers.entrySet()) {
            if (s.endsWith(e.getKey())) return e.getValue();
        }
        return null;
    };

    public FakePrinter() throws IOException {
        thread.setDaemon(true);
        thread.start();
    }

    public static byte[] bytes(int... v) {
        byte[] b = new byte[v.length];
        for (int i = 0; i < v.length; i++) b[i] = (byte)v[i];
        return b;
    }

    public static String text(byte[] b) {
        return new String(b, StandardCharsets.ISO_8859_1);
    }

    public int port() {
        return server.getLocalPort();
    }

    /** Answers query with reply from now on; a null reply removes it. */
    public void answer(byte[] query, byte[] reply) {
        if (reply == null) answers.remove(text(query)); else answers.put(text(query), reply);
    }

    /** Everything received, once the client has closed (bounded wait). */
    public byte[] received() throws InterruptedException {
        thread.join(5000);
        synchronized (got) {
            return got.toByteArray();
        }
    }

    private void serve() {
        try (Socket s = server.accept(); InputStream in = s.getInputStream()) {
            ByteArrayOutputStream pending = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            for (int n; (n = in.read(buf)) > 0; ) {
                synchronized (got) {
                    got.write(buf, 0, n);
                }
                pending.write(buf, 0, n);
                byte[] reply = replier.apply(pending.toByteArray());
                if (reply != null) {
                    pending.reset();
                    s.getOutputStream().write(reply);
                }
            }
        } catch (IOException e) {
            // the test closed the printer
        }
    }

    @Override
    public void close() throws IOException {
        server.close();
    }
}
