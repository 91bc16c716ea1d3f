package com.pelribex.printer.connectivity;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.pelribex.hardware.serial.SerialPort;
import com.pelribex.hardware.serial.SerialPortDevice;
import com.pelribex.hardware.serial.SerialPortIOException;
import com.pelribex.hardware.serial.SerialPortManager;
import com.pelribex.hardware.serial.SerialPortPreference;
import com.pelribex.printer.NetworkPrinterDevice;
import com.pelribex.printer.PrinterConstants;
import com.pelribex.printer.PrinterDevice;
import com.pelribex.printer.PrinterHandler;
import com.pelribex.printer.command.Builder;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import java.util.UUID;

/**
 * This is the single entry point for printer discovery and connection over Bluetooth, network, USB
 * and serial port. mConnType records the one active connection type, and dataTransfer and
 * disconnect act on that type only. Discovery results and errors reach the application as messages
 * on mAppHandler.
 */
public final class ConnectivityManager {
	private static final String TAG = ConnectivityManager.class.getSimpleName();
	private static final boolean DEBUG = false;

	private Context mAppContext;
	private Handler mAppHandler;

	/* Target connectivity type */
	private ConnectivityConstants.ConnectivityType mConnType;
	/* Connected host's IP address (for Network connection) */
	private String mHostIPAddr;
	/* UDP broadcast thread */
	private NetworkBroadcastThread mBroadcastThread;
	/* Network connectivity service support */
	private NetworkService mNetworkService = null;
	/* Bluetooth connectivity service support */
	private BluetoothService mBluetoothService = null;
	/* USB connectivity service support */
	private UsbService mUsbService = null;
	/* Serial Port service support */
	private SerialPortService mSerialService = null;

	/**
	 * Constructor
	 * 
	 * @param context
	 *            - The context by which the manager is called
	 * @param handler
	 *            - The handler to deliver messages from the manager to an
	 *            application
	 */
	public ConnectivityManager(Context context, PrinterHandler handler) {
		// Save the context and handler
		mAppContext = context;
		mAppHandler = handler;

		mConnType = ConnectivityConstants.ConnectivityType.CONN_TYPE_NONE;
		mBluetoothService = null;
		mNetworkService = null;
		mUsbService = null;
		mSerialService = null;
	}

	/**
	 * Obtain the manufacturer from target device
	 * 
	 * @param device
	 *            - BluetoothDevice which contains discovered device's info
	 * @return manufacturer string name obtained from the device
	 */
	private String getManufacturer(BluetoothDevice device) {
		String strValue = "Unknown";
		BluetoothSocket socket = null;
		InputStream inStream = null;
		OutputStream outStream = null;
		UUID UUID_INSECURE = UUID
				.fromString("00001101-0000-1000-8000-00805f9B34fb");
		byte[] readBuf = new byte[1024];
		int nRead = 0;

		try {
			// Each query opens and closes its own RFCOMM connection, so discovering one printer
			// connects to it twice, here and again in getModel.
			socket = device.createRfcommSocketToServiceRecord(UUID_INSECURE);
		} catch (IOException e) {
			Log.e(TAG, "Socket create failed", e);
			return strValue;
		}

		try {
			socket.connect();
		} catch (IOException e) {
			try {
				socket.close();
			} catch (IOException e2) {
				Log.e(TAG, "Unable to close socket during connection failure",
						e2);
			}
			return strValue;
		}

		try {
			inStream = socket.getInputStream();
			outStream = socket.getOutputStream();
		} catch (IOException e2) {
			Log.e(TAG, "Sockets not created", e2);
			try {
				socket.close();
			} catch (IOException e3) {
				Log.e(TAG, "Unable to close socket during connection failure",
						e3);
			}
			return strValue;
		}

		ByteBuffer sendBuf = ByteBuffer
				.wrap(Builder.CMD_PRINTER_ID_MANUFACTURER);
		try {
			outStream.write(sendBuf.array());
		} catch (IOException e) {
			e.printStackTrace();
		}

		try {
			// A single read follows one fixed 200 ms pause, so a reply that arrives later or in
			// pieces is missed or cut and the name stays "Unknown". A failed write still reaches
			// this wait and read.
			Thread.sleep(200);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}

		try {
			// Read a reply from target printer, only what has arrived: a silent device must not
			// block the discovery
			nRead = (inStream.available() > 0) ? inStream.read(readBuf) : 0;
		} catch (IOException e) {
			e.printStackTrace();
		}

		// Compose a response string (reply starts with '_')
		if (nRead > 2 && readBuf[0] == 95) {
			// The reply is kept without its leading '_' and its last byte. For a 6-byte reply of
			// '_', "ABCD" and one final byte, nRead is 6 and the string is bytes 1 to 4, "ABCD". A
			// failed read leaves nRead at 0, so the result stays "Unknown".
			strValue = new String(readBuf, 1, nRead - 2);
		}

		try {
			socket.close();
		} catch (IOException e) {
			Log.e(TAG, "Socket close failed", e);
		}

		return strValue;
	}

