package com.dravalor.jpos.printer;

import static com.dravalor.jpos.printer.FakePrinter.bytes;
import static com.dravalor.jpos.printer.FakePrinter.text;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.dravalor.port.android.WiFiPortConnection;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Card reader exchanges with a scripted reader behind a Wi-Fi printer. */
@RunWith(RobolectricTestRunner.class)
public class CardReaderTest {
    FakePrinter fp;
    WiFiPortConnection conn;
    ESCPOSPrinter p;

    @Before
    public void connect() throws Exception {
        fp = new FakePrinter();
        conn = new WiFiPortConnection("127.0.0.1", fp.port());
        conn.setDevTimeout(500);
        p = new ESCPOSPrinter(conn);
    }

    @After
    public void close() throws Exception {
        conn.close();
        fp.close();
    }

    /** A GBP reply: '$', PCB, LEN, DATA, LRC (XOR of all before it; spoiled when bad). */
    static byte[] gbp(byte pcb, byte[] data, boolean bad) {
        byte[] f = new byte[data.length + 4];
        f[0] = '$';
        f[1] = pcb;
        f[2] = (byte)data.length;
        System.arraycopy(data, 0, f, 3, data.length);
        for (int i = 0; i < f.length - 1; i++) f[f.length - 1] ^= f[i];
        if (bad) f[f.length - 1] ^= 1;
        return f;
    }

    /** The reply must come after one read (500 ms), not after all five. */
    static void assertQuick(long start) {
        assertTrue("read past a complete reply", System.currentTimeMillis() - start < 2000);
    }

    // ucPCB is static: this is the only test exchanging GBP frames, and the bad replies come last.
    @Test
    public void icrExchangesGbpFrames() {
        List<byte[]> frames = new ArrayList<>();
        boolean[] bad = { false };
        int[] pcb0 = { -1 }; // -1: the reader echoes the PCB; -2: it is silent
        byte[] atr = Arrays.copyOf(bytes(0x3B, 0x65), 140); // a frame over 131 bytes
        fp.replier = q -> {
            int i = text(q).indexOf("\u001b[B");
            if (i < 0 || q.length < i + 4 + (q[i + 3] & 0xFF)) return null;
            frames.add(Arrays.copyOfRange(q, i, i + 4 + (q[i + 3] & 0xFF)));
            if (pcb0[0] == -2) return new byte[0];
            return gbp(pcb0[0] == -1 ? q[i + 5] : (byte)pcb0[0], atr, bad[0]);
        };
        byte[] resp = new byte[259];
        assertEquals(0, p.ICR_SendReceive((byte)1, bytes(0x12), (byte)0, resp));
        assertArrayEquals(atr, Arrays.copyOf(resp, 140));
        assertEquals(140, p.getResponseSize());
        assertTrue(p.cardInserted());
        byte[] f = frames.get(0);
        byte pcb = f[5];
        assertArrayEquals(bytes(0x1B, '[', 'B', 5, 0x42, pcb, 1, 0x12, 0x42 ^ pcb ^ 1 ^ 0x12), f);
        assertTrue(pcb == 0 || pcb == 0x40);

        bad[0] = true;
        assertEquals(0x1002, p.ICR_SendReceive((byte)2, bytes(0x20, 0x10), (byte)0, resp));
        assertArrayEquals(bytes(0x1B, '[', 'B', 6, 0x42, pcb ^ 0x40, 2, 0x20, 0x10, 0x42 ^ pcb ^ 0x40 ^ 2 ^ 0x30),
                frames.get(1));

        // An S-block reply (PCB above 0x7F) is an S-block error, with no resynchronization.
        bad[0] = false;
        pcb0[0] = 0xC1;
        assertEquals(0x1002, p.ICR_SendReceive((byte)1, bytes(0x12), (byte)0, resp));
        assertEquals(3, frames.size());

        // No reply at all is a receive error.
        pcb0[0] = -2;
        conn.setDevTimeout(50);
        assertEquals(0x1007, p.ICR_SendReceive((byte)1, bytes(0x12), (byte)0, resp));

        // A command of over 127 bytes goes out whole.
        pcb0[0] = -1;
        assertEquals(0, p.ICR_SendReceive((byte)130, new byte[130], (byte)0, resp));
        assertEquals(4 + 4 + 130, frames.get(4).length);
    }

    @Test
    public void silentReaderFailsPowerUpAndEnable() {
        conn.setDevTimeout(50);
        assertEquals(-1, p.enabledPower());
        assertEquals(-1, p.enabledICR(true));
    }

    @Test
    public void emvCompletesAtTheLengthField() {
        byte[] resp = new byte[2062];
        p.setReadSizePosition(1, false);
        fp.answer(bytes(0x1B, '[', 'B', 0, 2, 0xC1, 0xC2), bytes(2, 3, 'a', 'b', 'c'));
        long start = System.currentTimeMillis();
        assertEquals(5, p.EMVII_SendReceive(0, bytes(0xC1, 0xC2), resp));
        assertQuick(start);
        assertArrayEquals(bytes(2, 3, 'a', 'b', 'c'), Arrays.copyOf(resp, 5));

        p.setReadSizePosition(1, true);
        fp.answer(bytes(0x1B, '[', 'B', 0, 1, 0xC3), bytes(2, 0, 2, 'd', 'e'));
        start = System.currentTimeMillis();
        assertEquals(5, p.EMVII_SendReceive(1, bytes(0xC3, 0xFF), resp));
        assertQuick(start);
        assertArrayEquals(bytes(2, 0, 2, 'd', 'e'), Arrays.copyOf(resp, 5));
    }

    @Test
    public void zepeFramesStxLengthDataEtxBcc() throws Exception {
        byte[] resp = new byte[2062], reply = bytes(2, 0, 3, 'O', 'K', 3, 0x04);
        // ESC [ B, outer length, STX, inner length (data + ETX), data, ETX, BCC (length..ETX)
        fp.answer(bytes(0x1B, '[', 'B', 0, 7, 2, 0, 3, 'A', 'B', 3, 0x03), reply);
        long start = System.currentTimeMillis();
        assertEquals(7, p.ZEPE_SendReceive(0, bytes('A', 'B'), resp));
        assertQuick(start);
        assertArrayEquals(reply, Arrays.copyOf(resp, 7));

        // Excluding the ETX from the inner length; the reply's length then excludes it too.
        reply = bytes(2, 0, 2, 'O', 'K', 3, 0x05);
        fp.answer(bytes(0x1B, '[', 'B', 0, 7, 2, 0, 2, 'A', 'B', 3, 0x02), reply);
        start = System.currentTimeMillis();
        assertEquals(7, p.ZEPE_SendReceive(0, bytes('A', 'B'), resp, true));
        assertQuick(start);
        assertArrayEquals(reply, Arrays.copyOf(resp, 7));

        assertEquals(0, p.ZEPE_SendReceive(1, bytes('C', 'D'), false));
        conn.close();
        String wire = text(fp.received());
        assertTrue(wire.endsWith(text(bytes(0x1B, '[', 'B', 0, 6, 2, 0, 2, 'C', 3, 0x02 ^ 'C' ^ 3))));
    }
}
