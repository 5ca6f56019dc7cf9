/*
 * Turns small drawn bitmaps, some first saved as PNG files, into rasters through ESCPOSPrinter
 * methods on a Wire and compares the sent bytes with expected rasters built by raster(). A printed
 * image is expected as ESC a with its alignment, a GS v 0 header, row-major data with one bit per
 * dot and the high bit leftmost, then ESC a 0. Further tests check ordered and error-diffusion
 * dithering, the threshold edge, PackBits strips that must decode to the plain raster, and text
 * drawn with Android fonts.
 */
package com.dravalor.jpos.printer;

import static com.dravalor.jpos.printer.Wire.INIT;
import static com.dravalor.jpos.printer.Wire.bytes;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Typeface;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;
import java.util.Random;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/** Images from files, Bitmaps and drawn text, as GS v rasters on a real connection. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ImageTest {

    private static final int ESC = 0x1b, GS = 0x1d;

    /** '#' black, anything else left transparent (which prints as white paper). */
    static Bitmap draw(String... rows) {
        // Width comes from the first row; cells other than '#' keep the new bitmap's transparent
        // zero pixels.
        Bitmap b = Bitmap.createBitmap(rows[0].length(), rows.length, Bitmap.Config.ARGB_8888);
        for (int y = 0; y < rows.length; y++) {
            for (int x = 0; x < rows[y].length(); x++) {
                if (rows[y].charAt(x) == '#') {
                    b.setPixel(x, y, 0xff000000);
                }
            }
        }
        return b;
    }

    static byte[] raster(int align, int rowBytes, int rows, byte[] data) {
        // The row byte count has a zero high byte, so rowBytes must stay below 256; the row count
        // goes low byte first, 6 rows giving 6, 0.
        return bytes(ESC, 'a', align, GS, 'v', '0', 0, rowBytes, 0, rows & 0xff, rows >> 8, data, ESC, 'a', 0);
    }

    static byte[] hex(int... v) {
        byte[] b = new byte[v.length];
        for (int i = 0; i < v.length; i++) {
            b[i] = (byte) v[i];
        }
        return b;
    }

    // 10 dots wide: the last 6 bits of each row's second byte are padding and stay 0. Mostly
    // white paper, which must stay white.
    static final String[] PATTERN = { "##........", ".........#", "##........" };

    /**
     * PATTERN scaled to 20 by 6: each pixel becomes a 2 by 2 block and 20 dots need 3 bytes a row,
     * so "##" gives 0xf0 and the lone right pixel, now dots 18 and 19, gives 0x30 in the third
     * byte.
     */
    static final byte[] DOUBLED = hex(0xf0, 0, 0, 0xf0, 0, 0, 0, 0, 0x30, 0, 0, 0x30,
            0xf0, 0, 0, 0xf0, 0, 0);

    static String png(Bitmap b) throws Exception {
        File f = File.createTempFile("img", ".png");
        f.deleteOnExit();
        try (FileOutputStream out = new FileOutputStream(f)) {
            b.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return f.getPath();
    }

    @Test
    public void imageFilePrintsItsDarkPixels() throws Exception {
        String f = png(draw(PATTERN));
        Wire w = new Wire();
        ESCPOSPrinter p = w.printer();
        // Row 0 is 0xc0, 0x00 and row 1, black only at dot 9, is 0x00, 0x40.
        assertEquals(0, p.printBitmap(f, 1));
        assertEquals(0, p.printBitmap(f, 2, 20)); // scaled to 20 x 6
        // Reversed, row 0 has dots 2 to 9 black, giving 0x3f and 0xc0 with the padding bits still
        // 0.
        assertEquals(0, p.printImageFile(f, 0, 60, 1)); // reversed
        // Missing files return -1 in all three forms and send no bytes, since the expected
        // sequence ends with the third raster.
        assertEquals(-1, p.printBitmap(f + ".missing", 0));
        assertEquals(-1, p.printBitmap(f + ".missing", 0, 20));
        assertEquals(-1, p.printBitmap(f + ".missing", 0, 20, 128, 0));
        assertArrayEquals(bytes(INIT,
                raster(1, 2, 3, hex(0xc0, 0, 0, 0x40, 0xc0, 0)),
                raster(2, 3, 6, DOUBLED),
                raster(0, 2, 3, hex(0x3f, 0xc0, 0xff, 0x80, 0x3f, 0xc0))), w.sent());
    }

    @Test
    public void bitmapAtSizeZeroScaledAndReversed() throws Exception {
        Wire w = new Wire();
        ESCPOSPrinter p = w.printer();
        Bitmap b = draw(PATTERN);
        // Size 0 keeps the bitmap's own 10-dot width, so the data equals the file's first raster.
        assertEquals(0, p.printBitmap(b, 0));
        assertEquals(0, p.printBitmap(b, 1, 20)); // scaled to 20 x 6
        assertEquals(0, p.printBitmap(b, 2, 60, 1));
        assertEquals(0, p.printBitmap(b, 0, 6, 128, 0)); // scaled down to 6 x 1, mode 0
        assertEquals(0, p.printBitmap(b, 0, 10, 128, 0)); // its own width: as given, mode 0
        assertArrayEquals(bytes(INIT,
                raster(0, 2, 3, hex(0xc0, 0, 0, 0x40, 0xc0, 0)),
                raster(1, 3, 6, DOUBLED),
                raster(2, 2, 3, hex(0x3f, 0xc0, 0xff, 0x80, 0x3f, 0xc0)),
                raster(0, 1, 1, hex(0x04)),
                raster(0, 2, 3, hex(0xc0, 0, 0, 0x40, 0xc0, 0))), w.sent());
    }

    @Test
    public void ditheringPatternsMidGrayAndThresholdIsStrictlyBelow() throws Exception {
        Bitmap gray = Bitmap.createBitmap(8, 4, Bitmap.Config.ARGB_8888);
        // Every channel is 0x80, 128: exact mid gray.
        gray.eraseColor(0xff808080);
        Wire w = new Wire();
        ESCPOSPrinter p = w.printer();
        // Ordered dithering turns uniform mid gray into a checkerboard, 0x55 and 0xaa on alternate
        // rows.
        p.setDithering(1);
        p.printBitmap(png(gray), 0, 0); // the file as loaded: no brightness shift
        p.setDithering(2);
        p.printBitmap(gray, 0);
        p.setDithering(0);
        p.printBitmap(gray, 0, 60, 0); // threshold = the gray, 128: nothing is below it
        p.printBitmap(gray, 0, 59, 0); // threshold = 129: all black
        byte[] s = w.sent();
        // 21 bytes: 3 INIT bytes plus one 18-byte raster of four one-byte rows; the second
        // raster's data starts at one + 3 + 8, and the last two rasters at 3 + 2 * 18, which is 2
        // * one - 3.
        int one = 3 + 3 + 8 + 4 + 3;
        assertArrayEquals(bytes(INIT, raster(0, 1, 4, hex(0x55, 0xaa, 0x55, 0xaa))),
                Arrays.copyOf(s, one));
        byte[] diffused = Arrays.copyOfRange(s, one + 3 + 8, one + 3 + 8 + 4);
        int black = 0;
        for (byte x : diffused) {
            black += Integer.bitCount(x & 0xff);
        }
        // Only the count of black dots is fixed, within a band around 16 of 32, not where they
        // fall.
        assertTrue("error diffusion of 50% gray: " + black + " of 32", black >= 12 && black <= 20);
        assertArrayEquals(bytes(raster(0, 1, 4, new byte[4]), raster(0, 1, 4, hex(255, 255, 255, 255))),
                Arrays.copyOfRange(s, 2 * one - 3, s.length));
    }

    @Test
    public void compressedStripsDecodeToThePlainRaster() throws Exception {
        // 160 dots make 20 bytes a row; 1201 rows make compressed strips of 500, 500 and 201 rows.
        int width = 160, height = 1201, rowBytes = 20;
        Random r = new Random(1);
        int[] px = new int[width * height];
        for (int i = 0; i < px.length; i++) {
            int band = (i / width / 100) % 3; // random, white, black bands: long literal and run spans
            px[i] = band == 2 || (band == 0 && r.nextBoolean()) ? 0xff000000 : 0xffffffff;
        }
        Bitmap b = Bitmap.createBitmap(px, width, height, Bitmap.Config.ARGB_8888);
        Wire w = new Wire();
        ESCPOSPrinter p = w.printer();
        p.printBitmap(b, 0);
        p.setCompress(1);
        p.printBitmap(b, 1);
        p.setCompress(0);
        p.printBitmap(b, 2, 0, 128, 0, 1); // compress argument
        byte[] s = w.sent();
        int plainLen = rowBytes * height;
        // Plain data starts after 3 INIT bytes, 3 for ESC a and the 8-byte header; adding ESC a 0
        // gives 17 + plainLen.
        byte[] plain = Arrays.copyOfRange(s, 14, 14 + plainLen);
        assertArrayEquals(bytes(INIT, raster(0, rowBytes, height, plain)), Arrays.copyOf(s, 17 + plainLen));
        int pos = 17 + plainLen;
        for (int align = 1; align <= 2; align++) {
            assertArrayEquals(hex(ESC, 'a', align), Arrays.copyOfRange(s, pos, pos + 3));
            pos += 3;
            ByteArrayOutputStream decoded = new ByteArrayOutputStream();
            for (int rows : new int[] { 500, 500, 201 }) {
                assertArrayEquals(hex(GS, 'v', '1', 0, rowBytes, 0, rows & 0xff, rows >> 8),
                        Arrays.copyOfRange(s, pos, pos + 8));
                // After each GS v '1' header come four bytes giving the packed length, low byte
                // first.
                int len = (s[pos + 8] & 0xff) | (s[pos + 9] & 0xff) << 8 | (s[pos + 10] & 0xff) << 16
                        | (s[pos + 11] & 0xff) << 24;
                pos += 12;
                int start = decoded.size();
                for (int end = pos + len; pos < end; ) { // PackBits
                    // n from 0 to 127 copies the next n + 1 bytes; n from -1 to -127 repeats the
                    // next byte 1 - n times, so -3 gives 4 copies.
                    int n = s[pos++];
                    if (n >= 0) {
                        decoded.write(s, pos, n + 1);
                        pos += n + 1;
                    } else if (n != -128) { // -128: no-op
                        for (int k = 0; k < 1 - n; k++) {
                            decoded.write(s[pos]);
                        }
                        pos++;
                    }
                }
                assertEquals(rows * rowBytes, decoded.size() - start);
            }
            // Compression set by setCompress and by the last printBitmap argument must both
            // rebuild the uncompressed image exactly.
            assertArrayEquals(plain, decoded.toByteArray());
            assertArrayEquals(hex(ESC, 'a', 0), Arrays.copyOfRange(s, pos, pos + 3));
            pos += 3;
        }
        assertEquals(s.length, pos);
    }

    @Test
    public void androidFontSendsDrawnTextAsRasterOfWidthDots() throws Exception {
        Wire w = new Wire();
        ESCPOSPrinter p = w.printer();
        // Only the second call asks for 576 dots; the row byte count is width / 8, 48 or 72.
        int[] widths = { 384, 576, 384, 384, 384 };
        assertEquals(0, p.printAndroidFont("Hello", 384, 24, 0));
        assertEquals(0, p.printAndroidFont(Typeface.MONOSPACE, "Hello", 576, 24, 1));
        assertEquals(0, p.printAndroidFont(null, true, "Hello", 384, 24, 0));
        assertEquals(0, p.printAndroidFont(null, false, true, "Hello", 384, 24, 2));
        assertEquals(0, p.printAndroidFont(null, false, false, true, "Hello", 384, 24, 0));
        byte[] s = w.sent();
        // Skips the 3 INIT bytes; each header is checked right where the previous data ends, so
        // these rasters carry no alignment bytes.
        int pos = 3;
        int[] black = new int[5];
        for (int i = 0; i < 5; i++) {
            assertArrayEquals(hex(GS, 'v', '0', 0, widths[i] / 8, 0), Arrays.copyOfRange(s, pos, pos + 6));
            // The row count depends on the rendered text height, so only a lower bound is checked.
            int rows = (s[pos + 6] & 0xff) | (s[pos + 7] & 0xff) << 8;
            assertTrue(rows > 10);
            pos += 8;
            for (int k = 0; k < rows * widths[i] / 8; k++) {
                black[i] += Integer.bitCount(s[pos++] & 0xff);
            }
            assertTrue(black[i] > 100);
        }
        assertEquals(s.length, pos);
        assertTrue("bold and underline add dots", black[2] > black[0] && black[4] > black[0]);
    }
}
