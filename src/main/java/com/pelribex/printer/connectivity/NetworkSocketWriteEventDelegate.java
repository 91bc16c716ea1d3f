package com.pelribex.printer.connectivity;

/**
 * Told by NetworkSocketWriteAsyncTask when its write has ended.
 */
public interface NetworkSocketWriteEventDelegate {
    void onPostExecute(boolean result, int transferred, byte[] data);
}
