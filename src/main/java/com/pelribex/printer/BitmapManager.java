/*
 * Converts an Android Bitmap into monochrome printer byte data. bitmapToPrinterData scales the
 * image to the requested width with its aspect ratio kept and renders it over white into RGB565.
 * It then expands the pixels to 4-byte RGBA and, when dithering is requested, converts them to
 * gray, optionally equalizes the histogram and applies error diffusion. Finally it packs the dots
 * either as column bands 8 or 24 dots high, with command and feed bytes from Builder for the given
 * model, or as headerless raster rows. The RGBA array is the only data passed between steps, and
 * the gray and diffusion steps change it in place, so they must run in that order after
 * bitmapToBytes.
 */
package com.pelribex.printer;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.util.Log;

import com.pelribex.printer.command.Builder;

import java.nio.Buffer;
import java.nio.ByteBuffer;

public final class BitmapManager {
    private static final String TAG = BitmapManager.class.getSimpleName();
    /**
     * Static and non-final; only bitmapToBytes reads it, to log sizes.
     */
    private static boolean DEBUG = false;

    /**
     * Moves the 5 red bits of an RGB565 word to the top of a byte and adds 4, the middle of the 3
     * lost bits; 0xF800 gives 0xF8 + 4 = 252.
     */
    private static int colorR(int word) {
        return ((((word) & 0xF800) >> 8) + 4);
    }

    /**
     * Six green bits moved to the top of a byte plus 2, the middle of the 2 lost bits; 0x07E0
     * gives 252 + 2 = 254.
     */
    private static int colorG(int word) {
        return ((((word) & 0x07E0) >> 3) + 2);
    }

    /**
     * Five blue bits shifted up 3 plus 4; 0x001F gives 248 + 4 = 252.
     */
    private static int colorB(int word) {
        return ((((word) & 0x001F) << 3) + 4);
    }

    /**
     * Joins two bytes as unsigned into a 16-bit value; the masks stop negative bytes from
     * sign-extending over the high bits.
     */
    private static int word(byte hi, byte lo) {
        return (((hi & 0xff) << 8) | (lo & 0xff));
    }
    
    /**
     * Returns 0 (no dot) only when every channel is strictly above level percent of 255, using
     * integer division; level 50 gives 127, so 128,128,128 is blank while 127 on any channel
     * prints a dot.
     */
    private static byte getMonoDot(byte red, byte green, byte blue, int level) {
        int value = level * 255 / 100;
        return (byte) ((byteToInt(red) > value && byteToInt(green) > value && byteToInt(blue) > value) ? 0 : 1);
    }

    private static int byteToInt(byte n) {
        return (n & 0xff);
    }

    /**
     * Returns RGBA bytes of the bitmap scaled to width by height and flattened over white into
     * RGB565, so each channel keeps only 5 or 6 bits; filter chooses filtered scaling. Temporary
     * bitmaps are recycled unless they are the caller's own bitmap.
     */
    private static byte[] bitmapToBytes(final Bitmap bm, final int width, final int height, final boolean filter) {
        if(DEBUG) Log.d(TAG, "bitmap width=" + width + ", height=" + height);
        Bitmap scaledImage = Bitmap.createScaledBitmap(bm, width, height, filter);
        int scaledWidth = scaledImage.getWidth();
        int scaledHeight = scaledImage.getHeight();
        if(DEBUG) Log.d(TAG, "bitmap scaled width=" + scaledWidth + ", scaled height=" + scaledHeight);

        final Bitmap bitmapImage = Bitmap.createBitmap(scaledWidth, scaledHeight, Bitmap.Config.RGB_565);
        final Paint ditherPaint = new Paint();
        final Paint whitePaint = new Paint();
        final Canvas drawCanvas = new Canvas();

        ditherPaint.setDither(false);
        whitePaint.setColor(0xFFFFFFFF);

        drawCanvas.setBitmap(bitmapImage);
        // The white fill comes first so transparent areas of the source end up white, meaning no
        // dot, in the opaque RGB565 target.
        drawCanvas.drawRect(0, 0, width, height, whitePaint);
        drawCanvas.drawBitmap(scaledImage, 0, 0, ditherPaint);

        // createScaledBitmap can return the source itself when no scaling is needed, and recycling
        // it would break the caller's bitmap.
        if(scaledImage.hashCode() != bm.hashCode()) {
            scaledImage.recycle();
        }

        // RGB565 uses 2 bytes per pixel; copyPixelsToBuffer throws if the bitmap needs more room
        // than this buffer has.
        ByteBuffer bytesRgb = ByteBuffer.allocate(width * height * 2);
        bitmapImage.copyPixelsToBuffer(bytesRgb);

        if(bitmapImage.hashCode() != bm.hashCode()) {
            bitmapImage.recycle();
        }

        ((Buffer) bytesRgb).position(0);
        // The conversion reads by absolute index, so rewinding only matters for remaining(), which
        // is then the full 2 * width * height.
        byte[] bytesData = byteBufferToBytes(bytesRgb, bytesRgb.remaining(), width, height);

        ((Buffer) bytesRgb).clear();
        return bytesData;
    }

