package com.pelribex.printer;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import com.pelribex.hardware.serial.SerialPort;
import com.pelribex.hardware.serial.SerialPortDevice;
import com.pelribex.hardware.serial.SerialPortIOException;
import com.pelribex.hardware.serial.SerialPortManager;
import com.pelribex.hardware.serial.SerialPortPreference;
import com.pelribex.printer.command.Builder;
import com.pelribex.printer.connectivity.NetworkBroadcastThread;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import java.util.UUID;

public final class PrinterManager {
    private static final boolean DEBUG = false;
    private static final String TAG = PrinterManager.class.getSimpleName();
    
    private Context mAppContext = null;
    private Handler mAppHandler = null;
    private Looper mLooper = null;

    private HashMap<String, NetworkPrinterDevice> mNetPrinterDevices;
    private HashSet<PrinterDevice> mDevices = null;
    
    // Network printers
    private NetworkBroadcastThread mBroadcastThread;
    
    // Discovery Options
    private int mDiscoveryOptions = 0;

    // Network discovery timeout
    private int mNetworkDiscoveryTimeout = 3000;
    
    // Serial ports
    private HashSet<String> mPortFilters = null;

    /**
     * Constructor function. It initialize objects
     * @param context
     *          - Application context should be passed
     * @param handler
     *          - Handler for receiving callback notification from NetworkBroadcastThread
     * @param loop
     *          - Looper where handler is associated
     **/
    public PrinterManager(Context context, Handler handler, Looper loop) {
        /* NetworkBroadcast uses handler for notify printer discovery */
        mAppContext = context;
        mAppHandler = handler;
        mLooper = loop;
        
        mNetPrinterDevices = new HashMap<String, NetworkPrinterDevice>();
        mDevices = new HashSet<PrinterDevice>();
        mPortFilters = new HashSet<String>();
    }
    
    /**
     * Verify port name available in serial port filters
     * @param serialPort
     *          - Port name of SerialPortDevice
     * @return boolean
     *         - {@link Boolean#TRUE} if port exist
     *         - {@link Boolean#FALSE} if port can't available
     **/
    private boolean lookupSerialPortFromFilter(String serialPort) {
        Iterator<String> portIterator = mPortFilters.iterator();
        boolean exist = false;
        
        while(portIterator.hasNext()) {
            String port = portIterator.next();
            
            // Exact, case-sensitive comparison with the names given to setSerialPorts.
            if (port.equals(serialPort)) {
                exist = true;
                break;
            }
        }
        
        return exist;
    }
    
    /**
     * Lookup serial port device from internal device list.
     * @param device
     *          - Serial port device which need to verify
     * @return boolean
     *          - boolean information which verifying serial port is exist in system
     **/
    private boolean lookupDevice(SerialPortDevice device) {
        Iterator<SerialPortDevice> deviceIterator = SerialPortManager.getDeviceList().values().iterator();
        boolean available = false;
        
        while(deviceIterator.hasNext()) {
            SerialPortDevice dev = deviceIterator.next();
            
            if (dev.getDeviceName().equals(device.getDeviceName())) {
                available = true;
                break;
            }
        }
        
        return available;
    }
    
    /**
     * Lookup USB printer device from internal device list.
     * @param device
     *          - Printer USB device which need to verify
     * @return boolean
     *          - Boolean value for print usb device exist
     **/
    private boolean lookupDevice(UsbDevice device) {
        Context context = mAppContext;
        UsbManager usbManager = (UsbManager)context.getSystemService(Context.USB_SERVICE);
        HashMap<String, UsbDevice> devList = usbManager.getDeviceList();
        Iterator<UsbDevice> deviceIterator = devList.values().iterator();        
        boolean available = false;
        
        while(deviceIterator.hasNext()) {
            UsbDevice dev = deviceIterator.next();
            
            // Matched by the device name from the current UsbManager list, so a device that is no
            // longer attached is not found.
            if (dev.getDeviceName().equals(device.getDeviceName())){
                available = true;
                break;
            }
        }

        return available;
    }

