package com.pelribex.printer.connectivity;

public final class ConnectivityConstants {
    /**
     * The transport of a connection. Discovery messages carry the ordinal in arg2.
     */
    public enum ConnectivityType {
        CONN_TYPE_NONE,
        CONN_TYPE_BLUETOOTH,
        CONN_TYPE_NETWORK,
        CONN_TYPE_USB,
        CONN_TYPE_SERIAL_PORT
    }
}
