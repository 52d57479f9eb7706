/*
 * Sends framed commands over TCP to a server on a fixed port and reads framed, Base64-encoded
 * replies. Each frame is a four-character sync word, a little-endian 32-bit command or status
 * code, a little-endian 32-bit length and, when the length is non-zero, that many Base64
 * characters. execCmd opens a fresh connection per call, writes the request through sendRequest,
 * parses the reply through recvResponse, and reports the outcome through the caller's status
 * array. getInstance and releaseInstance separately keep one reference-counted shared connection
 * tied to a single host.
 */
package com.priravel.dvdplayer.css;

import android.util.Base64;

import com.priravel.util.SmiLog;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.Arrays;

import javax.net.SocketFactory;

public class RemoteCss {
	///////////////////////////////////////////////////////////
	//  class variable
	///////////////////////////////////////////////////////////
	private static final int mSocketTimeout = (10 * 1000);
	private static final int mPortNum = 9527;
	/**
	 * Each request starts with these four characters, and replies are matched against them after
	 * decoding four bytes as UTF-8.
	 */
	public static final String mSyncWord = "@PU5";
	
	private static SmiLog mLog = new SmiLog(false, false, false, false, false);
    private static String mLogTag = "_rCSS";
	/**
	 * Shared-connection state: mRefCnt counts getInstance calls not yet released, and mHost is the
	 * host the current instance was opened for.
	 */
	private static RemoteCss mInstance = null;
	private static int mRefCnt = 0;
	private static String mHost = null;
	///////////////////////////////////////////////////////////
	//  inner object
	///////////////////////////////////////////////////////////
	private Socket mSocket = null;
    private OutputStream mOutStream = null;
    private InputStream mInStream = null;
	
    /**
     * Each step catches and logs its own exception, so a failed connect or timeout setting still
     * yields an instance. The same 10-second limit applies to the connect and to each later read.
     */
    private RemoteCss(String host){ 
    	// create client socket
    	try {
			mSocket = SocketFactory.getDefault().createSocket();
		} catch (IOException e) {
			mLog.e(mLogTag, "create socket failed");
			e.printStackTrace();
		}
    	
    	// connect remote server
    	try {
			mSocket.connect(new InetSocketAddress(host, mPortNum), mSocketTimeout);
		} catch (IOException e) {
			mLog.e(mLogTag, "connect failed");
			e.printStackTrace();
		}
    
    	// set socket timeout
    	try {
			mSocket.setSoTimeout(mSocketTimeout);
		} catch (SocketException e) {
			mLog.e(mLogTag, "set socket timeout failed");
			e.printStackTrace();
		}
    }
    
    private RemoteCss(){    	
    }
    
	/**
	 * The first call while the count is zero builds the connection for host. A later call with a
	 * matching host raises the count and shares that instance. A different host gets null and does
	 * not raise the count. Example: getInstance("a") twice then getInstance("b") leaves the count
	 * at 2 and returns null for "b".
	 */
	public static RemoteCss getInstance(String host){
		if(mRefCnt==0){
			mHost = host;
			mInstance = new RemoteCss(host);
		}
		
		if(mHost != null && mHost.compareTo(host) != 0){
			return null;
		}
		
		mRefCnt += 1;
		return mInstance;
	}
	
	/**
	 * Returns -1 when nothing is held, otherwise the remaining count. At zero it closes input,
	 * output, then socket, and the finally block clears mInstance even if a close throws. mHost is
	 * kept, but the next getInstance overwrites it.
	 */
	public static int releaseInstance(){
		if(mRefCnt<=0)
			return -1;

		mRefCnt -= 1;
		
		if(mRefCnt==0){
			try{  
				Socket s = mInstance.mSocket;
				if(s != null && s.isConnected()){
		            if(mInstance.mInStream != null)
		            	mInstance.mInStream.close();
		            if(mInstance.mOutStream != null)
		            	mInstance.mOutStream.close();
		            mInstance.mSocket.close();
		            mInstance.mSocket = null;
				}
		    } catch (IOException e) {  
		        e.printStackTrace();  
		    }finally{
		    	mInstance = null;
		    }
		}
		return mRefCnt;
	}
	
	///////////////////////////////////////////////////////////
	//  private functions
	///////////////////////////////////////////////////////////
	
