/*
 * Writes one byte array to an output stream on an AsyncTask background thread and passes the
 * outcome to a delegate. Callers set the stream and data through the setters before executing the
 * task. With a nonzero packet size (2048 unless changed), the data goes out in chunks with a 50 ms
 * pause after each one. A packet size of zero writes it in a single call. onPostExecute gives the
 * delegate the result, the bytes counted as sent, and the data.
 */
package com.pelribex.printer.connectivity;

import android.os.AsyncTask;

import java.io.IOException;
import java.io.OutputStream;

/**
 * 네트워크 소켓 출력 스트림을 이용해서 데이터를 쓰는
 * 비동기식 작업.
 */

public class NetworkSocketWriteAsyncTask extends AsyncTask<Void, Integer, Boolean>
{
    private static final boolean DEBUG = false;
    private static final String TAG = NetworkSocketWriteAsyncTask.class.getSimpleName();

    private NetworkSocketWriteEventDelegate mDelegate;
    private OutputStream mOutStream;
    private byte[] mWriteData;
    private int mTransfer;
    private int mMaxPacketSize;

    public NetworkSocketWriteAsyncTask(NetworkSocketWriteEventDelegate delegate)
    {
        mDelegate = delegate;
        mOutStream = null;
        mWriteData = null;
        mMaxPacketSize = 2048;
    }

    @Override
    protected void onPreExecute()
    {
        super.onPreExecute();
    }

    @Override
    protected Boolean doInBackground(Void... voids) {

        boolean bResult = true;

        // A missing stream or missing data counts as success with nothing written, so the delegate
        // gets true with mTransfer still 0.
        if(mOutStream == null || mWriteData == null ) {
            return bResult;
        }

        try {
            if(mMaxPacketSize==0) {
                mOutStream.write(mWriteData);
                mTransfer = mWriteData.length;
            } else {
                mTransfer = 0;

                while (mTransfer < mWriteData.length) {
                    // The last chunk takes whatever remains, so 5000 bytes at 2048 go out as 2048,
                    // 2048 and 904.
                    int nBytes = Math.min(mWriteData.length - mTransfer, mMaxPacketSize);

                    mOutStream.write(mWriteData, mTransfer, nBytes);
                    // Short pause between packets
                    try {
                        Thread.sleep(50);

                    } catch (InterruptedException e) {

                        e.printStackTrace();

                    }

                    // The count advances only after a chunk's write returns, so after an
                    // IOException it holds only the bytes of the earlier chunks.
                    mTransfer+=nBytes;
                }
            }

        } catch (NullPointerException | IOException e) {

            bResult = false;
        }

        return bResult;
    }

    @Override
    protected void onProgressUpdate(Integer... values) {
        super.onProgressUpdate(values);
    }

    @Override
    protected void onPostExecute(Boolean result) {

        if(mDelegate != null) {
            // This runs on the UI thread after doInBackground finishes, so the delegate can touch
            // views directly.
            mDelegate.onPostExecute(result, mTransfer, mWriteData);
        }

        super.onPostExecute(result);
    }

    @Override
    protected void onCancelled(Boolean result) {
        super.onCancelled(result);
    }

    public void setOutStream(OutputStream stream) {
        mOutStream = stream;
    }

    public void setData(byte[] data) {
        mWriteData = data;
    }

    public void setMaxPacketSize(int nPacketSize) {
        mMaxPacketSize = nPacketSize;
    }
}