    /**
     * Lookup bluetooth printer device from paired list.
     * @param device
     *          - Bluetooth device which need to verify
     * @return boolean
     *          - Boolean value for printer device exist
     **/
    private boolean lookupDevice(BluetoothDevice device) {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        boolean available = false;
        
        // Device does not support Bluetooth
        if (adapter == null) {
            Log.w(TAG, "Bluetooth is not available");
            return available;
        }

        // Bluetooth is not enabled
        if (!adapter.isEnabled()) {
            Log.w(TAG, "Requested that Bluetooth be enabled");
            return available;
        }

        // Only bonded devices count. An address seen in a scan but not paired is reported missing.
        Set<BluetoothDevice> pairedDevices = adapter.getBondedDevices();
        
        if (pairedDevices.size() > 0) {
            for (Iterator<BluetoothDevice> iterator = pairedDevices.iterator(); iterator.hasNext();) {
                BluetoothDevice dev = iterator.next();
                if (dev.getAddress().equals(device.getAddress())) {
                    available = true;
                    break;
                }
            }
        }
        
        return available;
    }

    /**
     * Lookup networking printer device from internal network printer device list.
     * @param device
     *          - Network printer device itself
     * @return boolean
     *          - Boolean value for printer device exist
     **/
    private boolean lookupDevice(NetworkPrinterDevice device) {
        // Only the network map is consulted, so a network printer must come from the last
        // discovery or from addPrinterDevice.
        Iterator<NetworkPrinterDevice> deviceIterator = mNetPrinterDevices.values().iterator();
        boolean available = false;
        
        while(deviceIterator.hasNext()) {
            NetworkPrinterDevice dev = deviceIterator.next();

            if (dev.getAddress().equals(device.getAddress())) {
                available = true;
                break;
            }
        }

        return available;
    }

    /**
     * Lookup printer device according to its device type
     * (1: bluetooth, 2: network, 4: USB, 8: serial).
     * @param device
     *          - Printer device itself
     * @return boolean
     *          - Boolean value for printer device exist
     * @see {@link PrinterDevice}
     * @see {@link NetworkPrinterDevice}
     **/
    private boolean lookupDevice(PrinterDevice device) {
        boolean isExist = false;
        
        // Type codes: 1 Bluetooth, 2 network, 4 USB, 8 serial. Any other type reports not found.
        switch (device.getDeviceType()) {
        case 1:
            isExist = lookupDevice((BluetoothDevice)device.getDeviceContext());
            break;
        case 2:
            isExist = lookupDevice((NetworkPrinterDevice)device.getDeviceContext());
            break;
        case 8:
            isExist = lookupDevice((SerialPortDevice)device.getDeviceContext());
            break;
        case 4:
            isExist = lookupDevice((UsbDevice)device.getDeviceContext());
            break;
        }
        
        return isExist;
    }