	private static boolean sendRequest(OutputStream out, int cmdType, int dataLen, byte[] pBuf){
		// Returns true only when every write completes. A null stream gives false before anything
		// is written, and an IOException is swallowed and reported as false.
		boolean bResult = false;
		if(out == null){
			return false;
		}
		
		try{
			// The request is logged before sending, so a failed write still shows in the log.
			OutputDebugInfo(cmdType, pBuf);
			// sync word : 4 bytes
			out.write(mSyncWord.getBytes(), 0, 4);
			
			// Lowest byte first, so cmdType 0x00000102 goes out as 02 01 00 00.
			byte[] buf4 = new byte[4];
			// command type: 4 bytes
			buf4[0] = (byte)( cmdType & 0xFF);
			buf4[1] = (byte)((cmdType >> 8)  & 0xFF);
			buf4[2] = (byte)((cmdType >> 16) & 0xFF);
			buf4[3] = (byte)((cmdType >> 24) & 0xFF);
			out.write(buf4);
			
			// request data if necessary
			if(dataLen > 0){
				// The length field counts Base64 characters, not raw bytes: 5 data bytes encode to
				// 8 characters, so 8 is sent. NO_WRAP keeps line breaks out of that count.
				String reqData =  Base64.encodeToString(pBuf, 0, dataLen, Base64.NO_WRAP);
				
				// request data length: 4 bytes
				int len = reqData.length();
				buf4[0] = (byte)(  len & 0xFF);
				buf4[1] = (byte)((len >> 8)  & 0xFF);
				buf4[2] = (byte)((len >> 16) & 0xFF);
				buf4[3] = (byte)((len >> 24) & 0xFF);
				out.write(buf4);
				
				// request data
				out.write(reqData.getBytes());
			}
			else{
				// A dataLen of zero or below sends a zero length and no payload, even when pBuf
				// holds data.
				buf4[0] = buf4[1] = buf4[2] = buf4[3] = '\0';
				out.write(buf4);
			}
			bResult = true;
		}
		catch(IOException ex){
		}
		return bResult;
	}
	
	/**
	 * Returns the decoded payload only when the frame parses and CssApi accepts both the Base64
	 * length and the decoded length; otherwise it returns null. Timeouts propagate to the caller,
	 * and other IO errors end in null.
	 */
	private static byte[] recvResponse(InputStream in, int[] status) throws SocketTimeoutException{
		byte[] pReplyData = null;
		
		if(in==null){
			return null;
		}
			
		try{		
			// sync word : 4 bytes
			byte[] syncWord = new byte[4];
			int cnt = in.read(syncWord, 0, syncWord.length);
			// A read may return fewer bytes than asked, so the rest of the sync word is read on.
			while(0 < cnt && cnt < 4){
				int n = in.read(syncWord, cnt, syncWord.length - cnt);
				if(n < 0)
					break;
				cnt += n;
			}
			if(cnt == 4){
				String str = new String(syncWord, "UTF-8");
				// Scanning byte by byte drops any leading bytes before the sync word. Stream end
				// stops the scan, and the method then returns null.
				while(str.compareTo(mSyncWord) != 0){
					// shift left by one byte and read the next byte into the last slot
					syncWord = Arrays.copyOfRange(syncWord, 1, 5);
					cnt = in.read(syncWord, 3, 1);
					if(cnt != 1)
						break;
					str = new String(syncWord, "UTF-8");
				}
				
				if(str.compareTo(mSyncWord) != 0)
					return pReplyData;
			}
			
			// -1 marks a reply whose code field could not be read.
			status[0] = -1;
			
			// command type:  4 bytes
			byte[] buf4 = new byte[4];
			cnt = in.read(buf4, 0, buf4.length);
			if(cnt == 4){
				status[0] = buf4[0] | ((buf4[1] << 8)&0xFF00) | ((buf4[2] << 16)&0xFF0000) | ((buf4[3] << 24)&0xFF0000);
				
				// reply data length:  4 bytes
				cnt = in.read(buf4, 0, buf4.length);
				if(cnt == 4){									
					// Little-endian length of the Base64 text, e.g. bytes 10 00 00 00 give 16.
					int dlen = (buf4[0] & 0xFF) + ((buf4[1]<<8)&0xFF00) + ((buf4[2]<<16)&0xFF0000) + ((buf4[3]<<24)&0xFF0000);
					// The length is checked for this status code before the dlen-byte buffer is
					// allocated.
					if(CssApi.IsValidBase64Response(status[0], dlen)){
						// reply data...
						byte[] replyb64 = new byte[dlen];
						cnt = 0;
						// One read may return only part of the text, so reading loops. Stream end
						// leaves cnt short and the reply is dropped.
						while(cnt<dlen){
							int n = in.read(replyb64, cnt, dlen-cnt);
							if(n < 0)
								break;
							cnt += n;
						}
						
						if(cnt==dlen){
							// Flag 0 is Base64.DEFAULT. Sixteen characters decode to at most 12
							// bytes, and that decoded length is checked again for this code.
							byte[] b64data = Base64.decode(replyb64, 0, cnt,  0);
							if(CssApi.IsValidResponse(status[0], b64data.length)){
								pReplyData = Arrays.copyOf(b64data, b64data.length);
								OutputDebugInfo(status[0], pReplyData);
							}
						}
					}
					
				}
			}
		}
		catch(SocketTimeoutException ex){
			// execCmd flags the timeout.
			throw ex;
		}
		catch(IOException ex){
		}
		return pReplyData;
	}
	
	
	///////////////////////////////////////////////////////////////////////////
	//  public functions
	///////////////////////////////////////////////////////////////////////////

