package com.pelribex.printer;

/**
 * A printer on the network, known by its IP address. NetworkBroadcastThread makes one for each
 * printer that answers its broadcast; an application makes one to add a printer by address.
 */
public class NetworkPrinterDevice {
    private final String mAddress;
    private final String mModelName;

    public NetworkPrinterDevice(String address, String modelName) {
        mAddress = address;
        mModelName = modelName;
    }

    public String getAddress() {
        return mAddress;
    }

    public String getModelName() {
        return mModelName;
    }

    /**
     * A network printer is named by its address, as PrinterManager names its PrinterDevice.
     */
    public String getDeviceName() {
        return mAddress;
    }
}
