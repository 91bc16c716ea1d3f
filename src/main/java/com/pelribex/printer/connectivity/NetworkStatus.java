/*
 * Wraps a NetworkInfo so that connection queries fall back to false or DISCONNECTED (-1) instead
 * of throwing when it is null or fails. getTypeString maps a ConnectivityManager type code to a
 * text label.
 */
package com.pelribex.printer.connectivity;

import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class NetworkStatus
{
    public static final int DISCONNECTED = -1;
    public static final String TYPE_MOBILE = "MOBILE";
    public static final String TYPE_WIFI = "WIFI";
    public static final String TYPE_WIMAX = "WIMAX";

    private NetworkInfo networkInfo;

    public NetworkStatus(NetworkInfo info) {
        networkInfo = info;
    }

    public boolean isConnected()
    {
        boolean bStatus = false;

        try {
            // A null networkInfo throws here and the empty catch keeps the false default.
            bStatus = networkInfo.isConnected();
        }
        catch (Exception ignore) {
        }

        return bStatus;
    }

    public int getConnectedType()
    {
        int nType = DISCONNECTED;

        try {
            // The same catch keeps DISCONNECTED when networkInfo is null.
            nType = networkInfo.getType();
        }
        catch(Exception ignore) {
        }

        return nType;
    }

    public String getTypeString(int nType)
    {
        String szTypeStr = null;

        switch(nType)
        {
            case ConnectivityManager.TYPE_WIFI:
                szTypeStr = TYPE_WIFI;
                break;
            case ConnectivityManager.TYPE_WIMAX:
                szTypeStr = TYPE_WIMAX;
                break;
            case ConnectivityManager.TYPE_MOBILE:
                szTypeStr = TYPE_MOBILE;
                break;
        }

        // Any other code, including DISCONNECTED, returns null.
        return szTypeStr;
    }
}