    /**
     * Communicate with device via bluetooth and get manufacturer name
     * @param adapter
     *          - Bluetooth adapter context for bluetooth management
     * @param device
     *          - Bluetooth device itself
     * @return String
     *          - Manufacturer name
     **/
    private String getManufacturer(BluetoothAdapter adapter, BluetoothDevice device) {
        // Every failure path below returns "Unknown" after closing whatever was opened.
        UUID UUID_INSECURE = UUID.fromString("00001101-0000-1000-8000-00805f9B34fb");
        ByteBuffer sendBuf;
        byte readBuf[] = new byte[1024];
        String manufacturer = "Unknown", strValue = manufacturer;
        int nReceivedBytes = 0, nAvailable = 0;
        
        BluetoothSocket socket = null;           
        try {
            // An insecure RFCOMM socket does not require an authenticated link key, so a printer
            // paired without one can still answer.
            socket = device.createInsecureRfcommSocketToServiceRecord(UUID_INSECURE);
        } catch (IOException e) {
            Log.e(TAG, "Socket create failed", e);
            return strValue;
        }
          
        try {
            socket.connect();
        } catch(Exception e) {
            Log.w(TAG, "Unable to connect socket", e);
            try {
                socket.close();
            } catch (Exception e1) {
                Log.e(TAG, "Unable to close socket during connection failure", e1);
            }
            return strValue;
        }
                   
        InputStream inStream; OutputStream outStream;            
        try {
            inStream = socket.getInputStream();
            outStream = socket.getOutputStream();
        } catch (Exception e) {
            Log.e(TAG, "Sockets not created", e);
            try {
                socket.close();
            } catch (Exception e1) {
                Log.e(TAG, "Unable to close socket during connection failure", e1);
            }
            return strValue;
        }                   

        sendBuf = ByteBuffer.wrap(Builder.CMD_PRINTER_ID_MANUFACTURER);                   
        try {
            outStream.write(sendBuf.array());
        } catch (IOException e) {
            Log.e(TAG, "Socket write failed", e);
            try {
                inStream.close();
                outStream.close();
                socket.close();
            } catch (IOException e1) {
                Log.e(TAG, "Socket close failed", e1);
            }
            return strValue;
        }

        try {
            // The first read blocks until the printer sends something. Bytes still arriving are
            // then collected with a 100 ms pause between checks, until available() reports zero.
            nReceivedBytes = inStream.read(readBuf);                   
            int nRead;
            nAvailable = inStream.available();
            
            while (nAvailable > 0) {
                nRead = inStream.read(readBuf, nReceivedBytes, nAvailable);

                if (nRead < 0) {
                    nReceivedBytes = nRead;
                    break;
                } else {
                    nReceivedBytes += nRead;
                }
                
                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
    
                nAvailable = inStream.available();                       
            }
        } catch (IOException e) {
            e.printStackTrace();
        }           
                      
        // The reply must start with 0x5F; the first and last bytes are dropped, so seven received
        // bytes yield the five-character string at indexes 1 to 5. A negative count from a closed
        // stream skips this and leaves "Unknown".
        if ((nReceivedBytes > 0) && (readBuf[0] == 0x5F)) {
            manufacturer = (nReceivedBytes > 2) ? 
                    new String(readBuf, 1, (nReceivedBytes - 2)) : 
                    "Unknown";
        }
          
        try {
            inStream.close();
            outStream.close();
            socket.close();
        } catch (IOException e) {
            Log.e(TAG, "Socket close failed", e);
        }

        return manufacturer;
    }

    /**
     * Communicate with device via serial port and get manufacturer name
     * @param port
     *          - Serial port pointer
     * @return String
     *          - Manufacturer name
     **/
    private String getManufacturer(SerialPort port) {
        int nAvailable = 0;
        int nRead;
        int nRetryCnt = 3;
        // Stays "Unknown" when a reply arrives without the expected framing.
        String strValue = "Unknown";
        ByteBuffer readBuf = ByteBuffer.allocate(1024);
        ByteBuffer sendBuf = ByteBuffer.wrap(Builder.CMD_PRINTER_ID_MANUFACTURER);
        
        try {
            port.write(sendBuf.array(), sendBuf.array().length);
            
            // Polls at most three times, 100 ms apart, so a silent port is given up after about
            // 300 ms. "N/A" means no reply or an I/O error, and the caller uses it to skip the
            // port.
            while (nAvailable == 0 && nRetryCnt > 0) {
                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                    // An interrupt ends polling and marks the port as not answering.
                    strValue = "N/A";
                    break;
                }

                nAvailable = port.available();
                nRetryCnt--;
            }
            
            if (nAvailable > 0) {
                nRead = port.read(readBuf, nAvailable);

                // The reply must start with 0x5F, and only its middle is kept: eight bytes read
                // give six characters starting at index 1. A reply without the marker keeps
                // "Unknown", which still lets the caller treat the port as a printer.
                if ((nRead > 0) && (readBuf.get(0) == 0x5f)) {
                    strValue = (nRead > 2) ? 
                                new String(readBuf.array(), 1, (nRead - 2)) : 
                                "Unknown";
                }
            } else {
                strValue = "N/A";
            }
        } catch (SerialPortIOException e) {
            e.printStackTrace();
            strValue = "N/A";
        }          

