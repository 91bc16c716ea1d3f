/*
 * Runs on an Android Handler thread between the connection layer and an application Handler. It
 * takes connection, write and received-data messages by their what code and forwards each one to
 * mAppHandler as a new Message whose Bundle carries the printer object hash code and device name.
 * Received bytes first go through a 4-byte status check, and a matching group is decoded into
 * status bits and sent on only when it differs from the last one. The remaining bytes are appended
 * to mRecvBuffer and read according to mProcess, which a caller sets through setCurrentProcess to
 * name the reply it is waiting for. Most branches then reset mProcess to 0 and clear the buffer
 * once they handle a reply; case 11 instead sends setup data and a follow-up request through
 * ServiceManager.
 */
package com.pelribex.printer;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import com.pelribex.printer.command.Builder;
import com.pelribex.util.Encryptor;
import com.pelribex.util.StrUtil;

import java.nio.Buffer;
import java.nio.BufferOverflowException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * This class handles received data from printer.
 */
public final class PrinterHandler extends Handler {
    private static final String TAG = PrinterHandler.class.getSimpleName();
    private static final boolean DEBUG = false;

    /**
     * Status reports are checked in groups of exactly this many bytes, and a remainder shorter
     * than this is never checked as a status report.
     */
    private static final int AUTO_STATUS_BACK_MIN_LENGTH = 4;
    /**
     * Starting value for mAutoStatusBack, restored by both constructors and by initialize().
     */
    private static final byte[] NORMAL_STATUS = {0x10, 0x00, 0x00, 0x0F};
    /**
     * Last accepted status report. A new report equal to it is absorbed without notifying the
     * application.
     */
    private byte[] mAutoStatusBack = new byte[4];
    /**
     * Names the printer reply being waited for and selects the branch in processReceivedData. 0
     * means no reply is expected.
     */
    private int mProcess; // current process
    /**
     * Status bits built by processStatus and sent in arg2. Reset to 0x12 after each status reply.
     */
    private int mStatus; // printer status
    private byte[] mMemorySwitch2;

    private Context mAppContext;
    private Handler mAppHandler;
    private ServiceManager mServiceManager;

    /**
     * Collects reply bytes across several reads until a branch sees a whole reply. position() is
     * the number of bytes held, and index 0 is the first byte of the current reply.
     */
    private ByteBuffer mRecvBuffer;

    /**
     * Main Constructor
     *
     * @param serviceManager owning service manager
     * @param context current context
     * @param appHandler handler receiving the dispatched messages
     */
    /* package */ PrinterHandler(ServiceManager serviceManager, Context context, Handler appHandler) {
        mServiceManager = serviceManager;
        mAppContext = context;
        mAppHandler = appHandler;

        // Copies NORMAL_STATUS element by element, so the constant array is never the instance
        // that mAutoStatusBack refers to.
        for (int nIdx = 0; nIdx < mAutoStatusBack.length; ++nIdx) {
            mAutoStatusBack[nIdx] = NORMAL_STATUS[nIdx];
        }

        // 4096 bytes is the largest reply that can build up before an overflow. Clearing through
        // the Buffer cast binds the call to Buffer.clear(), which exists on every Java runtime,
        // rather than the covariant ByteBuffer override.
        mRecvBuffer = ByteBuffer.allocate(4096);
        ((Buffer) mRecvBuffer).clear();
        mProcess = 0;
    }

    /* package */ PrinterHandler(ServiceManager serviceManager, Context context, Handler appHandler, Looper looper) {
        // Same setup as the other constructor, but messages are handled on the given Looper
        // instead of the calling thread's Looper.
        super(looper);
        mServiceManager = serviceManager;
        mAppContext = context;
        mAppHandler = appHandler;

        for (int nIdx = 0; nIdx < mAutoStatusBack.length; ++nIdx) {
            mAutoStatusBack[nIdx] = NORMAL_STATUS[nIdx];
        }

        mRecvBuffer = ByteBuffer.allocate(4096);
        ((Buffer) mRecvBuffer).clear();
        mProcess = 0;
    }

    /**
     * Initializes current status
     */
    public void initialize() {
        // initialize Auto Status Back value
        for (int nIdx = 0; nIdx < mAutoStatusBack.length; ++nIdx) {
            mAutoStatusBack[nIdx] = NORMAL_STATUS[nIdx];
        }

        // With no awaited reply and an empty buffer, the next data is handled as unsolicited (case
        // 0).
        mProcess = 0;
        ((Buffer) mRecvBuffer).clear();
    }

    public int getCurrentProcess() {
        return mProcess;
    }

    /**
     * Clearing here stops leftover bytes from an earlier reply being read as the start of the
     * reply to the newly set process.
     */
    public void setCurrentProcess(int procId) {
        mProcess = procId;
        ((Buffer) mRecvBuffer).clear();
    }

