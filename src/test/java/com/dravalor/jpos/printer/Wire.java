package com.dravalor.jpos.printer;

import com.dravalor.port.android.WiFiPortConnection;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

/** A loopback "printer": a TCP server on 127.0.0.1 that keeps every byte a printer sends it. */
final class Wire {
    static final byte[] INIT = { 0x1b, 'X', 0 };

    private final ServerSocket server;
    private final ByteArrayOutputStream got = new ByteArrayOutputStream();
    private final Thread reader;
    final WiFiPortConnection conn;

    Wire() throws IOException {
        server = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
        server.setSoTimeout(10000);
        reader = new Thread(() -> {
            try (Socket s = server.accept()) {
                s.setSoTimeout(20000);
                s.getInputStream().transferTo(got);
            } catch (IOException ignored) {
            }
        });
        reader.start();
        conn = new WiFiPortConnection("127.0.0.1", server.getLocalPort());
    }

    ESCPOSPrinter printer() {
        return new ESCPOSPrinter(conn);
    }

    /** Closes the connection (it writes what is queued first) and returns all it received. */
    byte[] sent() throws Exception {
        conn.close();
        reader.join(20000);
        server.close();
        return got.toByteArray();
    }

    /** Concatenates bytes: an Integer or Character is one byte, a String its ISO-8859-1 bytes. */
    static byte[] bytes(Object... parts) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (Object p : parts) {
            if (p instanceof Integer) {
                out.write((Integer) p);
            } else if (p instanceof Character) {
                out.write((Character) p);
            } else if (p instanceof String) {
                out.writeBytes(((String) p).getBytes(java.nio.charset.StandardCharsets.ISO_8859_1));
            } else {
                out.writeBytes((byte[]) p);
            }
        }
        return out.toByteArray();
    }
}