        readBuf.clear();
        
        return strValue;
    }

    /**
     * Communicate with device via bluetooth and get model information
     * @param adapter
     *          - Bluetooth adapter context for bluetooth management
     * @param device
     *          - Bluetooth device itself
     * @return String
     *          - Model name
     **/
    private String getModel(BluetoothAdapter adapter, BluetoothDevice device) {
        UUID UUID_INSECURE = UUID.fromString("00001101-0000-1000-8000-00805f9B34fb");
        ByteBuffer sendBuf;
        byte readBuf[] = new byte[1024];
        String strValue = "Unknown";
        int nReceivedBytes = 0, nAvailable;
        
        BluetoothSocket socket = null;           
        try {
            socket = device.createInsecureRfcommSocketToServiceRecord(UUID_INSECURE);
        } catch (IOException e) {
            Log.e(TAG, "Socket create failed", e);
            return strValue;
        }
          
        try {
            socket.connect();
        } catch(IOException e) {
            try {
                socket.close();
            } catch (IOException e1) {
                Log.e(TAG, "Unable to close socket during connection failure", e1);
            }
            return strValue;
        }
                   
        InputStream inStream; OutputStream outStream;            
        try {
            inStream = socket.getInputStream();
            outStream = socket.getOutputStream();
        } catch (IOException e) {
            Log.e(TAG, "Sockets not created", e);
            try {
                socket.close();
            } catch (IOException e1) {
                Log.e(TAG, "Unable to close socket during connection failure", e1);
            }
            return strValue;
        }                   

        boolean errOcurred = false;
        sendBuf = ByteBuffer.wrap(Builder.CMD_PRINTER_ID_PRINTER_MODEL);                   
        try {
            outStream.write(sendBuf.array());
        } catch (IOException e) {
            e.printStackTrace();
            errOcurred = true;
        }

        if (errOcurred) {
            try {
                inStream.close();
                outStream.close();
                socket.close();
            } catch (IOException e) {
                Log.e(TAG, "Socket close failed", e);
            }
            return strValue;
        }

        try {
            // The single pause before the first available() check gives a reply split across
            // packets time to arrive.
            nReceivedBytes = inStream.read(readBuf);
            
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

            nAvailable = inStream.available();
            
            while (nAvailable > 0) {
                int nRead = inStream.read(readBuf, nReceivedBytes, nAvailable);
                if (nRead < 0) {
                    nReceivedBytes = nRead;
                    break;
                } else {
                    nReceivedBytes += nRead;    
                }
                
                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                
                nAvailable = inStream.available();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
                      
        if ((nReceivedBytes > 2) && (readBuf[0] == 0x5f)) {
            strValue = new String(readBuf, 1, (nReceivedBytes - 2));
        }

        try {
            inStream.close();
            outStream.close();
            socket.close();
        } catch (IOException e) {
            Log.e(TAG, "Socket close failed", e);
        }

        return strValue;
    }

    /**
     * Communicate with device via serial port and get model information
     * @param port
     *          - Serial port pointer
     * @return String
     *          - Printer model string
     **/
    private String getModel(SerialPort port) {
        int nAvailable = 0;
        int nRetryCnt = 3;
        String strValue = "Unknown";
        ByteBuffer readBuf = ByteBuffer.allocate(1024);
        ByteBuffer sendBuf = ByteBuffer.wrap(Builder.CMD_PRINTER_ID_PRINTER_MODEL);
        
        try {
            port.write(sendBuf.array(), sendBuf.array().length);
        
            while (nAvailable == 0 && nRetryCnt > 0) {
                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                    strValue = "N/A";
                    break;
                }

                nAvailable = port.available();
                nRetryCnt--;
            }
            
            if (nAvailable > 0) {
                int nRead = port.read(readBuf, nAvailable);
    
                if ((nRead > 2) && (readBuf.get(0) == 0x5f)) {
                    strValue = new String(readBuf.array(), 1, (nRead - 2));
                }
            } else {
                strValue = "N/A";
            }
        } catch (SerialPortIOException e) {
            e.printStackTrace();
            strValue = "N/A";
        }          

        readBuf.clear();
        
        return strValue;
    }

    /**
     * Parse printer series from model name. Now supported only PELRIBEX series names
     * @param modelName
     *          - Full model name string
     * @return String
     *          - Parsed model series string
     **/
    private String getSeries(String modelName) {
        String modelSeries = "Unknown";
        int nCount = PrinterConstants.PRINTER_MODEL_SERIES.length;
        
        // The first series in array order that the name contains wins. If one series name contains
        // another, the order of PRINTER_MODEL_SERIES decides the match.
        for (int nIdx = 0 ; nIdx < nCount ; nIdx++) {
            if (modelName != null && modelName.contains(PrinterConstants.PRINTER_MODEL_SERIES[nIdx])) {
                modelSeries = PrinterConstants.PRINTER_MODEL_SERIES[nIdx];
                break;
            }
        }
        
        return modelSeries;
    }

    /**
     * Execute USB printer discovery
     * @return int 
     *          - discovered printer count
     **/
    private int findUSBPrinters() {
        Context context = mAppContext;
        UsbManager usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
        HashMap<String, UsbDevice> devList = usbManager.getDeviceList();
        Iterator<UsbDevice> deviceIterator = devList.values().iterator();
        int nFound = 0;
        int nCount;

        while(deviceIterator.hasNext()){
            UsbDevice device = deviceIterator.next();
            nCount = device.getInterfaceCount();
            
            for (int nIdx = 0 ; nIdx < nCount ; nIdx++) {
                UsbInterface usbInterface = device.getInterface(nIdx);
                
                int infClass = usbInterface.getInterfaceClass();
                int subclass = usbInterface.getInterfaceSubclass();
                int protocol = usbInterface.getInterfaceProtocol();
                
                // USB printer class, printer subclass, bidirectional protocol
                if (infClass == 7 && subclass == 1 && protocol == 2) {                    
                    PrinterDevice printer = new PrinterDevice(
                            4, 
                            device.getDeviceName(),
                            device.getManufacturerName(),
                            Integer.toString(device.getProductId()),
                            device.getProductName(),
                            getSeries(device.getProductName()),
                            device
                            );
                    mDevices.add(printer);
                    nFound++;

                    // Each USB printer is announced with code 65 as soon as it is found, with the
                    // device type in arg2.
                    Message appMsg = mAppHandler.obtainMessage(
                            65,  
                            -1, 
                            4, 
                            printer
                            );
                    mAppHandler.sendMessage(appMsg);
                    // Only one printer is reported per USB device, even if several interfaces
                    // match.
                    break;
                }
            }
        }

        return nFound;
    }

    /**
     * Execute serial port printer discovery
     * @return int
     *          - discovered printer count
     **/
    private int findSerialPrinters() {
        SerialPortPreference srPref = new SerialPortPreference(mAppContext);
        
        Iterator<SerialPortDevice> deviceIterator = SerialPortManager.getDeviceList().values().iterator();
        boolean exist = false;
        int nFound = 0;
        
        while (deviceIterator.hasNext()) {
            SerialPortDevice device = deviceIterator.next();
            // The baud rate saved for this device name is loaded before the port is opened, so
            // every port is probed at its configured speed.
            srPref.setDevice(device.getDeviceName());
            srPref.load();
            
            device.setBaudrate(srPref.getBaudrate());
            SerialPort port = SerialPortManager.openDevice(device);
            
            if (port == null) {
                continue;
            }

            if (!port.isValid() || !port.isOpen()) {
                continue;                    
            }

            // Verify COM port or TTY(serial) port
            if (device.getWindowName().startsWith("COM")) {
                exist = lookupSerialPortFromFilter(device.getWindowName());
            } else {
                exist = lookupSerialPortFromFilter(device.getDeviceName());
            }
            
            if (exist) {
                // Opens the port and asks for the manufacturer first. The model query follows only
                // if that produced a reply.
                String strManufacturer = getManufacturer(port);
                
                if (!strManufacturer.equals("N/A")) {
                    String strModelName = getModel(port);
                    String strModelShortName = getSeries(strModelName);
                    
                    PrinterDevice printer = new PrinterDevice(
                            8, 
                            device.getDeviceName(), 
                            strManufacturer,
                            "Unknown",
                            strModelName,
                            strModelShortName,
                            device
                            );
                
                    mDevices.add(printer);
                    nFound++;
                                        
                    // Each serial printer is announced with code 67, with the device type in arg2.
                    Message msgApp = mAppHandler.obtainMessage(
                            67, 
                            -1, 
                            8,
                            printer
                            );
                            
                    mAppHandler.sendMessage(msgApp);
                }
            }

            // Each opened port is closed after probing. A later connect has to open the port
            // again.
            try {
                port.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        
        return nFound;
    }

    /**
     * Execute bluetooth discovery
     * @return int
     *          - discovered printer count
     **/
    private int findBluetoothPrinters() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        int nFound = 0, nIdx = 0;
        
        // Device does not support Bluetooth
        if (adapter == null) {
            Log.w(TAG, "Bluetooth is not available");
            return nFound;
        }

        // Bluetooth is not enabled
        if (!adapter.isEnabled()) {
            Log.w(TAG, "Requested that Bluetooth be enabled");
            return nFound;
        }

        Set<BluetoothDevice> pairedDevices = adapter.getBondedDevices();
                            
        if (pairedDevices.size() > 0) {
            for (Iterator<BluetoothDevice> iterator = pairedDevices.iterator(); iterator.hasNext();) {
                BluetoothDevice device = iterator.next();

                String deviceName = device.getName();
                String[] strModels = PrinterConstants.PRINTER_MODEL_SERIES;
                int nCompLen = PrinterConstants.PRINTER_MODEL_SERIES.length;
                
                for (nIdx = 0 ; nIdx < nCompLen ; nIdx++) {
                    // Bonded devices are recognized only by name prefix and no connection is made.
                    // The first matching series wins, and the manufacturer is fixed.
                    if (deviceName != null && deviceName.startsWith(strModels[nIdx])) {
                        String strModelShortName = strModels[nIdx];
                        String strModelName = deviceName;
                        String strManufacturer = "Pelribex";                                
                        PrinterDevice printer = new PrinterDevice(
                                1, 
                                device.getAddress(), 
                                strManufacturer, 
                                "Unknown",
                                strModelName,
                                strModelShortName,
                                device
                                );
                        mDevices.add(printer);
                        nFound++;
                        
                        // Each Bluetooth printer is announced with code 68, with the device type
                        // in arg2.
                        Message msgApp = mAppHandler.obtainMessage(
                                68, 
                                -1,
                                1,
                                printer
                                );
                        
                        mAppHandler.sendMessage(msgApp);                        
                        break;
                    }
                }
            }
        }
        
        return nFound;
    }

    
    /**
     * Execute networking discovery
     * @return int
     *          - discovered printer count
     **/
    private int findNetworkPrinters() {
        int nFound = 0;
        
        if (mNetPrinterDevices != null) {
            mNetPrinterDevices.clear();
        }
        
        if (mBroadcastThread != null) {
            mBroadcastThread.interrupt();
            mBroadcastThread = null;
        }
        
        mBroadcastThread = new NetworkBroadcastThread(
                mAppContext, 
                mAppHandler, 
                mNetworkDiscoveryTimeout
                );
        mBroadcastThread.start();
        // Blocks until the broadcast thread finishes, bounded by mNetworkDiscoveryTimeout, so
        // findPrinters stalls its calling thread for that long.
        mBroadcastThread.waitForCompleted();
        
        // The map is replaced by what the broadcast thread found, so network printers added
        // through addPrinterDevice are dropped on every network discovery.
        mNetPrinterDevices = mBroadcastThread.getNetworkPrinterDevices();
        
        if (mNetPrinterDevices.size() > 0) {
            Set<String> ipAddresses = mNetPrinterDevices.keySet();
            
            for (String ipAddress : ipAddresses) {
                NetworkPrinterDevice device = mNetPrinterDevices.get(ipAddress);
                // Network printers are not announced here. The manufacturer is fixed, and the
                // model name also serves as the short name.
                PrinterDevice printer = new PrinterDevice(
                        2, 
                        device.getAddress(),
                        "PELRIBEX",
                        "Unknown",
                        device.getModelName(),
                        device.getModelName(),
                        device
                        );
                        
                mDevices.add(printer);
                nFound++;                        
            }
        }

        return nFound;
    }

    /**
     * Execute all selected discovery functions.
     * @param options
     *          - Discovery option bit flags (1: bluetooth, 2: network, 4: USB, 8: serial)
     * @return int
     *          - 0 if discovery was executed
     *          - 1 if application context or handler is missing
     **/
    public int findPrinters(int options) {
        if ((mAppContext == null) || (mAppHandler == null)) {
            return 1;
        }
        
        // Results from earlier discoveries are discarded, so getDeviceList reflects only this run.
        if (mDevices != null) {
            mDevices.clear();
        }
        
        mDiscoveryOptions = options;
        // Code 62 is posted before any transport is probed and code 79 after all selected ones
        // finish. Each transport runs in turn: USB, serial, Bluetooth, then network.
        Message appMsg = mAppHandler.obtainMessage(62, -1, -1, null);
        mAppHandler.sendMessage(appMsg);
        
        if ((options & 4) == 4) {
            findUSBPrinters();
        }

        if ((options & 8) == 8) {
            findSerialPrinters();
        }
        
        if ((options & 1) == 1) {
            findBluetoothPrinters();
        }

        if ((options & 2) == 2) {
            findNetworkPrinters();
        }

        appMsg = mAppHandler.obtainMessage(79, -1, -1, null);
        mAppHandler.sendMessage(appMsg);

        // Returns 0 whatever was found. Found devices are delivered through the handler and
        // getDeviceList.
        return 0;
    }

    /**
     * Adding free-stand network printer device.
     * This method can be used while you want to specify a remote address (like IP address) for network printer.
     * @param device
     *          - Printer device added from application directly
     * @return none
     * @see {@link PrinterDevice}
     * @see {@link NetworkPrinterDevice}
     **/
    public void addPrinterDevice(PrinterDevice device) {
        // An address already in the network map is left unchanged, so repeated adds do not
        // duplicate it.
        if (lookupDevice(device)) {
            return;
        }

        // Only network devices are accepted. Any other device context fails this cast unless it
        // was already found by lookupDevice.
        NetworkPrinterDevice networkPrinterDevice = (NetworkPrinterDevice)device.getDeviceContext();
        mNetPrinterDevices.put(networkPrinterDevice.getAddress(), networkPrinterDevice);
        mDevices.add(device);
    }
    
    /**
     * Set serial port filters used for serial printer discovery.
     * This method can be used while you need to add specific serial port to discover a printer.
     * @param serialPorts
     *          - Serial port names added from application directly
     * @return none
     * @see {@link SerialPortDevice}
     **/
    public void setSerialPorts(String[] serialPorts) {
        // Old filters are cleared first, so a null or empty array leaves no filter and disables
        // serial matches. Duplicate names collapse in the set.
        if (mPortFilters != null) {
            mPortFilters.clear();
        }
        
        if (serialPorts == null || serialPorts.length == 0) {
            return;
        }
        
        for (int nIdx = 0 ; nIdx < serialPorts.length ; nIdx++) {
            mPortFilters.add(serialPorts[nIdx]);
        }
    }
    
    public void setNetworkDiscoveryTimeout(int timeout) {
        mNetworkDiscoveryTimeout = timeout;
    }

    /**
     * Execute all selected discovery functions on a background thread.
     * @param options
     *          - Discovery option bit flags (1: bluetooth, 2: network, 4: USB, 8: serial)
     * @return int
     *          - 0 if discovery was started
     *          - 1 if application context or handler is missing
     **/
    public int startDiscovery(int options) {
        if ((mAppContext == null) || (mAppHandler == null)) {
            return 1;
        }

        mDiscoveryOptions = options;
        
        // The call returns at once. Results are complete only after the handler receives code 79.
        new Thread(new Runnable() {
            @Override
            public void run() {
                findPrinters(mDiscoveryOptions);
            }
        }).start();
        
        return 0;
    }

    /**
     * Get detected printer devices. This method MUST be called after {@link startDiscovery()}/
     * It provides no printer device information if discovery state remaining at running/not completed state.
     * @param none
     * @return HashMap<String, PrinterDevice>
     *          - {@link HashMap<String, PrinterDevice>} if discovered printer(s) exist
     *          - {@link NULL} if discovered printer(s) does not exist
     * @see {@link HashMap#HashMap(String, PrinterDevice)}
     * @see {@link PrinterDevice}
     **/
    public HashMap<String, PrinterDevice> getDeviceList() {
        // Returns null rather than an empty map when nothing has been found.
        if ((mDevices == null) || (mDevices.size() == 0)) {
            return null;
        }
        
        HashMap<String, PrinterDevice> deviceMap = new HashMap<String, PrinterDevice>();
        Iterator<PrinterDevice> deviceIterator = mDevices.iterator();
        
        while (deviceIterator.hasNext()) {
            PrinterDevice device = deviceIterator.next();
            PrinterDevice ptrDev = new PrinterDevice(
                    device.getDeviceType(), 
                    device.getDeviceName(), 
                    device.getManufacturer(), 
                    device.getProductID(), 
                    device.getModel(), 
                    device.getModelSimpleName(), 
                    device.getDeviceContext()
                    );
            // Keyed by device name, so devices sharing a name keep only one entry, and which one
            // depends on HashSet order.
            deviceMap.put(device.getDeviceName(), ptrDev);
        }
        
        return deviceMap;
    }
     
    /**
     * Communicate with printer device via {@link PrinterDevice} context pointer.
     * @param device
     *          - Printer device is obtained from {@link getDeviceList()} or created by application directly
     * @return Printer
     *          - {@link Printer} pointer for communicating printer device
     * @see {@link Printer}
     **/
    public Printer connectDevice(PrinterDevice device) {
        if ((mAppContext == null) || (mAppHandler == null)) {
            return null;
        }
        
        if (device == null) {
            return null;
        }
        
        // Refuses a device that is not currently present on its transport: unpaired Bluetooth, a
        // detached USB device, a vanished serial port, or a network address missing from the last
        // discovery.
        if (!lookupDevice(device)) {
            return null;
        }
  
        Printer printer = new Printer(mAppContext, mAppHandler, mLooper);
        printer.connect(device);
        
        return printer;
    }
}
