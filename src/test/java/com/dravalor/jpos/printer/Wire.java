package com.dravalor.jpos.printer;

import com.dravalor.port.android.WiFiPortConnection;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

/** A loopback printer (FakePrinter) and a Wi-Fi connection to it. */
final class Wire {
    static final byte[] INIT = { 0x1b, 'X', 0 };

    private final FakePrinter fake = new FakePrinter();
    final WiFiPortConnection conn = new WiFiPortConnection("127.0.0.1", fake.port());

    Wire() throws IOException {
    }

    ESCPOSPrinter printer() {
        return new ESCPOSPrinter(conn);
    }

    /** Closes the connection (it writes what is queued first) and returns all it received. */
    byte[] sent() throws Exception {
        conn.close();
        try {
            return fake.received();
        } finally {
            fake.close();
        }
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
