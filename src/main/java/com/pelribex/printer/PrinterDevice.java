package com.pelribex.printer;

/**
 * One printer found by discovery or made by an application. Device types: 1 Bluetooth, 2 network,
 * 4 USB, 8 serial. The device context is the transport's own object (BluetoothDevice,
 * NetworkPrinterDevice, UsbDevice or SerialPortDevice). equals and hashCode are left to Object, so
 * a HashSet keeps each instance by identity.
 */
public class PrinterDevice {
    private final int mDeviceType;
    private final String mDeviceName;
    private final String mManufacturer;
    private final String mProductID;
    private final String mModel;
    private final String mModelSimpleName;
    private final Object mDeviceContext;

    public PrinterDevice(int deviceType, String deviceName, String manufacturer, String productId,
                         String model, String modelSimpleName, Object deviceContext) {
        mDeviceType = deviceType;
        mDeviceName = deviceName;
        mManufacturer = manufacturer;
        mProductID = productId;
        mModel = model;
        mModelSimpleName = modelSimpleName;
        mDeviceContext = deviceContext;
    }

    public int getDeviceType() {
        return mDeviceType;
    }

    public String getDeviceName() {
        return mDeviceName;
    }

    public String getManufacturer() {
        return mManufacturer;
    }

    public String getProductID() {
        return mProductID;
    }

    public String getModel() {
        return mModel;
    }

    public String getModelSimpleName() {
        return mModelSimpleName;
    }

    public Object getDeviceContext() {
        return mDeviceContext;
    }
}
