/*
 * Reads a remote file over HTTP and WebDAV as a seekable byte stream that callers address through
 * an integer descriptor. The constructor splits a full URL into host, WebDAV root and resource
 * name. Open then creates or reuses the single static HttpClient, fills in the directory flag,
 * length and type with a PROPFIND, falls back to a GET, and registers the instance with
 * SDLWifiActivity.mWebdavDB to get its descriptor. Read and Seek share one static GET with a Range
 * header and its body stream, which __rebuildConnection reopens whenever another instance took it
 * over or the position changes. Close clears the instance and, once the count of open instances
 * reaches zero, drops the stream and the client; the static probeExist checks a URL through the
 * same shared client.
 */
package org.libsdl.app;

import android.util.Log;

import com.priravel.util.SmiLog;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.httpclient.Header;
import org.apache.commons.httpclient.HostConfiguration;
import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpException;
import org.apache.commons.httpclient.HttpStatus;
import org.apache.commons.httpclient.MultiThreadedHttpConnectionManager;
import org.apache.commons.httpclient.URIException;
import org.apache.commons.httpclient.UsernamePasswordCredentials;
import org.apache.commons.httpclient.auth.AuthPolicy;
import org.apache.commons.httpclient.auth.AuthScope;
import org.apache.commons.httpclient.methods.GetMethod;
import org.apache.commons.httpclient.params.HttpConnectionManagerParams;
import org.apache.jackrabbit.webdav.DavConstants;
import org.apache.jackrabbit.webdav.DavException;
import org.apache.jackrabbit.webdav.DavServletResponse;
import org.apache.jackrabbit.webdav.MultiStatus;
import org.apache.jackrabbit.webdav.MultiStatusResponse;
import org.apache.jackrabbit.webdav.client.methods.PropFindMethod;
import org.apache.jackrabbit.webdav.property.DavProperty;

public class JWebdavFileImpl {
    static SmiLog mLog = new SmiLog( false, false, false, false, false);
    
    /**
     * Kept true, so __Create reuses the existing client when host, root and credentials match;
     * with false every __Create call would build a new client.
     */
    private static final boolean mIsUseOneConnection = true;
    
    /**
     * Monitor for the static client: __Create, the attribute queries, probeExist and Close hold it
     * while they use or replace mHttpClient.
     */
    private static final Object lock = new Object();  // for SincronizedBlock
    /**
     * Credentials shared by all instances; __Open and probeExist pass them to __Create, which also
     * compares them with the client's stored credentials to decide on reuse.
     */
    private static String 		mUserID         	= "WebDav11";
    private static String 		mPassword       	= "WEBDAV_PASSWORD";
    /**
     * Incremented by each successful Open and decremented by each Close; when Close brings it to
     * zero the shared GET and client are dropped.
     */
    private static int 			mOpenRefCount = 0;

    /* Only 1 connection is allocated.
     * mHttpClient and mInputStream and mGetMethod instance represent 1 bulked instance.
     *                                                                                      */
    private static HttpClient   	mHttpClient   = null;
    /**
     * The single GET built by __rebuildConnection with a Range header; __CloseConnection aborts
     * and releases it before a new one is made.
     */
    private static GetMethod		mGetMethod    = null;
    /**
     * Body of mGetMethod, consumed by Read; null when no usable reply is held, in which case Read
     * returns -1.
     */
    private static InputStream		mInputStream  = null;
    private static JWebdavFileImpl	mStreamOwner  = null;	// the instance whose position the stream keeps
    /**
     * Timeouts in milliseconds for connecting and for socket reads, applied only when __Create
     * builds a new connection manager.
     */
    private static int				mConnectionTimeoutValue = 5000;
    private static int				mSocketTimeoutValue 	= 10000;
    
