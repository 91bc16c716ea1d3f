/*
 * Runs PrinterManager end to end on each simulated transport: search, device list, connection,
 * printing a line and disconnection. findPrinters takes 4 in the USB test, 8 for serial, 1 for
 * Bluetooth and 2 for network, and startDiscovery takes the same values. whats records the what of
 * every message in arrival order, so each test can check the exact sequence a search produced.
 * connectAndPrint is shared by the transports and requires exactly one listed device. Its last
 * step removes each printer before connecting to the remembered device again, and that second
 * connectDevice call must return null.
 */
package com.pelribex.printer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.stream.Collectors;

import standin.AppHost;
import standin.BluetoothPrinter;
import standin.EscPosPrinter;
import standin.NetworkPrinter;
import standin.SerialPrinter;
import standin.UsbPrinter;

@RunWith(RobolectricTestRunner.class)
public class PrinterManagerTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final AppHost looper = new AppHost();
    private final Messages messages = new Messages();
    private final PrinterManager manager = new PrinterManager(app, messages, null);

    private List<Integer> whats() {
        return messages.got.stream().map(msg -> msg.what).collect(Collectors.toList());
    }

    /** Connects the only device found, prints a line on it and disconnects. */
    private PrinterDevice connectAndPrint(EscPosPrinter printer, String line) {
        HashMap<String, PrinterDevice> devices = manager.getDeviceList();
        assertEquals(1, devices.size());
        PrinterDevice device = devices.values().iterator().next();
        // connectDevice returns a Printer at once, but the link is usable only after the what-2
        // message, hence the wait before printText.
        Printer connected = manager.connectDevice(device);
        assertNotNull(connected);
        assertTrue(looper.runUntil(() -> messages.has(2), 5000));
        assertEquals(0, connected.printText(line, 0, 0, 0));
        // printText returning 0 only means the text was accepted; the bytes reach the paper later,
        // so the test polls for them.
        assertTrue(looper.runUntil(() -> new String(printer.paper()).contains(line), 5000));
        connected.disconnect();
        assertTrue(looper.runUntil(() -> messages.has(5), 5000));
        return device;
    }

    @Test
    public void usbPrinterIsFoundConnectedAndRefusedOnceGone() {
        EscPosPrinter printer = UsbPrinter.attach(app, true, null);
        assertEquals(0, manager.findPrinters(4));
        looper.runFor(100);
        // A USB search posts 62, then the device report 65, then 79, and nothing else.
        assertEquals(Arrays.asList(62, 65, 79), whats());
        // The transport value passed to findPrinters is echoed as arg2 of the device report.
        assertEquals(4, messages.first(65, -1).arg2);

        PrinterDevice device = connectAndPrint(printer, "over USB");
        assertEquals("PELRIBEX A11", device.getModel());
        assertEquals("A11", device.getModelSimpleName());
        // The product ID is the decimal string of the USB product id: 0x5678 gives "22136".
        assertEquals(Integer.toString(0x5678), device.getProductID());

        UsbPrinter.detach(app);
        assertNull(manager.connectDevice(device));
    }

    @Test
    public void serialPrinterIsFoundOnlyOnFilteredPorts() throws Exception {
        try (SerialPrinter serial = SerialPrinter.start()) {
            manager.findPrinters(8);
            looper.runFor(100);
            // Without setSerialPorts no port is probed: only 62 and 79 arrive, and getDeviceList
            // returns null rather than an empty map.
            assertEquals(Arrays.asList(62, 79), whats());
            assertNull(manager.getDeviceList());

            manager.setSerialPorts(new String[] { serial.port });
            manager.startDiscovery(8);
            // Once the ports are limited to the printer's own, a fresh startDiscovery finds it;
            // the wait is 10000 because serial probing is slower.
            assertTrue(looper.runUntil(() -> messages.has(67), 10000));
            PrinterDevice device = connectAndPrint(serial.printer, "over the serial port");
            assertEquals("PELRIBEX", device.getManufacturer());
            assertEquals("A7", device.getModelSimpleName());
        }
    }

    @Test
    public void bondedBluetoothPrintersAreFoundByName() {
        // Of the three bonded devices, only the one named "A6-printer" is listed, since
        // connectAndPrint requires exactly one device; the headset and the unnamed device are
        // skipped.
        EscPosPrinter printer = BluetoothPrinter.bond("74:F0:7D:00:00:01", "A6-printer", "11:22:33:44:55:66", "Headset",
                "11:22:33:44:55:77", null);
        manager.findPrinters(1);
        looper.runFor(100);
        assertEquals(Arrays.asList(62, 68, 79), whats());
        PrinterDevice device = connectAndPrint(printer, "over Bluetooth");
        assertEquals("74:F0:7D:00:00:01", device.getDeviceName());
        assertEquals("A6", device.getModelSimpleName());

        BluetoothPrinter.bond();
        // After bond is called with no pairs, connecting to the earlier device returns null.
        assertNull(manager.connectDevice(device));
    }

    @Test
    public void networkPrinterIsFoundByBroadcastOrAddedByAddress() throws Exception {
        try (NetworkPrinter network = NetworkPrinter.start()) {
            // A 500 timeout keeps the broadcast wait short, and connectAndPrint waits for the
            // result.
            manager.setNetworkDiscoveryTimeout(500);
            manager.findPrinters(2);
            PrinterDevice device = connectAndPrint(network.printer, "over the network");
            assertEquals("127.0.0.1", device.getDeviceName());
            assertEquals("PELRIBEX A8", device.getModel());

            PrinterDevice other = new PrinterDevice(2, "127.0.0.2", "PELRIBEX", "Unknown", "A8", "A8",
                    new NetworkPrinterDevice("127.0.0.2", "A8"));
            manager.addPrinterDevice(other);
            assertEquals(2, manager.getDeviceList().size());
            manager.findPrinters(2);
            assertNull(manager.connectDevice(other));

            // added while a discovery waits for answers
            manager.startDiscovery(2);
            looper.runFor(100);
            manager.addPrinterDevice(other);
            looper.runFor(1000);
        }
    }

    @Test
    public void modelNameGivesTheFirstSeriesItContains() {
        ServiceManager service = new ServiceManager(1, app, messages, null);
        // The series is the first known name contained in the model string ("A5 plus" gives A5,
        // "A8-BT" gives A8), and a model with none gives "Unknown".
        String[][] cases = { { "PELRIBEX A11", "A11" }, { "A5 plus", "A5" }, { "A8-BT", "A8" }, { "B2", "Unknown" } };
        for (String[] nameAndSeries : cases) {
            service.setPrinterModelName(nameAndSeries[0]);
            assertEquals(nameAndSeries[1], service.getPrinterModelSimpleName());
        }
        service.setPrinterModelName("PELRIBEX A11");
        assertEquals(PrinterConstants.PrinterModel.PRINTER_MODEL_A11, service.getPrinterModel());
        service.setPrinterModelName("B2");
        assertEquals(PrinterConstants.PrinterModel.PRINTER_MODEL_UNKNOWN, service.getPrinterModel());
    }
}
