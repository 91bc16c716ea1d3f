package com.pelribex.printer.connectivity;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.pelribex.hardware.serial.SerialPort;
import com.pelribex.hardware.serial.SerialPortDevice;
import com.pelribex.hardware.serial.SerialPortIOException;
import com.pelribex.hardware.serial.SerialPortManager;
import com.pelribex.hardware.serial.SerialPortTimeout;
import com.pelribex.util.StrUtil;

import java.io.IOException;

/**
 * This class does all the work for setting up and managing serial port
 * connections with devices. It has a thread for connecting with a device,
 * and a thread for performing data transmissions when connected.
 */

public final class SerialPortService extends ConnectivityService
{
    private final static boolean DEBUG = false;
    private final static String TAG = SerialPortService.class.getSimpleName();

    /**
     * Opens the serial port on its own thread. With no device given, it tries each listed device
     * in turn and keeps the first one that opens.
     */
    private class ConnectThread extends ConnectivityService.ConnectThread
    {
        SerialPortManager mmManager;
        SerialPortDevice mmDevice;
        SerialPort mmDeviceConn;

        ConnectThread(SerialPortManager manager, SerialPortDevice device) {

            super();

            mmManager = manager;
            mmDevice = device;
            mmDeviceConn = null;
        }

        @Override
        public void run() {
            setName("ConnectThread");

            if(mmDevice == null) {

                for (SerialPortDevice device : SerialPortManager.getDeviceList().values()) {
                    if(setInterface(device))
                        break;
                }
            }
            else {
                setInterface(mmDevice);
            }

            // Also covers a scan over an empty device list, or over devices that all failed to
            // open.
            if(mmDevice == null || mmDeviceConn == null) {
                connectionFailed();
            }
            else if(mmDeviceConn.isValid() && mmDeviceConn.isOpen()) {

                // Clearing this reference under the service lock before the handoff keeps
                // runConnectedThread from cancelling this thread. That cancel would close the port
                // just handed over.
                synchronized (SerialPortService.this) {
                    mConnectThread = null;
                }

                // Do work to manage the connection (in a separate thread)
                connectionSucceeded();
                runConnectedThread(mmDevice, mmDeviceConn);
            }
            else {
                connectionFailed();
            }
        }

        @Override
        void cancel(boolean bCantInterrupt) {
            // Closes whatever port this thread still holds and clears its fields.
            setInterface(null);
            return;
        }

        /**
         * Synchronized so a cancel from another thread cannot interleave with a scan step on the
         * same fields. Any port already held is closed first. Returns true only when the new
         * device opened, and then mmDevice and mmDeviceConn are both set.
         */
        private synchronized boolean setInterface(SerialPortDevice device) {

            if (mmDeviceConn != null) {
                try {
                    mmDeviceConn.close();
                }
                catch (IOException ignore) {
                }
                mmDevice = null;
                mmDeviceConn = null;
            }

            if (device == null) {
                return false;
            }

            SerialPort conn = SerialPortManager.openDevice(device);
            if (conn == null) {
                return false;
            }

            mmDevice = device;
            mmDeviceConn = conn;

            return true;
        }
    }

    /**
     * Owns the open port. It polls for incoming data, passes the data to the handler and writes in
     * chunks of 1024 bytes.
     */
    private class ConnectedThread extends ConnectivityService.ConnectedThread
    {
        private final int BULK_TRANSFER_SIZE = 1024;
        private final int M_TIMEOUT = 1000;
        private volatile boolean mmShutdown = false;
        SerialPortDevice mmDevice;
        SerialPort mmDeviceConn;
        String mmSerialNumber = "0";

        String getSerialNumber() {
            return mmSerialNumber;
        }

        ConnectedThread(SerialPortDevice device, SerialPort conn) {
            super();

            mmDevice = device;
            mmDeviceConn = conn;

            // Keep timeout value sync.
            SerialPortTimeout timeouts = conn.getTimeout();
            // Both constants are forced to 1000 ms before the read loop starts.
            if(timeouts.read_timeout_constant != M_TIMEOUT)
                timeouts.read_timeout_constant = M_TIMEOUT;
            if(timeouts.write_timeout_constant != M_TIMEOUT)
                timeouts.write_timeout_constant = M_TIMEOUT;
            mmDeviceConn.setTimeout(timeouts);
        }