    /**
     * Quantizes a 0..255 value: depth 1 and any unknown depth threshold at 128 to 0 or 255; depth
     * 2 maps to the middle of four 64-wide steps (200 gives 3*64+32 = 224); depth 3 to eight
     * 32-wide steps (200 gives 6*32+16 = 208).
     */
    private static int getNearest(int val, int depth) {
        switch(depth) {
            case 1:
                return (val >= 128) ? 255 : 0;
            case 2:
                return ((val / (256/4)) * (256/4) + 32);
            case 3:
                return ((val / (256/8)) * (256/8) + 16);
            default:
                return (val >= 128) ? 255 : 0;
        }
    }

    // Expands RGB565 pixels (little-endian words) into RGBA bytes
    private static byte[] byteBufferToBytes(ByteBuffer buf, int bytes, int widthOfImage, int heightOfImage) {
        // Four output bytes per pixel; the alpha byte is fixed at 0xFF and no later step in this
        // class reads it.
        byte[] rgbaBytes = new byte[widthOfImage * heightOfImage * 4];

        int idx = 0;
        for(int i=0; i<bytes; i+=2) {
            int word = word(buf.get(i + 1), buf.get(i));
            // For example the bytes 0x00, 0xF8 form 0xF800, which expands to 252, 2, 4.
            int r = colorR(word);
            int g = colorG(word);
            int b = colorB(word);

            rgbaBytes[idx++] = (byte) r;
            rgbaBytes[idx++] = (byte) g;
            rgbaBytes[idx++] = (byte) b;
            rgbaBytes[idx++] = (byte) 0xFF;
        }

        return rgbaBytes;
    }