    private String        		m_szHost        	= null;
    private String        		m_szWdavRoot    	= null;
    private String        		m_szResrcName   	= null;
    private String        		mFileType       	= null;
    /**
     * Length in bytes as reported by PROPFIND or GET; Read clips requests to it and Seek refuses
     * positions past it.
     */
    private long          		mFileLength     	= 0;
    /**
     * Offset of the next byte Read returns; moved only by a finished read loop or a kept Range
     * reply.
     */
    private long          		mCurrentReadPos 	= 0;
    private boolean       		mIsDirectory    	= false;
    /**
     * Value returned by mWebdavDB.Add in Open, or -1 while not open.
     */
    private int   				mFileDescriptor    	= -1;
    /**
     * Port joined into every request URL; 80 until the constructor sets it.
     */
    private int					m_nWebServerPort 	= 80;
    
    
    /**
     * Makes sure the shared client points at szHost plus szWdavPath with the given credentials,
     * reusing the current one when host, root, id and password all match. Returns false only for a
     * null host. A fresh client gets a multithreaded connection manager allowing 100 connections
     * for the host, the static timeouts, Digest before Basic authentication, and credentials for
     * any scope when both id and password are given.
     */
    private static boolean __Create(String szHost, int nWebServerPort, String szWdavPath, String szId, String szPassword)
    {
    	mLog.d( "_ActJr", "__Create (): << " + szHost + szWdavPath + " con " + szId );

        UsernamePasswordCredentials credentials;
        
        if ( null == szHost )
        {
        	mLog.e( "_ActJr", "Invalid because of Host = null" );
        	return false;
        }
        else {
	        synchronized (lock) 
	        {
                /* the existing client is reused when host and credentials match */
	            if ( null != mHttpClient )
                {
                    // Built the same way as the host set on a new client, so a match means the
                    // same server and WebDAV root.
                    String szDestinationHost = szHost + szWdavPath;
	            	String szStoredHost = mHttpClient.getHostConfiguration().getHost();
	            	mLog.i("_ActJr", "mHttpClient compare  "	 + szStoredHost
	            				+ " :" + szDestinationHost );
	            	// Any mismatch in host, id or password discards the current client so a new
	            	// one is built below; a null id or password skips its own comparison.
	            	if ( false == mIsUseOneConnection
                            || ((null == szStoredHost) || (szDestinationHost.compareTo(szStoredHost) != 0))
                            || ((null != szId) && (szId.compareTo(((UsernamePasswordCredentials)mHttpClient.getState().getCredentials( AuthScope.ANY)).getUserName()) != 0))
                            || ((null != szPassword) && (szPassword.compareTo( ((UsernamePasswordCredentials)mHttpClient.getState().getCredentials( AuthScope.ANY)).getPassword()) != 0))) {
	            		mHttpClient = null;
	            	}
	            	else
	            	{
	            		mLog.i("_ActJr", "mHttpClient is aleary created ");
                        return true;
	            	}
	            }
            
            	if ( null == mHttpClient ) 
            	{
	                HostConfiguration hostconf = new HostConfiguration();

	                // The stored host includes the WebDAV root, which is the string the reuse
	                // check compares; requests themselves pass full URLs.
	                hostconf.setHost(szHost + szWdavPath, nWebServerPort);

	                MultiThreadedHttpConnectionManager connMgr = new MultiThreadedHttpConnectionManager();
	                HttpConnectionManagerParams param = new HttpConnectionManagerParams();
	                param.setMaxConnectionsPerHost(hostconf, 100);
	                
	                param.setConnectionTimeout(mConnectionTimeoutValue);
	                param.setSoTimeout(mSocketTimeoutValue);

	                connMgr.setParams(param);
	
	                // Digest is listed first so it is chosen over Basic when the server offers
	                // both.
	                List authPrefs = new ArrayList(2);
	                authPrefs.add(AuthPolicy.DIGEST);
	                authPrefs.add(AuthPolicy.BASIC);
	
	                mHttpClient = new HttpClient(connMgr);
	
	                mHttpClient.getParams().setParameter(
	                		"http.auth.scheme-priority", authPrefs);

	                // With either value null no credentials are set and requests go out
	                // unauthenticated.
	                if (null != szId && null != szPassword)
	                {
	                    credentials = new UsernamePasswordCredentials(szId, szPassword);
	                    mHttpClient.getState().setCredentials(AuthScope.ANY, credentials);
	                }
	                mHttpClient.setHostConfiguration(hostconf);

                }
            }
        }
        mLog.d( "_ActJr", "__Create (): >> " );
        return true;
    }
    
    /**
     * Hands this instance's host, port and root, with the shared credentials, to __Create; fails
     * only when the URL gave no host.
     */
    private boolean __Open() 
    {
    	mLog.d( "_ActJr", "__Open (): << ");
    	boolean isSuccess = __Create(m_szHost, m_nWebServerPort, m_szWdavRoot,
    			mUserID, mPassword);
    	mLog.d( "_ActJr", "__Open (): >> " );
    	return isSuccess;
    }
    
