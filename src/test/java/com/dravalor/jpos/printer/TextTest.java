package com.dravalor.jpos.printer;

import static com.dravalor.jpos.printer.Wire.INIT;
import static com.dravalor.jpos.printer.Wire.bytes;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Text, UnifiedPOS escapes, charsets, VISCII and web text, as bytes on a real connection. */
@RunWith(RobolectricTestRunner.class)
public class TextTest {

    private static final int ESC = 0x1b, GS = 0x1d;
    private static final String E = "\u001b|";

    @Test
    public void printNormalTurnsEscapesIntoCommandsInOrder() throws Exception {
        Wire w = new Wire();
        w.printer().printNormal(E + "bCBold" + E + "cAcentred" + E + "N"
                + E + "2Cx" + E + "3lF" + E + "50P" + E + "fP" + E + "9zQy");
        assertArrayEquals(bytes(INIT, ESC, 'E', 1, "Bold", ESC, 'a', 1, "centred",
                ESC, '!', 0, ESC, 'E', 0, GS, 'B', 0, ESC, '-', 0, GS, '!', 0, ESC, 'a', 0,
                GS, '!', 0x10, "x", ESC, 'd', 3, ESC, 'm', GS, 'V', 65, 0, "y"), w.sent());
    }

    @Test
    public void printTextResetsAndSetTextPrefersDoubleUnderline() throws Exception {
        Wire w = new Wire();
        ESCPOSPrinter p = w.printer();
        p.printText("x", 1, 0x199, 0x11);
        p.printText("y", 2, 0x80, 0);
        p.setText(0x01, 0x199);
        p.setText(0, 0x80);
        p.setText(0, 0);
        p.setAlignment(2);
        p.lineFeed(2);
        byte[] off = bytes(ESC, '!', 0, ESC, 'E', 0, GS, 'B', 0, ESC, '-', 0);
        assertArrayEquals(bytes(INIT,
                ESC, 'a', 1, ESC, '!', 1, GS, '!', 0x11, ESC, 'E', 1, GS, 'B', 1, ESC, '-', 2, "x",
                off, ESC, 'a', 0,
                ESC, 'a', 2, GS, '!', 0, ESC, '-', 1, "y", off, ESC, 'a', 0,
                ESC, '!', 1, GS, '!', 1, ESC, 'E', 1, GS, 'B', 1, ESC, '-', 2,
                ESC, '!', 0, GS, '!', 0, ESC, 'E', 0, GS, 'B', 0, ESC, '-', 1,
                ESC, '!', 0, GS, '!', 0, ESC, 'E', 0, GS, 'B', 0, ESC, '-', 0,
                ESC, 'a', 2, 10, 10), w.sent());
    }

    @Test
    public void utf8CharsetAndCodepageRange() throws Exception {
        Wire w = new Wire();
        ESCPOSPrinter p = w.printer();
        p.setCharSet("UTF-8");
        p.printString("Grüße €");
        p.printNormal("é");
        assertEquals(1, p.setCodepage(6));
        assertEquals(1, p.setCodepage(59));
        assertEquals(0, p.setCodepage(16));
        assertEquals(1, p.setCharSet("ISO-8859-1", 20)); // charset taken, codepage refused
        p.printString("é");
        assertArrayEquals(bytes(INIT, ESC, 'X', 1, "Grüße €".getBytes(StandardCharsets.UTF_8),
                "é".getBytes(StandardCharsets.UTF_8), ESC, 't', 16, 0xe9), w.sent());
    }

    /** VISCII (RFC 1456) 0x80..0xFF in code order, then the letters at 02 05 06 14 19 1E. */
    private static final String VISCII =
            "ẠẮẰẶẤẦẨẬẼẸẾỀỂỄỆỐỒỔỖỘỢỚỜỞỊỎỌỈỦŨỤỲÕắằặấầẩậẽẹếềểễệốồổỗỠƠộờởịỰỨỪỬơớƯ"
            + "ÀÁÂÃẢĂẳẵÈÉÊẺÌÍĨỳĐứÒÓÔạỷừửÙÚỹỵÝỡưàáâãảăữẫèéêẻìíĩỉđựòóôõỏọụùúũủýợỮẲẴẪỶỸỴ";

    @Test
    public void visciiTextAndEscapesAndUnencodableText() throws Exception {
        Wire w = new Wire();
        ESCPOSPrinter p = new ESCPOSPrinter("VISCII", w.conn);
        assertEquals(0, p.printStringViscii("Tiếng Vie\u0323\u0302t")); // decomposed ệ too
        assertEquals(0, p.printNormalViscii(E + "bC" + VISCII + E + "!bC"));
        assertEquals(1, p.printStringViscii("中"));
        assertEquals(1, p.printStringViscii("\u0002")); // that code is a VISCII letter
        assertEquals(1, p.printNormalViscii("a" + E + "bC中"));
        byte[] table = new byte[134];
        for (int i = 0; i < 128; i++) {
            table[i] = (byte) (0x80 + i);
        }
        System.arraycopy(new byte[] { 2, 5, 6, 0x14, 0x19, 0x1e }, 0, table, 128, 6);
        assertArrayEquals(bytes("Ti", 0xaa, "ng Vi", 0xae, "t", ESC, 'E', 1, table, ESC, 'E', 0),
                w.sent());
    }

    @Test
    public void webTextIsTurnedIntoPlainText() throws Exception {
        Wire w = new Wire();
        ESCPOSPrinter p = w.printer();
        p.setWeb(1);
        p.printNormal("a&amp;b<br>\u001b|bCc");
        p.setWeb(0);
        p.printNormal("a&amp;b");
        assertArrayEquals(bytes(INIT, "a&b\n", ESC, 'E', 1, "c", "a&amp;b"), w.sent());
    }
}
