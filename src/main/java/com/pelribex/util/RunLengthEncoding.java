/*
 * Compresses a bitmap stored as rows of ceil(w / 8) bytes into a series of bands. encode cuts the
 * rows into bands of up to 600 rows for the first band and up to 300 for later ones. For each band
 * it writes RLE_COMMAND1, then the width in pixels and the band height as little-endian 16-bit
 * values, then the bytes from compress, then RLE_COMMAND3. compress turns runs of 0x00 or 0xFF
 * into the value followed by a count from getCodeCount, and copies any other byte as it is.
 */
package com.pelribex.util;

import java.nio.ByteBuffer;
import java.util.Arrays;

public class RunLengthEncoding {
	private static byte[] RLE_COMMAND1 = new byte[] { 0x08, 0x43, 0x52 };
	private static byte[] RLE_COMMAND3 = new byte[] { 0x08, 0x43, 0x52, (byte) 0xFF };
	private static int HEIGHT_OFFSET = 600;
	private static int CAPACITY = 1024 * 256;
	
	public static byte[] encode(byte[] data, int w, int h) {
		ByteBuffer out = ByteBuffer.allocate(Math.max(CAPACITY, data.length * 2));
		
		int bytesOfWidth = 0;
		// For w = 100 each row takes 13 bytes, and the header then states a width of 104 pixels
		// (0x68, 0x00).
		if (w % 8 == 0) {
			bytesOfWidth = w / 8;
		} else {
			bytesOfWidth = w / 8 + 1;
		}
		
		int start = 0;
		int end = 0;
		int height = HEIGHT_OFFSET;
		boolean isFirst = true;
		
		int rowsLeft = h;
		while (rowsLeft > 0) {
			// For h = 1000 the bands are 600, 300 and 100 rows; h = 600 goes straight to the else
			// branch as a single band.
			if (rowsLeft > height) {
				out.put(RLE_COMMAND1);
				out.put((byte)(bytesOfWidth * 8 % 256));
				out.put((byte)(bytesOfWidth * 8 / 256));
				out.put((byte)(height % 256));
				out.put((byte)(height / 256));
				end = end + (bytesOfWidth * height);
				// end is the absolute index where this band stops, so no run reaches into the next
				// band, and compress returns exactly the band's byte count.
				start = start + compress(data, out, bytesOfWidth * height, start, end);
				out.put(RLE_COMMAND3);
				rowsLeft = rowsLeft - height;
				if (isFirst) {
					isFirst = false;
					height = 300;
				}
			} else {
				out.put(RLE_COMMAND1);
				out.put((byte)(bytesOfWidth * 8 % 256));
				out.put((byte)(bytesOfWidth * 8 / 256));
				out.put((byte)(rowsLeft % 256));
				out.put((byte)(rowsLeft / 256));
				end = end + (bytesOfWidth * rowsLeft);
				start = start + compress(data, out, bytesOfWidth * rowsLeft, start, end);
				out.put(RLE_COMMAND3);
				rowsLeft = 0;
			}
		}
		
		byte[] newData = Arrays.copyOfRange(out.array(), 0, out.position());
		return newData;
	}
	
	private static int compress(byte[] src, ByteBuffer dst, int length, int arrayOffset, int arrayLength) {
		int i = 0;
		
		for (; i < length; i++) {
			if (src[i + arrayOffset] == 0x00) {
				int count = getCodeCount(src, (byte)0x00, i + arrayOffset, arrayLength);
				dst.put((byte)0x00);
				dst.put((byte)count);
				// Minus one because the loop adds one.
				i = i + count - 1;
			} else if ((src[i + arrayOffset] & 0xFF) == 0xFF) {
				int count = getCodeCount(src, (byte)0xFF, i + arrayOffset, arrayLength);
				dst.put((byte)0xFF);
				dst.put((byte)count);
				i = i + count - 1;
			} else {
				dst.put(src[i + arrayOffset]);
			}
		}
		
		return i;
	}
	
	private static int getCodeCount(byte[] data, byte value, int index, int length) {
		int count = 0;
		
		for (int i = index; i < length; i++) {
			if (value == data[i]) {
				count++;
				// Capped at 255 so the count fits in the single byte compress writes.
				if (count == 255) {
					break;
				}
			} else {
				break;
			}
		}
		
		return count;
	}
}