    /**
     * Fills mIsDirectory, mFileLength and mFileType from a depth-0 PROPFIND for all properties.
     * Returns true only for a 207 reply holding exactly one response whose 200 properties include
     * both getcontentlength and getcontenttype. The directory flag is set whenever a single
     * response arrives, even if the method then returns false; exceptions are printed and yield
     * false.
     */
    private boolean __SetAttrByPropFindMethod( String szUrl )
    {
        mLog.d( "_ActJr", "__SetAttrByPropFindMethod () << " + szUrl );
    	boolean 	     	bReturn     = false;
    	PropFindMethod  	pPFMethod 	= null;

    	if ( null == mHttpClient )
    	{
        	mLog.e( "_ActJr", "Invalid because of mHttpClient = null " );
    		return false;
    	}
    	 
    	synchronized (lock) 
    	{
		    try 
		    {
		        pPFMethod = new PropFindMethod( szUrl,
		                                        DavConstants.PROPFIND_ALL_PROP,
		                                        DavConstants.DEPTH_0);
		        
		        mHttpClient.executeMethod(pPFMethod);
		        
		        int  	status = pPFMethod.getStatusCode();
		        mLog.d( "_ActJr", szUrl + " Status: " + status );

		        if (status == DavServletResponse.SC_MULTI_STATUS) 
		        {
		            MultiStatus multiStatus = pPFMethod.getResponseBodyAsMultiStatus();
		            MultiStatusResponse[] responses = multiStatus.getResponses();
		            mLog.d( "_ActJr", "responses length: " + responses.length );
		
		            // Any other count leaves every attribute unchanged and returns false.
		            if (responses.length == 1) 
		            {
		                MultiStatusResponse response = responses[0];
		                
		                DavProperty isDir = response.getProperties(DavServletResponse.SC_OK).get( "iscollection" );
		                DavProperty len   = response.getProperties(DavServletResponse.SC_OK).get( "getcontentlength" );
		                DavProperty type  = response.getProperties(DavServletResponse.SC_OK).get( "getcontenttype" );
		                
		                if (null == isDir || null == isDir.getValue())
		                { 
		                	mIsDirectory = false;
		                }
		                else {
		                    // Boolean.valueOf is true only for "true" in any case, so a value such
		                    // as "1" marks the resource as a file.
		                    mIsDirectory = Boolean.valueOf(isDir.getValue().toString());
		                }
		  
		                // Missing length or type leaves bReturn false, so __Configure falls back
		                // to a GET.
		                if (null == len || null == len.getValue() || null == type || null == type.getValue())
		                {
		                }
		                else {
		                	mFileLength = Long.valueOf(len.getValue().toString());
		                    mFileType   = type.getValue().toString();
		                    bReturn = true;
		                }
		                mLog.d( "_ActJr", "iscollection: " + mIsDirectory );
		                mLog.d( "_ActJr", "content Len: " + mFileLength +
		                				" type: " + mFileType );
		            }
		        }
		    } 
		    catch (HttpException e) {   e.printStackTrace();	} 
		    catch (IOException e) { 	e.printStackTrace();	} 
		    catch (DavException e) {	e.printStackTrace();	} 
		    // Also after a reply that fails to parse, or the connection stays taken from the pool.
		    finally { if (null != pPFMethod) { pPFMethod.releaseConnection(); } }
    	}
        mLog.d( "_ActJr", "__SetAttrByPropFindMethod () >>" );
        return bReturn;
    }