	public static byte[] execCmd(String host, int[] status, int cmdType, byte[] cmdData, int dataLen){
		// Uses its own socket, not the shared instance. status needs at least two slots: status[0]
		// gets the reply code or -1. status[1] is set to 1 only on a timeout and otherwise keeps
		// the caller's value.
		byte[] pRepData = null;
		Socket socket = null;
		OutputStream out = null;
		InputStream  in  = null;

		try{
			// create client socket
			socket = SocketFactory.getDefault().createSocket();
			// connect remote server
			socket.connect(new InetSocketAddress(host, mPortNum), mSocketTimeout);
			// set socket timeout
			socket.setSoTimeout(mSocketTimeout);
			
			if(socket.isConnected()){
				// send request to server
				out = socket.getOutputStream();
				// A failed send returns null at once, and the finally block still closes the
				// socket.
				if(!sendRequest(out, cmdType, dataLen, cmdData))
					return pRepData;
				
				// receive response from server
				in = socket.getInputStream();
				// Reset so a reply that never reaches the code field reads as -1.
				status[0] = -1;
				pRepData = recvResponse(in, status);						
			}
		}
		catch(UnknownHostException ex){
			mLog.e(mLogTag, "Error: UnknownHostException: Error: " + ex.getMessage());
		}
		catch(IllegalArgumentException ex){
			mLog.e(mLogTag, "Error: IllegalArgumentException: Error: " + ex.getMessage()); 
		}
		catch(SocketTimeoutException ex){
			mLog.e(mLogTag, "Error: SocketTimeoutException: Error: " + ex.getMessage());
			// status[0] keeps whatever recvResponse set before the timeout.
			status[1] = 1;
		}
		catch(IOException ex){
			mLog.e(mLogTag, "Error: IOException: Error: " + ex.getMessage());
			status[0] = -1;
		}
		catch(Exception ex){
			mLog.i(mLogTag, "Error: " + ex.getMessage()); 
		}finally{
		    try {
				// Streams are closed before the socket.
				if(socket != null && socket.isConnected()){
					if(in != null)
						in.close();
					if(out != null)
						out.close();
					socket.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return pRepData;
	}
	
	
	/**
	 * Logs requests with <== and replies with ==>. Text-bearing replies are printed as UTF-8,
	 * region replies as their leading bytes, and codes not listed log nothing.
	 */
	private static void OutputDebugInfo(int cmdType, byte[] pData){
		String echo = null;
		
		switch(cmdType){
		case CssApi.CAOP_REQ_ECHO:{
			try {
				if(pData.length > 0)
					echo = new String(pData, "UTF-8");
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
			mLog.i(mLogTag, "<== REQ_ECHO ( " + echo + " )");	
			}break;
		case CssApi.CAOP_RESP_ECHO:{
			try {
				if(pData.length > 0)
					echo = new String(pData, "UTF-8");
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
			mLog.i(mLogTag, "==> CAOP_RESP_ECHO ( " + echo + " )");	
			}break;
		case CssApi.CAOP_REQ_QUERY_DISC_REGION:
			mLog.i(mLogTag, "<== REQ_QUERY_DISC_REGION");
			break;
		case CssApi.CAOP_REQ_QUERY_DRIVE_REGION:
			mLog.i(mLogTag, "<== REQ_QUERY_DRIVE_REGION");
			break;
		case CssApi.CAOP_RESP_QUERY_DISC_REGION:
			// Assumes the payload holds at least two bytes. The drive-region case below reads
			// four.
			mLog.i(mLogTag, "==> RESP_QUERY_DISC_REGION ( " + pData[0] + " , " + pData[1] + " )");
			break;
		case CssApi.CAOP_RESP_QUERY_DRIVE_REGION:
			mLog.i(mLogTag, "==> RESP_QUERY_DRIVE_REGION ( " + pData[0] + " , " + pData[1] + " , " + pData[2] + " , " + pData[3] + " )");
			break;
			
		case CssApi.CAOP_REQ_LOCK_DISC:
			mLog.i(mLogTag, "<== CAOP_REQ_LOCK_DISC");	
			break;
		case CssApi.CAOP_RESP_LOCK_DISC:{
			try {
				if(pData.length > 0)
					echo = new String(pData, "UTF-8");
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
			mLog.i(mLogTag, "==> CAOP_RESP_LOCK_DISC ( " + echo + " )");	
			}break;
		case CssApi.CAOP_REQ_AUTHENTICATE:
			mLog.i(mLogTag, "<== CAOP_REQ_AUTHENTICATE");	
			break;
		case CssApi.CAOP_RESP_AUTHENTICATE:{
			try {
				if(pData.length > 0)
					echo = new String(pData, "UTF-8");
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
			mLog.i(mLogTag, "==> CAOP_RESP_AUTHENTICATE ( " + echo + " )");	
			}break;
		case CssApi.CAOP_REQ_GET_VERSION_INFO:
			mLog.i(mLogTag, "<== CAOP_REQ_GET_VERSION_INFO");	
			break;
		case CssApi.CAOP_RESP_GET_VERSION_INFO:{
			try {
				if(pData.length > 0)
					echo = new String(pData, "UTF-8");
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
			mLog.i(mLogTag, "==> CAOP_RESP_GET_VERSION_INFO ( " + echo + " )");	
			}break;
		}
	}
}