    /**
     * Replaces R, G and B of each pixel with a luminance sum whose weights add up to 1, truncated
     * to an integer, and counts each gray value. With autoLevelApply the grays are then remapped
     * through the cumulative histogram so they spread across 0..255; alpha is left alone.
     */
    private static void convertToGray(byte[] rgbaBytes, int widthOfImage, int heightOfImage, boolean autoLevelApply) {
        double gray;

        int[] grayHistogram = new int[256];
        int grayLevel = 0;

        for (int h = 0; h < heightOfImage; h++) {
            for (int w = 0; w < widthOfImage; w++) {
                int index = (w + h * widthOfImage) * 4;

                int R = byteToInt(rgbaBytes[index + 0]);
                int G = byteToInt(rgbaBytes[index + 1]);
                int B = byteToInt(rgbaBytes[index + 2]);

                // White from RGB565 (252, 254, 252) gives about 253.4, stored as 253.
                gray = R * 0.2125 + G * 0.7154 + B * 0.0721;

                rgbaBytes[index + 0] = (byte) gray;
                rgbaBytes[index + 1] = rgbaBytes[index + 0];
                rgbaBytes[index + 2] = rgbaBytes[index + 0];

                grayHistogram[rgbaBytes[index + 0] & 0xff]++;
            }
        }

        if (autoLevelApply) {
            // Histogram equalization over the cumulative gray distribution
            float coef = (float) (255.0 / (widthOfImage * heightOfImage));
            for (int i = 1; i < 256; i++) {
                // After this loop grayHistogram[i] counts the pixels whose gray is at most i; the
                // last entry equals the pixel count, so the brightest gray present maps to 255.
                grayHistogram[i] += grayHistogram[i - 1];
            }

            for (int h = 0; h < heightOfImage; h++) {
                for (int w = 0; w < widthOfImage; w++) {
                    int index = (w + h * widthOfImage) * 4;

                    grayLevel = rgbaBytes[index + 0] & 0xff;
                    // With 100 pixels and 25 of them at or below this gray: 25 * 2.55 = 63.75,
                    // rounded to 64.
                    byte autoLevelPixel = (byte) Math.round(grayHistogram[grayLevel] * coef);
                    rgbaBytes[index + 0] = (autoLevelPixel > 255) ? (byte) 0xff : autoLevelPixel;
                    rgbaBytes[index + 1] = rgbaBytes[index + 0];
                    rgbaBytes[index + 2] = rgbaBytes[index + 0];
                }
            }
        }
    }

    /**
     * Error diffusion on the gray image: each pixel is quantized with getNearest and the error is
     * spread to neighbours not yet visited, 7/16 to the right, 3/16 lower left, 5/16 below and
     * 1/16 lower right, with each sum clamped to 0..255. Only channel 0 carries the accumulated
     * error, so convertToGray must run first to make R the gray value.
     */
    private static void makeDiffusionImageData(byte[] rgbaBytes, int widthOfImage, int heightOfImage, int depth) {
        int colorIndex = 0;
        double temp = 0.0f;

        for (int h = 0; h < heightOfImage; h++) {
            // colorIndex stays 0, so error is read and written in the R channel only.
            colorIndex = 0;

            for (int w = 0; w < widthOfImage; w++) {
                final int p = ((h * widthOfImage) + w) * 4 + colorIndex;

                // This value already includes the error pushed here by earlier pixels.
                final int c1 = byteToInt(rgbaBytes[p]);
                final int nearest = getNearest(c1, depth);
                // With depth 1 and c1 = 100: nearest is 0 and the error 100, so the right
                // neighbour gains 43.75 and the pixel below gains 31.25.
                final int quantError = c1 - nearest;

                rgbaBytes[p] = (byte) nearest;

                // Spread the quantization error to the right and lower neighbours
                if (w + 1 < widthOfImage) {
                    temp = quantError * 0.4375;

                    temp = temp + byteToInt(rgbaBytes[(w + 1 + h * widthOfImage) * 4 + colorIndex]);
                    // A byte cannot hold sums outside 0..255, so negative sums become 0 and sums
                    // of 255 or more become 0xFF.
                    if (temp < 0.0) {
                        rgbaBytes[(w + 1 + h * widthOfImage) * 4 + colorIndex] = 0;
                    } else if (temp >= 0.0 && temp < 0xff) {
                        rgbaBytes[(w + 1 + h * widthOfImage) * 4 + colorIndex] = (byte) Math.round(temp);
                    } else {
                        rgbaBytes[(w + 1 + h * widthOfImage) * 4 + colorIndex] = (byte)0xff;
                    }
                }

                if(h + 1 < heightOfImage && w - 1 >= 0) {
                    temp = quantError * 0.1875;

                    temp = temp + byteToInt(rgbaBytes[(w - 1 + (h + 1) * widthOfImage) * 4 + colorIndex]);
                    if(temp < 0.0) {
                        rgbaBytes[(w - 1 + (h + 1) * widthOfImage) * 4 + colorIndex] = 0;
                    } else if(temp >= 0.0 && temp < 0xff) {
                        rgbaBytes[(w - 1 + (h + 1) * widthOfImage) * 4 + colorIndex] = (byte) Math.round(temp);
                    } else {
                        rgbaBytes[(w - 1 + (h + 1) * widthOfImage) * 4 + colorIndex] = (byte)0xff;
                    }
                }

                if (h + 1 < heightOfImage) {
                    temp = quantError * 0.3125;

                    temp = temp + byteToInt(rgbaBytes[(w + (h + 1) * widthOfImage) * 4 + colorIndex]);
                    if(temp < 0.0) {
                        rgbaBytes[(w + (h + 1) * widthOfImage) * 4 + colorIndex] = 0;
                    } else if(temp >= 0.0 && temp < 0xff) {
                        rgbaBytes[(w + (h + 1) * widthOfImage) * 4 + colorIndex] = (byte) Math.round(temp);
                    } else {
                        rgbaBytes[(w + (h + 1) * widthOfImage) * 4 + colorIndex] = (byte)0xff;
                    }
                }

                if (h + 1 < heightOfImage && w + 1 < widthOfImage) {
                    temp = quantError * 0.0625;

                    temp = temp + byteToInt(rgbaBytes[(w + 1 + (h + 1) * widthOfImage) * 4 + colorIndex]);
                    if (temp < 0.0) {
                        rgbaBytes[(w + 1 + (h + 1) * widthOfImage) * 4 + colorIndex] = 0;
                    } else if(temp >= 0.0 && temp < 0xff) {
                        rgbaBytes[(w + 1 + (h + 1) * widthOfImage) * 4 + colorIndex] = (byte) Math.round(temp);
                    } else {
                        rgbaBytes[(w + 1 + (h + 1) * widthOfImage) * 4 + colorIndex] = (byte) 0xff;
                    }
                }

                // A visited pixel gets its quantized value in all three color channels, which the
                // later thresholding reads.
                rgbaBytes[(h * widthOfImage + w) * 4 + colorIndex] = (byte) nearest;
                rgbaBytes[(h * widthOfImage + w) * 4 + 1] = (byte) nearest;
                rgbaBytes[(h * widthOfImage + w) * 4 + 2] = (byte) nearest;
             }
        }
    }