    /**
     * Fills mFileType and mFileLength from the headers of a plain GET. Succeeds only for a 200
     * reply whose lowercased Content-Type contains one of the four listed strings and that carries
     * a Content-Length; other types fail even when the server answers, and exceptions are printed
     * and yield false.
     */
    private boolean __SetAttrByGetMethod( String szUrl )
    {
        mLog.d( "_ActJr", "__SetAttrByGetMethod () << " + szUrl );
    	boolean bReturn         = false;
    	GetMethod  pGetMethod 	= null;
    	if ( null == mHttpClient )
    	{
        	mLog.e( "_ActJr", "Invalid because of mHttpClient = null " );
    		return false;
    	}
    	
    	synchronized (lock) 
    	{
		    try 
		    {
		    	pGetMethod = new GetMethod( szUrl );
		        mHttpClient.executeMethod(pGetMethod);
		        if ( pGetMethod.getStatusCode() == HttpStatus.SC_OK )
		        {
		            Header 	contentType[] = pGetMethod.getResponseHeaders( "Content-Type" );
		            if ( contentType.length > 0 )
			        {
			        	// Lowercased so the substring checks below match any casing of the header.
			        	mFileType = contentType[0].getValue().toString().toLowerCase();
			            Header 	contentLength[] = null;
		            	if ( mFileType.indexOf( "application/octet-stream" ) != -1 
		            	  || mFileType.indexOf( "/dvd" ) != -1	  
		            	  || mFileType.indexOf( "text/plain" ) != -1
		            	  || mFileType.indexOf( "video/realvideo" ) != -1)
		            	{
		            		contentLength = pGetMethod.getResponseHeaders( "Content-Length" );
		            	}
			            if ( contentLength != null && contentLength.length > 0 )
			        	{
			            	mFileLength = Long.valueOf( contentLength[0].getValue().toString());
			 	            mLog.d( "_ActJr", "content Len: " + mFileLength +
			 	            		" type: " + mFileType );
			 	            bReturn = true;
			        	}
		            }
		        }
		        // When a body is announced, abort stops the transfer so the whole file is not read
		        // just to release the connection.
		        long nLen = pGetMethod.getResponseContentLength();
		        if ( nLen > 0 )
		        {
		        	pGetMethod.abort();
		        }
		        pGetMethod.releaseConnection();
		        mLog.d( "_ActJr", "getResponseContentLength (): "  + nLen );
		    } 
		    catch (HttpException e) {   e.printStackTrace();	} 
		    catch (IOException e) { 	e.printStackTrace();	} 
    	}
        mLog.d( "_ActJr", "__SetAttrByGetMethod (): >> " );
        return bReturn;
    }

    /**
     * Gathers the file's attributes, trying PROPFIND first and a GET only when that fails. Needs
     * the parsed URL parts and a client, so it runs after __Open; Open registers a descriptor only
     * when this returns true.
     */
    private boolean __Configure()
    {
    	boolean		bReturn = false;
    	mLog.d( "_ActJr", "__Configure () << " 
    					+ m_szHost + ":" + m_nWebServerPort + m_szWdavRoot + m_szResrcName );
    	
    	if ( null == m_szResrcName || null == m_szHost || null == m_szWdavRoot)
    	{
        	mLog.e( "_ActJr", "Invalid because of URL = null " );
    		return false;
    	}
    	
    	if (null == mHttpClient)
	    {
	    	mLog.e( "_ActJr", "Invalid because of mHttpClient = null " );
	    	return false;
	    }

        String szUrl = null;
        szUrl = m_szHost + ":" + m_nWebServerPort + m_szWdavRoot + m_szResrcName;
        bReturn = __SetAttrByPropFindMethod( szUrl );
        if ( false == bReturn )
        {
        	bReturn = __SetAttrByGetMethod( szUrl );
        }
        mLog.d( "_ActJr", "__Configure (): >> " );
        return bReturn;
    }

    /**
     * Reports whether szFullUrl names something reachable, without opening it or touching the open
     * count. It parses the URL, creates or reuses the shared client for that host and root, then
     * treats a 207 PROPFIND reply or, failing that, a 200 GET as existing. A different host or
     * root replaces the client that open instances share. Exceptions are kept, printed only after
     * the lock is released, and give false.
     */
    public static boolean probeExist( String szFullUrl, int nWebServerPort )
    {
    	HttpException 		exceptionError = null;
    	IOException         ioException = null;
    	mLog.d( "_ActJr", "probeExist () <<" + szFullUrl );
    	boolean 		bReturn = false;
    	GetMethod  		pGetMethod = null;
    	PropFindMethod	pPFMethod = null;
    	String[] 		hostOut       = { null	};
        String[] 		webdavRootOut = { null };
        String[] 		resrcNameOut  = { null };
        boolean 		bParseOK = false;

    	bParseOK = __parseUrl( szFullUrl, hostOut, webdavRootOut, resrcNameOut );
    	if( !bParseOK )
    	{
    		return bReturn;
    	}
    	// The client built here is not counted in mOpenRefCount, so it stays until a Close brings
    	// the count to zero.
    	bReturn = __Create( hostOut[0], nWebServerPort, webdavRootOut[0], mUserID, mPassword);
        	
        synchronized (lock) 
        {
	    	try 
	    	{
	    		// first try with PROPFIND method.
	    		String szUrl = hostOut[0] + ":" + nWebServerPort + webdavRootOut[0] + resrcNameOut[0];
	    		// bReturn still holds the __Create result here, so PROPFIND is sent only with a
	    		// ready client.
	    		if ( bReturn )
	    		{
		    		pPFMethod = new PropFindMethod( szUrl, DavConstants.PROPFIND_ALL_PROP, DavConstants.DEPTH_0 );
		    		mHttpClient.executeMethod(pPFMethod);
		    		int status = pPFMethod.getStatusCode();
		    		if ( status == DavServletResponse.SC_MULTI_STATUS )
		    		{
		    			bReturn = true;
		    		}
		    		else {
		    			bReturn = false;
		    		}
		    		Header[] header = pPFMethod.getResponseHeaders();
		    		for( int i = 0; i < header.length; i++ )
		    		{
		    			mLog.d("_ActJr", header[i].toString() );
		    		}
		    		mLog.d("_ActJr", szUrl + " Status : " + status );
		            pPFMethod.releaseConnection();
	    		}
	    		// Runs when PROPFIND was skipped or answered anything but 207.
	    		if ( !bReturn )
	    		{
		            pGetMethod = new GetMethod( szUrl );
		            mHttpClient.executeMethod(pGetMethod);
		            if ( pGetMethod.getStatusCode() == HttpStatus.SC_OK )
		            {
		            	bReturn = true;
		            }
		            pGetMethod.releaseConnection();
	    		}
	    	} 
	    	catch (HttpException httpException) 
	    	{
                exceptionError = httpException;

	    	}
	    	catch (IOException oException) 
	    	{
	    		ioException = oException;
	    	}

        }
    	if (null != exceptionError) {
            exceptionError.printStackTrace();
        }
        if(null != ioException)
		{
    		ioException.printStackTrace();
		}

    	mLog.d( "_ActJr", "probeExist (): >> bRet: " + bReturn );
    	return bReturn;
    }
    
