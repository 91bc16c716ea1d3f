package com.pelribex.printer;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.hardware.usb.UsbDevice;
import android.os.Handler;
import android.os.Looper;

import com.pelribex.hardware.serial.SerialPortDevice;
import com.pelribex.printer.command.Builder;
import com.pelribex.printer.connectivity.ConnectivityManager;

/**
 * The one path between a Printer and its transport. It owns the PrinterHandler, which parses the
 * printer's replies, and the ConnectivityManager, which carries the bytes.
 */
final class ServiceManager {
    private static final byte ESC = 0x1B;
    private static final byte GS = 0x1D;
    private static final byte DLE = 0x10;
    private static final byte EOT = 0x04;

    private final int mPrinterHashCode;
    private PrinterHandler mPrinterHandler;
    private ConnectivityManager mConnectivityManager;

    private String mModelName = "Unknown";
    private String mModelSimpleName = "Unknown";
    private PrinterConstants.PrinterModel mModel = PrinterConstants.PrinterModel.PRINTER_MODEL_UNKNOWN;
    private int mCodePage = 0;

    ServiceManager(int printerHashCode, Context context, Handler appHandler, Looper looper) {
        mPrinterHashCode = printerHashCode;
        if (looper != null) {
            mPrinterHandler = new PrinterHandler(this, context, appHandler, looper);
        } else {
            mPrinterHandler = new PrinterHandler(this, context, appHandler);
        }
        mConnectivityManager = new ConnectivityManager(context, mPrinterHandler);
    }

    void connect(UsbDevice device) {
        mConnectivityManager.connect(device);
    }

    void connect(BluetoothDevice device, boolean secure) {
        mConnectivityManager.connect(device, secure);
    }

    void connect(SerialPortDevice device) {
        mConnectivityManager.connect(device);
    }

    void connect(NetworkPrinterDevice device) {
        mConnectivityManager.connect(device);
    }

    void disconnect() {
        mConnectivityManager.disconnect();
        mPrinterHandler.initialize();
    }

    void shutDown() {
        disconnect();
        mConnectivityManager = null;
        mPrinterHandler = null;
    }

    void dataTransfer(byte[] data) {
        mConnectivityManager.dataTransfer(data);
    }

    /**
     * Keeps the model name, and takes the first series it contains as the simple name and model.
     */
    void setPrinterModelName(String modelName) {
        mModelName = modelName;
        mModelSimpleName = "Unknown";
        mModel = PrinterConstants.PrinterModel.PRINTER_MODEL_UNKNOWN;

        for (String series : PrinterConstants.PRINTER_MODEL_SERIES) {
            if (modelName != null && modelName.contains(series)) {
                mModelSimpleName = series;
                mModel = PrinterConstants.PrinterModel.valueOf("PRINTER_MODEL_" + series);
                break;
            }
        }
    }

    String getPrinterModelSimpleName() {
        return mModelSimpleName;
    }

    PrinterConstants.PrinterModel getPrinterModel() {
        return mModel;
    }

    int getPrinterObjectHashCode() {
        return mPrinterHashCode;
    }

    int getCodePage() {
        return mCodePage;
    }

    int getMaxWidth() {
        return 576;
    }

    /**
     * Sends the request named by id. For the ids whose reply PrinterHandler parses, the id is
     * made its current process first, so the reply is routed to the right parser.
     */
    void executeCmd(int id, int arg, byte[] data) {
        byte[] command;

        switch (id) {
            case 1: // initialize
                command = new byte[] { ESC, '@' };
                break;
            case 3: // printer status
                command = new byte[] { DLE, EOT, 1 };
                break;
            case 4: // offline status
                command = new byte[] { DLE, EOT, 2 };
                break;
            case 5: // paper sensor status
                command = new byte[] { DLE, EOT, 4 };
                break;
            case 6: // printer ID of the given type
                command = new byte[] { GS, 'I', (byte) arg };
                break;
            case 7: // auto status back on (1) or off
                command = Builder.buildASB(mModelSimpleName, arg == 1);
                break;
            case 8: // code page
                command = new byte[] { GS, 'I', 0x45 };
                break;
            case 9: // direct I/O
            case 19: // NV image definition
            case 20: // NV image removal
                command = data;
                break;
            case 10: // set code page: enter the user setting mode; PrinterHandler's process 11 goes on
                mCodePage = arg;
                mPrinterHandler.setCurrentProcess(11);
                command = new byte[] { GS, '(', 'E', 3, 0, 1, 'I', 'N' };
                break;
            case 18: // NV image key code list
                command = new byte[] { GS, '(', 'L', 4, 0, '0', '@', 'K', 'C' };
                break;
            case 32: // kick the drawer on pin arg, 50 ms on and 500 ms off
                command = new byte[] { ESC, 'p', (byte) arg, 25, (byte) 250 };
                break;
            default:
                return;
        }

        switch (id) {
            case 3:
            case 4:
            case 5:
            case 6:
            case 8:
            case 9:
            case 18:
            case 19:
            case 20:
                mPrinterHandler.setCurrentProcess(id);
                break;
            default:
                break;
        }

        dataTransfer(command);
    }
}
