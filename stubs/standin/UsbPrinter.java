package standin;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.hardware.usb.IUsbSerialReader;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.File;

/**
 * Stand-in for a USB receipt printer under Robolectric. attach() plugs a printer-class device
 * (interface 7/1/2 with a bulk IN and a bulk OUT endpoint, product name "PELRIBEX A11") into
 * Robolectric's UsbManager; this shadow of UsbDeviceConnection (registered in
 * robolectric.properties) carries its transfers: OUT bytes go to the EscPosPrinter, whose paper
 * they become, and IN waits up to its timeout for the printer's next reply. Unplugged, both fail
 * at once.
 */
@Implements(UsbDeviceConnection.class)
public class UsbPrinter {
    public static final String DEVICE_NAME = "/dev/bus/usb/001/002";
    private static EscPosPrinter printer;
    private static boolean attached;

    /**
     * Plugs the printer in, as the system tells it, with USB permission granted or not, and
     * returns it. Its paper is also
     * appended to paperFile when that is not null.
     */
    public static EscPosPrinter attach(Context context, boolean permission, File paperFile) {
        printer = new EscPosPrinter("PELRIBEX", "PELRIBEX A11", paperFile);
        shadowOf((UsbManager) context.getSystemService(Context.USB_SERVICE))
                .addOrUpdateUsbDevice(device(), permission);
        attached = true;
        context.sendBroadcast(new Intent(UsbManager.ACTION_USB_DEVICE_ATTACHED).putExtra(UsbManager.EXTRA_DEVICE, device()));
        return printer;
    }

    /** Unplugs the printer, as the system tells it: its transfers fail from now on. */
    public static void detach(Context context) {
        attached = false;
        shadowOf((UsbManager) context.getSystemService(Context.USB_SERVICE)).removeUsbDevice(device());
        context.sendBroadcast(new Intent(UsbManager.ACTION_USB_DEVICE_DETACHED).putExtra(UsbManager.EXTRA_DEVICE, device()));
    }

    public static UsbDevice device() {
        return device(DEVICE_NAME, "PELRIBEX A11", "STANDIN0001",
                new UsbEndpoint(0x81, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0),
                new UsbEndpoint(0x01, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0));
    }

    /** A printer-class device (interface 7/1/2) with this name, product name, serial and endpoints. */
    public static UsbDevice device(String name, String product, String serial, UsbEndpoint... endpoints) {
        UsbInterface printerInterface = new UsbInterface(0, 0, "printer", UsbConstants.USB_CLASS_PRINTER, 1, 2);
        printerInterface.setEndpoints(endpoints);
        UsbConfiguration configuration = new UsbConfiguration(1, "printer", 0, 50);
        configuration.setInterfaces(new UsbInterface[] { printerInterface });
        return new UsbDevice.Builder(name, 0x1234, 0x5678, 0, 0, 0, "PELRIBEX", product, "1.0",
                new UsbConfiguration[] { configuration }, serial, false, false, false, false, false)
                .build(new IUsbSerialReader.Stub() {
                    @Override
                    public String getSerial(String packageName) {
                        return serial;
                    }
                });
    }

    /** The printer this connection was opened to: a later attach plugs in another one. */
    private EscPosPrinter mine;

    @Implementation
    protected void __constructor__(UsbDevice device) {
        mine = printer;
    }

    private boolean plugged() {
        return attached && mine == printer;
    }

    @Implementation
    protected boolean claimInterface(UsbInterface usbInterface, boolean force) {
        return plugged();
    }

    @Implementation
    protected boolean releaseInterface(UsbInterface usbInterface) {
        return true;
    }

    @Implementation
    protected void close() {
    }

    @Implementation
    protected String getSerial() {
        return "STANDIN0001";
    }

    @Implementation
    protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int length, int timeout) {
        return bulkTransfer(endpoint, buffer, 0, length, timeout);
    }

    @Implementation
    protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int offset, int length, int timeout) {
        if (endpoint.getDirection() == UsbConstants.USB_DIR_OUT) {
            if (!plugged()) {
                return -1;
            }
            mine.receive(buffer, offset, length);
            return length;
        }
        byte[] reply = plugged() ? mine.nextReply(timeout) : null;
        if (reply == null || !plugged()) {
            return -1;
        }
        int n = Math.min(reply.length, length);
        System.arraycopy(reply, 0, buffer, offset, n);
        return n;
    }
}
