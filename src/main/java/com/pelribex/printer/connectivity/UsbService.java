package com.pelribex.printer.connectivity;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.pelribex.util.StrUtil;

/**
 * This class does all the work for setting up and managing USB
 * connections with devices. It has a thread for connecting with a device,
 * and a thread for performing data transmissions when connected.
 */

public final class UsbService extends ConnectivityService {

    private final static boolean DEBUG = false;
    private final static String TAG = UsbService.class.getSimpleName();

    private class ConnectThread extends ConnectivityService.ConnectThread
    {
        UsbManager mmManager;
        UsbDevice mmDevice;
        UsbInterface mmInterface;
        UsbDeviceConnection mmDeviceConn;
        String mmSerial;

        ConnectThread(UsbManager manager, UsbDevice device, String szSerial)
        {
            super();

            mmManager = manager;
            mmDevice = device;
            mmSerial = szSerial;
            mmDeviceConn = null;
            mmInterface = null;
        }

        /**
         * Picks the first interface of the printer class with subclass 1 and protocol 2. A device
         * without one yields null, and setInterface then rejects it.
         */
        private UsbInterface lookupInterface(UsbDevice device)
        {
            UsbInterface targetInterface = null;
            final int nCount = device.getInterfaceCount();

            for(int nIdx = 0; nIdx < nCount; nIdx++) {

                UsbInterface usbInterface = device.getInterface(nIdx);

                final int infClass = usbInterface.getInterfaceClass();
                final int subclass = usbInterface.getInterfaceSubclass();
                final int protocol = usbInterface.getInterfaceProtocol();

                if (infClass == UsbConstants.USB_CLASS_PRINTER
                        && subclass == 1
                        && protocol == 2) {

                    targetInterface = usbInterface;
                    break;
                }
            }

            return targetInterface;
        }

        /**
         * Releases and closes any held connection first. On success, device, connection and
         * claimed interface are set together. On failure, all three stay null.
         */
        private synchronized boolean setInterface(UsbDevice device, UsbInterface usbInterface)
        {
            if(mmDeviceConn != null) {

                if(mmInterface != null) {
                    mmDeviceConn.releaseInterface(mmInterface);
                    mmInterface = null;
                }

                // Close the existing connection
                mmDeviceConn.close();
                mmDevice = null;
                mmDeviceConn = null;
            }

            if (device == null || usbInterface == null) {

                Log.e(TAG, "setInterface: invalid a device context!");
                return false;
            }

            // Now, we got a device. (which has one or more interfaces(usbInterface))
            UsbDeviceConnection conn = mmManager.openDevice(device);

            // When a serial was requested, a device reporting a different one is closed and
            // rejected, so a scan moves on to the next device.
            if (conn == null || (mmSerial != null
                    && !mmSerial.equals(conn.getSerial()))) {

                Log.e(TAG, "setInterface: USB connection open failed");
                if (conn != null) {
                    conn.close();
                }
                return false;
            }

            // Arbitrates access to a shared resource.
            if (!conn.claimInterface(usbInterface, true)) {

                // The opened connection is closed on a failed claim so no handle is left open. The
                // true argument asks Android to detach a kernel driver if one holds the interface.
                Log.e(TAG, "setInterface: claim interface failed!");
                conn.close();
                return false;
            }

            mmDevice = device;
            mmDeviceConn = conn;
            mmInterface = usbInterface;

            return true;
        }

        @Override
        public void run() {

            setName("UsbService.ConnectThread");

            if(mmDevice == null) {

                // The first device that has a matching interface, opens and passes the serial
                // check ends the search.
                for (UsbDevice device : mmManager.getDeviceList().values()) {

                    UsbInterface usbInterface = lookupInterface(device);

                    if(setInterface(device, usbInterface))
                        break;
                }
            }
            else {

                UsbInterface usbInterface = lookupInterface(mmDevice);
                setInterface(mmDevice, usbInterface);
            }

            if (mmDevice == null || mmDeviceConn == null
                    || mmInterface == null) {
                connectionFailed();
            }
            else {
                // Cleared under the service lock before the handoff so runConnectedThread does not
                // cancel this thread and close the connection just handed over.
                synchronized (UsbService.this) {
                    mConnectThread = null;
                }

                // Do work to manage the connection (in a separate thread)
                connectionSucceeded();
                try {
                    runConnectedThread(mmDevice, mmDeviceConn, mmInterface);
                } catch (IllegalArgumentException e) {
                    // No bulk endpoints: release and close what this thread opened
                    cancel(false);
                    connectionFailed();
                }
            }
        }

