/*
 * Tests the status queries of ESCPOSPrinter against a scripted FakePrinter on loopback. fp.answer
 * binds a reply to a query, and each test checks a status call's return code and status(). wire()
 * then compares every byte the printer received, in order. connect() gives each test a fresh
 * printer, connection and ESCPOSPrinter.
 */
package com.dravalor.jpos.printer;

import static com.dravalor.jpos.printer.FakePrinter.bytes;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.dravalor.port.android.WiFiPortConnection;

import java.io.ByteArrayOutputStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Status calls against a scripted printer over Wi-Fi: the query sent, the reply read. */
@RunWith(RobolectricTestRunner.class)
public class StatusTest {
    static final byte[] ESC_X0 = bytes(0x1B, 'X', 0), DLE_EOT5 = bytes(0x10, 4, 5), ASB_ALL = bytes(0x1D, 'a', 0xFF),
            ASB_OFF = bytes(0x1D, 'a', 0), RESULTS = bytes(0x1D, '(', 'H', 6, 0, '0', '0', 'F', 'F', 'F', 'F');

    FakePrinter fp;
    WiFiPortConnection conn;
    ESCPOSPrinter p;

    @Before
    public void connect() throws Exception {
        fp = new FakePrinter();
        conn = new WiFiPortConnection("127.0.0.1", fp.port());
        // Its constructor queues the ESC X 0 that every expected wire begins with.
        p = new ESCPOSPrinter(conn);
    }

    @After
    public void close() throws Exception {
        conn.close();
        fp.close();
    }

    /** Closes the connection and returns all the printer got. */
    byte[] wire() throws Exception {
        // Closing first writes what is still queued, so received() holds the whole exchange.
        conn.close();
        return fp.received();
    }

    static byte[] cat(byte[]... parts) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (byte[] b : parts) out.write(b, 0, b.length);
        return out.toByteArray();
    }

    /** No reply is waited for only this long. */
    void silent(byte[] query) {
        fp.answer(query, null);
        // The timeout stays for the rest of the test, so later unanswered queries also fail fast.
        conn.setDevTimeout(300);
    }

    @Test
    public void printerCheckReadsReadyLongAndMissingReplies() throws Exception {
        fp.answer(DLE_EOT5, bytes(0));
        assertEquals(0, p.printerCheck(1000, false));
        assertEquals(0, p.status());
        fp.answer(DLE_EOT5, bytes(0, 0));
        // The two-byte reply 0 0 gives 100, not ready.
        assertEquals(100, p.printerCheck(1000, false));
        // With bCheckResult a ready printer is asked for its 4-byte GS a block.
        fp.answer(DLE_EOT5, bytes(0));
        fp.answer(ASB_ALL, bytes(0x20, 0, 0, 0));
        assertEquals(0, p.printerCheck(1000, true));
        // Block byte one 0x20 reads as status 0x10; byte three 0x04, below, reads as 0x20.
        assertEquals(0x10, p.status());
        fp.answer(ASB_ALL, bytes(0, 0, 0x04, 0));
        assertEquals(0, p.printerCheck(1000, true));
        assertEquals(0x20, p.status());
        silent(DLE_EOT5);
        assertEquals(-1, p.printerCheck(1000, false));
        // ASB_OFF follows only the first, answered check, and GS a 0xFF follows only the two
        // checks made with bCheckResult.
        assertArrayEquals(cat(ESC_X0, DLE_EOT5, ASB_OFF, DLE_EOT5, DLE_EOT5, ASB_ALL, DLE_EOT5, ASB_ALL, DLE_EOT5),
                wire());
    }

    @Test
    public void printerStatusReducesBitsByPriority() {
        fp.answer(DLE_EOT5, bytes(0x78));
        // 0x08 in the reply wins over every other bit; 0x70, without it, reduces to 0x30.
        assertEquals(0x08, p.printerStatus());
        fp.answer(DLE_EOT5, bytes(0x70));
        assertEquals(0x30, p.printerStatus());
        silent(DLE_EOT5);
        assertEquals(-1, p.printerStatus());
    }

    @Test
    public void printerResultsMatchesItsReply() throws Exception {
        fp.answer(RESULTS, bytes('7', 0x22, '0', '0', 'F', 'F', 0));
        // The same reply with its sixth byte changed to '0' gives -2 below.
        assertEquals(0, p.printerResults(1000));
        fp.answer(RESULTS, bytes(0, 0, 0x04, 0));
        assertEquals(0x20, p.printerResults(1000));
        fp.answer(RESULTS, bytes(0, 0, 0x20, 0, 0, 0));
        // In this six-byte reply, byte three 0x20 gives 0x10.
        assertEquals(0x10, p.printerResults(1000));
        fp.answer(RESULTS, bytes('7', 0x22, '0', '0', 'F', '0', 0));
        assertEquals(-2, p.printerResults(1000));
        silent(RESULTS);
        assertEquals(-1, p.printerResults(1000));
        // Only the match turns the status block off again.
        assertArrayEquals(cat(ESC_X0, RESULTS, ASB_OFF, RESULTS, RESULTS, RESULTS, RESULTS), wire());
    }

    @Test
    public void drawerAndModelQueries() throws Exception {
        byte[] drawer = bytes(0x10, 4, 1), model = bytes(0x1B, 'v');
        fp.answer(drawer, bytes(0x04));
        // Only bit 0x04 counts: 0xFB, with every other bit set, gives 0.
        assertEquals(1, p.drawerSts());
        fp.answer(drawer, bytes(0xFB));
        assertEquals(0, p.drawerSts());
        silent(drawer);
        assertEquals(-1, p.drawerSts());
        assertEquals(-1, p.printerSts()); // DLE EOT 2 gets no reply either
        fp.answer(model, "XYZ-100".getBytes("ISO-8859-1"));
        assertEquals(0, p.getModel());
        silent(model);
        assertEquals(-1, p.getModel());
        // printerSts stops after its unanswered DLE EOT 2 and sends no further query.
        assertArrayEquals(cat(ESC_X0, drawer, drawer, drawer, bytes(0x10, 4, 2), model, model), wire());
    }

    @Test
    public void asbModeBlocksPolling() throws Exception {
        conn.setDevTimeout(300); // the printer answers nothing
        assertEquals(0, p.asbOn());
        // asbOn sends GS a 0x0F; asking again while in ASB mode returns -1.
        assertTrue(p.isASBMode());
        assertEquals(-1, p.asbOn());
        // In ASB mode each poll returns -1 and sends nothing, as the wire shows.
        assertEquals(-1, p.printerCheck(1000, false));
        assertEquals(-1, p.printerResults(1000));
        assertEquals(-1, p.printerSts());
        assertEquals(-1, p.drawerSts());
        assertEquals(0, p.asbOff());
        // asbOff outside ASB mode returns -1 and sends nothing.
        assertEquals(-1, p.asbOff());
        assertArrayEquals(cat(ESC_X0, bytes(0x1D, 'a', 0x0F), ASB_OFF), wire());
    }
}
