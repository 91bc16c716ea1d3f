package com.pelribex.hardware.serial;

/**
 * The data bits of a character.
 */
public enum SerialPortByteSize {
	FiveBits, SixBits, SevenBits, EightBits
}
