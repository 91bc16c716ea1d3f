/*
 * Unit checks for the com.pelribex.util helpers and NetworkStatus: the band layout of
 * RunLengthEncoding, an Encryptor round trip, StrUtil copying, searching, hex output and asset
 * reading, FileLog appending, and NetworkStatus defaults. HEADER opens each encoded band, and
 * FOOTER (the header followed by 0xFF) closes it.
 */
package com.pelribex.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.net.ConnectivityManager;
import android.os.Environment;

import com.pelribex.printer.connectivity.NetworkStatus;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class UtilTest {
    private static final byte[] HEADER = { 0x08, 0x43, 0x52 };
    private static final byte[] FOOTER = { 0x08, 0x43, 0x52, (byte) 0xFF };

    @Test
    public void runLengthEncodingPacksRunsInBandsOf600ThenOf300Rows() {
        byte[] data = { (byte) 0xFF, (byte) 0xFF, 0, 0, 0x5A, 0, (byte) 0xFF, 0x11 };
        // The band header is followed by width 16 and height 4, each as two little-endian bytes.
        // In the data, 0x00 and 0xFF bytes become value-count pairs (FF 2, 00 2, 00 1, FF 1),
        // while 0x5A and 0x11 are copied as they are.
        byte[] expected = { 0x08, 0x43, 0x52, 16, 0, 4, 0, (byte) 0xFF, 2, 0, 2, 0x5A, 0, 1, (byte) 0xFF, 1, 0x11,
                0x08, 0x43, 0x52, (byte) 0xFF };
        assertArrayEquals(expected, RunLengthEncoding.encode(data, 16, 4));

        byte[] band = RunLengthEncoding.encode(new byte[1000], 8, 1000);
        // 1000 blank rows: 600, 300, then 100, each a header, runs of at most 255, and a footer
        assertArrayEquals(new byte[] { 8, 0, 88, 2 }, Arrays.copyOfRange(band, 3, 7));
        // The second band starts after the first band's 7-byte head, its 6 run bytes and its
        // 4-byte footer.
        int second = 7 + 6 + 4;
        assertArrayEquals(HEADER, Arrays.copyOfRange(band, second, second + 3));
        assertArrayEquals(new byte[] { 8, 0, 44, 1 }, Arrays.copyOfRange(band, second + 3, second + 7));
        assertArrayEquals(FOOTER, Arrays.copyOfRange(band, band.length - 4, band.length));
        // The 300 rows of the second band need runs of 255 and 45, and the final 100 rows need one
        // run. Three 7-byte heads, 6 pairs and three footers make 45 bytes.
        assertEquals(3 * 7 + (3 + 2 + 1) * 2 + 3 * 4, band.length);

        // 3000 full-width rows of 0x00, 0x55 in turn: 9 bands, and three bytes for each pair
        byte[] mixed = new byte[72 * 3000];
        for (int i = 1; i < mixed.length; i += 2) {
            mixed[i] = 0x55;
        }
        // At 576 dots a row is 72 bytes, and 3000 rows split into 600 plus eight bands of 300.
        // Each 00 55 pair encodes as 00 1 55, which is three bytes.
        assertEquals(9 * 7 + mixed.length / 2 * 3 + 9 * 4, RunLengthEncoding.encode(mixed, 576, 3000).length);
    }

    @Test
    public void encryptorRoundTrip() {
        byte[] plain = "double-byte font data".getBytes();
        byte[] secret = Encryptor.encrypt(plain);
        // Only the first plain-length bytes are compared, so the ciphertext may be longer than the
        // plaintext.
        assertFalse(Arrays.equals(plain, Arrays.copyOf(secret, plain.length)));
        assertArrayEquals(plain, Encryptor.decrypt(secret));
    }

    @Test
    public void strUtilCopiesSearchesAndReadsAssets() {
        byte[] data = { 1, 2, 3, 4, 5 };
        // The end index is exclusive; reversed bounds throw IllegalArgumentException, and a start
        // past the end throws ArrayIndexOutOfBoundsException.
        assertArrayEquals(new byte[] { 2, 3 }, StrUtil.copyOfRange(data, 1, 3));
        assertThrows(IllegalArgumentException.class, () -> StrUtil.copyOfRange(data, 3, 1));
        assertThrows(ArrayIndexOutOfBoundsException.class, () -> StrUtil.copyOfRange(data, 6, 7));
        // linearSearch gives the index of the first full match, and -1 when there is no match or
        // the pattern is longer than the data.
        assertEquals(2, StrUtil.linearSearch(data, new byte[] { 3, 4 }));
        assertEquals(-1, StrUtil.linearSearch(data, new byte[] { 4, 3 }));
        assertEquals(-1, StrUtil.linearSearch(new byte[] { 1 }, new byte[] { 1, 2 }));
        assertEquals("01 02 03 04 05", StrUtil.toHexString(data));
        // The two-argument form takes an offset and a length: offset 2 and length 2 cover the
        // bytes 3 and 4.
        assertEquals("03 04", StrUtil.toHexString(data, 2, 2));
        assertNull(StrUtil.getBinary(RuntimeEnvironment.getApplication(), "nec/ks5601.bin"));
    }

    @Test
    public void fileLogAppendsLinesToExternalStorage() throws Exception {
        // FileLog writes only to mounted external storage, so both the storage state and the
        // directory are set up before the first call.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Environment.getExternalStorageDirectory().mkdirs();
        // println returns the length of the message written ("first" is 5 and "second" is 6), and
        // -1 for an empty message, which adds no line.
        assertEquals(5, FileLog.println("Tag", "first"));
        assertEquals(6, FileLog.println("Tag", "second"));
        assertEquals(-1, FileLog.println("Tag", ""));
        String log = new String(Files.readAllBytes(new File(Environment.getExternalStorageDirectory(), "PrinterLog.txt").toPath()));
        // Each line is appended as a prefix, ": Tag(", digits, "): " and the message, and the file
        // keeps only the two non-empty messages.
        assertTrue(log, log.matches("(?s).*: Tag\\(\\d+\\): first\n.*: Tag\\(\\d+\\): second\n"));
    }

    @Test
    public void networkStatusFallsBackWithoutInfo() {
        // With null info the status reports disconnected and the DISCONNECTED type, and
        // getTypeString still maps TYPE_WIFI to "WIFI" but gives null for DISCONNECTED.
        NetworkStatus none = new NetworkStatus(null);
        assertFalse(none.isConnected());
        assertEquals(NetworkStatus.DISCONNECTED, none.getConnectedType());
        assertEquals("WIFI", none.getTypeString(ConnectivityManager.TYPE_WIFI));
        assertNull(none.getTypeString(NetworkStatus.DISCONNECTED));
        ConnectivityManager manager = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
        // Robolectric's default active network is connected, so real info makes isConnected true.
        assertTrue(new NetworkStatus(manager.getActiveNetworkInfo()).isConnected());
    }
}