    /**
     * Forwards a connection state as what 1 with the state in arg2 and arg1 set to -1. Every
     * dispatch in this class puts the same hash code and device name keys in the Bundle, so the
     * receiver can tell which printer sent it.
     */
    private void dispatchMessageStateChanged(String sDeviceName, int newState) {
        int nPrinterObjectHashCode = mServiceManager.getPrinterObjectHashCode();

        Bundle data = new Bundle();
        data.putInt("PRINTER.DEVICE.HASHCODE", nPrinterObjectHashCode);
        data.putString("PRINTER.DEVICE.NAME", sDeviceName);
        Message msg = mAppHandler.obtainMessage(1, -1, newState, null);
        msg.setData(data);
        mAppHandler.sendMessage(msg);
    }

    /**
     * Connection outcomes use what 2 to 5 (succeeded, failed, lost, closed), each the same code as
     * the incoming message that triggered it, with no arguments.
     */
    private void dispatchMessageConnSucceeded(String sDeviceName) {
        int nPrinterObjectHashCode = mServiceManager.getPrinterObjectHashCode();

        Bundle data = new Bundle();
        data.putInt("PRINTER.DEVICE.HASHCODE", nPrinterObjectHashCode);
        data.putString("PRINTER.DEVICE.NAME", sDeviceName);
        Message msg = mAppHandler.obtainMessage(2, -1, -1, null);
        msg.setData(data);
        mAppHandler.sendMessage(msg);
    }

    private void dispatchMessageConnFailed(String sDeviceName) {
        int nPrinterObjectHashCode = mServiceManager.getPrinterObjectHashCode();

        Bundle data = new Bundle();
        data.putInt("PRINTER.DEVICE.HASHCODE", nPrinterObjectHashCode);
        data.putString("PRINTER.DEVICE.NAME", sDeviceName);
        Message msg = mAppHandler.obtainMessage(3, -1, -1, null);
        msg.setData(data);
        mAppHandler.sendMessage(msg);
    }

    private void dispatchMessageConnLost(String sDeviceName) {
        int nPrinterObjectHashCode = mServiceManager.getPrinterObjectHashCode();

        Bundle data = new Bundle();
        data.putInt("PRINTER.DEVICE.HASHCODE", nPrinterObjectHashCode);
        data.putString("PRINTER.DEVICE.NAME", sDeviceName);
        Message msg = mAppHandler.obtainMessage(4, -1, -1, null);
        msg.setData(data);
        mAppHandler.sendMessage(msg);
    }

    private void dispatchMessageConnClosed(String sDeviceName) {
        int nPrinterObjectHashCode = mServiceManager.getPrinterObjectHashCode();

        Bundle data = new Bundle();
        data.putInt("PRINTER.DEVICE.HASHCODE", nPrinterObjectHashCode);
        data.putString("PRINTER.DEVICE.NAME", sDeviceName);
        Message msg = mAppHandler.obtainMessage(5, -1, -1, null);
        msg.setData(data);
        mAppHandler.sendMessage(msg);
    }

    /**
     * Reported as a state change (what 1) with state 2, the same shape as
     * dispatchMessageStateChanged.
     */
    private void dispatchMessageConnCompleted(String sDeviceName) {
        int nPrinterObjectHashCode = mServiceManager.getPrinterObjectHashCode();

        Bundle data = new Bundle();
        data.putInt("PRINTER.DEVICE.HASHCODE", nPrinterObjectHashCode);
        data.putString("PRINTER.DEVICE.NAME", sDeviceName);
        Message msg = mAppHandler.obtainMessage(1, -1, 2, null);
        msg.setData(data);
        mAppHandler.sendMessage(msg);
    }

    /**
     * Status reports go out as what 16 with arg1 7, the decoded bits in arg2 and a copy of the
     * first nLen bytes as obj.
     */
    private void dispatchMessageAutoStatusBack(String sDeviceName, int nStatus, byte[] buffer, int nLen) {
        int nPrinterObjectHashCode = mServiceManager.getPrinterObjectHashCode();

        Bundle data = new Bundle();
        data.putInt("PRINTER.DEVICE.HASHCODE", nPrinterObjectHashCode);
        data.putString("PRINTER.DEVICE.NAME", sDeviceName);
        Message msg = mAppHandler.obtainMessage(16, 7, nStatus, StrUtil.copyOfRange(buffer, 0, nLen));
        msg.setData(data);
        mAppHandler.sendMessage(msg);
    }

    /**
     * Status replies use what 16 with arg1 equal to the process that requested them (3, 4 or 5 for
     * the three methods below), mStatus in arg2 and a copy of the chunk as obj.
     */
    private void dispatchMessageStatus(String sDeviceName, byte[] buffer, int nLen) {
        int nPrinterObjectHashCode = mServiceManager.getPrinterObjectHashCode();

        Bundle data = new Bundle();
        data.putInt("PRINTER.DEVICE.HASHCODE", nPrinterObjectHashCode);
        data.putString("PRINTER.DEVICE.NAME", sDeviceName);
        Message msg = mAppHandler.obtainMessage(16, 3, mStatus, StrUtil.copyOfRange(buffer, 0, nLen));
        msg.setData(data);
        mAppHandler.sendMessage(msg);
    }

