/*
 * Lists serial devices from native port descriptors and opens a chosen one as a SerialPort.
 * getDeviceList splits each tab-separated descriptor into fields and wraps the first four in a
 * SerialPortDevice keyed by port name. It returns null when no descriptors exist. openDevice
 * passes the device to SerialPort.Builder and returns null if creation throws
 * SerialPortIOException.
 */
package com.pelribex.hardware.serial;

import android.util.Log;

import java.util.HashMap;
import java.util.regex.Pattern;

public class SerialPortManager {
	private static final String TAG = SerialPortManager.class.getSimpleName();
	private static final Pattern FIELD_DELIM = Pattern.compile("\\t");
	private static final String PORT_WIN_NAME = "COM";
	
	public static HashMap<String, SerialPortDevice> getDeviceList() {
		HashMap<String, SerialPortDevice> map = null;
		String[] portList = SerialPort.listPortDescriptors();
		if(portList != null && portList.length > 0) {
			map = new HashMap<String, SerialPortDevice>();
			int port_length = portList.length;
			for (int x = 0; x < port_length; x++) {
				// Descriptor fields are tab-separated; the first one is the port name
				String[] fields = FIELD_DELIM.split(portList[x]);
				// Each descriptor must hold at least four fields, or this indexing throws.
				Log.i(TAG, "---->"+fields[0]+", "+fields[1]+", "+fields[2]+", "+fields[3]);
				SerialPortDevice device = new SerialPortDevice(fields[0], fields[1], fields[2], fields[3]);
				// A repeated port name replaces the earlier entry.
				map.put(fields[0], device);
			}
		}
		return map;
	}
	
	public static SerialPort openDevice(SerialPortDevice device) {
		SerialPort port = null;
		try {
			port = new SerialPort.Builder(device).create();
		} catch (SerialPortIOException e) {
			Log.e(TAG, "Exception in SerialPortManager.openDevice", e);
		}
		return port;
	}
}