    @SuppressWarnings("unused")
    public static int getBitmapHeight(Bitmap bitmap, int reqWidth) {
        int widthOfImage = bitmap.getWidth();
        int heightOfImage = bitmap.getHeight();
        double ratio = (double) reqWidth / (double) widthOfImage;
        return (int) (heightOfImage * ratio);
    }

    /**
     * Bytes for width dots at 8 dots per byte, rounded up: 576 gives 72 and 10 gives 2.
     */
    public static int bytesOfWidth(int width) {
        return ((width / 8) + ((width % 8 != 0) ? 1 : 0));
    }

    @SuppressWarnings("unused")
    public static byte[] makeMonoImageData(String modelName, byte[] rgbaBytes, int widthOfImage, int heightOfImage, int level, int dotHeight) {
        int bytesOfWidth = widthOfImage;
        int bytesOfHeight = dotHeight / 8;
        int modHeight = (heightOfImage % dotHeight);
        int bytesLineFeed = heightOfImage / dotHeight + ((modHeight != 0) ? 1 : 0);

        byte[] bytes = Builder.build(modelName, dotHeight == 8
                ? "SELECT_BIT_IMAGE_MODE_8DOT_DOUBLE_DENSITY"
                : "SELECT_BIT_IMAGE_MODE_24DOT_DOUBLE_DENSITY");
        if (bytes == null) return null;

        byte[] bytesLF = Builder.build(modelName, "PRINT_AND_FEED");
        if (bytesLF == null) return null;

        // Each band takes 3 + 2 + bytesOfHeight * width + 3 bytes; width 576, height 50 and
        // dotHeight 24 give 3 bands of 1736 bytes, 5208 in all.
        byte[] bytesData = new byte[(3 + 2 + bytesOfHeight * bytesOfWidth + 3) * bytesLineFeed];
        byte[] mData = new byte[dotHeight];
        int index = 0;

        // One bit image band of dotHeight rows per pass
        for (int idxPage = 0; idxPage < heightOfImage; idxPage += dotHeight) {
            // Bit image command followed by the width (low, high)
            bytesData[index++] = bytes[0];
            bytesData[index++] = bytes[1];
            bytesData[index++] = bytes[2];
            bytesData[index++] = (byte) (widthOfImage % 256);
            bytesData[index++] = (byte) (widthOfImage / 256);

            for (int x = 0; x < widthOfImage; x++) {
                // Collect the dots of this column
                for (int u = 0; u < dotHeight; u++) {
                    if ((idxPage + u) < heightOfImage) {
                        mData[u] = getMonoDot(rgbaBytes[(x + (idxPage + u) * widthOfImage) * 4 + 0],
                                              rgbaBytes[(x + (idxPage + u) * widthOfImage) * 4 + 1],
                                              rgbaBytes[(x + (idxPage + u) * widthOfImage) * 4 + 2], level);
                    } else {
                        // Rows below the image bottom get no dot, padding the last band to full
                        // height.
                        mData[u] = 0;
                    }
                }

                for (int v=0; v < bytesOfHeight; v++) {
                    int vValue = 0;
                    if (mData[v * 8 + 0] == 1) vValue |= 0x80;
                    if (mData[v * 8 + 1] == 1) vValue |= 0x40;
                    if (mData[v * 8 + 2] == 1) vValue |= 0x20;
                    if (mData[v * 8 + 3] == 1) vValue |= 0x10;
                    if (mData[v * 8 + 4] == 1) vValue |= 0x08;
                    if (mData[v * 8 + 5] == 1) vValue |= 0x04;
                    if (mData[v * 8 + 6] == 1) vValue |= 0x02;
                    if (mData[v * 8 + 7] == 1) vValue |= 0x01;

                    bytesData[index++] = (byte) vValue;
                }
            }

            bytesData[index++] = bytesLF[0];
            bytesData[index++] = bytesLF[1];
            bytesData[index++] = (byte) dotHeight;
        }

        return bytesData;
    }

