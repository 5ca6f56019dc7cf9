package com.dravalor.jpos.image;

/**
 * Turns gray levels into GS v 0 raster: rows top to bottom, (width + 7) / 8 bytes a row, the
 * leftmost pixel in the high bit, 1 for a black dot.
 */
public class MobileImageConverter {

    // Ordered dithering thresholds, 0..15, scaled to gray levels by 16.
    private static final int[][] BAYER = {
            { 0, 8, 2, 10 },
            { 12, 4, 14, 6 },
            { 3, 11, 1, 9 },
            { 15, 7, 13, 5 } };

    private int xL, xH, yL, yH;

    /**
     * Gray below the threshold prints.
     */
    public byte[] convertBitImage(int[][] img, int threshold) {
        return convert(img, threshold, 0, false);
    }

    /**
     * dither 0: value is the threshold. dither 1 (ordered) and 2 (error diffusion): value is a
     * brightness shift added to every gray level, 0 leaving the image as loaded.
     */
    public byte[] convertBitImage(int[][] img, int value, int dither) {
        return convert(img, value, dither, false);
    }

    /**
     * The same with black and white swapped.
     */
    public byte[] convertBitImageReverse(int[][] img, int value, int dither) {
        return convert(img, value, dither, true);
    }

    public int getxL() {
        return xL;
    }

    public int getxH() {
        return xH;
    }

    public int getyL() {
        return yL;
    }

    public int getyH() {
        return yH;
    }

    private byte[] convert(int[][] img, int value, int dither, boolean reverse) {
        int height = img.length;
        int width = height == 0 ? 0 : img[0].length;
        int rowBytes = (width + 7) / 8;
        xL = rowBytes % 256;
        xH = rowBytes / 256;
        yL = height % 256;
        yH = height / 256;

        byte[] raster = new byte[rowBytes * height];
        int[][] work = null;
        if (dither == 1 || dither == 2) {
            work = new int[height][width];
            for (int y = 0; y < height; y++) {
                for (int x = 0; x < width; x++) {
                    work[y][x] = Math.max(0, Math.min(255, img[y][x] + value));
                }
            }
        }

        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                boolean black;
                if (dither == 1) {
                    black = work[y][x] < BAYER[y % 4][x % 4] * 16 + 8;
                } else if (dither == 2) {
                    int gray = work[y][x];
                    black = gray < 128;
                    // Floyd-Steinberg: the error goes on to the pixels not yet done.
                    int error = gray - (black ? 0 : 255);
                    if (x + 1 < width) {
                        work[y][x + 1] += error * 7 / 16;
                    }
                    if (y + 1 < height) {
                        if (x > 0) {
                            work[y + 1][x - 1] += error * 3 / 16;
                        }
                        work[y + 1][x] += error * 5 / 16;
                        if (x + 1 < width) {
                            work[y + 1][x + 1] += error / 16;
                        }
                    }
                } else {
                    black = img[y][x] < value;
                }
                if (black != reverse) {
                    raster[y * rowBytes + x / 8] |= (byte)(0x80 >> (x % 8));
                }
            }
        }
        return raster;
    }
}