    private void dispatchMessageStatusOffline(String sDeviceName, byte[] buffer, int nLen) {
        int nPrinterObjectHashCode = mServiceManager.getPrinterObjectHashCode();

        Bundle data = new Bundle();
        data.putInt("PRINTER.DEVICE.HASHCODE", nPrinterObjectHashCode);
        data.putString("PRINTER.DEVICE.NAME", sDeviceName);
        Message msg = mAppHandler.obtainMessage(16, 4, mStatus, StrUtil.copyOfRange(buffer, 0, nLen));
        msg.setData(data);
        mAppHandler.sendMessage(msg);
    }

    private void dispatchMessageStatusPaperSensor(String sDeviceName, byte[] buffer, int nLen) {
        int nPrinterObjectHashCode = mServiceManager.getPrinterObjectHashCode();

        Bundle data = new Bundle();
        data.putInt("PRINTER.DEVICE.HASHCODE", nPrinterObjectHashCode);
        data.putString("PRINTER.DEVICE.NAME", sDeviceName);
        Message msg = mAppHandler.obtainMessage(16, 5, mStatus, StrUtil.copyOfRange(buffer, 0, nLen));
        msg.setData(data);
        mAppHandler.sendMessage(msg);
    }

    /**
     * A complete reply is framed as '_' + text + 0x00, and the string excludes both markers.
     * Example: position 6 holding '_','A','B','C','D',0x00 yields "ABCD". The buffer is cleared
     * only once the frame is complete, so a reply split across reads is assembled.
     */
    private void dispatchMessagePrinterID(String sDeviceName) {
        byte beginIdentifier = mRecvBuffer.get(0);
        byte endIdentifier = mRecvBuffer.get(mRecvBuffer.position() - 1);
        if (beginIdentifier == '_' && endIdentifier == 0x00) {
            int nPrinterObjectHashCode = mServiceManager.getPrinterObjectHashCode();
            String sID = new String(mRecvBuffer.array(), 1, mRecvBuffer.position() - 2);
            Bundle data = new Bundle();
            data.putInt("PRINTER.DEVICE.HASHCODE", nPrinterObjectHashCode);
            data.putString("PRINTER.DEVICE.NAME", sDeviceName);
            data.putString("PRINTER.ID", sID);
            Message msg = mAppHandler.obtainMessage(16, 6, -1, sID);
            msg.setData(data);
            mAppHandler.sendMessage(msg);
            mProcess = 0;
            ((Buffer) mRecvBuffer).clear();
        }
    }

    /**
     * Sends only the bytes of the current chunk, as obj and as a Bundle byte array. Because
     * mProcess returns to 0, any later reads fall into case 0 instead of being sent here.
     */
    private void dispatchMessageDirectIO(String sDeviceName, byte[] buffer) {
        int nPrinterObjectHashCode = mServiceManager.getPrinterObjectHashCode();

        Bundle data = new Bundle();
        data.putInt("PRINTER.DEVICE.HASHCODE", nPrinterObjectHashCode);
        data.putString("PRINTER.DEVICE.NAME", sDeviceName);
        data.putByteArray("PRINTER.DIRECT_IO", buffer);
        Message msg = mAppHandler.obtainMessage(16, 9, -1, buffer);
        msg.setData(data);
        mAppHandler.sendMessage(msg);
        mProcess = 0;
    }

    /**
     * Uses the same '_' ... 0x00 framing as the printer ID reply. The code page text travels only
     * as obj, not in the Bundle, and a reply missing either marker stays buffered for the next
     * read.
     */
    private void dispatchMessageGetCodePage(String sDeviceName) {
        byte beginIdentifier = mRecvBuffer.get(0);
        byte endIdentifier = mRecvBuffer.get(mRecvBuffer.position() - 1);
        if (beginIdentifier == '_' && endIdentifier == 0x00) {
            int nPrinterObjectHashCode = mServiceManager.getPrinterObjectHashCode();
            String sCodePage = new String(mRecvBuffer.array(), 1, mRecvBuffer.position() - 2);
            Bundle data = new Bundle();
            data.putInt("PRINTER.DEVICE.HASHCODE", nPrinterObjectHashCode);
            data.putString("PRINTER.DEVICE.NAME", sDeviceName);
            Message msg = mAppHandler.obtainMessage(16, 8, -1, sCodePage);
            msg.setData(data);
            mAppHandler.sendMessage(msg);
            mProcess = 0;
            ((Buffer) mRecvBuffer).clear();
        }
    }

