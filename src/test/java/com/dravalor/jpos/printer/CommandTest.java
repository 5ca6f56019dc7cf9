/*
 * Each test drives an ESCPOSPrinter made by Wire through a group of command methods and compares
 * everything it sent, after the INIT bytes, with one expected byte sequence, so both the bytes and
 * their order are checked. Numbers of two bytes appear low byte first.
 */
package com.dravalor.jpos.printer;

import static com.dravalor.jpos.printer.Wire.INIT;
import static com.dravalor.jpos.printer.Wire.bytes;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Barcodes, 2D codes, NV images, drawer, cutter and page mode, as bytes on a real connection. */
@RunWith(RobolectricTestRunner.class)
public class CommandTest {

    private static final int ESC = 0x1b, GS = 0x1d;

    @Test
    public void code128PacksDigitPairsAfterBraceC() throws Exception {
        Wire w = new Wire();
        ESCPOSPrinter p = w.printer();
        // After the data come symbology 111, which goes out as 0x49, height 100, module width 2,
        // alignment 1 and text position 2; after "{C" the digit pairs 12 and 34 take one byte each
        // and the odd digit 5 goes alone, so the length byte is 5.
        p.printBarCode("{C12345", 111, 100, 2, 1, 2);
        // "{B" text, then "{C" packing that stops at the next '{'
        p.printBarCode("{BNo{C12{B3", 111, 50, 3, 0, 0);
        assertArrayEquals(bytes(INIT,
                ESC, 'a', 1, GS, 'w', 2, GS, 'h', 100, GS, 'H', 2,
                GS, 'k', 0x49, 5, "{C", 12, 34, 5, ESC, 'a', 0,
                ESC, 'a', 0, GS, 'w', 3, GS, 'h', 50, GS, 'H', 0,
                GS, 'k', 0x49, 10, "{BNo{C", 12, "{B3", ESC, 'a', 0), w.sent());
    }

    @Test
    public void twoDimensionalCodesAndNvImage() throws Exception {
        Wire w = new Wire();
        ESCPOSPrinter p = w.printer();
        // a wrong dataLength is replaced by the encoded length
        p.printPDF417("ABC", 99, 3, 2, 1);
        // QR with alignment 2, module size 4 and error level 1, which is sent as the character
        // '1'; the stored length 5 counts three header bytes plus "hi".
        p.printQRCode("hi", 0, 4, 1, 2);
        p.printQRCode("hi", 0, 12, 5, 3, 0);
        // DataMatrix sizes 1 and 17 return -1 and send nothing, as only the size-16 symbol appears
        // in the expected bytes.
        assertEquals(-1, p.printDataMatrix("DM", 0, 1, 0));
        assertEquals(-1, p.printDataMatrix("DM", 0, 17, 0));
        assertEquals(0, p.printDataMatrix("DM", 0, 16, 1));
        p.printNVBitmap(1);
        p.printNVBitmap(2, 3);
        // k holds '(' so GS, k, 'k' spells the GS ( k prefix.
        int k = '(';
        assertArrayEquals(bytes(INIT,
                ESC, 'a', 1, GS, k, 'k', 3, 0, 0x30, 0x41, 3, GS, k, 'k', 3, 0, 0x30, 0x43, 2,
                GS, k, 'k', 6, 0, 0x30, 0x50, 0x30, "ABC", GS, k, 'k', 3, 0, 0x30, 0x51, 0x30,
                ESC, 'a', 0,
                ESC, 'a', 2, GS, k, 'k', 3, 0, 0x31, 0x43, 4, GS, k, 'k', 3, 0, 0x31, 0x45, '1',
                GS, k, 'k', 5, 0, 0x31, 0x50, 0x30, "hi", GS, k, 'k', 3, 0, 0x31, 0x51, 0x30,
                ESC, 'a', 0,
                ESC, 'a', 0, GS, k, 'k', 4, 0, 0x31, 0x41, 2, 1,
                GS, k, 'k', 3, 0, 0x31, 0x43, 5, GS, k, 'k', 3, 0, 0x31, 0x45, '3',
                GS, k, 'k', 5, 0, 0x31, 0x50, 0x30, "hi", GS, k, 'k', 3, 0, 0x31, 0x51, 0x30,
                ESC, 'a', 0,
                ESC, 'a', 1, GS, k, 'k', 5, 0, 0x36, 'B', 0, 0, 0, GS, k, 'k', 3, 0, 0x36, 0x43, 16,
                GS, k, 'k', 5, 0, 0x36, 'P', 0x30, "DM", GS, k, 'k', 3, 0, 0x36, 'R', 0x30,
                GS, k, 'k', 3, 0, 0x36, 'T', 0x30, ESC, 'a', 0,
                0x1c, 'p', 1, 0, 0x1c, 'p', 2, 3), w.sent());
    }

    @Test
    public void drawerAndCutter() throws Exception {
        Wire w = new Wire();
        ESCPOSPrinter p = w.printer();
        p.openDrawer(1, 50, 100);
        // cutPaper() sends ESC m, the same as cutPaper(false); only true sends ESC i.
        p.cutPaper();
        p.cutPaper(true);
        p.cutPaper(false);
        assertArrayEquals(bytes(INIT, ESC, 'p', 1, 50, 100, ESC, 'm', ESC, 'i', ESC, 'm'), w.sent());
    }

    @Test
    public void pageModeAndWidth() throws Exception {
        Wire w = new Wire();
        ESCPOSPrinter p = w.printer();
        p.setPageMode(true);
        p.setPrintDirection(1);
        // 600 by 300 goes out after four zero bytes as 88, 2 and 44, 1; the one-argument form
        // below sends 0, 2 and 200, 0.
        p.setPrintingArea(600, 300);
        p.setPrintingArea(200);
        p.setAbsoluteHorizontal(300);
        p.setRelativeHorizontal(10);
        p.setAbsoluteVertical(256);
        p.setRelativeVertical(5);
        p.printPageModeData();
        p.clearPageModeData();
        p.setPageMode(false);
        p.setDPI(203);
        // After setDPI(203) sends GS P 203 203, a width of 72 with unit 1 goes out as 576 dots, 64
        // then 2.
        p.printWidth(72, 1);
        p.printWidth(3, 2); // 609.6 dots, truncated then rounded up to 616
        assertArrayEquals(bytes(INIT, ESC, 'L', ESC, 'T', 1,
                ESC, 'W', 0, 0, 0, 0, 88, 2, 44, 1, ESC, 'W', 0, 0, 0, 0, 0, 2, 200, 0,
                ESC, '$', 44, 1, ESC, '\\', 10, 0, GS, '$', 0, 1, GS, '\\', 5, 0,
                0x0c, 0x18, ESC, 'S', GS, 'P', 203, 203,
                GS, 'W', 64, 2, GS, 'W', 104, 2), w.sent());
    }
}