	/**
	 * Obtain the manufacturer from target device
	 * 
	 * @param port
	 *            - Opened serial port of the discovered device
	 * @return manufacturer string name obtained from the device
	 */
	private String getManufacturer(SerialPort port) {
		String strValue = "Unknown";
		ByteBuffer readBuf = ByteBuffer.allocate(1024);
		int nRetryCnt = 2;
		int nAvailable = 0;

		ByteBuffer sendBuf = ByteBuffer
				.wrap(Builder.CMD_PRINTER_ID_MANUFACTURER);
		try {
			port.write(sendBuf.array(), sendBuf.array().length);

			// Wait for a reply, retrying a limited number of times
			do {
				try {
					if ((nAvailable == 0) && (nRetryCnt > 0)) {
						Thread.sleep(100);
					} else {
						break;
					}
				} catch (InterruptedException e) {
					e.printStackTrace();
					break;
				}
				// The loop polls at most twice, 100 ms apart. It exits as soon as available() is
				// non-zero, after the second empty poll, or on interrupt, so a silent port costs
				// about 200 ms.
				nAvailable = port.available();
				nRetryCnt--;
			} while (true);
			if (nAvailable > 0) {
				int nRead = port.read(readBuf, nAvailable);

				// Compose a response string (reply starts with '_')
				if (nRead > 0 && readBuf.get(0) == 95) {
					// This uses the same trim as the Bluetooth reply. Only the bytes available
					// after the wait are read, so a reply still arriving is cut short.
					strValue = new String(readBuf.array(), 1, nRead - 2);
				}
			}
		} catch (SerialPortIOException e1) {
			e1.printStackTrace();
		}

		readBuf.clear();

		return strValue;
	}

	/**
	 * Obtain the model number from target device
	 * 
	 * @param device
	 *            - BluetoothDevice which contains discovered device's info
	 * @return model number string name obtained from the device
	 */
	private String getModel(BluetoothDevice device) {
		String strValue = "Unknown";
		BluetoothSocket socket = null;
		InputStream inStream = null;
		OutputStream outStream = null;
		UUID UUID_INSECURE = UUID
				.fromString("00001101-0000-1000-8000-00805f9B34fb");
		byte[] readBuf = new byte[1024];
		int nRead = 0;

		try {
			socket = device.createRfcommSocketToServiceRecord(UUID_INSECURE);
		} catch (IOException e) {
			Log.e(TAG, "Socket create failed", e);
			return strValue;
		}

		try {
			socket.connect();
		} catch (IOException e) {
			try {
				socket.close();
			} catch (IOException e2) {
				Log.e(TAG, "Unable to close socket during connection failure",
						e2);
			}
			return strValue;
		}

		try {
			inStream = socket.getInputStream();
			outStream = socket.getOutputStream();
		} catch (IOException e2) {
			Log.e(TAG, "Sockets not created", e2);
			try {
				socket.close();
			} catch (IOException e3) {
				Log.e(TAG, "Unable to close socket during connection failure",
						e3);
			}
			return strValue;
		}

		ByteBuffer sendBuf = ByteBuffer
				.wrap(Builder.CMD_PRINTER_ID_PRINTER_MODEL);
		try {
			outStream.write(sendBuf.array());
		} catch (IOException e) {
			e.printStackTrace();
		}

		try {
			Thread.sleep(200);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}

		try {
			// Read a reply from target printer, only what has arrived: a silent device must not
			// block the discovery
			nRead = (inStream.available() > 0) ? inStream.read(readBuf) : 0;
		} catch (IOException e) {
			e.printStackTrace();
		}

		// Compose a response string (reply starts with '_')
		if (nRead > 2 && readBuf[0] == 95) {
			strValue = new String(readBuf, 1, nRead - 2);
		}

		try {
			socket.close();
		} catch (IOException e) {
			Log.e(TAG, "Socket close failed", e);
		}

		return strValue;
	}

