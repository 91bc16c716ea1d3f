/*
 * Event object that reports which serial port raised a notification, both as a SerialPort and by
 * name, together with an int code. The ten constants give codes 1 through 10 for data arrival, an
 * empty output buffer, modem line signals and line error conditions.
 */
package com.pelribex.hardware.serial;

import java.util.EventObject;

public class SerialPortEvent extends EventObject {
	public static final int SERIAL_EVENT_DATA_AVAILABLE = 0x01;
	public static final int SERIAL_EVENT_OUTPUT_BUFFER_EMPTY = 0x02;
	public static final int SERIAL_EVENT_CTS = 0x03;
	public static final int SERIAL_EVENT_DSR = 0x04;
	public static final int SERIAL_EVENT_RI = 0x05;
	public static final int SERIAL_EVENT_CD = 0x06;
	public static final int SERIAL_EVENT_OE = 0x07;
	public static final int SERIAL_EVENT_PE = 0x08;
	public static final int SERIAL_EVENT_FE = 0x09;
	public static final int SERIAL_EVENT_BI = 0x0A;
	
	private static final long mVersionUID = -4863829099676777852L;
	private SerialPort mPortObject;
	private String mPort;
	private int mEvent;

	/**
	 * The source goes to EventObject and comes back from getSource(). The port object, the name
	 * and the code are stored as given, with no check against each other or the constants.
	 */
	public SerialPortEvent(Object source, SerialPort port, String portName, int event) {
		super(source);
		this.mPortObject = port;
		this.mPort = portName;
		this.mEvent = event;
	}
	
	public SerialPort getPortObject() {
		return mPortObject;
	}
	
	public String getPort() {
		return mPort;
	}
	
	public int getEvent() {
		return mEvent;
	}
}
