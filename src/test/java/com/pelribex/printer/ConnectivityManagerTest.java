/*
 * Checks ConnectivityManager under Robolectric against the simulated USB, Bluetooth, serial and
 * network printers from the standin package. Each test builds one Messages handler and shares it
 * between a ServiceManager and the PrinterHandler given to the manager, so every report from a
 * finder, connection or write lands in messages.got. Finders and connections post their results
 * asynchronously. Each assertion therefore first polls looper.runUntil for the expected what
 * value, with a 5000 limit, and only then inspects the message.
 */
package com.pelribex.printer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbManager;
import android.os.Message;

import com.pelribex.printer.connectivity.ConnectivityManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.AppHost;
import standin.BluetoothPrinter;
import standin.EscPosPrinter;
import standin.NetworkPrinter;
import standin.SerialPrinter;
import standin.UsbPrinter;

@RunWith(RobolectricTestRunner.class)
public class ConnectivityManagerTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final AppHost looper = new AppHost();
    private final Messages messages = new Messages();
    /**
     * The 7 given here comes back at the end of the USB test as the PRINTER.DEVICE.HASHCODE value
     * in the write message's bundle.
     */
    private final ServiceManager service = new ServiceManager(7, app, messages, null);
    private final ConnectivityManager manager = new ConnectivityManager(app,
            new PrinterHandler(service, app, messages));

    /**
     * The wait uses has, which accepts any arg1, but first is asked for arg1 -1, so the reporting
     * message must carry -1 there for a device to be returned.
     */
    private PrinterDevice found(int what) {
        assertTrue(looper.runUntil(() -> messages.has(what), 5000));
        return (PrinterDevice) messages.first(what, -1).obj;
    }

    @Test
    public void findersReportEachPrinterThroughPrinterHandler() throws Exception {
        UsbPrinter.attach(app, true, null);
        // Each finder returns how many devices it found, and it reports each device later as a
        // message; so the count is checked at once, and the device only after the wait.
        assertEquals(1, manager.findUsbPrinters());
        assertEquals("PELRIBEX A11", found(65).getModel());

        BluetoothPrinter.bond("00:19:01:00:00:02", "A6 kitchen");
        assertEquals(1, manager.findBluetoothPrinters());
        PrinterDevice bluetooth = found(68);
        assertEquals("PELRIBEX", bluetooth.getManufacturer());
        assertEquals("PELRIBEX A6", bluetooth.getModel());

        try (SerialPrinter serial = SerialPrinter.start()) {
            manager.findSerialPrinters();
            // This matches on the model as well as what 67, so another what-67 report that arrived
            // earlier cannot satisfy the wait.
            assertTrue(looper.runUntil(() -> messages.got.stream().anyMatch(msg -> msg.what == 67
                    && "PELRIBEX A7".equals(((PrinterDevice) msg.obj).getModel())), 5000));
        }

        try (NetworkPrinter network = NetworkPrinter.start()) {
            // 500 is the discovery timeout; the simulated printer answers from loopback, so the
            // reported device name is 127.0.0.1.
            manager.findNetworkPrinters(500);
            assertEquals("127.0.0.1", found(69).getDeviceName());
        }
    }

    @Test
    public void usbConnectionCarriesDataAndNamesItsSerial() {
        EscPosPrinter printer = UsbPrinter.attach(app, true, null);
        // The serial number is null before any connection, is set once the what-2 message arrives,
        // and is null again after the what-5 message that follows disconnect.
        assertNull(manager.getUsbSerialNumber());
        manager.connect(UsbPrinter.device());
        assertTrue(looper.runUntil(() -> messages.has(2), 5000));
        assertEquals("STANDIN0001", manager.getUsbSerialNumber());

        manager.dataTransfer("direct bytes".getBytes());
        assertTrue(looper.runUntil(() -> messages.has(17), 5000));
        assertEquals("direct bytes", new String(printer.paper()));
        Message written = messages.first(17, -1);
        // arg2 is the number of bytes written: "direct bytes" is 12 ASCII characters.
        assertEquals(12, written.arg2);
        assertEquals(7, written.getData().getInt("PRINTER.DEVICE.HASHCODE"));

        manager.disconnect();
        assertTrue(looper.runUntil(() -> messages.has(5), 5000));
        assertNull(manager.getUsbSerialNumber());
        // After disconnect, dataTransfer does not reach the printer, so the paper still holds only
        // the first 12 bytes.
        manager.dataTransfer("dropped".getBytes());
        assertEquals("direct bytes", new String(printer.paper()));
    }

    @Test
    public void usbPrinterWithoutNameOrReadEndpointFailsAndAnUnpluggedOneIsLost() {
        UsbPrinter.attach(app, true, null);
        // The bare device has a null name argument and one bulk endpoint at address 0x01, whose
        // clear direction bit makes it host-to-device only.
        UsbDevice bare = UsbPrinter.device("/dev/bus/usb/001/009", null, "BARE",
                new UsbEndpoint(0x01, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0));
        shadowOf(app.getSystemService(UsbManager.class)).addOrUpdateUsbDevice(bare, true);
        // Both devices are counted, so the failure (what 3) comes at connect time and not during
        // the search.
        assertEquals(2, manager.findUsbPrinters());
        manager.connect(bare);
        assertTrue(looper.runUntil(() -> messages.has(3), 5000));

        // Clearing the list makes the next has(2) see only the new connection and not an earlier
        // report.
        messages.got.clear();
        manager.connect(UsbPrinter.device());
        assertTrue(looper.runUntil(() -> messages.has(2), 5000));
        // Unplugging a connected device produces a what-4 message without any call on the manager.
        UsbPrinter.detach(app);
        assertTrue(looper.runUntil(() -> messages.has(4), 5000));
    }

    @Test
    public void networkConnectionKnowsNoMacAddressForLoopback() throws Exception {
        try (NetworkPrinter network = NetworkPrinter.start()) {
            manager.connect(new NetworkPrinterDevice("127.0.0.1", "PELRIBEX A8"));
            assertTrue(looper.runUntil(() -> messages.has(2), 5000));
            manager.dataTransfer("over TCP".getBytes());
            assertTrue(looper.runUntil(() -> messages.has(17), 5000));
            assertEquals("over TCP", new String(network.printer.paper()));
            // No ARP entry exists for the loopback address, so the lookup yields null.
            assertNull(manager.getMacAddressFromArpCache());
            manager.disconnect();
            assertTrue(looper.runUntil(() -> messages.has(5), 5000));
        }
    }
}
