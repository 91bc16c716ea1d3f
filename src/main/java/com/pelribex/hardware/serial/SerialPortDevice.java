/*
 * Holds one serial port's names and the SerialPortConfig that SerialPort.Builder reads to open it.
 */
package com.pelribex.hardware.serial;

/**
 * A serial port as SerialPort.listPortDescriptors describes it, with the settings it is opened
 * with.
 */
public class SerialPortDevice {
	private final String mDeviceName;
	private final String mWindowName;
	private final String mDescription;
	private final String mHardwareId;
	/**
	 * Package-private so SerialPort.Builder reads it directly; each device has its own, so
	 * setBaudrate changes only this device.
	 */
	final SerialPortConfig mConfig = new SerialPortConfig();

	public SerialPortDevice(String name, String windowName, String description, String hardwareId) {
		mDeviceName = name;
		mWindowName = windowName;
		mDescription = description;
		mHardwareId = hardwareId;
	}

	/**
	 * Builder opens the port by this name and puts it in its failure messages.
	 */
	public String getDeviceName() {
		return mDeviceName;
	}

	public String getWindowName() {
		return mWindowName;
	}

	public void setBaudrate(int baudrate) {
		mConfig.mBaudRate = baudrate;
	}
}
