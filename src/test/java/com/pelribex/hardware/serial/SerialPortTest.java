/*
 * Tests the serial port layer and its stored settings. The first test opens a port listed by
 * SerialPortManager, backed by a SerialPrinter that is closed automatically, and exchanges a model
 * query and reply. The second test checks SerialPortPreference defaults, persistence through
 * setters, save, load and clear, and how values that match no entry are stored.
 */
package com.pelribex.hardware.serial;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.ByteBuffer;

import standin.SerialPrinter;

@RunWith(RobolectricTestRunner.class)
public class SerialPortTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void listedPortOpensAndTalks() throws Exception {
        try (SerialPrinter serial = SerialPrinter.start()) {
            SerialPortDevice device = SerialPortManager.getDeviceList().get(serial.port);
            // The baud rate is set on the device before openDevice uses it.
            device.setBaudrate(19200);
            SerialPort port = SerialPortManager.openDevice(device);
            assertTrue(port.isValid() && port.isOpen());

            port.write(new byte[] { 0x1D, 'I', 0x43 }, 3);
            ByteBuffer reply = ByteBuffer.allocate(64);
            // Polls at most 20 times, 50 ms apart, reading whatever available() reports into the
            // buffer.
            for (int i = 0; i < 20 && reply.position() < 14; i++) {
                Thread.sleep(50);
                port.read(reply, port.available());
            }
            // The reply has the same '_', name, NUL shape that network discovery accepts.
            assertEquals("_PELRIBEX A7\0", new String(reply.array(), 0, reply.position()));
            port.close();
        }
    }

    @Test
    public void preferenceDefaultsSettersAndUnknownValues() {
        SerialPortPreference pref = new SerialPortPreference(app, "/dev/ttyS1", "ttyS1");
        pref.load();
        // Nothing is stored yet, so load gives 9600 baud, 8 data bits, no parity, one stop bit and
        // no flow control.
        assertEquals(9600, pref.getBaudrate());
        assertEquals(SerialPortByteSize.EightBits, pref.getDataBit());
        assertEquals(SerialPortParity.None, pref.getParityBit());
        assertEquals(SerialPortStopBits.One, pref.getStopBit());
        assertEquals(SerialPortFlowControl.None, pref.getFlowControl());

        pref.setBaudRate(115200);
        pref.setDataBit(SerialPortByteSize.SevenBits);
        pref.setParityBit("Even");
        pref.setStopBit(SerialPortStopBits.OnePointFive);
        pref.setFlowControl("Hardware");
        // A fresh object reads back every setter's value with no save call, so each setter stores
        // its value.
        SerialPortPreference again = new SerialPortPreference(app, "/dev/ttyS1", "ttyS1");
        again.load();
        assertEquals(115200, again.getBaudrate());
        assertEquals(SerialPortByteSize.SevenBits, again.getDataBit());
        assertEquals(SerialPortParity.Even, again.getParityBit());
        assertEquals(SerialPortStopBits.OnePointFive, again.getStopBit());
        assertEquals(SerialPortFlowControl.Hardware, again.getFlowControl());

        // text that matches no entry takes the first one, and is stored so
        again.setDataBit("9 bit");
        // 12345 is not a listed rate and reads back as 2400, just as "9 bit" reads back as
        // FiveBits.
        again.setBaudRate(12345);
        // Written straight to the field; index 4 reads back as Space.
        again.mParityBitIdx = 4;
        again.save();
        // The first object reloads and picks up what the second one saved.
        pref.load();
        assertEquals(SerialPortByteSize.FiveBits, pref.getDataBit());
        assertEquals(2400, pref.getBaudrate());
        assertEquals(SerialPortParity.Space, pref.getParityBit());

        // After clear, load returns the defaults again.
        pref.clear();
        again.load();
        assertEquals(9600, again.getBaudrate());
        assertEquals(SerialPortParity.None, again.getParityBit());
    }
}
