/*
 * Reads one remote file over HTTP, and each instance keeps its own connection. Open calls
 * ResumeConnection(0), which sends a ranged request and sets the read position, last byte and
 * length from the reply headers. Read opens a buffered stream on the first call and copies bytes
 * up to the last byte, moving the position forward. Seek to a different offset reconnects with a
 * new Range request. Open must succeed first, because Read and Seek return -1 without a
 * connection, and Close ends the connection on a background thread.
 */
package org.libsdl.app;

import com.priravel.util.SmiLog;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Scanner;

public class JUSBHttpStreamlmpl implements JReaderInterface
{
    private static final int mConnectTimeout = 5000;
    private static final int mReadTimeout = 10000;

    private static final SmiLog mLog = new SmiLog(false, false, false, false, false );

    private URL mURL = null;
    private HttpURLConnection mURLConnection = null;
    private InputStream mInputStream = null;

    private String mHttpUrl = null;
    private long mStreamLength = 0;        // The size of the file on the server
    /**
     * The last byte is inclusive, so after a 200 reply it equals length minus 1.
     */
    private long mStreamEndPos = 0;        // This is the position of the last byte that will be buffered (starting from 0)

    private long mCurrentReadPos = 0;      // is the HTTP stream position (starting from 0)
    private static String mTag = "HttpStream";

    /// Java portion of Android HTTP streamer

    public JUSBHttpStreamlmpl(String url)
    {
        mHttpUrl = url;
    }
    private int CloseConnection()
    {
        mLog.v(mTag, "CloseConnection: " + mHttpUrl);

        // Locals keep the old stream and connection reachable for the background thread after the
        // fields below are nulled or replaced by a new connection.
        final InputStream in = mInputStream;
        final HttpURLConnection conn = mURLConnection;

        // Close the old stream and connection in the background
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    if (in != null) {
                        in.close();
                    }
                } catch (IOException e) {
                    mLog.e(mTag, "Exception mInputStream.close()");
                }