    /**
     * Any bytes that arrive while process 19 is set count as the reply; their content is not
     * examined. Removal below works the same way with arg1 20.
     */
    private void dispatchMessageDefineNvImage(String sDeviceName) {
        int nPrinterObjectHashCode = mServiceManager.getPrinterObjectHashCode();
        Message msg = mAppHandler.obtainMessage(17, 19, -1, null);
        Bundle data = new Bundle();
        data.putInt("PRINTER.DEVICE.HASHCODE", nPrinterObjectHashCode);
        data.putString("PRINTER.DEVICE.NAME", sDeviceName);
        msg.setData(data);
        mAppHandler.sendMessage(msg);
        mProcess = 0;
        ((Buffer) mRecvBuffer).clear();
    }

    private void dispatchMessageRemoveNvImage(String sDeviceName) {
        int nPrinterObjectHashCode = mServiceManager.getPrinterObjectHashCode();
        Message msg = mAppHandler.obtainMessage(17, 20, -1, null);
        Bundle data = new Bundle();
        data.putInt("PRINTER.DEVICE.HASHCODE", nPrinterObjectHashCode);
        data.putString("PRINTER.DEVICE.NAME", sDeviceName);
        msg.setData(data);
        mAppHandler.sendMessage(msg);
        mProcess = 0;
        ((Buffer) mRecvBuffer).clear();
    }

    /**
     * Each device-set dispatch uses its own what code (68 here) with the device type in arg2 and
     * the PrinterDevice as obj.
     */
    private void dispatchMessageBluetoothDeviceSet(String sDeviceName, PrinterDevice device) {
        int nPrinterObjectHashCode = mServiceManager.getPrinterObjectHashCode();

        Bundle data = new Bundle();
        data.putInt("PRINTER.DEVICE.HASHCODE", nPrinterObjectHashCode);
        data.putString("PRINTER.DEVICE.NAME", sDeviceName);

        Message msg = mAppHandler.obtainMessage(68, -1, 1, device);

        msg.setData(data);
        mAppHandler.sendMessage(msg);
    }

    private void dispatchMessageNetworkDeviceSet(String sDeviceName, PrinterDevice device) {
        int nPrinterObjectHashCode = mServiceManager.getPrinterObjectHashCode();

        Bundle data = new Bundle();
        data.putInt("PRINTER.DEVICE.HASHCODE", nPrinterObjectHashCode);
        data.putString("PRINTER.DEVICE.NAME", sDeviceName);

        Message msg = mAppHandler.obtainMessage(69, -1, 2, device);

        msg.setData(data);
        mAppHandler.sendMessage(msg);
    }

    private void dispatchMessageUSBDeviceSet(String sDeviceName, PrinterDevice device) {
        int nPrinterObjectHashCode = mServiceManager.getPrinterObjectHashCode();

        Bundle data = new Bundle();
        data.putInt("PRINTER.DEVICE.HASHCODE", nPrinterObjectHashCode);
        data.putString("PRINTER.DEVICE.NAME", sDeviceName);

        Message msg = mAppHandler.obtainMessage(65, -1, 4, device);

        msg.setData(data);
        mAppHandler.sendMessage(msg);
    }

    private void dispatchMessageSerialDeviceSet(String sDeviceName, PrinterDevice device) {
        int nPrinterObjectHashCode = mServiceManager.getPrinterObjectHashCode();

        Bundle data = new Bundle();
        data.putInt("PRINTER.DEVICE.HASHCODE", nPrinterObjectHashCode);
        data.putString("PRINTER.DEVICE.NAME", sDeviceName);

        Message msg = mAppHandler.obtainMessage(67, -1, 8, device);

        msg.setData(data);
        mAppHandler.sendMessage(msg);
    }

    /**
     * Returns true when the bytes form a status report, whether or not it was sent on, and false
     * to let the caller treat them as reply data. Example: {0x18,0x20,0x03,0x00} passes the check
     * and gives 0x08 from byte 0, 0x02 from byte 1 and 0x03 from byte 2, so nStatus = 0x0B.
     */
    private boolean processAutoStatusBack(String sDeviceName, byte[] buffer, int nLen) {
        if (nLen < AUTO_STATUS_BACK_MIN_LENGTH) {
            return false;
        }

        // Only two shapes are accepted: byte 0 equal to 0x00 with byte 3 equal to 0x0F, or byte 0
        // with bit 0x10 set and byte 3 equal to 0x00.
        if ((buffer[0] != 0x00 || buffer[3] != 0x0F) && ((buffer[0] & 0x10) != 0x10 || buffer[3] != 0x00)) {
            return false;
        }

        int nStatus = 0;
        byte[] ASB = StrUtil.copyOfRange(buffer, 0, nLen);

        // printer statusBack value is not changed
        if (Arrays.equals(ASB, mAutoStatusBack)) {
            return true;
        }

        mAutoStatusBack = ASB;

        // Parse printer statusBack value
        // Byte 1
        if ((ASB[0] & 0x08) == 0x08) {
            nStatus |= 0x08;
        }
        if ((ASB[0] & 0x20) == 0x20) {
            nStatus |= 0x20;
        }
        if ((ASB[0] & 0x40) == 0x40) {
            nStatus |= 0x40;
        }

        // Byte 2
        if (((ASB[1] >> 4) & 0x02) == 0x02) {
            nStatus |= 0x02;
        }
        if (((ASB[1] >> 4) & 0x04) == 0x04) {
            nStatus |= 0x04;
        }

        // Byte 3
        if ((ASB[2] & 0x03) == 0x03) {
            nStatus |= 0x03;
        }
        if ((ASB[2] & 0x0C) == 0x0C) {
            nStatus |= 0x0C;
        }

        dispatchMessageAutoStatusBack(sDeviceName, nStatus, ASB, nLen);
        return true;
    }