    private static int __findWebdavRoot( String szFullUrl, String[] webdavRoot )
    {
    	int 	retIndex = -1;
    	int 	index = -1;
    	String 	szTemp = null;
    	
    	if ( szFullUrl.indexOf( "http" ) != 0 )
    	{
    		//invalid if not begin with "http"
    		return index;
    	}
    	
        szTemp = szFullUrl.toLowerCase();

        String COULD_BE_WEBDAV_ROOT[] = {"/webdav/disk/", "/webdav/disk", "/webdav/", "/webdav", "/cdrom-0/", "/cdrom-0" };

        for (int i=0; i<COULD_BE_WEBDAV_ROOT.length; ++i)
        {
        	index = szTemp.indexOf( COULD_BE_WEBDAV_ROOT[i] );
        	if (index >= 0) {
        		// Cut from the original string, not the lowercased copy, so the root keeps the
        		// URL's casing, "/WebDAV/" in the example, in request URLs.
        		webdavRoot[0] = szFullUrl.substring( index, index + COULD_BE_WEBDAV_ROOT[i].length() );
        		retIndex = index;
        		break;
        	}
        }
        
    	return retIndex;
    }

    private static boolean __parseWebSite( String szFullUrl, String[] szWebSiteName )
    {
    	boolean bReturn = true;
    	
    	if ( szFullUrl.indexOf( "http" ) != 0 )
    	{
    		//invalid if not begin with "http"
    		bReturn = false;
    		return bReturn;
    	}
    	
    	String szTemp = szFullUrl.toLowerCase();
    	
    	int nPos = szTemp.lastIndexOf( ":" );
    	if ( nPos < 6 ) 
    	{
    		szWebSiteName[0] = szFullUrl;
    	}
    	else {
    		// A later colon starts the port, which the caller gives apart; the host ends there.
        	szWebSiteName[0] = szFullUrl.substring(0, nPos );
    	}
    	return bReturn;
    }

    
    private static boolean __parseUrl( String szFullUrl, String[] hostOut, String[] webdavRootOut, String[] resrcNameOut )
    {
    	boolean bReturn = true;
    	
    	if ( szFullUrl.indexOf( "http" ) != 0 )
    	{
    		//invalid if not begin with "http"
    		bReturn = false;
    		return bReturn;
    	}

    	int index = __findWebdavRoot( szFullUrl, webdavRootOut );

    	if ( index < 0 )
    	{
    		webdavRootOut[0] = null;
    		bReturn = false;
    	}
    	else {
	    	String szTemp = szFullUrl.substring( 0, index );
	
	        if (!__parseWebSite(szTemp, hostOut))
	        {
	        	bReturn = false;
	        }
	        else {
		        szTemp = szFullUrl.substring( index + webdavRootOut[0].length() );
		        resrcNameOut[0] = szTemp;
	        }
    	}
    	return bReturn;
    }