	/**
	 * Obtain the model number from target device
	 * 
	 * @param port
	 *            - Opened serial port of the discovered device
	 * @return model number string obtained from the device
	 */
	private String getModel(SerialPort port) {
		String strValue = "Unknown";
		ByteBuffer readBuf = ByteBuffer.allocate(1024);
		int nRetryCnt = 2;
		int nAvailable = 0;

		ByteBuffer sendBuf = ByteBuffer
				.wrap(Builder.CMD_PRINTER_ID_PRINTER_MODEL);
		try {
			port.write(sendBuf.array(), sendBuf.array().length);

			// Wait for a reply, retrying a limited number of times
			do {
				try {
					if ((nAvailable == 0) && (nRetryCnt > 0)) {
						Thread.sleep(100);
					} else {
						break;
					}
				} catch (InterruptedException e) {
					e.printStackTrace();
					break;
				}
				nAvailable = port.available();
				nRetryCnt--;
			} while (true);
			if (nAvailable > 0) {
				int nRead = port.read(readBuf, nAvailable);

				// Compose a response string (reply starts with '_')
				if (nRead > 0 && readBuf.get(0) == 95) {
					strValue = new String(readBuf.array(), 1, nRead - 2);
				}
			}
		} catch (SerialPortIOException e1) {
			e1.printStackTrace();
		}

		readBuf.clear();

		return strValue;
	}

	/**
	 * Obtain the model short name from the model name
	 * 
	 * @param modelName
	 *            - Model name obtained from the device
	 * @return model series matching the model name
	 */
	private String getSeries(String modelName) {
		String modelSeries = "Unknown";
		int nCount = PrinterConstants.PRINTER_MODEL_SERIES.length;

		for (int nIdx = 0; nIdx < nCount; nIdx++) {
			String series = PrinterConstants.PRINTER_MODEL_SERIES[nIdx];
			// The first series string found anywhere in the model name wins, so when one series
			// name contains another, the order of PRINTER_MODEL_SERIES decides the result. A
			// missing name stays "Unknown".
			if (modelName != null && modelName.contains(series)) {
				modelSeries = PrinterConstants.PRINTER_MODEL_SERIES[nIdx];
				break;
			}
		}

		return modelSeries;
	}

	/**
	 * Obtain the list of available bluetooth printers
	 */
	public int findBluetoothPrinters() {
		int nFound = 0;

		// Obtain a reference of BluetoothAdapter
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();

		/* Bluetooth hardware check */
		if (adapter == null) {
			Log.w(TAG, "Bluetooth is not available");
			return nFound;
		}

		/* Bluetooth functionality check */
		if (!adapter.isEnabled()) {
			/* disabled state should be enabled by caller */
			Log.w(TAG, "Requested that Bluetooth be enabled");
			return nFound;
		}

		/* Searching paired devices */
		Set<BluetoothDevice> pairedDevices = adapter.getBondedDevices();

		/* Prepare a set of the paired bluetooth printers */
		HashSet<BluetoothDevice> pairedPrinters = new HashSet<BluetoothDevice>();

		/* Loop through paired devices */
		if (pairedDevices.size() > 0) {
			// Only bonded devices are examined. No discovery scan runs, so an unpaired printer is
			// never reported.
			for (Iterator<BluetoothDevice> iterator = pairedDevices.iterator(); iterator
					.hasNext();) {
				BluetoothDevice device = iterator.next();
				String deviceName = device.getName();
				if (checkDeviceName(deviceName)) {
					pairedPrinters.add(device);
				}
			}
		}

		// This runs on the calling thread and blocks, since each paired printer costs two socket
		// connects plus two 200 ms pauses. One message goes out per printer, with what 64, arg2
		// the Bluetooth type ordinal and the PrinterDevice as obj; the return value equals the
		// number of messages sent.
		for (Iterator<BluetoothDevice> iterator = pairedPrinters.iterator(); iterator
				.hasNext();) {
			BluetoothDevice device = iterator.next();
			String strManufacturer = getManufacturer(device);
			String strModelName = getModel(device);
			String strModelShortName = getSeries(strModelName);
			PrinterDevice printerDevice = new PrinterDevice(
					1, device.getAddress(),
					strManufacturer, "Unknown", strModelName,
					strModelShortName, device);

			nFound++;
			// Transmit the found device back to the printer application
			Message appMsg = mAppHandler
					.obtainMessage(
							64,
							-1,
							ConnectivityConstants.ConnectivityType.CONN_TYPE_BLUETOOTH.ordinal(),
							printerDevice);
			mAppHandler.sendMessage(appMsg);
		}

		return nFound;
	}