    /**
     * Reads only the first byte of the chunk it is given, not mRecvBuffer, so a single-byte reply
     * is enough.
     */
    private void processStatus(String sDeviceName, byte[] ASB, int nLen) {
        byte b = ASB[0];

        // A process 3 reply gives base 0x12 plus 0x40 when that bit is set in the reply byte.
        if (3 == mProcess) {
            mStatus = 0x12;
            if ((b & 0x40) == 0x40) {
                mStatus |= 0x40;
            }
            dispatchMessageStatus(sDeviceName, ASB, nLen);
        } else if (4 == mProcess) {
            // Example: reply byte 0x2C sets 0x04, 0x08 and 0x20, so mStatus = 0x12|0x04|0x08|0x20
            // = 0x3E.
            mStatus = 0x12;
            if ((b & 0x04) == 0x04) {
                mStatus |= 0x04;
            }
            if ((b & 0x08) == 0x08) {
                mStatus |= 0x08;
            }
            if ((b & 0x20) == 0x20) {
                mStatus |= 0x20;
            }
            if ((b & 0x40) == 0x40) {
                mStatus |= 0x40;
            }
            dispatchMessageStatusOffline(sDeviceName, ASB, nLen);
        } else if (5 == mProcess) {
            // Byte 1
            if ((b & 0x0C) == 0x0C) {
                mStatus |= 0x0C;
            }
            if ((b & 0x60) == 0x60) {
                mStatus |= 0x60;
            }
            dispatchMessageStatusPaperSensor(sDeviceName, ASB, nLen);
        }

        // Runs after whichever branch applied, so the next status reply starts again from 0x12 and
        // the handler stops waiting.
        mStatus = 0x12;
        mProcess = 0;
        ((Buffer) mRecvBuffer).clear();
    }

    /**
     * Parses a reply of the form '7','r','@', then pairs of digits, then 0x00. The reply is
     * acknowledged, then sent on as a sorted int array.
     */
    private void processNVImageKeyCodes(String sDeviceName) {
        // Fewer than four bytes cannot hold the three header bytes and the terminator, so they are
        // dropped and the next read starts fresh.
        if (mRecvBuffer.position() < 4) {
            ((Buffer) mRecvBuffer).clear();
            return;
        }

        // If the header or the trailing 0x00 is not yet present, the buffer is kept and mProcess
        // stays 18, so later reads can complete the reply.
        if (mRecvBuffer.get(0) == '7' && mRecvBuffer.get(1) == 'r' && mRecvBuffer.get(2) == '@' && mRecvBuffer.get(mRecvBuffer.position() - 1) == 0x00) {
            mProcess = 0;
            // The acknowledgement goes out before parsing and before the application is told.
            mServiceManager.dataTransfer(Builder.CMD_ACK);

            ArrayList<Integer> keyCodeList = new ArrayList<Integer>();
            // Example: position 8 holding '7','r','@','0','1','2','3',0x00 gives nLen 7. Index 3
            // reads 1, index 5 reads 23, and the loop stops at 7, giving [1, 23].
            int nLen = mRecvBuffer.position() - 1;
            int nIdx = 3;

            // each key code is sent as two ASCII digits
            while (nIdx < nLen && mRecvBuffer.get(nIdx) != 0x00) {
                keyCodeList.add((mRecvBuffer.get(nIdx) - '0') * 10 + (mRecvBuffer.get(nIdx + 1) - '0'));
                nIdx += 2;
            }

            // A reply with no digit pairs leaves the array null, and null is what the Bundle and
            // obj receive.
            int[] listKeyCodes = null;
            if (keyCodeList.size() > 0) {
                listKeyCodes = new int[keyCodeList.size()];

                for (nIdx = 0; nIdx < listKeyCodes.length; ++nIdx) {
                    listKeyCodes[nIdx] = keyCodeList.get(nIdx);
                }

                Arrays.sort(listKeyCodes);
            }

            int nPrinterObjectHashCode = mServiceManager.getPrinterObjectHashCode();

            Bundle data = new Bundle();
            data.putIntArray("PRINTER.NV_IMAGE_KEY_CODES", listKeyCodes);
            data.putInt("PRINTER.DEVICE.HASHCODE", nPrinterObjectHashCode);
            data.putString("PRINTER.DEVICE.NAME", sDeviceName);
            Message msg = mAppHandler.obtainMessage(16, 18, -1, listKeyCodes);
            msg.setData(data);
            mAppHandler.sendMessage(msg);
            ((Buffer) mRecvBuffer).clear();
        }
    }