        @Override
        void cancel(boolean bCantInterrupt)
        {
            mmShutdown = true;

            // Only a true argument waits for run to finish before closing. Every call shown passes
            // false, so the port can be closed while run is still polling.
            if(bCantInterrupt) {
                try {
                    join();
                }
                catch(InterruptedException e) {
                    e.printStackTrace();
                }
            }

            if(mmDeviceConn != null) {
                try {
                    mmDeviceConn.close();
                }
                catch(IOException ignore) {

                }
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
                    // The loop never sleeps. While nothing is available it polls again at once
                    // until data arrives or shutdown is set.
                    int nAvailable = mmDeviceConn.available();
                    // -1 ~ error
                    if(nAvailable < 0) {
                        bError = true;
                        break;
                    }
                    else if(nAvailable <= 0) {
                        continue;
                    }

                    // At most 1024 bytes per read, so a larger burst arrives as several messages.
                    int nReceivedBytes = mmDeviceConn.read(byteBuffer, 0, byteBuffer.length);

                    // The handler receives a copy because byteBuffer is reused by the next read.
                    if (nReceivedBytes > 0)
                    {
                        // Message 16: data read
                        Message msg = mHandler.obtainMessage(16, -1, nReceivedBytes,
                                StrUtil.copyOfRange(byteBuffer, 0, nReceivedBytes));

                        Bundle bundle = new Bundle();
                        bundle.putString("PRINTER.DEVICE.NAME", mmDevice.getDeviceName());
                        msg.setData(bundle);
                        // Send the obtained bytes to the handler
                        mHandler.sendMessage(msg);
                    }
                }
            }
            catch (SerialPortIOException e) {

                e.printStackTrace();

                bError = true;
            }
            catch (NullPointerException e) {
                // cancel dropped the port between the loop's check and this read
                bError = !mmShutdown;
            }

            // Only an error from available(), a thrown SerialPortIOException or a port dropped
            // while not shutting down reports a lost connection. An exit by shutdown reports
            // nothing.
            if(bError) {
                connectionLost();
                Log.e(TAG, "connection lost");
            }
        }

        @Override
        void write(byte[] data)
        {
            int nTransfer = 0;

            try
            {
                while (nTransfer < data.length)
                {
                    int nLength = Math.min(data.length - nTransfer, BULK_TRANSFER_SIZE);
                    byte[] byteChunk = StrUtil.copyOfRange(data, nTransfer, nTransfer + nLength);

                    // A negative count ends the loop early, which leaves nTransfer short of
                    // data.length, so message 18 follows.
                    int nBytes = mmDeviceConn.write(byteChunk, nLength);

                    if(nBytes < 0) {
                        Log.e(TAG, "Exception during write");
                        connectionLost();
                        break;
                    }
                    else if(nBytes < nLength) {

                        // Partial write: the device buffer is full,
                        // wait before sending the rest.
                        Log.d(TAG, "Buffer Full !!");
                        try {
                            Thread.sleep(100);
                        }
                        catch (InterruptedException e) {

                            e.printStackTrace();
                        }
                    }

                    // A partial write counts only the bytes taken, so the next chunk starts at the
                    // first unsent byte. With 1024 offered and 600 taken, the next chunk begins
                    // 600 bytes further on.
                    nTransfer += nBytes;
                }

                // Message 17: write done, 18: write error
                int nMsgType = (nTransfer == data.length) ? 17
                        : 18;

                Message msg = mHandler.obtainMessage(nMsgType, -1, nTransfer, data);
                Bundle bundle = new Bundle();
                bundle.putString("PRINTER.DEVICE.NAME", mmDevice.getDeviceName());
                msg.setData(bundle);
                // Report the write result to the handler
                mHandler.sendMessage(msg);
            }
            catch (SerialPortIOException e) {

                // A thrown exception sends no result message; it reports a lost connection.
                e.printStackTrace();
                connectionLost();
            }

            return;
        }
    }

    SerialPortService(Handler handler) {
        super(handler);
    }

    /**
     * Start the ConnectThread to initiate a connection to a device.
     */
    synchronized void connect(SerialPortManager manager, SerialPortDevice device)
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

        // device must not be null here. Through this method, ConnectThread's scan over all devices
        // is therefore not used.
        setDeviceName(device.getDeviceName());

        // Start the thread to connect with the given device
        mConnectThread = new ConnectThread(manager, device);
        mConnectThread.start();
        // State: connecting
        setState(1);
    }

    /**
     * Called from the connect thread after it cleared mConnectThread, so the first cancel finds
     * nothing in that case. The new ConnectedThread takes over conn and closes it on cancel.
     */
    synchronized void runConnectedThread(SerialPortDevice device, SerialPort conn)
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

        mConnectedThread = new ConnectedThread(device, conn);
        mConnectedThread.start();

        // State: connected
        setState(2);
    }
}