    /**
     * Packs the image as raster rows of bytesOfWidth bytes with the leftmost dot in the most
     * significant bit, optionally preceded by an 8-byte header of four Builder command bytes, the
     * width in bytes and the height in dots. A dot is set when any channel is below level percent
     * of 255, and level 0 sets every dot.
     */
    public static byte[] makeMonoGsvData(String modelName, byte[] rgbaBytes, int widthOfImage, int heightOfImage, int level, boolean wantHeader) {
        int bytesOfWidth = bytesOfWidth(widthOfImage);
        int bytesHeader = wantHeader ? 8 : 0;
        int index = 0;

        // Java zero-fills the array and each bit is written only once, so adding a dot's bit below
        // is the same as setting it.
        byte[] bytesData = new byte[bytesHeader + bytesOfWidth * heightOfImage];
        if(wantHeader) {
            byte[] hdr = Builder.build(modelName, "RASTER_BIT_IMAGE_NORMAL");

            // Raster command, then width in bytes and height in dots (low, high)
            bytesData[0] = hdr[0];
            bytesData[1] = hdr[1];
            bytesData[2] = hdr[2];
            bytesData[3] = hdr[3];
            bytesData[4] = (byte) (bytesOfWidth % 256);
            bytesData[5] = (byte) (bytesOfWidth / 256);
            bytesData[6] = (byte) (heightOfImage % 256);
            bytesData[7] = (byte) (heightOfImage / 256);

            index = 8;
        }

        for(int y = 0; y < heightOfImage; y++) {
            int bitIndex = 0;
            for(int x = 0; x < widthOfImage; x++) {
                int offsetPixel = (x + y * widthOfImage) * 4;
                int R = byteToInt(rgbaBytes[offsetPixel + 0]);
                int G = byteToInt(rgbaBytes[offsetPixel + 1]);
                int B = byteToInt(rgbaBytes[offsetPixel + 2]);

                // This test uses >= where getMonoDot uses >: at level 50 the threshold is 127, so
                // 127 on every channel is blank here but prints a dot in the column path.
                int value = (int)(level * 255.0 / 100.0);
                int dotValue = (level == 0) ? 1 : (R >= value && G >= value && B >= value) ? 0 : 1;

                // Set the dot's bit, most significant bit first
                bytesData[index] = (byte)(byteToInt(bytesData[index]) + (dotValue << (7 - (x % 8))));

                // bitIndex stays equal to x % 8, so index moves to the next byte after every 8
                // dots.
                if(bitIndex == 7) {
                    index++;
                    bitIndex = 0;
                } else {
                    bitIndex++;
                }
            }

            // A partial last byte still takes its slot, so every row is exactly bytesOfWidth
            // bytes; at width 10 the second byte uses bits 7 and 6 and the rest stay 0.
            if(bitIndex != 0) index++;
        }

        return bytesData;
    }