    /**
     * Appends the chunk to mRecvBuffer, then lets the awaited process decide whether enough has
     * arrived. Branches that do not clear the buffer leave it to build up across calls.
     */
    private void processReceivedData(String sDeviceName, byte[] buffer, int nLen) {
        int nPrinterObjectHashCode = mServiceManager.getPrinterObjectHashCode();

        Bundle data = new Bundle();
        data.putInt("PRINTER.DEVICE.HASHCODE", nPrinterObjectHashCode);
        data.putString("PRINTER.DEVICE.NAME", sDeviceName);

        // On overflow the buffer is emptied and refilled with only this chunk, so earlier partial
        // reply bytes are lost.
        try {
            mRecvBuffer.put(buffer);
        } catch (BufferOverflowException e) {
            e.printStackTrace();

            ((Buffer) mRecvBuffer).clear();
            mRecvBuffer.put(buffer);
        }

        switch (mProcess) {
            // Unsolicited data is logged when it starts with '_' and is always discarded.
            case 0:
                if (mRecvBuffer.get(0) == '_') {
                    String sRecvBuffer = new String(mRecvBuffer.array(), 1, mRecvBuffer.position() - 2);
                    sRecvBuffer.trim().contains("PELRIBEX");
                    Log.d(TAG, "PRINTER_PROC_NONE [ " + sRecvBuffer + " ]");
                }

                ((Buffer) mRecvBuffer).clear();
                break;
            case 3:
            case 4:
            case 5:
                // Status processes get the current chunk, not the accumulated buffer.
                processStatus(sDeviceName, buffer, nLen);
                break;
            case 6:
                dispatchMessagePrinterID(sDeviceName);
                break;
            case 9:
                dispatchMessageDirectIO(sDeviceName, buffer);
                break;
            case 8:
                dispatchMessageGetCodePage(sDeviceName);
                break;
            case 18:
                processNVImageKeyCodes(sDeviceName);
                break;
            case 19:
                dispatchMessageDefineNvImage(sDeviceName);
                break;
            case 20:
                dispatchMessageRemoveNvImage(sDeviceName);
                break;
            case 11:
                // Waits for the reply '7',' ',0x00. On that reply it sends a fixed setup sequence,
                // optional font data chosen by code page, and then requests the code page.
                if (mRecvBuffer.get(0) == '7' && mRecvBuffer.get(1) == ' ' && mRecvBuffer.get(2) == 0x00) {
                    String fileName = null;
                    byte[] codePageCmd = CodePageManager.getCodePageCommand(mServiceManager.getPrinterModelSimpleName(), mServiceManager.getCodePage(), true);
                    byte[] memSwitch3 = Builder.build(mServiceManager.getPrinterModelSimpleName(), "MEMORY_SWITCH_SETTING_FUNCTION3");
                    byte[] dbFont = Builder.build(mServiceManager.getPrinterModelSimpleName(), "DOUBLE_BYTE_FONT");
                    byte[] printerEnable = Builder.build(mServiceManager.getPrinterModelSimpleName(), "ENABLE_PRINTER");
                    byte[] memSwitch2 = Builder.build(mServiceManager.getPrinterModelSimpleName(), "MEMORY_SWITCH_SETTING_FUNCTION2");
                    // memSwitch3 is counted twice because it is written twice below, so the
                    // allocated size matches the bytes put exactly.
                    int nTotalLength = memSwitch3.length + dbFont.length + memSwitch3.length + codePageCmd.length + printerEnable.length + memSwitch2.length;

                    ByteBuffer initialCommand = ByteBuffer.allocate(nTotalLength);

                    initialCommand.put(memSwitch3);
                    initialCommand.put(dbFont);
                    initialCommand.put(memSwitch3);
                    initialCommand.put(codePageCmd);
                    initialCommand.put(printerEnable);
                    initialCommand.put(memSwitch2);
                    // The whole setup sequence goes out in one transfer, in the order put above.
                    mServiceManager.dataTransfer(initialCommand.array());

                    // fileName, the folder of the font data, is set only for the listed models.
                    switch (mServiceManager.getPrinterModel()) {
                        case PRINTER_MODEL_A5:
                        case PRINTER_MODEL_A6:
                        case PRINTER_MODEL_A7:
                        case PRINTER_MODEL_A8:
                        case PRINTER_MODEL_A11:
                            fileName = "nec";
                            break;
                        default:
                            break;
                    }

                    // Code pages 124 to 127 each select a bundled binary, which is passed through
                    // Encryptor.decrypt and sent to the printer. Other code pages send nothing
                    // extra.
                    switch (mServiceManager.getCodePage()) {
                        case 127:
                            mServiceManager.dataTransfer(Encryptor.decrypt(StrUtil.getBinary(mAppContext, fileName + "/shift_jis.bin")));
                            break;
                        case 126:
                            mServiceManager.dataTransfer(Encryptor.decrypt(StrUtil.getBinary(mAppContext, fileName + "/gb2312.bin")));
                            break;
                        case 125:
                            mServiceManager.dataTransfer(Encryptor.decrypt(StrUtil.getBinary(mAppContext, fileName + "/big5.bin")));
                            break;
                        case 124:
                            mServiceManager.dataTransfer(Encryptor.decrypt(StrUtil.getBinary(mAppContext, fileName + "/ks5601.bin")));
                            break;
                        default:
                            break;
                    }

                    // mProcess is set to 8 before the request so the code page reply is routed to
                    // dispatchMessageGetCodePage. The buffer is cleared so this reply's bytes do
                    // not prefix it.
                    mProcess = 8;
                    // Request the code page
                    mServiceManager.executeCmd(8, 0, null);

                    // Clear receive buffer
                    ((Buffer) mRecvBuffer).clear();
                }
                break;
            default:
                break;
        }
    }