        @Override
        void cancel(boolean bCantInterrupt) {
            // Releases the interface and closes the connection this thread still holds.
            setInterface(null, null);
            return;
        }
    }

    /**
     * Owns the claimed interface. It reads the bulk IN endpoint in blocks of 2048 bytes and writes
     * to the bulk OUT endpoint.
     */
    private class ConnectedThread extends ConnectivityService.ConnectedThread
    {
        final int M_TIMEOUT = 1000;
        private final int BULK_TRANSFER_SIZE = 2048;
        final UsbEndpoint mmEndpointOut;
        final UsbEndpoint mmEndpointIn;
        String mmSerialNumber = "0";
        UsbDevice mmDevice;
        UsbDeviceConnection mmDeviceConn;
        UsbInterface mmInterface;
        private volatile boolean mmShutdown = false;

        String getSerialNumber() {
            return mmSerialNumber;
        }

        ConnectedThread(UsbDevice device, UsbDeviceConnection conn, UsbInterface usbInterface)
        {
            super();

            mmDevice = device;
            mmDeviceConn = conn;
            mmInterface = usbInterface;
            // The serial is read once, here. getSerial on the service returns this value while
            // this thread is current.
            mmSerialNumber = conn.getSerial();

            UsbEndpoint epOut = null;
            UsbEndpoint epIn = null;

            final int nEPCount = mmInterface.getEndpointCount();

            for(int nIdx=0; nIdx < nEPCount; nIdx++) {
                UsbEndpoint ep = mmInterface.getEndpoint(nIdx);
                // Only bulk endpoints count. If several exist for one direction, the last one
                // listed is used.
                if(ep.getType() != UsbConstants.USB_ENDPOINT_XFER_BULK) {
                    continue;
                }

                switch(ep.getDirection()) {
                    case UsbConstants.USB_DIR_IN:
                        epIn = ep;
                        break;
                    case UsbConstants.USB_DIR_OUT:
                        epOut = ep;
                        break;
                }
            }

            mmEndpointOut = epOut;
            mmEndpointIn = epIn;

            // This throw happens inside runConnectedThread after the old threads were cancelled.
            // No ConnectedThread is stored, the state is not set to connected, and the connect
            // thread reports the failure.
            if(mmEndpointOut == null || mmEndpointIn == null)
                throw new IllegalArgumentException("Not found endpoints!");
        }

        @Override
        void cancel(boolean bCantInterrupt)
        {
            // cancel never waits for run. run checks this flag when a read returns negative, so it
            // stops quietly instead of looping.
            mmShutdown = true;

            if(mmDeviceConn != null) {
                if(mmInterface != null) {
                    mmDeviceConn.releaseInterface(mmInterface);
                    mmInterface = null;
                }
                mmDeviceConn.close();
                mmDeviceConn = null;
            }

            connectionClosed();
            // Make sure a new connection can be established (state: none)
            setState(0);
            return;
        }

        @Override
        public void run()
        {
            byte[] byteBuffer = new byte[BULK_TRANSFER_SIZE];
            boolean bError = false;

            try
            {
                while(!mmShutdown && mmDeviceConn != null)
                {
                    // Each read blocks for up to 1000 ms. A negative result after that wait is a
                    // timeout and loops again; one well before it means the device is gone. The
                    // handler receives a copy because byteBuffer is reused.
                    long nStarted = System.nanoTime();
                    int nReceivedBytes = mmDeviceConn.bulkTransfer(mmEndpointIn,
                            byteBuffer, byteBuffer.length, M_TIMEOUT);

                    if(nReceivedBytes < 0 && mmShutdown) {
                        Log.d(TAG, "["+mmEndpointIn+"] BulkTransfer[Read] closed");
                        break;
                    }
                    else if (nReceivedBytes < 0 && System.nanoTime() - nStarted < M_TIMEOUT * 500000L) {
                        bError = true;
                        break;
                    }
                    else if (nReceivedBytes > 0)
                    {
                        // Message 16: data read
                        Message msg = mHandler.obtainMessage(16,
                                -1, nReceivedBytes,
                                StrUtil.copyOfRange(byteBuffer, 0, nReceivedBytes));

                        Bundle bundle = new Bundle();
                        bundle.putString("PRINTER.DEVICE.NAME", mmDevice.getDeviceName());
                        msg.setData(bundle);
                        // Send the obtained bytes to the handler
                        mHandler.sendMessage(msg);
                    }
                }
            }
            catch (NullPointerException e)
            {
                // You can catch this exception if disconnected usb while read or write.
                e.printStackTrace();
                // It reports a lost connection unless cancel caused it. An exit by shutdown does not.
                bError = !mmShutdown;
            }

            if(bError) {
                Log.e(TAG, "connection lost");
                connectionLost();
            }
        }