	/**
	 * Obtain the list of available Wi-Fi (network) printers
	 * 
	 * @param timeout
	 *            - Timeout passed to the broadcast thread
	 */
	public void findNetworkPrinters(int timeout) {
		// Any previous broadcast thread is interrupted and dropped before a new one starts. The
		// old thread is not joined.
		if (mBroadcastThread != null) {
			mBroadcastThread.interrupt();
			mBroadcastThread = null;
		}

		mBroadcastThread = new NetworkBroadcastThread(mAppContext, mAppHandler,
				timeout);
		mBroadcastThread.start();

		// This blocks the caller until the broadcast thread reports completion. Found printers
		// reach the application through the handler, not through a return value.
		mBroadcastThread.waitForCompleted();
	}

	/**
	 * Obtain the list of available USB printers
	 */
	public int findUsbPrinters() {
		UsbManager manager = (UsbManager) mAppContext
				.getSystemService(Context.USB_SERVICE);
		int nFound = 0;

		Iterator<UsbDevice> deviceIterator = manager.getDeviceList().values()
				.iterator();
		while (deviceIterator.hasNext()) {
			UsbDevice device = deviceIterator.next();
			int nCount = device.getInterfaceCount();

			// Every matching interface sends its own message, so a device exposing two such
			// interfaces is counted and reported twice.
			for (int nIdx = 0; nIdx < nCount; nIdx++) {
				UsbInterface usbInterface = device.getInterface(nIdx);

				int infClass = usbInterface.getInterfaceClass();
				int subclass = usbInterface.getInterfaceSubclass();
				int protocol = usbInterface.getInterfaceProtocol();

				// USB printer class, printer subclass, bidirectional protocol
				if (infClass == 7
						&& subclass == 1
						&& protocol == 2) {
					// Wrap usb device for new type PrinterDevice class
					PrinterDevice printerDevice = new PrinterDevice(
							4,
							device.getDeviceName(),
							device.getManufacturerName(),
							Integer.toString(device.getProductId()),
							device.getProductName(),
							getSeries(device.getProductName()), device);

					nFound++;
					// Transmit the found device back to the printer
					// application
					Message appMsg = mAppHandler
							.obtainMessage(
									64,
									-1,
									ConnectivityConstants.ConnectivityType.CONN_TYPE_USB.ordinal(),
									printerDevice);
					mAppHandler.sendMessage(appMsg);
				}
			}
		}

		return nFound;
	}