    private void processMessageStateChanged(Message msg) {
        String sDeviceName = msg.getData().getString("PRINTER.DEVICE.NAME");
        // The connection layer puts the new state in arg2, which is passed on unchanged.
        int newState = msg.arg2;
        dispatchMessageStateChanged(sDeviceName, newState);
    }

    private void processMessageConnSucceeded(Message msg) {
        String sDeviceName = msg.getData().getString("PRINTER.DEVICE.NAME");
        dispatchMessageConnSucceeded(sDeviceName);
    }

    private void processMessageConnFailed(Message msg) {
        String sDeviceName = msg.getData().getString("PRINTER.DEVICE.NAME");
        dispatchMessageConnFailed(sDeviceName);
    }

    private void processMessageConnLost(Message msg) {
        String sDeviceName = msg.getData().getString("PRINTER.DEVICE.NAME");
        dispatchMessageConnLost(sDeviceName);
    }

    private void processMessageConnClosed(Message msg) {
        String sDeviceName = msg.getData().getString("PRINTER.DEVICE.NAME");
        dispatchMessageConnClosed(sDeviceName);
    }

    /**
     * Strips leading status reports from a read, then passes what is left on as reply data.
     * Example: 10 bytes whose first group of 4 is a status report and whose second is not gives
     * nBytePos 4 and nRemain 6, and those 6 bytes go to processReceivedData.
     */
    private void processMessageDataReceived(Message msg) {
        String sDeviceName = msg.getData().getString("PRINTER.DEVICE.NAME");
        byte[] buffer = (byte[]) msg.obj;
        // arg2 is the count of valid bytes; the array in obj may be longer.
        int nByteRead = msg.arg2;
        int nRemain = nByteRead;
        int nBytePos = 0;

        boolean isASB = true;
        // The loop stops at the first group that is not a status report, so any report after it in
        // the same read is treated as reply data.
        while (nRemain >= AUTO_STATUS_BACK_MIN_LENGTH && isASB) {
            // Check AutoStatusBack
            byte[] data = StrUtil.copyOfRange(buffer, nBytePos, nBytePos + AUTO_STATUS_BACK_MIN_LENGTH);
            isASB = processAutoStatusBack(sDeviceName, data, AUTO_STATUS_BACK_MIN_LENGTH);
            if (isASB) {
                nBytePos += AUTO_STATUS_BACK_MIN_LENGTH;
                nRemain -= AUTO_STATUS_BACK_MIN_LENGTH;
            }
        }

        // Reached when every byte was consumed as status reports.
        if (nRemain <= 0) {
            return; // nothing to do...
        }

        byte[] data = StrUtil.copyOfRange(buffer, nBytePos, nBytePos + nRemain);
        processReceivedData(sDeviceName, data, nRemain);
    }

    /**
     * Sent as what 17 with arg1 -1, which tells it apart from the NV image results that also use
     * what 17 with arg1 19 or 20. The written count is in arg2 and the data is obj.
     */
    private void processMessageDataWriteCompleted(Message msg) {
        String sDeviceName = msg.getData().getString("PRINTER.DEVICE.NAME");
        int nPrinterObjectHashCode = mServiceManager.getPrinterObjectHashCode();
        int nBytesWritten = msg.arg2;
        byte[] data = (byte[]) msg.obj;

        Bundle bundle = new Bundle();
        bundle.putInt("PRINTER.DEVICE.HASHCODE", nPrinterObjectHashCode);
        bundle.putString("PRINTER.DEVICE.NAME", sDeviceName);

        Message handlerMsg = mAppHandler.obtainMessage(17, -1, nBytesWritten, data);
        handlerMsg.setData(bundle);
        mAppHandler.sendMessage(handlerMsg);
    }

