package com.android.psb.device.print.usb.KpPrinterServer4MINT;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.app.PendingIntent;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.util.Base64;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.Socket;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.zip.Deflater;

import standin.AppHost;
import standin.EscPosPrinter;
import standin.UsbPrinter;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PrinterServiceTest {
    private static final byte[] KICK_PIN_0 = { 0x1B, 'p', 0, 25, (byte) 250 };
    private static final byte[] KICK_PIN_1 = { 0x1B, 'p', 1, 25, (byte) 250 };

    private final Application app = RuntimeEnvironment.getApplication();
    private final AppHost host = new AppHost();
    private EscPosPrinter printer;

    @After
    public void close() {
        host.close();
    }

    /** Sends data to port 9100 as a print client does. */
    static void sendRaw(byte[] data) throws IOException {
        try (Socket socket = new Socket("127.0.0.1", 9100)) {
            socket.getOutputStream().write(data);
        }
    }

    /** The status and body of a request to port 8080, in a background thread so the host runs. */
    private String http(String method, String form) throws Exception {
        String[] answer = new String[1];
        Thread client = new Thread(() -> {
            try {
                HttpURLConnection connection = (HttpURLConnection) new URL("http://127.0.0.1:8080/").openConnection();
                connection.setRequestMethod(method);
                if (form != null) {
                    connection.setDoOutput(true);
                    connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                    try (OutputStream out = connection.getOutputStream()) {
                        out.write(form.getBytes(StandardCharsets.US_ASCII));
                    }
                }
                int status = connection.getResponseCode();
                InputStream body = status < 400 ? connection.getInputStream() : connection.getErrorStream();
                answer[0] = status + " " + new String(body.readAllBytes(), StandardCharsets.UTF_8);
            } catch (IOException e) {
                answer[0] = e.toString();
            }
        });
        client.start();
        host.runUntil(() -> !client.isAlive(), 30000);
        return answer[0];
    }

    private static String data(byte[] bytes) throws Exception {
        Deflater deflater = new Deflater(Deflater.DEFAULT_COMPRESSION, true);
        deflater.setInput(bytes);
        deflater.finish();
        byte[] buffer = new byte[bytes.length + 64];
        int length = deflater.deflate(buffer);
        return "data=" + URLEncoder.encode(Base64.encodeToString(Arrays.copyOf(buffer, length), Base64.NO_WRAP), "US-ASCII");
    }

    private static int indexOf(byte[] data, byte[] part, int from) {
        for (int i = from; i <= data.length - part.length; i++) {
            if (Arrays.equals(Arrays.copyOfRange(data, i, i + part.length), part)) {
                return i;
            }
        }
        return -1;
    }

    private boolean paperHas(byte[] part) {
        return indexOf(printer.paper(), part, 0) >= 0;
    }

    private void startConnected() {
        printer = UsbPrinter.attach(app, true, null);
        host.launch();
        // this service's printer is connected once its status checks reach the printer
        assertTrue(host.runUntil(() -> host.screen().contains("Printer connected successfully")
                && printer.paper().length > 0, 15000));
    }

    @Test
    public void serviceOpensPortsFindsAndConnectsPrinter() throws Exception {
        startConnected();
        new Socket("127.0.0.1", 9100).close();
        new Socket("127.0.0.1", 8080).close();
        assertTrue(host.screen().contains("Searching for printer..."));
        assertEquals("Service Status: On", host.text(R.id.service_status_text));
    }

    @Test
    public void rawPrintReachesPrinterAsSent() throws Exception {
        startConnected();
        byte[] receipt = "\u001b@Receipt line one\nTotal 12.50\n\u001dV\u0001".getBytes(StandardCharsets.US_ASCII);
        sendRaw(receipt);
        assertTrue(host.runUntil(() -> paperHas(receipt), 10000));
    }

    @Test
    public void pngPrintsAsRasterInChunksThenFeedsAndCuts() throws Exception {
        // 1024 x 2048, black where x < 512 and y < 512: scaled to 512 x 1024, black where both < 256
        Bitmap picture = Bitmap.createBitmap(1024, 2048, Bitmap.Config.ARGB_8888);
        picture.eraseColor(Color.WHITE);
        Paint black = new Paint();
        black.setColor(Color.BLACK);
        new Canvas(picture).drawRect(0, 0, 512, 512, black);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        picture.compress(Bitmap.CompressFormat.PNG, 100, png);

        startConnected();
        sendRaw(png.toByteArray());
        byte[] end = { 0x0A, 0x0A, 0x0A, 0x0A, 0x1D, 'V', 1 };
        assertTrue(host.runUntil(() -> paperHas(end), 20000));

        byte[] paper = printer.paper();
        byte[] raster = { 0x1D, 'v', '0', 0 };
        int first = indexOf(paper, raster, 0);
        int second = indexOf(paper, raster, first + 8 + 64 * 512);
        for (int chunk : new int[] { first, second }) {
            assertArrayEquals(new byte[] { 64, 0, 0, 2 }, Arrays.copyOfRange(paper, chunk + 4, chunk + 8));
        }
        byte[] row = new byte[64];
        Arrays.fill(row, 0, 32, (byte) 0xFF);
        assertArrayEquals(row, Arrays.copyOfRange(paper, first + 8, first + 8 + 64));
        assertArrayEquals(row, Arrays.copyOfRange(paper, first + 8 + 64 * 200, first + 8 + 64 * 201));
        assertArrayEquals(new byte[64], Arrays.copyOfRange(paper, first + 8 + 64 * 300, first + 8 + 64 * 301));
        assertArrayEquals(new byte[64], Arrays.copyOfRange(paper, second + 8, second + 8 + 64));
        assertEquals(second + 8 + 64 * 512, indexOf(paper, end, second));
    }

    @Test
    public void kdCommandsKickBothDrawersAndOtherShortDataDoesNot() throws Exception {
        startConnected();
        String[] kd = { "KD", "$ajob=KD", "\u001bp\u0000\u0019\u00fa\u001bp\u0001\u0019\u00fa" };
        for (String command : kd) {
            printer.clearPaper();
            sendRaw(command.getBytes(StandardCharsets.ISO_8859_1));
            assertTrue(command, host.runUntil(() -> paperHas(KICK_PIN_0) && paperHas(KICK_PIN_1), 10000));
        }
        printer.clearPaper();
        sendRaw("AB".getBytes());
        assertTrue(host.runUntil(() -> paperHas(new byte[] { 0x1B, '@' }), 10000));
        host.runFor(500);
        assertTrue(!paperHas(KICK_PIN_0) && !paperHas("AB".getBytes()));
    }

    @Test
    public void httpPrintsDecodedDataWorksDrawerAndAnswersErrors() throws Exception {
        startConnected();
        byte[] text = "HTTP receipt line\n".getBytes();
        assertEquals("200 Print job completed successfully", http("POST", "p=png&" + data(text)));
        assertTrue(host.runUntil(() -> paperHas(text), 10000));

        assertEquals("200 Command executed successfully", http("POST", data("KD".getBytes())));
        assertTrue(host.runUntil(() -> paperHas(KICK_PIN_0) && paperHas(KICK_PIN_1), 10000));

        Bitmap picture = Bitmap.createBitmap(16, 4, Bitmap.Config.ARGB_8888);
        picture.eraseColor(Color.BLACK);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        picture.compress(Bitmap.CompressFormat.PNG, 100, png);
        assertEquals("200 Print job completed successfully", http("POST", data(png.toByteArray())));
        assertTrue(paperHas(new byte[] { 0x1D, 'v', '0', 0, 2, 0, 4, 0, (byte) 0xFF, (byte) 0xFF }));

        assertEquals("400 No data received", http("POST", "p=png"));
        assertTrue(http("POST", "data=AAAA").startsWith("400 Failed to process request data"));
        assertEquals("400 Invalid request format", http("POST", data("not a picture or command".getBytes())));
    }

    @Test
    public void printWithoutUsbDeviceOrPrinterFails() throws Exception {
        host.launch();
        assertTrue(host.runUntil(() -> host.screen().contains("Service started successfully"), 5000));
        sendRaw("a receipt nobody prints\n".getBytes());
        assertTrue(host.runUntil(() -> host.screen().contains("Print failed: No USB devices detected"), 5000));
        assertEquals("Print failed: No USB devices detected", ShadowToast.getTextOfLatestToast());
        assertTrue(http("POST", data("KD".getBytes())).startsWith("503 Failed to connect to printer"));

        // a USB device that is no printer: the service finds nothing to connect to
        UsbDevice disk = new UsbDevice.Builder("/dev/bus/usb/001/003", 1, 2, 8, 6, 80, "disk", "disk", "1.0",
                new UsbConfiguration[0], "1", false, false, false, false, false)
                .build(new IUsbSerialReader.Stub() {
                    @Override
                    public String getSerial(String packageName) {
                        return "1";
                    }
                });
        shadowOf(app.getSystemService(android.hardware.usb.UsbManager.class)).addOrUpdateUsbDevice(disk, true);
        sendRaw("a receipt nobody prints\n".getBytes());
        assertTrue(host.runUntil(() -> host.screen().contains("Print failed: Could not connect to printer"), 15000));
        assertEquals("Print failed: Could not connect to printer", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void grantedUsbPermissionConnectsPrinter() throws Exception {
        UsbPrinter.attach(app, false, null);
        host.launch();
        assertTrue(host.runUntil(() -> host.screen().contains("Printer connected successfully"), 15000));

        // the user grants the service's request: the system fills the answer into its intent
        shadowOf(app.getSystemService(UsbManager.class)).addOrUpdateUsbDevice(UsbPrinter.device(), true);
        PendingIntent request = PendingIntent.getBroadcast(app, 0, new Intent("com.android.psb.device.print.usb.USB_PERMISSION")
                .setPackage(app.getPackageName()), PendingIntent.FLAG_MUTABLE | PendingIntent.FLAG_NO_CREATE);
        int from = host.screen().size();
        request.send(app, 0, new Intent().putExtra(UsbManager.EXTRA_DEVICE, UsbPrinter.device())
                .putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, true));
        // the grant starts a new search, which connects again
        assertTrue(host.runUntil(() -> host.shownSince(from, "Searching for printer..."), 5000));
        assertTrue(host.runUntil(() -> host.shownSince(from, "Printer connected successfully"), 20000));
    }

    @Test
    public void statusIsCheckedEveryTwoSecondsAndMissingPrinterIsReconnected() throws Exception {
        host.launch();
        assertTrue(host.runUntil(() -> host.screen().contains("Failed to find printer"), 40000));

        printer = UsbPrinter.attach(app, true, null);
        // the check reconnects a missing printer once 15 minutes have passed since the last try
        ReflectionHelpers.setField(host.service(), "lastReconnectAttempt", System.currentTimeMillis() - 15 * 60 * 1000);
        int from = host.screen().size();
        assertTrue(host.runUntil(() -> host.shownSince(from, "Printer connected successfully"), 20000));

        printer.clearPaper();
        host.runFor(4500);
        int checks = new String(printer.paper(), StandardCharsets.ISO_8859_1).split("\u0010\u0004\u0001", -1).length - 1;
        assertTrue(checks + " status checks", checks >= 2 && checks <= 3);
    }
}