    /**
     * Only parses the URL; nothing is sent until Open. The parse result is ignored: when no root
     * is found the host stays null, so Open later returns -1.
     */
    public JWebdavFileImpl( String szFullUrl, int nWebServerPort )
    {
    	String[] 		hostOut       = { null	};
        String[] 		webdavRootOut = { null };
        String[] 		resrcNameOut  = { null };

        __parseUrl( szFullUrl, hostOut, webdavRootOut, resrcNameOut );
    	m_szHost        = hostOut[0];
    	m_szWdavRoot    = webdavRootOut[0];
    	m_szResrcName   = resrcNameOut[0];
    	m_nWebServerPort= nWebServerPort;
    }
    
    /**
     * Connects, reads the attributes and registers this instance, returning its descriptor or -1.
     * The open count rises only after every step succeeds. The stream is built by the first Read
     * or Seek that finds the GET missing, owned by another instance or at another URL.
     */
    public int Open()
    {
    	mLog.d( "_ActJr", "Open () << " + m_szHost + m_szWdavRoot + m_szResrcName );

        if( !__Open())
		{
        	mLog.e( "_ActJr", "__Open Fail" );
			return -1;
		}
        if ( !__Configure() )
        {
        	mLog.e( "_ActJr", "__Configuration Fail" );
        	return -1;
        }
        mFileDescriptor = SDLWifiActivity.mWebdavDB.Add( m_szHost + m_szWdavRoot + m_szResrcName, this );
        // Reading restarts at byte 0 even if this instance was used before.
        mCurrentReadPos = 0;
        mOpenRefCount++;
        mLog.d( "_ActJr", "Open (): >> FD: " + mFileDescriptor );
        return mFileDescriptor;
    }

    /**
     * Unregisters the descriptor, clears the URL parts and attributes, and lowers the open count;
     * returns true in every case. Only when the count reaches zero are the shared GET and client
     * dropped, so other open instances keep the connection.
     */
    public boolean Close()
    {
    	mLog.d( "_ActJr", "Close () << " + m_szHost + m_szWdavRoot + m_szResrcName );

    	SDLWifiActivity.mWebdavDB.Remove( mFileDescriptor );
    	mFileDescriptor = -1;
    	
    	m_szHost        = null;
        m_szWdavRoot    = null;
        m_szResrcName   = null;
        mFileLength     = 0;
        mCurrentReadPos = 0;
        mIsDirectory    = false;
        
        mOpenRefCount--;

        if (0 == mOpenRefCount) {
            /* If there is no file to be used, the connection also must be closed   */
            __CloseConnection();
            Log.d("wifi", "file close mHttpClient:" + mHttpClient);
            // Taken like the other writers of mHttpClient so the reset does not interleave with
            // __Create or the attribute queries.
            synchronized (lock) {
                if(null != mHttpClient)
                {
                    mHttpClient = null;
                }
            }
        }

        mLog.d( "_ActJr", "Close (): >> ");
        return true;
    }
    
    public boolean IsDir()
    {
        return mIsDirectory;
    }
    
    public long GetLength()
    {
        return mFileLength;
    }