    /**
     * Same shape as the write-completed message but with what 18.
     */
    private void processMessageDataWriteFailed(Message msg) {
        String sDeviceName = msg.getData().getString("PRINTER.DEVICE.NAME");
        int nPrinterObjectHashCode = mServiceManager.getPrinterObjectHashCode();
        int nBytesWritten = msg.arg2;
        byte[] data = (byte[]) msg.obj;

        Bundle bundle = new Bundle();
        bundle.putInt("PRINTER.DEVICE.HASHCODE", nPrinterObjectHashCode);
        bundle.putString("PRINTER.DEVICE.NAME", sDeviceName);

        Message handlerMsg = mAppHandler.obtainMessage(18, -1, nBytesWritten, data);
        handlerMsg.setData(bundle);
        mAppHandler.sendMessage(handlerMsg);
    }

    /**
     * Messages with what 49 are accepted but nothing is forwarded to the application.
     */
    private void processMessagePrintCompleted(Message msg) {
    }

    /**
     * Forwarded as what 32, carrying only the Bundle.
     */
    private void processMessageDeviceName(Message msg) {
        String sDeviceName = msg.getData().getString("PRINTER.DEVICE.NAME");
        int nPrinterObjectHashCode = mServiceManager.getPrinterObjectHashCode();

        Bundle data = new Bundle();
        data.putInt("PRINTER.DEVICE.HASHCODE", nPrinterObjectHashCode);
        data.putString("PRINTER.DEVICE.NAME", sDeviceName);
        Message handlerMsg = mAppHandler.obtainMessage(32, -1, -1, null);
        handlerMsg.setData(data);
        mAppHandler.sendMessage(handlerMsg);
    }

    /**
     * The toast text travels as obj of a what 47 message, not in the Bundle.
     */
    private void processMessageToast(Message msg) {
        String sDeviceName = msg.getData().getString("PRINTER.DEVICE.NAME");
        String sToast = msg.getData().getString("PRINTER.TOAST");
        int nPrinterObjectHashCode = mServiceManager.getPrinterObjectHashCode();

        Bundle data = new Bundle();
        data.putInt("PRINTER.DEVICE.HASHCODE", nPrinterObjectHashCode);
        data.putString("PRINTER.DEVICE.NAME", sDeviceName);
        Message handlerMsg = mAppHandler.obtainMessage(47, -1, -1, sToast);
        handlerMsg.setData(data);
        mAppHandler.sendMessage(handlerMsg);
    }

    /**
     * The device name comes from the PrinterDevice itself, not from the Bundle. A null device, or
     * a type other than 1, 2, 4 or 8, is dropped without a message.
     */
    private void processMessageDeviceSet(Message msg) {
        PrinterDevice device = (PrinterDevice) msg.obj;
        if (device == null) {
            return;
        }

        String sDeviceName = device.getDeviceName();
        int nDeviceType = device.getDeviceType();

        switch (nDeviceType) {
            case 1:
                dispatchMessageBluetoothDeviceSet(sDeviceName, device);
                break;
            case 2:
                dispatchMessageNetworkDeviceSet(sDeviceName, device);
                break;
            case 4:
                dispatchMessageUSBDeviceSet(sDeviceName, device);
                break;
            case 8:
                dispatchMessageSerialDeviceSet(sDeviceName, device);
                break;
            default:
                break;
        }
    }

    @Override
    public void handleMessage(Message msg) {
        // Routes incoming messages by what code. Codes not listed are ignored, and only code 16
        // feeds the reply state kept in mProcess and mRecvBuffer.
        switch (msg.what) {
            case 1:
                processMessageStateChanged(msg);
                break;
            case 2:
                processMessageConnSucceeded(msg);
                break;
            case 3:
                processMessageConnFailed(msg);
                break;
            case 4:
                processMessageConnLost(msg);
                break;
            case 5:
                processMessageConnClosed(msg);
                break;
            case 16:
                processMessageDataReceived(msg);
                break;
            case 17:
                processMessageDataWriteCompleted(msg);
                break;
            case 18:
                processMessageDataWriteFailed(msg);
                break;
            case 49:
                processMessagePrintCompleted(msg);
                break;
            case 32:
                processMessageDeviceName(msg);
                break;
            case 47:
                processMessageToast(msg);
                break;
            case 64:
                processMessageDeviceSet(msg);
                break;
            default:
                break;
        }
    }
}