	/**
	 * Obtain the list of available Serial Port printers
	 */
	public int findSerialPrinters() {
		int nFound = 0;
		SerialPortPreference pref;

		pref = new SerialPortPreference(mAppContext);
		Iterator<SerialPortDevice> deviceIterator = SerialPortManager
				.getDeviceList().values().iterator();

		while (deviceIterator.hasNext()) {
			SerialPortDevice device = deviceIterator.next();

			// Load the stored preference of this device
			pref.setDevice(device.getDeviceName());
			pref.load();

			// The stored baud rate is applied before openDevice, so the identity queries run at
			// that rate.
			device.setBaudrate(pref.getBaudrate());

			// Open an appropriate serial port device
			SerialPort port = SerialPortManager.openDevice(device);
			// Ports that fail to open are skipped without a message and are not counted.
			if (port != null && port.isValid() && port.isOpen()) {
				String strManufacturer = getManufacturer(port);
				String strModelName = getModel(port);
				String strModelShortName = getSeries(strModelName);
				PrinterDevice printerDevice = new PrinterDevice(
						8,
						device.getDeviceName(), strManufacturer, "Unknown",
						strModelName, strModelShortName, device);

				nFound++;
				// Transmit the found device back to the printer application
				Message appMsg = mAppHandler
						.obtainMessage(
								64,
								-1,
								ConnectivityConstants.ConnectivityType.CONN_TYPE_SERIAL_PORT
										.ordinal(), printerDevice);
				mAppHandler.sendMessage(appMsg);

				try {
					// A probed port is closed again once its device has been reported.
					port.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}

		return nFound;
	}

	/**
	 * Connect to a networked printer
	 * 
	 * @param device
	 *            - NetworkPrinterDevice which contains discovered device's info
	 */
	public void connect(NetworkPrinterDevice device) {
		// Initialize the service to attempt to connect to a network printer
		if (mNetworkService != null) {
			// The old network service is always stopped and replaced, unlike the Bluetooth, USB
			// and serial paths, which reuse their existing service.
			mNetworkService.stop();
			mNetworkService = null;
		}
		mNetworkService = new NetworkService(mAppHandler);

		// mState starts at 0 in ConnectivityService, so a freshly built service normally passes
		// this check.
		if (mNetworkService.getState() == 0) {
			mConnType = ConnectivityConstants.ConnectivityType.CONN_TYPE_NETWORK;
			// getMacAddressFromArpCache looks up this address, and disconnect clears it.
			mHostIPAddr = device.getAddress();
			mNetworkService.connect(device);
		}
	}

	/**
	 * Connect to a Bluetooth printer
	 * 
	 * @param device
	 *            - BluetoothDevice which contains discovered device' info
	 * @param secure
	 *            - Socket Security type - Secure (true) , Insecure (false)
	 */
	public void connect(BluetoothDevice device, boolean secure) {
		// Make certain that the device is a printer only
		if (checkDeviceName(device.getName()) == false) {
			// Names outside the model series list return here without any message to the
			// application. device.getName() must not be null.
			return;
		}
		
		// Make certain that the Bluetooth feature is available on the device
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();

		/* Bluetooth hardware check */
		if (adapter == null) {
			// Transmit an error message back to the printer application
			Message appMsg = mAppHandler
					.obtainMessage(47);
			Bundle appBundle = new Bundle();
			appBundle.putString("toast", "Bluetooth is not available");
			appMsg.setData(appBundle);
			mAppHandler.sendMessage(appMsg);
			return;
		}

		/* Bluetooth functionality check */
		if (!adapter.isEnabled()) {
			/* disabled state should be enabled by caller */
			return;
		}

		if (mBluetoothService == null) {
			// Initialize the service to attempt to connect to a Bluetooth
			mBluetoothService = new BluetoothService(mAppHandler);
		}

		// The type is set before the connect attempt finishes, so dataTransfer routes here at
		// once. ConnectivityService.write drops data until the service reaches state 2.
		mConnType = ConnectivityConstants.ConnectivityType.CONN_TYPE_BLUETOOTH;
		mBluetoothService.connect(device, secure);
	}

	/**
	 * Connect to a USB printer
	 * 
	 * @param device
	 *            - UsbDevice which contains discovered device' info
	 */
	public void connect(UsbDevice device) {
		if (mUsbService == null) {
			// Initialize the service to attempt to connect to a USB device
			mUsbService = new UsbService(mAppHandler);
		}

		// The USB service is reused across connects and is kept until disconnect stops it.
		mConnType = ConnectivityConstants.ConnectivityType.CONN_TYPE_USB;

		/* Code for connecting USB device */
		UsbManager usbManager = (UsbManager) mAppContext
				.getSystemService(Context.USB_SERVICE);
		mUsbService.connect(usbManager, device, null);
	}

	/**
	 * Connect to a Serial Port printer
	 * 
	 * @param device
	 *            - SerialPortDevice which contains discovered device' info
	 */
	public void connect(SerialPortDevice device) {
		if (mSerialService == null) {
			// Initialize the service to attempt to connect to a serial port device
			mSerialService = new SerialPortService(mAppHandler);
		}

		mConnType = ConnectivityConstants.ConnectivityType.CONN_TYPE_SERIAL_PORT;
		SerialPortManager serialPortManager = new SerialPortManager();
		mSerialService.connect(serialPortManager, device);
	}

	/**
	 * Disconnect from a printer
	 */
	public void disconnect() {
		// Stop the appropriate connection service
		switch (mConnType) {
		// Only the service for the current mConnType is stopped. A service left from an earlier
		// connect of another type keeps running.
		case CONN_TYPE_BLUETOOTH:
			if (mBluetoothService != null) {
				// Stop the connection service for Bluetooth
				mBluetoothService.stop();
				mBluetoothService = null;
			}
			break;
		case CONN_TYPE_NETWORK:
			if (mNetworkService != null) {
				// Stop the connection service for Network
				mNetworkService.stop();
				mNetworkService = null;
			}
			break;
		case CONN_TYPE_USB:
			if (mUsbService != null) {
				// Stop the connection service for USB
				mUsbService.stop();
				mUsbService = null;
			}
			break;
		case CONN_TYPE_SERIAL_PORT:
			if (mSerialService != null) {
				// Stop the connection service for Serial Port
				mSerialService.stop();
				mSerialService = null;
			}
			break;
		}

		// These are cleared even if no service was stopped, so afterwards dataTransfer does
		// nothing and the ARP lookup returns null.
		mConnType = ConnectivityConstants.ConnectivityType.CONN_TYPE_NONE;
		mHostIPAddr = null;
	}

	/**
	 * Checks whether a bluetooth device is contains authentic MAC address.
	 * 
	 * @param macAddress
	 * @return true|false
	 */
	private boolean checkMacAddress(String macAddress) {
		String[] prefixes = BluetoothService.MAC_ADDRESS_PREFIXES;
		int prefixCount = BluetoothService.MAC_ADDRESS_PREFIXES.length;

		for (int index = 0; index < prefixCount; index++) {
			String prefix = prefixes[index];
			if (macAddress.startsWith(prefix)) {
				return true;
			}
		}

		return false;
	}
	
	/**
	 * Checks whether a bluetooth device name is matched till the list of
	 * predefined prefix
	 * 
	 * @param deviceName to be checked
	 * @return true|false
	 */
	private boolean checkDeviceName(String deviceName) {
		String[] prefixes = PrinterConstants.PRINTER_MODEL_SERIES;
		int prefixCount = PrinterConstants.PRINTER_MODEL_SERIES.length;

		for (int index = 0; index < prefixCount; index++) {
			String prefix = prefixes[index];
			if (deviceName.startsWith(prefix)) {
				return true;
			}
		}

		return false;
	}

	/**
	 * Returns the serial number associated with the USB device. If UsbService
	 * hasn't been initialized, null will be returned. If the UsbService has
	 * been initialized, but is not connected to a USB device, null will be
	 * returned.
	 * 
	 * @return Return the serial number associated with the connected USB Device
	 *         ( null will be returned if the UsbService has not been
	 *         initialized or the UsbService hasn't been connected to a USB
	 *         device )
	 */
	public String getUsbSerialNumber() {
		if (mUsbService == null) {
			return null;
		} else {
			// 2 == connected state
			if (mUsbService.getState() != 2) {
				return null;
			}
		}

		return mUsbService.getSerial();
	}

	public String getMacAddressFromArpCache() {
		if (mHostIPAddr == null)
			return null;

		FileReader in = null;
		try {
			in = new FileReader("/proc/net/arp");
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			return null;
		}

		String macAddr = null;
		BufferedReader br = new BufferedReader(in);
		try {
			String line;
			while ((line = br.readLine()) != null) {
				// Only the first line whose address column is the host address is used.
				if (line.startsWith(mHostIPAddr + " ")) {
					// The /proc/net/arp columns are IP address, HW type, flags, HW address, mask
					// and device. After splitting on runs of spaces, index 3 is the hardware
					// address.
					macAddr = line.split("[ ]+")[3];
					// A value not shaped like six colon-separated pairs yields null rather than a
					// partial string.
					if (!macAddr.matches("..:..:..:..:..:..")) {
						macAddr = null;
					}
					break;
				}
			}
			br.close();
			in.close();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				br.close();
				in.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		return macAddr;
	}

	/**
	 * Sends a request for data transfer to the appropriate connection service
	 * 
	 * @param out
	 *            - Data to be transfered to the connected printer
	 */
	public void dataTransfer(byte[] out) {
		// Check that there is actually something to send
		if (out == null || out.length == 0) {
			return;
		}

		// Send the request to the appropriate connection service
		switch (mConnType) {
		// CONN_TYPE_NONE has no case, so data sent while disconnected is dropped. Each case relies
		// on connect having created that type's service before setting mConnType.
		case CONN_TYPE_BLUETOOTH:
			mBluetoothService.write(out);
			break;
		case CONN_TYPE_NETWORK:
			mNetworkService.write(out);
			break;
		case CONN_TYPE_USB:
			mUsbService.write(out);
			break;
		case CONN_TYPE_SERIAL_PORT:
			mSerialService.write(out);
			break;
		}
	}
}
