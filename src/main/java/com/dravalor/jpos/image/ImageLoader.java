package com.dravalor.jpos.image;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

/**
 * Loads an image as gray levels, img[row][column] from 0 (black) to 255 (white). Its threshold is
 * a fixed mid-gray, not taken from the image.
 */
public class ImageLoader {

    private final int thresHoldValue = 128;

    /**
     * Returns null when the file can't be read as an image.
     */
    public int[][] imageLoad(String fileName) {
        Bitmap bitmap = BitmapFactory.decodeFile(fileName);
        return bitmap == null ? null : getByteArray(bitmap);
    }

    public int[][] imageLoadGrayscale(String fileName) {
        Bitmap bitmap = BitmapFactory.decodeFile(fileName);
        return bitmap == null ? null : getByteArrayGrayscale(bitmap);
    }

    /**
     * Gray as the plain mean of red, green and blue.
     */
    public int[][] getByteArray(Bitmap bitmap) {
        return toGray(bitmap, false);
    }

    /**
     * Gray as luminance, weighting green most and blue least.
     */
    public int[][] getByteArrayGrayscale(Bitmap bitmap) {
        return toGray(bitmap, true);
    }

    public int getThresHoldValue() {
        return thresHoldValue;
    }

    private int[][] toGray(Bitmap bitmap, boolean luminance) {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        int[] pixels = new int[width * height];
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height);

        int[][] img = new int[height][width];
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                int pixel = pixels[y * width + x];
                int r = (pixel >> 16) & 0xff;
                int g = (pixel >> 8) & 0xff;
                int b = pixel & 0xff;
                int gray = luminance ? (299 * r + 587 * g + 114 * b) / 1000 : (r + g + b) / 3;
                // Transparent parts print as the white paper under them.
                int alpha = (pixel >>> 24) & 0xff;
                gray = 255 - alpha * (255 - gray) / 255;
                img[y][x] = gray;
            }
        }
        return img;
    }
}
