package org.libsdl.app;

import com.priravel.util.SmiLog;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Scanner;

/**
 * Streams an HTTP file with Range requests. The URL, connection and input stream are static, so
 * all instances share one open connection. An instance knows it still owns that connection only
 * while mURL matches its own URL.
 */
public class JHttpStreamlmpl
{
    /**
     * Timeouts in milliseconds: 5 s to connect, 10 s per read.
     */
    private static final int mConnectTimeout = 5000;
    private static final int mReadTimeout = 10000;

    private static final SmiLog mLog = new SmiLog(false, false, false, false, false );

    private static URL mURL = null;
    private static HttpURLConnection mURLConnection = null;
    private static InputStream mInputStream = null;

    private String mHttpUrl = null;
    private String mStreamType = null;
    private int mStreamDescriptor = -1;   // for get the FileDescriptor

    private long mStreamLength = 0;        // The size of the file on the server
    private long mStreamEndPos = 0;        // This is the position of the last byte that will be buffered (starting from 0)

    private long mCurrentReadPos = 0;      // is the HTTP stream position (starting from 0)


    /// Java portion of Android HTTP streamer

    public JHttpStreamlmpl(String url)
    {
        mHttpUrl = url;
    }
    /**
     * Drops the shared stream and connection, and clears mURL so the next ResumeConnection builds
     * a new one. Always returns 0. A failed close is only logged and leaves mInputStream set.
     */
    private int CloseConnection()
    {
        mLog.d("HttpStream", "Exception mInputStream.close()");
        if (mInputStream != null) {
            try {
                mInputStream.close();
                mInputStream = null;
            } catch (IOException e) {
                mLog.e("HttpStream", "Exception mInputStream.close()");
            }
        }

        if (mURLConnection != null) {
            mURLConnection.disconnect();
            mURLConnection = null;
        }

        mURL = null;

        return 0;
    }

    /**
     * Reconnects starting at startPos. Position, end and length are reset first, so any exception
     * or unhandled status leaves the length at 0 and the call returns -1.
     */
    private int ResumeConnection(long startPos)
    {
        mStreamType = null;
        mCurrentReadPos = 0;
        mStreamEndPos = 0;
        mStreamLength = 0;

        try {
            if (mHttpUrl == null) {
                return -1;
            }

            // Closing clears mURL, so the URL below is always rebuilt from this instance's
            // mHttpUrl and this instance takes over the shared connection.
            if (mURL != null) {
                CloseConnection();
            }

            if (mURL == null) {
                mURL = new URL(mHttpUrl);
            }

            if (mURL != null) {
                mURLConnection = (HttpURLConnection) mURL.openConnection();
            }

            if (mURLConnection != null) {
                // "bytes=N-" asks for everything from N to the end, e.g. startPos 1000 gives
                // "bytes=1000-". It is also sent for 0, so a server may answer 206 even on Open.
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
                    String rangeTxt = mURLConnection.getHeaderField( cContentRange );
                    // The delimiters split "bytes 100-199/1000" into 100, 199 and 1000: read
                    // position 100, end 199, length 1000. A missing field keeps its reset value of
                    // 0.
                    Scanner s = new Scanner( rangeTxt )
                            .useDelimiter("\\s*bytes\\s*|\\s*-\\s*|\\s*/\\s*" );

                    if (s.hasNext() == true) {
                        mCurrentReadPos = s.nextLong();
                    }

                    if (s.hasNext() == true) {
                        mStreamEndPos = s.nextLong();
                    }

                    if (s.hasNext() == true) {
                        mStreamLength = s.nextLong();
                    }
                    mStreamType = mURLConnection.getHeaderField( "Content-Type" );

                    mInputStream = mURLConnection.getInputStream();
                    mLog.v("HttpStream", "HTTP_PARTIAL: " + mCurrentReadPos + " -" + mStreamEndPos + "/" + mStreamLength );
                } else if (HttpURLConnection.HTTP_OK == nResCode) {
                    mStreamType = mURLConnection.getHeaderField("Content-Type");
                    mStreamLength = Long.valueOf( mURLConnection.getHeaderField("Content-Length"));

                    mInputStream = mURLConnection.getInputStream();

                    // A full response starts at byte 0, so Content-Length 1000 gives a last byte
                    // of 999.
                    mStreamEndPos = mStreamLength - 1;
                    mLog.v("HttpStream", "HTTP_OK: " + mCurrentReadPos + " -" + mStreamEndPos + "/"
                                         + mStreamLength);
                }
            }

        } catch(MalformedURLException mue) {
            mLog.e("HttpStream", "MalformedURLException");
        } catch(IOException ioe) {
            mLog.e("HttpStream", "IOException");
        } catch(NumberFormatException nfe) {
            mLog.e("HttpStream", "NumberFormatException: no Content-Length");
        }