                if (conn != null) {
                    conn.disconnect();
                }
            }
        }).start();
        // The fields are cleared at once without waiting for the close, so ResumeConnection can
        // open a new connection right away.
        mInputStream = null;
        mURLConnection = null;
        mURL = null;
        mLog.v(mTag, "CloseConnection: " + mHttpUrl + " OK");
        return 0;
    }

    private int ResumeConnection(long startPos)
    {
        // This reset means any failure below leaves the length at 0, and the method then returns
        // -1.
        mCurrentReadPos = 0;
        mStreamEndPos = 0;
        mStreamLength = 0;

        try {
            if (mHttpUrl == null) {
                return -1;
            }

            if (mURL != null) {
                CloseConnection();
            }

            // mURL is null here on both paths, since CloseConnection nulls it, so a new URL object
            // is built for each connection.
            if (mURL == null) {
                mURL = new URL(mHttpUrl);
            }

            if (mURL != null) {
                mURLConnection = (HttpURLConnection) mURL.openConnection();
            }

            if (mURLConnection != null) {
                // Open passes 0, so every request asks for the range from startPos to the end of
                // the file.
                if (startPos >= 0) {
                    String byteRange = "bytes=" + startPos + "-";
                    mURLConnection.setRequestProperty("Range", byteRange);
                }

                mURLConnection.setRequestProperty("Connection", "Keep-Alive");
                mURLConnection.setConnectTimeout(mConnectTimeout);
                mURLConnection.setReadTimeout(mReadTimeout);

                mURLConnection.connect();

                int nResCode = mURLConnection.getResponseCode();
                if (HttpURLConnection.HTTP_PARTIAL == nResCode) {
                    // Content-Range has the form "bytes start-end/length"
                    final String cContentRange = "Content-Range";
                    String rangeTxt = mURLConnection.getHeaderField(cContentRange);

                    // The delimiters remove the word bytes, the dash and the slash. For example,
                    // "bytes 100-999/1000" gives position 100, last byte 999 and length 1000.
                    Scanner s = new Scanner( rangeTxt).useDelimiter("\\s*bytes\\s*|\\s*-\\s*|\\s*/\\s*");
                    if (s.hasNext() == true) {
                        mCurrentReadPos = s.nextLong();
                    }

                    if (s.hasNext() == true) {
                        mStreamEndPos = s.nextLong();
                    }

                    if (s.hasNext() == true) {
                        mStreamLength = s.nextLong();
                    }
                    mLog.v(mTag, "HTTP_PARTIAL: " + rangeTxt );
                } else if (HttpURLConnection.HTTP_OK == nResCode) {
                    // A 200 reply sends the whole file from byte 0, so the position stays 0. A
                    // missing Content-Length makes Long.valueOf throw NumberFormatException, which
                    // is caught below.
                    mStreamLength = Long.valueOf(mURLConnection.getHeaderField("Content-Length"));
                    mStreamEndPos = mStreamLength - 1;
                    mLog.v(mTag, "HTTP_OK: " + mCurrentReadPos + "-" + mStreamEndPos + "/" + mStreamLength );
                }
            }
        } catch(MalformedURLException mue) {
            mLog.e(mTag, "ResumeConnection::MalformedURLException:" + mHttpUrl);
        } catch(IOException ioe) {
            mLog.e(mTag, "ResumeConnection::IOException:" + mHttpUrl);
        } catch(NumberFormatException nfe) {
            mLog.e(mTag, "ResumeConnection::NumberFormatException (no Content-Length):" + mHttpUrl);
        }

        // The method succeeds only when the length is positive. Any other status code, or an empty
        // file, gives -1.
        return mStreamLength > 0 ? 0 : -1;
    }

    /*
     * Public function of part
     */

    @Override
    public int Close()
    {
        mLog.d(mTag, "close(): " + mHttpUrl);

        if (mURL != null) {
            CloseConnection();
        }
        mStreamEndPos = 0;
        mStreamLength = 0;
        mCurrentReadPos = 0;
        // With the URL null, later Read, Seek and ResumeConnection calls return -1.
        mHttpUrl = null;
        return 0;
    }

    @Override
    public int Open()
    {
        if( ResumeConnection(0) < 0) return -1;

        mLog.i(mTag, "Open():: " + mHttpUrl);
        // The hash code serves as the handle, and it is not registered in JHttpStreamDatabaseImpl.
        return hashCode();
    }

    @Override
    public long GetLength()
    {
        return mStreamLength;
    }

    @Override
    public int Read(byte[] buffer, int numbytes)
    {
        if (mHttpUrl == null) return -1;
        if (mURLConnection == null) return -1;

        // The input stream is opened lazily on the first read
        try {
            if (mInputStream == null) {
                // If getInputStream fails, the error is logged and the stream stays null, so Read
                // returns -1.
                mInputStream = new BufferedInputStream(mURLConnection.getInputStream());
            }
        } catch(IOException ioe) {
            mLog.e(mTag, "Read::IOException:" + mHttpUrl);
        }
        if (mInputStream == null) return -1;

        if (mStreamLength == 0) return -1;

        int count = 0;
        // The count of bytes left runs to the inclusive last byte: with last byte 999 and position
        // 990 it is 10, and it is then capped at numbytes.
        long cnt = mStreamEndPos - mCurrentReadPos + 1;

        if (cnt > numbytes) cnt = numbytes; //If bytes left exceed the buffer size, just read what can be read

        int len = 0;

        while (cnt > 0) {
            try {
                len = mInputStream.read(buffer, count, (int) cnt);
                if (len > 0) {
                    count += len;
                    cnt -= len;
                    continue;
                }
            } catch (IOException ioe) {
                mLog.e(mTag, "IOException");
            }
            break;
        }

        // len holds the last read result. If nothing was requested, or the first read fails, len
        // is 0 and the call returns -1. If a later read returns -1 or throws, the bytes already
        // copied are returned.
        int ret = len != 0 ? count : -1;
        mCurrentReadPos += count;
        return ret;
    }

    @Override
    public long Seek(long offset)
    {
        // An offset equal to the last byte is allowed, and anything beyond it is rejected.
        if (offset > mStreamEndPos) return -1;

        if (mHttpUrl == null) return -1;

        if (mURL == null) return -1;

        if (mURLConnection == null) return -1;

        // At the same position the current stream is kept. Otherwise the returned position is the
        // one the server's reply set, and a 200 reply puts it at 0.
        if (mCurrentReadPos != offset) {
            if( ResumeConnection( offset) < 0) return -1;
        }

        return mCurrentReadPos;
    }


    /**
     * The check uses one-second timeouts. A connection error keeps the default 404, so only a 200
     * reply gives true.
     */
    public static boolean probeExist( String urlstr )
    {
        HttpURLConnection con = null;
        int statusCode = HttpURLConnection.HTTP_NOT_FOUND;

        try {
            URL url = new URL(urlstr);
            try {
                con = (HttpURLConnection) url.openConnection();
                con.setConnectTimeout(1000);
                con.setReadTimeout(1000);
                con.connect();
                statusCode = con.getResponseCode();
            } catch (IOException e) {
                mLog.e(mTag, "probeExist():: IOException:" + urlstr);
            } finally {
                if (con != null) {
                    con.disconnect();
                }
            }
        } catch (MalformedURLException murle) {
            mLog.e(mTag, "probeExist()::MalformedURLException:" + urlstr);
        }
        mLog.i(mTag, "probeExist():: status: " + statusCode + " at " + urlstr);
        return statusCode == HttpURLConnection.HTTP_OK;
    }
}