    /**
     * Copies up to nReqReadSize bytes into buff from offset 0 and returns how many were copied, or
     * -1. The request is clipped to the bytes left before mFileLength, and the loop keeps reading
     * until that many arrive or the stream ends. Example: length 1000, position 900, request 256
     * gives 100 bytes and position 1000; the next call has nothing left, the loop never runs, nLen
     * stays 0 and -1 is returned.
     */
    public int Read( byte[] buff, int nReqReadSize )
    {
    	mLog.i( "_ActJr", "Read () <<" + m_szHost + m_szWdavRoot + m_szResrcName );
    	int nTotalReadLen = -1;

    	if ( null == mHttpClient )
    	{
    		mLog.e( "_ActJr", "Client is not ready" );
    		return -1;   //fail
    	}
    	
    	if ( mIsDirectory )
    	{
    		mLog.e( "_ActJr", "Invalid because of directory ");
    		return -1; //error
    	}
    	long remainLen = mFileLength - mCurrentReadPos;
    	if (remainLen > nReqReadSize) {
    		remainLen = nReqReadSize;
    	}

    	nTotalReadLen = 0;

    	// Checking different file name.. 
        if ((true == __isDifferentFile()) && !__rebuildConnection(mCurrentReadPos)) {
    		return -1; //error
    	}
    	int nLen = 0;

        // __rebuildConnection can succeed yet keep no stream, as for an error reply, and that case
        // ends here.
        if (mInputStream == null) {
	    	mLog.e( "_ActJr", "Invalid input stream" );
        	return -1;
        }
        try {
            while (remainLen > 0) {
                nLen = mInputStream.read(buff, nTotalReadLen, (int) remainLen);
                if (nLen <= 0) {
                    break;
                }
                remainLen -= nLen;
                nTotalReadLen += nLen;
            }
            // Advanced only after the loop finishes; an exception skips this and returns -1.
            mCurrentReadPos += nTotalReadLen;
            // With a positive length InputStream.read returns at least one byte or -1, so nLen is
            // 0 only when the loop never ran: no bytes left or a request size that was not
            // positive.
            if (nLen == 0) {
                nTotalReadLen = -1;
            }
    	} 
    	catch (HttpException e) 			{	mLog.e("_ActJr", "HttpException on read"); 			e.printStackTrace();	nTotalReadLen = -1; } 
    	catch (java.net.SocketTimeoutException e)  	{   mLog.e("_ActJr", "SocketTimeoutException on read"); 	e.printStackTrace();    nTotalReadLen = -1; }
    	catch (java.net.SocketException e)	{   mLog.e("_ActJr", "SocketException on read"); 			e.printStackTrace();	nTotalReadLen = -1; }
    	catch (IOException e) 				{   mLog.e("_ActJr", "IOException on read"); 			e.printStackTrace();	nTotalReadLen = -1; } 
    		    	
    	if ( -1 == nTotalReadLen )
    	{
    		mLog.e( "_ActJr", "Read error: >>  curPos:" + mCurrentReadPos +
    				" Content Length:" + mFileLength );
    	}
    	else {
    		mLog.i( "_ActJr", "Read OK: >> size: " + nTotalReadLen );
    	}
        return nTotalReadLen;
    }

    /**
     * Moves the read position to nPosition and returns the position now held, or -1. Positions
     * past mFileLength are refused and exactly mFileLength is allowed. A Range request is sent
     * only when the position changes or the stream is missing or held elsewhere; if the reply is
     * not kept, the old position is returned, which then differs from nPosition.
     */
    public long Seek( long nPosition )
    {
        mLog.i( "_ActJr", "Seek () <<" + m_szHost + m_szWdavRoot + m_szResrcName );
    	long nNewPos = -1;
    	if ( mIsDirectory )
    	{
    		mLog.e( "_ActJr", "Invalid because of directory ");
    		return -1;
    	}
    	if ( nPosition > mFileLength )
    	{
    		mLog.e( "_ActJr", "OOR: (pos, length)=>(" 
    				+ nPosition + ", " 
    	 			+ mFileLength  + " ), " 
    	 			+ m_szResrcName);
    		return -1;
    	}

    	//connection is required for different file or different position
        if ( true == __isDifferentFile() || mCurrentReadPos != nPosition )
    	{
    		if ( !__rebuildConnection( nPosition ) )
    		{
    			return -1; //error
    		}
    	}
    	// Read back from mCurrentReadPos rather than nPosition, since a dropped reply leaves it
    	// unchanged.
    	nNewPos = mCurrentReadPos;
    	// Landing on the end is logged at error level but still returned as a normal position.
    	if ( mCurrentReadPos == mFileLength)
    	{
    		mLog.e( "_ActJr", "Seek () >> pos: " + nNewPos +
    				" Content Length:" + mFileLength );
    	}
    	else {
    		mLog.i( "_ActJr", "Seek () >> pos: " + nNewPos +
    				" Content Length:" + mFileLength );
    	}

        return nNewPos;
    }
    
    /**
     * The HTTP client, GET and input stream are static and shared by every instance, so another
     * instance may have moved the stream to its own file or position. This returns true when no GET
     * is open, another instance built it, or its URI differs (ignoring case) from this instance's
     * URL, which is also what makes the first Read after Open build the stream.
     */
    private boolean __isDifferentFile()
    {
    	boolean isDifferent = true;
    	mLog.i( "_ActJr", "__isDifferentFile () <<" );

    	try {
		    if ( null != mGetMethod && this == mStreamOwner )
		    {
		        String szURL = mGetMethod.getURI().toString();
		        if ( null != szURL )
		        {
		        	// Compared with the same URL that __rebuildConnection requests, ignoring case.
		        	if ( 0 == szURL.compareToIgnoreCase( m_szHost + ":" + m_nWebServerPort + m_szWdavRoot + m_szResrcName )  )
		            {
		            	isDifferent = false;
		            }
		        }
		    }
		}
    	catch (URIException e) {
            e.printStackTrace();
		}
    	
    	mLog.i( "_ActJr", "__isDifferentFile () >>" + isDifferent );
    	return isDifferent; 
    }
    
