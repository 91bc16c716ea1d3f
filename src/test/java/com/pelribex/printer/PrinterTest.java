package com.pelribex.printer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Message;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;
import java.util.Locale;

import standin.AppHost;
import standin.EscPosPrinter;
import standin.UsbPrinter;

@RunWith(RobolectricTestRunner.class)
public class PrinterTest {
    private static final byte ESC = 0x1B;
    private static final byte GS = 0x1D;

    private final Application app = RuntimeEnvironment.getApplication();
    private final AppHost looper = new AppHost();
    private final Messages messages = new Messages();
    private EscPosPrinter usb;
    private Printer printer;

    @Before
    public void connect() {
        usb = UsbPrinter.attach(app, true, null);
        PrinterManager manager = new PrinterManager(app, messages, null);
        manager.findPrinters(4);
        printer = manager.connectDevice(manager.getDeviceList().values().iterator().next());
        assertTrue(looper.runUntil(() -> messages.has(2), 5000));
        messages.got.clear();
    }

    private static byte[] bytes(Object... parts) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (Object part : parts) {
            if (part instanceof String) {
                out.writeBytes(((String) part).getBytes());
            } else if (part instanceof byte[]) {
                out.writeBytes((byte[]) part);
            } else if (part instanceof Character) {
                out.write((Character) part);
            } else {
                out.write(((Number) part).intValue());
            }
        }
        return out.toByteArray();
    }

    /** Whether the printer received exactly these bytes since the paper was last cleared. */
    private boolean printed(byte[] expected) {
        boolean same = looper.runUntil(() -> Arrays.equals(expected, usb.paper()), 3000);
        usb.clearPaper();
        return same;
    }

    private Message reply(int arg1) {
        looper.runUntil(() -> messages.first(16, arg1) != null, 3000);
        return messages.first(16, arg1);
    }

    private Bitmap halfBlack(int width, int height) {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.WHITE);
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width / 2; x++) {
                bitmap.setPixel(x, y, Color.BLACK);
            }
        }
        return bitmap;
    }

    @Test
    public void textCarriesItsAttributesInTheCodePagesCharset() {
        assertEquals(0, printer.printText("Hi é", 1, 0x01 | 0x04 | 0x10 | 0x20, 0x11, Locale.US));
        assertTrue(printed(bytes(ESC, 'a', 1, ESC, 'M', 1, ESC, '-', 1, ESC, 'E', 1, GS, 'B', 1, GS, '!', 0x11,
                "Hi ", 0x82, 0)));
        assertEquals(0, printer.printText("abc", 0, 0x40 | 0x08, 0));
        assertTrue(printed(bytes(ESC, 'a', 0, ESC, 'M', 0, ESC, '-', 2, ESC, 'E', 0, GS, 'B', 0, GS, '!', 0, "cba", 0)));
        assertEquals(3, printer.printText("", 0, 0, 0));
    }

    @Test
    public void codePageChoosesCharsetAndSelectCommand() {
        assertArrayEquals(new byte[] { (byte) 0xC7, (byte) 0xD1 }, CodePageManager.getBytes("한", Locale.US, 124));
        assertArrayEquals(new byte[] { (byte) 0xE9 }, CodePageManager.getBytes("é", Locale.KOREA, 16));
        assertArrayEquals(new byte[] { (byte) 0x82, (byte) 0xA0 }, CodePageManager.getBytes("あ", Locale.JAPAN, 99));
        assertArrayEquals(new byte[] { (byte) 0xE9 }, CodePageManager.getBytes("é", Locale.US, 99));
        assertArrayEquals(bytes(ESC, 't', 126, 0x1C, '&'), CodePageManager.getCodePageCommand("A11", 126, true));
        assertArrayEquals(bytes(ESC, 't', 16, 0x1C, '.'), CodePageManager.getCodePageCommand("A11", 16, true));
        assertArrayEquals(bytes(ESC, 't', 16), CodePageManager.getCodePageCommand("A11", 16, false));
    }

    @Test
    public void barcodesQrAndPdf417ReportInvalidArgumentsAndOverflow() {
        assertEquals(0, printer.print1dBarCode("12345", 73, 1, 3, 80, 2));
        assertTrue(printed(bytes(ESC, 'a', 1, GS, 'H', 2, GS, 'h', 80, GS, 'w', 3, GS, 'k', 73, 5, "12345")));
        assertEquals(0, printer.print1dBarCode("12345", 4, 0, 2, 50, 0));
        assertTrue(printed(bytes(ESC, 'a', 0, GS, 'H', 0, GS, 'h', 50, GS, 'w', 2, GS, 'k', 4, "12345", 0)));

        byte[] qrHead = bytes(GS, "(k", 4, 0, "1A", 50, 0, GS, "(k", 3, 0, "1C", 4, GS, "(k", 3, 0, "1E");
        byte[] qrPrint = bytes(GS, "(k", 3, 0, "1Q0");
        assertEquals(0, printer.printQrCode("abc", 1, 50, 4));
        assertTrue(printed(bytes(ESC, 'a', 1, qrHead, 0x30, GS, "(k", 6, 0, "1P0", "abc", qrPrint)));
        assertEquals(0, printer.printQrCode("abc", 1, 50, 4, 0x33));
        assertTrue(printed(bytes(ESC, 'a', 1, qrHead, 0x33, GS, "(k", 6, 0, "1P0", "abc", qrPrint)));
        assertNull(messages.first(128, -2));

        // version 1 at level H holds 7 bytes: the code is sent, and the overflow reported
        assertEquals(0, printer.printQrCode("12345678", 0, 50, 4, 0x33, 1));
        assertTrue(looper.runUntil(() -> messages.has(128), 3000));
        assertTrue(printed(bytes(ESC, 'a', 0, qrHead, 0x33, GS, "(k", 11, 0, "1P0", "12345678", qrPrint)));

        assertEquals(0, printer.printPdf417("pdf", 2, 3, 4));
        assertTrue(printed(bytes(ESC, 'a', 2, GS, "(k", 3, 0, "0C", 3, GS, "(k", 3, 0, "0D", 4,
                GS, "(k", 6, 0, "0P0", "pdf", GS, "(k", 3, 0, "0Q0")));

        messages.got.clear();
        assertEquals(3, printer.print1dBarCode("12345", 99, 0, 3, 80, 2));
        assertEquals(3, printer.printQrCode("abc", 0, 50, 17));
        assertEquals(3, printer.printPdf417("pdf", 0, 1, 4));
        looper.runFor(100);
        assertEquals(3, messages.got.stream().filter(msg -> msg.what == 128).count());
        assertTrue(printed(new byte[0]));
    }

    @Test
    public void bitmapsPrintAsRasterInEveryForm() throws Exception {
        Bitmap bitmap = halfBlack(16, 2);
        byte[] raster = bytes(GS, 'v', '0', 0, 2, 0, 2, 0, 0xFF, 0, 0xFF, 0);
        assertEquals(0, printer.printBitmap(bitmap, 0, 0, 50));
        assertTrue(printed(bytes(ESC, 'a', 0, raster)));
        assertEquals(0, printer.printBitmap(bitmap, 1, 0, 50, true));
        assertTrue(printed(bytes(ESC, 'a', 1, raster)));

        File png = new File(app.getCacheDir(), "half.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        assertEquals(0, printer.printBitmap(png.getPath(), 2, 0, 50));
        assertTrue(printed(bytes(ESC, 'a', 2, raster)));
        assertEquals(0, printer.printBitmap(png.getPath(), 2, 0, 50, true));
        assertTrue(printed(bytes(ESC, 'a', 2, raster)));

        // -1 is the printer's width: 576 dots, 72 bytes a row, and the height scaled with it
        assertEquals(0, printer.printBitmap(bitmap, 0, -1, 50));
        assertTrue(looper.runUntil(() -> usb.paper().length == 3 + 8 + 72 * 72, 3000));
        assertArrayEquals(bytes(GS, 'v', '0', 0, 72, 0, 72, 0), Arrays.copyOfRange(usb.paper(), 3, 11));
        usb.clearPaper();

        assertEquals(0, printer.printBitmap(new byte[] { 1, 2, 3, 4 }, 1, 16, 2));
        assertTrue(printed(bytes(ESC, 'a', 1, GS, 'v', '0', 0, 2, 0, 2, 0, 1, 2, 3, 4)));
        assertEquals(1, printer.printBitmap(new byte[196481], 1, 16, 2));
        assertTrue(looper.runUntil(() -> messages.has(130), 3000));

        assertEquals(0, printer.printBitmap(bitmap, 0));
        assertTrue(printed(bytes(ESC, 'a', 0, raster)));
        assertEquals(3, printer.printBitmap((Bitmap) null, 0, 0, 50));
    }

    @Test
    public void nvImagesAreUploadedListedPrintedAndRemoved() {
        Bitmap bitmap = halfBlack(16, 2);
        assertEquals(0, printer.uploadNVImage(bitmap, 16, 50, false, 42));
        assertTrue(printed(bytes(GS, "(L", 15, 0, "0C0", "42", 1, 16, 0, 2, 0, '1', 0xFF, 0, 0xFF, 0)));
        printer.uploadNVImage(bitmap, 16, 50, false, 7);

        printer.getNVImageKeyCodes();
        assertArrayEquals(new int[] { 7, 42 }, (int[]) reply(18).obj);
        printer.printNVImage(42);
        printer.removeNVImage(7);
        assertTrue(looper.runUntil(() -> new String(usb.paper()).contains("0E42\u0001\u0001"), 3000));
        messages.got.clear();
        printer.getNVImageKeyCodes();
        assertArrayEquals(new int[] { 42 }, (int[]) reply(18).obj);

        usb.clearPaper();
        printer.removeAllNVImage();
        assertTrue(printed(bytes(GS, "(L", 5, 0, "0ACLR")));
        assertEquals(3, printer.uploadNVImage((Bitmap) null, 16, 50, false, 1));
    }

    @Test
    public void controlCommands() {
        printer.initialize();
        printer.lineFeed(3);
        printer.cutPaper();
        printer.cutPaper(5);
        printer.cutPaper(300);
        printer.kickOutDrawer(1);
        printer.executeDirectIO(bytes("raw", 0x0A));
        printer.printSelfTest();
        assertTrue(printed(bytes(ESC, '@', 0x0A, 0x0A, 0x0A, GS, 'V', 1, GS, 'V', 'B', 5, GS, 'V', 'B', 0,
                ESC, 'p', 1, 25, 250, "raw", 0x0A, GS, "(A", 2, 0, 0, 2)));
        assertEquals(3, printer.executeDirectIO(new byte[0]));
        assertEquals(2, printer.updateFirmware("/sdcard/firmware.bin"));

        assertEquals(0, printer.setAutoStatusBack(true));
        assertTrue(printer.getAutoStatusBack());
        assertTrue(reply(7) != null);
        printer.setAutoStatusBack(false);
        assertTrue(printed(bytes(GS, 'a', 0xFF, GS, 'a', 0)));
    }

    @Test
    public void singleByteFontRunsTheSettingSequenceThenAsksTheCodePage() {
        byte[] memorySwitch3 = bytes(GS, "(E", 10, 0, 3, 1, "22222222");
        assertEquals(0, printer.setSingleByteFont(16));
        assertEquals("016", reply(8).obj);
        assertTrue(printed(bytes(GS, "(E", 3, 0, 1, "IN", memorySwitch3, 0x1C, '&', memorySwitch3,
                ESC, 't', 16, 0x1C, '.', ESC, '=', 1, GS, "(E", 4, 0, 2, "OUT", GS, 'I', 0x45)));
    }

    @Test
    public void repliesReachTheCallersHandler() {
        printer.getStatus();
        Message status = reply(3);
        assertEquals(0x12, status.arg2);
        printer.getOfflineStatus();
        assertEquals(0x12, reply(4).arg2);
        printer.getPaperSensorStatus();
        assertEquals(0x12, reply(5).arg2);
        printer.getPrinterId(0x42);
        assertEquals("PELRIBEX", reply(6).obj);
        assertEquals("PELRIBEX", messages.first(16, 6).getData().getString("PRINTER.ID"));
        printer.getCodePage();
        assertEquals("000", reply(8).obj);
        printer.executeDirectIO(bytes(GS, 'I', 0x43));
        assertArrayEquals("_PELRIBEX A11\0".getBytes(), (byte[]) reply(9).obj);

        usb.reply((byte) 0x18, (byte) 0, (byte) 0, (byte) 0);
        assertEquals(0x08, reply(7).arg2);
        assertEquals(UsbPrinter.DEVICE_NAME, messages.first(16, 7).getData().getString("PRINTER.DEVICE.NAME"));
    }
}
