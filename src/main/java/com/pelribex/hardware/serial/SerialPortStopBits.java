package com.pelribex.hardware.serial;

/**
 * The stop bits of a character.
 */
public enum SerialPortStopBits {
	One, Two, OnePointFive
}
