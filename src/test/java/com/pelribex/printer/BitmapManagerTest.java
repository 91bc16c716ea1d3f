/*
 * Tests how BitmapManager.bitmapToPrinterData turns a bitmap into printer bytes: the threshold as
 * a percentage, rows padded to whole bytes, the effect of the last flag on a uniform gray, column
 * images for heights 8 and 24, and makeMonoBitmap producing gray pixels. Results are compared byte
 * for byte or by counting the dots that print.
 */
package com.pelribex.printer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BitmapManagerTest {
    private static Bitmap filled(int width, int height, int color) {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        return bitmap;
    }

    /**
     * Counts set bits, one per printed dot.
     */
    private static int dots(byte[] data) {
        int dots = 0;
        for (byte b : data) {
            dots += Integer.bitCount(b & 0xFF);
        }
        return dots;
    }

    @Test
    public void rasterThresholdIsAPercentOfFullBrightness() {
        Bitmap gray = filled(8, 1, Color.rgb(140, 140, 140));
        // Gray 140 lies above 50% of 255 (127.5), so no dot prints; 60% gives 153, which puts 140
        // below it, so all 8 dots print.
        assertArrayEquals(new byte[] { 0 }, BitmapManager.bitmapToPrinterData("A11", gray, 8, 50, 0, false));
        assertArrayEquals(new byte[] { (byte) 0xFF }, BitmapManager.bitmapToPrinterData("A11", gray, 8, 60, 0, false));
        // rows start on a byte: 10 dots take 2 bytes
        assertArrayEquals(new byte[] { (byte) 0xFF, (byte) 0xC0 },
                BitmapManager.bitmapToPrinterData("A11", filled(10, 1, Color.BLACK), 10, 50, 0, false));
    }

    @Test
    public void ditheringAndAutoLevelChangeWhatPrints() {
        Bitmap gray = filled(16, 16, Color.rgb(140, 140, 140));
        // Without the flag, gray 140 at 50% prints none of the 256 dots.
        assertEquals(0, dots(BitmapManager.bitmapToPrinterData("A11", gray, 16, 50, 0, false)));
        // With the flag the error spreads, so part of the 16x16 image prints; the bounds are left
        // loose.
        int dithered = dots(BitmapManager.bitmapToPrinterData("A11", gray, 16, 50, 0, true));
        assertTrue(dithered + " dots", dithered > 16 && dithered < 240);
        // the right neighbour takes 7/16 of the error: 53 becomes 32, and 117 + 9 stays dark
        Bitmap pair = filled(2, 1, Color.rgb(53, 53, 53));
        pair.setPixel(1, 0, Color.rgb(117, 117, 117));
        assertArrayEquals(new byte[] { (byte) 0xC0 }, BitmapManager.bitmapToPrinterData("A11", pair, 2, 50, 0, true));

        // auto level spreads a uniform dark image to white
        Bitmap dark = filled(16, 16, Color.rgb(60, 60, 60));
        assertEquals(256, dots(BitmapManager.bitmapToPrinterData("A11", dark, 16, 50, 0, true)));
        // Only the threshold differs from the call above: 10050 prints no dots, where 50 prints
        // all 256.
        assertEquals(0, dots(BitmapManager.bitmapToPrinterData("A11", dark, 16, 10050, 0, true)));
    }

    @Test
    public void columnImagesPackEachColumnTopDotFirst() {
        Bitmap bitmap = filled(2, 8, Color.WHITE);
        bitmap.setPixel(0, 0, Color.BLACK);
        bitmap.setPixel(1, 7, Color.BLACK);
        // Height 8 gives ESC * mode 1 for 2 columns, one byte each with the top dot in the high
        // bit: 0x80 is the top pixel of column 0 and 0x01 the bottom pixel of column 1, followed
        // by a feed of 8.
        assertArrayEquals(new byte[] { 0x1B, '*', 1, 2, 0, (byte) 0x80, 0x01, 0x1B, 'J', 8 },
                BitmapManager.bitmapToPrinterData("A11", bitmap, 2, 50, 8, false));
        // Height 24 gives mode 33 with three bytes per column, so the same pixels become 0x80,0,0
        // and 0,0,0x01, and the feed is 24.
        byte[] tall = BitmapManager.bitmapToPrinterData("A11", bitmap, 2, 50, 24, false);
        assertArrayEquals(new byte[] { 0x1B, '*', 33, 2, 0, (byte) 0x80, 0, 0, 0x01, 0, 0, 0x1B, 'J', 24 }, tall);
    }

    @Test
    public void monoBitmapIsGray() {
        // A pure red pixel comes out with equal red, green and blue.
        int pixel = BitmapManager.makeMonoBitmap(filled(2, 2, Color.RED)).getPixel(1, 1);
        assertEquals(Color.red(pixel), Color.green(pixel));
        assertEquals(Color.green(pixel), Color.blue(pixel));
    }
}