        @Override
        void write(byte[] data)
        {
            int nTransfer = 0;
            int nMsgType = -1;

            // Each chunk of up to 2048 bytes gets a 5000 ms timeout, so 5000 bytes go out as 2048,
            // 2048 and 904. A short positive count is added as it is, and the next chunk starts
            // after it.
            while (nTransfer < data.length)
            {
                int nLength = Math.min(data.length - nTransfer, BULK_TRANSFER_SIZE);
                byte[] byteChunk = StrUtil.copyOfRange(data, nTransfer, nTransfer + nLength);

                int nBytes = mmDeviceConn.bulkTransfer(mmEndpointOut,
                        byteChunk, nLength, 5 * M_TIMEOUT);

                // After a negative count, connectionLost runs and message 18 still follows,
                // carrying the bytes sent so far.
                if (nBytes < 0) {
                    Log.e(TAG, "["+mmEndpointOut+"] BulkTransfer[Write] Timeout or error occurred");
                    connectionLost();
                    break;
                }

                nTransfer += nBytes;
            }

            // Message 17: write done, 18: write error
            nMsgType = (nTransfer == data.length) ? 17
                    : 18;

            Message msg = mHandler.obtainMessage(nMsgType, -1, nTransfer, data);
            Bundle bundle = new Bundle();
            bundle.putString("PRINTER.DEVICE.NAME", mmDevice.getDeviceName());
            msg.setData(bundle);
            // Report the write result to the handler
            mHandler.sendMessage(msg);

            return;
        }
    }

    UsbService(Handler handler) {
        super(handler);
    }

    /**
     * Null when no connection thread is current.
     */
    synchronized String getSerial()
    {
        String szSerial = null;

        if(mConnectedThread != null)
            szSerial = ((ConnectedThread)mConnectedThread).getSerialNumber();

        return szSerial;
    }

    /**
     * USB Connection
     */
    synchronized void connect(UsbManager manager, UsbDevice device, String szSerial)
    {
        // Cancel any thread attempting to make a connection
        if (mConnectThread != null) {
            mConnectThread.cancel(false);
            mConnectThread = null;
        }

        // Cancel any thread currently running a connection
        if (mConnectedThread != null) {
            mConnectedThread.cancel(false);
            mConnectedThread = null;
        }

        // State: connecting
        setState(1);
        // device must not be null here. Through this method, ConnectThread's scan over all devices
        // is therefore not used.
        setDeviceName(device.getDeviceName());
        // Start the thread to connect with the given device
        mConnectThread = new ConnectThread(manager, device, szSerial);
        mConnectThread.start();
    }

    /**
     * The new ConnectedThread takes over conn and usbInterface, and releases and closes them on
     * cancel.
     */
    synchronized void runConnectedThread(UsbDevice device, UsbDeviceConnection conn,
                                         UsbInterface usbInterface)
    {
        // Cancel the thread that completed the connection
        if (mConnectThread != null) {
            mConnectThread.cancel(false);
            mConnectThread = null;
        }

        // Cancel any thread currently running a connection
        if (mConnectedThread != null) {
            mConnectedThread.cancel(false);
            mConnectedThread = null;
        }

        // Start the thread to manage the connection and perform transmissions
        mConnectedThread = new ConnectedThread(device, conn, usbInterface);
        mConnectedThread.start();

        // State: connected
        setState(2);
    }
}
