/*
 * Mutable bundle of serial settings whose public fields default to eight data bits, one stop bit,
 * no parity, 9600 baud, no flow control and simpleTimeout(10).
 */
package com.pelribex.hardware.serial;

public class SerialPortConfig {
	public SerialPortByteSize mDataBits = SerialPortByteSize.EightBits;
	public SerialPortStopBits mStopBits = SerialPortStopBits.One;
	public SerialPortParity mParity = SerialPortParity.None;
	public int mBaudRate = 9600;
	public SerialPortFlowControl mFlowControl = SerialPortFlowControl.None;
	public SerialPortTimeout mTimeout = SerialPortTimeout.simpleTimeout(10);
}