    /**
     * Drops the shared GET and its stream. Abort is used only when a stream was handed out, so an
     * unread body is not drained; the method is always released and cleared. mStreamOwner keeps
     * its value, but __isDifferentFile also needs a GET, so after this every caller counts as
     * different.
     */
    private void __CloseConnection() {
        if (mGetMethod != null) {
            if (mInputStream != null) {
                mGetMethod.abort();
                mInputStream = null;
            }
            mGetMethod.releaseConnection();
            mGetMethod = null;
        }
    }

    /**
     * Repositions the shared GET to nSetPos with an open-ended Range request, e.g. nSetPos 1024
     * sends "bytes=1024-", so the stream runs from that byte to the end of the resource. Returns
     * true even when the response has no body or not the file from nSetPos; in that case the
     * stream is dropped and mCurrentReadPos is left unchanged. A failed request returns false and
     * drops the GET as well, so the next Read or Seek sends a new one.
     */
    private boolean __rebuildConnection(long nSetPos)
    {
        mLog.i("_ActJr", "__rebuildConnection () << " + m_szHost + m_szWdavRoot + m_szResrcName);

        boolean bReturn = false;
        if ( null == m_szResrcName || null == m_szHost || null == m_szWdavRoot)
        {
            mLog.e("_ActJr", "Invalid because of URL = null " );
            return bReturn;
        }
        
        if ( null == mHttpClient )
        {
            mLog.e( "_ActJr", "Invalid because of mHttpClient = null " );
            return false;
        }
    	// The previous GET goes first, as only one is held at a time.
    	__CloseConnection();
	    try {
        	mGetMethod = new GetMethod( m_szHost + ":" + m_nWebServerPort + m_szWdavRoot + m_szResrcName );
        	// Claimed before sending, so __isDifferentFile in later calls ties this GET to this
        	// instance.
        	mStreamOwner = this;
            String range = "bytes=" + nSetPos + "-";
	        mGetMethod.setRequestHeader("Range", range);
	        mHttpClient.executeMethod(mGetMethod);
	        long nLen = mGetMethod.getResponseContentLength();
	        int nStatus = mGetMethod.getStatusCode();
            // Only a 206, or a 200 from byte 0, holds the file from nSetPos; an error page or a whole
            // file that ignored the range does not. At the end of file (416) the reply stays, as Read
            // takes nothing there.
            if (nLen > 0 && (HttpStatus.SC_PARTIAL_CONTENT == nStatus || (HttpStatus.SC_OK == nStatus && 0 == nSetPos)
                    || nSetPos == mFileLength)) {
            	mInputStream = mGetMethod.getResponseBodyAsStream();
                // Only a kept reply moves the position; otherwise mCurrentReadPos keeps its old
                // value.
                mCurrentReadPos = nSetPos;
            }
            else {
                __CloseConnection();
            }

            // Reached whether or not a stream was kept; an exception skips it and leaves bReturn
            // false.
            bReturn = true;

            mLog.d("_ActJr", "Range: " + range + ", Length: " + nLen);
        } 
	    catch (HttpException e) 					{   mLog.d("_ActJr", "HttpException on rebuild"); 			e.printStackTrace();    } 
		catch (java.net.SocketTimeoutException e) 	{   mLog.d("_ActJr", "SocketTimeoutException on rebuild"); 	e.printStackTrace();    }
	    catch (org.apache.commons.httpclient.ConnectTimeoutException e) 	{   mLog.d("_ActJr", "ConnectTimeoutException on rebuild");     e.printStackTrace();    }
	    catch (java.net.ConnectException e)         {   mLog.d("_ActJr", "ConnectException on rebuild");        e.printStackTrace();    }
	    catch (IOException e) 						{   mLog.d("_ActJr", "IOException on rebuild"); 			e.printStackTrace();    }
    	// Drops a GET left behind by an exception so the next Read or Seek sends a fresh request.
    	if ( !bReturn )
    	{
    		__CloseConnection();
    	}
    	mLog.i( "_ActJr", "__rebuildConnection (): >> ");
    	return bReturn;
    }
    
};