        return mStreamLength > 0 ? 0 : -1;
    }

    /*
     * Public function of part
     */

    public void Close()
    {
        mLog.d("HttpStream", "close(): " + mHttpUrl);

        // The connection is shared, so only close it if it belongs to this stream
        if (mURL != null) {
            if (mHttpUrl.compareTo(mURL.toString() ) == 0) {
                CloseConnection();
            }
        }
        mStreamDescriptor = -1;
        mStreamEndPos = 0;
        mStreamLength = 0;
        mCurrentReadPos = 0;
        mStreamType = null;
        mHttpUrl = null;
    }

    public int Open()
    {
        // Registers the stream in SDLWifiActivity.mHttpDB and returns its fd. A URL already
        // registered gives -1 before the shared connection, which its stream may own, is touched.
        if (SDLWifiActivity.mHttpDB.LookupFileDescriptorByUrl(mHttpUrl) >= 0) return -1;
        if( ResumeConnection(0) < 0) return -1;
        // Return SDL_HTTP's filedescriptor
        mStreamDescriptor = SDLWifiActivity.mHttpDB.Add( mHttpUrl, this );
        mLog.i( "HttpStream", "Open():: " + mHttpUrl);
        return mStreamDescriptor;
    }

    public long GetLength()         {
        return mStreamLength;
    }

    public int Read(byte[] buffer, int numbytes)
    {
        if (mHttpUrl == null) return -1;

        // No stream and no URL: another stream's Close dropped the shared connection; the
        // ownership check below reconnects.
        if (mInputStream == null && mURL != null) return -1;

        if (mStreamLength == 0) return -1;

        int count = 0;
        // Counts bytes left through the last byte inclusive, e.g. end 999 and position 990 give
        // 10. The count is then capped at numbytes.
        long cnt = mStreamEndPos - mCurrentReadPos + 1;

        if (cnt > numbytes) cnt = numbytes; //If bytes left exceed the buffer size, just read what can be read

        // Reconnect at the current position if another stream took over (or closed) the shared
        // connection
        if (mURL == null || mHttpUrl.compareTo(mURL.toString()) != 0) {
            if( ResumeConnection(mCurrentReadPos) < 0) {
                return -1;
            }

            if (mInputStream == null) {
                return -1;
            }
        }

        int len = 0;

        // Reads until the request is filled. A read of 0, end of stream (-1) or an IOException
        // stops the loop.
        while (cnt > 0) {
            try {
                len = mInputStream.read(buffer, count, (int) cnt);
                if (len > 0) {
                    count += len;
                    cnt -= len;
                    continue;
                }
            } catch (IOException ioe) {
                mLog.e("HttpStream", "IOException");
            }
            break;
        }

        // Gives -1 when nothing was left to read or the first read failed. Otherwise it gives the
        // bytes read, which is 0 if the stream ended at once.
        int ret = len != 0 ? count : -1;
        mCurrentReadPos += count;
        return ret;
    }

    public long Seek(long offset)
    {
        // The last byte itself is a valid offset.
        if (offset > mStreamEndPos) return -1;

        if (mHttpUrl == null) return -1;

        // Keeps the current stream when it is already at the offset and this instance still owns
        // the connection; otherwise, also after another stream's Close dropped it, it reconnects.
        if (mURL != null && mCurrentReadPos == offset && mHttpUrl.compareTo(mURL.toString()) == 0) return mCurrentReadPos;

        if( ResumeConnection( offset) < 0) return -1;

        return mCurrentReadPos;
    }


    /**
     * Returns true only for status 200. A bad URL or a connection failure leaves the default 404.
     * Other success codes such as 206 also return false.
     */
    public static boolean probeExist( String urlstr )
    {
        HttpURLConnection con = null;
        int statusCode = HttpURLConnection.HTTP_NOT_FOUND;

        try {
            URL url = new URL(urlstr);
            try {
                con = (HttpURLConnection) url.openConnection();
                con.setConnectTimeout(mConnectTimeout);
                con.setReadTimeout(mReadTimeout);
                con.connect();
                statusCode = con.getResponseCode();
            } catch (IOException e) {
                mLog.e("_Http", "probeExist():: IOException");
            } finally {
                if (con != null) {
                    con.disconnect();
                }
            }
        } catch (MalformedURLException murle) {
            mLog.e("HttpStream", "probeExist():: MalformedURLException");
        }
        mLog.i("HttpStream", "probeExist():: status: " + statusCode + " at " + urlstr);

        return statusCode == HttpURLConnection.HTTP_OK;
    }
}