    @SuppressWarnings("unused")
    public static Bitmap makeMonoBitmap(Bitmap sourceBitmap) {
        Bitmap monoBitmap = Bitmap.createBitmap(sourceBitmap.getWidth(), sourceBitmap.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvasMonoBitmap = new Canvas(monoBitmap);
        ColorMatrix ma = new ColorMatrix();
        ma.setSaturation(0);

        Paint paintMonoBitmap = new Paint();
        paintMonoBitmap.setColorFilter(new ColorMatrixColorFilter(ma));
        canvasMonoBitmap.drawBitmap(sourceBitmap, 0, 0, paintMonoBitmap);

        return monoBitmap;
    }

    @SuppressWarnings("unused")
    public static byte[] bitmapToPrinterData(String modelName, Bitmap bitmap, int reqWidth, int level, int dotHeight, boolean ditherEntry) {
        boolean doAutoLevel = false;
        int depth = 2;
        // A level of 10000 or more requests auto-leveling with two-tone diffusion
        if (level >= 10000) {
            // For example 10050 turns on auto-leveling and two-level diffusion and leaves a
            // threshold of 50.
            doAutoLevel = true;
            depth = 1;
            level -= 10000;
        }

        // Level 0 becomes 1, so makeMonoGsvData's all-dots case for level 0 is never reached from
        // here.
        if (level == 0) level = 1;
        final int reqHeight = BitmapManager.getBitmapHeight(bitmap, reqWidth);

        byte[] bytesData;
        // With ditherEntry the image is scaled with filtering, turned to gray and diffused to 4
        // gray levels, or 2 with auto-leveling, before thresholding; without it the scaled color
        // pixels are thresholded directly.
        if(ditherEntry) {
            bytesData = bitmapToBytes(bitmap, reqWidth, reqHeight, true);
            convertToGray(bytesData, reqWidth, reqHeight, doAutoLevel);
            makeDiffusionImageData(bytesData, reqWidth, reqHeight, depth);
        } else {
            bytesData = bitmapToBytes(bitmap, reqWidth, reqHeight, false);
        }

        // 8 and 24 give column bands with their own commands and feeds, which can be null when
        // Builder lacks a command; 0 and any other value give raster rows without a header.
        switch (dotHeight) {
        case 8:
        case 24:
            bytesData = makeMonoImageData(modelName, bytesData, reqWidth, reqHeight, level, dotHeight);
            break;
        case 0:
        default:
            bytesData = makeMonoGsvData(modelName, bytesData, reqWidth, reqHeight, level, false);
            break;
        }

        return bytesData;
    }
}
