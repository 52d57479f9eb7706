/*
 * Serves a local directory over HTTP with read-only WebDAV answers, answers LAN discovery
 * broadcasts over UDP, and acts as a WebDAV client for one remote server. The static half keeps
 * its state in shared fields. startExpose records the root and PIN, then starts a UDP thread that
 * answers discovery and a TCP thread that serves each connection on its own thread: OPTIONS, GET
 * with byte ranges, and PROPFIND through getXmlResponse. stopExpose closes both sockets and joins
 * both threads, and discover broadcasts and gathers the replies that the UDP thread stores. In the
 * instance half, every request runs on a worker thread while the caller waits on a Semaphore, and
 * each is retried up to HTTP_RETRY times. A 401 stores the challenge so the next attempt sends
 * credentials, and the listing cache is refreshed with invalidate and reparse around each change.
 */
package jp.co.calvero.fs;

import android.os.Build;
import android.util.Base64;
import android.util.Log;
import android.util.Xml;

import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Field;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.NetworkInterface;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Locale;
import java.util.Random;
import java.util.TimeZone;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.Semaphore;
import java.util.regex.Pattern;

import javax.net.ssl.HttpsURLConnection;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import jp.co.calvero.io.File;
import jp.co.calvero.io.FileInputStream;

import org.w3c.dom.Attr;
import org.w3c.dom.DOMImplementation;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xmlpull.v1.XmlPullParser;

/**
 * Static members form one server shared by the whole process; instance members form one client
 * bound to one remote base URL.
 */
public class WebDav {

	private static final boolean get_debug_xml = false;
	/**
	 * While true, PUT and PROPPATCH sent to the served directory are answered 405 Method Not
	 * Allowed.
	 */
	private static final boolean read_only = true;
	/**
	 * Upper bound on attempts in each client request loop; a 401 uses one attempt to learn the
	 * challenge, and in most loops a 403 waits a second before the next attempt.
	 */
	private static final int HTTP_RETRY = 10;

	// MLFS Web Service
	private static final int g_service_port_defualt = 8000;
	/**
	 * Discovery request payload: a datagram of exactly this text is answered with its lowercase
	 * form, and a datagram equal to the lowercase form is recorded as a reply from another device.
	 */
	private static final String g_service_tag = "MLFS WEB FILE SERVICE";
	private static final int g_service_tag_len = g_service_tag.length();
	private static final String g_service_rpl = g_service_tag.toLowerCase();
	private static final int g_service_rpl_len = g_service_rpl.length();
	/**
	 * Port shared by the UDP responder, the TCP server and discover's broadcast; startExpose sets
	 * it before the threads start.
	 */
	private static int g_service_port = g_service_port_defualt;
	/**
	 * Lowercase extension to Content-Type, used both for GET responses and for getcontenttype in
	 * PROPFIND replies; getMime falls back to application/octet-stream for anything absent.
	 */
	private static HashMap<String, String> g_ext2mime = new HashMap<String, String>() { {
		// text
		put("c", "text/plain");
		put("h", "text/plain");
		put("cpp", "text/plain");
		put("hpp", "text/plain");
		put("asm", "text/plain");
		put("inc", "text/plain");
		put("lst", "text/plain");
		put("txt", "text/plain");
		put("html", "text/html");
		put("htm", "text/html");
		put("xml", "text/xml");
		put("js", "text/javascript");
		put("vbs", "text/vbscript");
		put("css", "text/css");
		put("cgi", "application/x-httpd-cgi");
		// document
		put("pdf", "application/pdf");
		put("doc", "application/msword");
		put("docx", "application/vnd.openxmlformats-officedocument.wordprocessingml.document");
		put("xls", "application/vnd.ms-excel");
		put("xlsx", "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet");
		// archive
        put("gz", "application/x-gzip");
        put("lzh", "application/x-lzh");
        put("lha", "application/x-lzh");
        put("tar", "application/x-tar");
        put("tgz", "application/x-tar");
        put("zip", "application/zip");
        // image
        put("bmp", "image/bmp");
        put("tif", "image/tiff");
        put("gif", "image/gif");
        put("jpg", "image/jpeg");
        put("jpeg", "image/jpeg");
        put("png", "image/png");
        // video
        put("3gpp", "video/3gp");
        put("mpe", "video/mpeg");
        put("mpg", "video/mpeg");
        put("mpeg", "video/mpeg");
        // mp4
        put("mp4", "video/mp4");
        // ogg
        put("ogv", "video/ogg");
        // webm
        put("webm", "video/webm");
        // quicktime/avi/rv
        put("mov", "video/quicktime");
        put("qt", "video/quicktime");
        put("avi", "video/x-msvideo");
        put("wmv", "video/x-ms-wmv");
        put("rv", "video/vnd.rn-realvideo");
        // audio
        put("mp3", "audio/mpeg");
        put("mp2", "audio/mpeg");
        put("m4a", "audio/aac");
        put("ogg", "audio/ogg");
        put("flac", "audio/flac");
        put("ra", "audio/vnd.rn-realaudio");
        put("wma", "video/x-ms-wma");
        put("wav", "audio/wav");
	} };
	/**
	 * Set by startExpose and cleared by stopExpose; startExpose stops a running service first, so
	 * only one pair of listener threads exists.
	 */
	private static boolean g_started = false;
	/**
	 * Both listener loops check this only between blocking calls, which is why stopExpose must
	 * also close the sockets to break receive and accept.
	 */
	private static boolean g_stop = false;
	private static ServerSocket g_server = null;
	private static DatagramSocket g_sock = null;
	/**
	 * Addresses that answered discovery, each stored once; it is created by startExpose, so
	 * discover must run after startExpose.
	 */
	private static ArrayList<String> g_ipList = null;
	/**
	 * Root directory served; request paths resolve beneath it, and hrefs are made by cutting this
	 * many characters off absolute paths, so it must be in the same form getAbsolutePath returns.
	 */
	private static String g_exposePath = null;
	/**
	 * Optional first path segment that every request must carry; startExpose turns an empty string
	 * into null, which means no PIN check.
	 */
	private static String g_pinCode = null;
	/**
	 * Null while no listener runs; startExpose creates a listener thread only when its slot is
	 * null, and stopExpose nulls both slots.
	 */
	private static Thread g_udpThread = null;
	private static Thread g_tcpThread = null;

	private static void log(String str) {
		Log.i("WebDav", str);
	}

	/**
	 * Takes the text after the last dot, lowercases it and looks it up, so "Movie.MP4" gives "mp4"
	 * and video/mp4; a name without a dot or with an unknown extension gets
	 * application/octet-stream.
	 */
	private static String getMime(String name) {
		String mime = null;
		int pos = name.lastIndexOf(".");
		if(pos != -1)
			mime = g_ext2mime.get(name.substring(pos + 1).toLowerCase());
		return(mime == null || mime.length() == 0 ? "application/octet-stream" : mime);
	}

	/**
	 * Splits on '/' and reports any segment that is exactly "..", so "/a/../b" is refused with 404
	 * while "/a..b" passes.
	 */
	private static boolean hasParentSegment(String path) {
		for(String segment : path.split("/")) {
			if(segment.equals(".."))
				return(true);
		}
		return(false);
	}

	public static boolean isStarted() {
		return(g_started);
	}

	public static String getExposePath() {
		return(g_exposePath);
	}

	public static int getServicePort() {
		return(g_service_port);
	}

	public static void startExpose(String path, String pin) {
		startExpose(path, pin, g_service_port_defualt);
	}

	/**
	 * Resets the shared fields before starting any thread, because the threads read
	 * g_service_port, g_stop and g_ipList as soon as they run.
	 */
	public static void startExpose(String path, String pin, int port) {
		if(g_started)
			stopExpose();
		g_started = true;
		g_exposePath = path;
		g_pinCode = pin;
		if(g_pinCode != null && g_pinCode.length() == 0)
			g_pinCode = null;
		g_service_port = port;

		// Clearing g_stop lets the loops run again after an earlier stopExpose.
		g_stop = false;
		g_server = null;
		g_sock = null;
		g_ipList = new ArrayList<String>();

		// UDP Listen
		if(g_udpThread == null) {
			// The listener only answers; discover on another device, or this one, sends the
			// requests whose replies arrive here.
			g_udpThread = new Thread(new Runnable() {
				private DatagramSocket m_sock = null;
				private InetAddress m_from = null;
				public void run() {
					try {
						byte[] buffer = new byte[4096];
						DatagramPacket packet = null;
						InetAddress from = null;
						boolean flg;
						int cnt;
						// Binds the same port number the TCP server uses; if binding fails, the
						// exception ends this thread only, and the TCP server still starts.
						g_sock = new DatagramSocket(g_service_port);
						while(!g_stop) {
							// receive
							buffer = new byte[4096];
							// Each datagram gets a 4096-byte buffer; anything longer is truncated
							// and then fails the exact-length checks below.
							packet = new DatagramPacket(buffer, buffer.length);
							log("wait for receive UDP");
							// Blocks until a datagram arrives; closing g_sock in stopExpose makes
							// this throw, which ends the loop through the catch.
							g_sock.receive(packet);
							from = packet.getAddress();
							log("from " + from.toString());
							// My Device?
							flg = false;
							Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
							if(interfaces != null) {
								while (interfaces.hasMoreElements()) {
									NetworkInterface iface = interfaces.nextElement();
									Enumeration<InetAddress> ips = iface.getInetAddresses();
									while (ips.hasMoreElements()) {
										InetAddress ia = ips.nextElement();
										if(ia.toString().equals(from.toString())) {
											flg = true;
											break;
										}
									}
									if(flg)
										break;
								}
							}
							if(flg) {
								log("from myself");
								continue;
							}
							// An exact-length, exact-text match is a discovery request. The reply
							// goes to the sender's address at the service port rather than its
							// source port, so it reaches that device's own UDP listener, which
							// records it.
							if(packet.getLength() == g_service_tag_len && new String(packet.getData(), 0, g_service_tag_len).compareTo(g_service_tag) == 0) {
								// discover request
								DatagramPacket send = new DatagramPacket(g_service_rpl.getBytes(), g_service_rpl_len, from, g_service_port);
								log("send back discover reply " + from.toString());
								// Sent three times, 100 ms apart, because a single UDP datagram
								// may be lost.
								for(cnt = 0;cnt < 3;cnt++) {
									g_sock.send(send);
									Thread.sleep(100);
								}
							} else if(packet.getLength() == g_service_rpl_len && new String(packet.getData(), 0, g_service_rpl_len).compareTo(g_service_rpl) == 0) {
								// from discover response
								log("discover reply " + from.toString());
								// Records each replying host once, by its textual address, for
								// discover to return.
								flg = false;
								String fromStr = from.getHostAddress();
								for(String ip : g_ipList) {
									if(ip.equals(fromStr)) {
										flg = true;
										break;
									}
								}
								if(!flg)
									g_ipList.add(fromStr);
							}
						}
					} catch(Exception ex) {
						// Any failure, including the socket close from stopExpose, ends this
						// thread.
						log("UDP Exception " + ex.toString());
					}
				}
			});
			g_udpThread.start();
		}

		// TCP Listen
		if(g_tcpThread == null) {
			g_tcpThread = new Thread(new Runnable() {
				// Buffers the socket stream in 16 KiB. ofs counts the valid bytes at the front of
				// buf, and consumed bytes are shifted out, so unread data always starts at index
				// 0.
				class ByteBufferedReader {
					byte[] buf = new byte[16384];
					InputStream is = null;
					int ofs = 0;
					boolean eos = false;
					public ByteBufferedReader(InputStream _is) {
						is = _is;
						ofs = 0;
						eos = false;
					}
					/**
					 * Fills the buffer only when it is empty. It keeps reading while each read
					 * fills the whole span asked for, and stops after the first short read instead
					 * of blocking for more. End of stream sets eos.
					 */
					private void readbuf() throws IOException {
						int want;
						int len;
						if(ofs != 0 || eos)
							return;
						do {
							if(ofs >= buf.length)
								return;
							want = buf.length - ofs;
							len = is.read(buf, ofs, want);
							if(len < 0) {
								eos = true;
								return;
							}
							ofs += len;
						} while(len == want);
					}
					/**
					 * Returns the bytes up to '\n' as a string, dropping '\r', and moves the rest
					 * of the buffer to the front for the next call. It never returns null, so an
					 * exhausted stream yields empty lines, which end the header loop.
					 */
					public String readLine() throws IOException {
						int pos = 0;
						int len = 0;
						StringBuilder line = new StringBuilder();
						readbuf();
						while(pos < ofs) {
							// Each byte maps to one char from 0 to 255, so header bytes are not
							// decoded as UTF-8.
							char c = (char) (buf[pos] & 255);
							// '\r' is skipped, '\n' ends the line
							if(c == '\n') {
								pos++;
								break;
							}
							if(c != '\r')
								line.append(c);
							pos++;
							// a line cut between two reads waits for its rest
							if(pos == ofs && !eos && ofs < buf.length) {
								// Appends after the current data; once the buffer is full, nothing
								// more is read and the line comes back cut at 16384 bytes.
								if((len = is.read(buf, ofs, buf.length - ofs)) < 0)
									eos = true;
								else
									ofs += len;
							}
						}
						// Keeps the unread bytes, such as a request body after the blank line, at
						// the front of the buffer.
						if((len = ofs - pos) > 0)
							System.arraycopy(buf, pos, buf, 0, len);
						ofs = len;
						return(line.toString());
					}
					/**
					 * Copies from the buffer, refilling it as needed, until rlen bytes are copied
					 * or the stream ends; the returned count can be less than rlen.
					 */
					public int read(byte[] rbuf, int roffs, int rlen) throws IOException {
						int len = 0;
						int rtlen = 0;
						while(rlen > 0) {
							readbuf();
							if((len = Math.min(ofs, rlen)) > 0) {
								System.arraycopy(buf, 0, rbuf, roffs, len);
								if((ofs -= len) > 0)
									System.arraycopy(buf, len, buf, 0, ofs);
								roffs += len;
								rtlen += len;
								rlen -= len;
							}
							if(eos)
								break;
						}
						return(rtlen);
					}
					public int read(byte[] rbuf) throws IOException {
						return(read(rbuf, 0, rbuf.length));
					}
				}
				// Strips every leading and trailing slash: "//a/b/" becomes "a/b" and "///"
				// becomes empty.
				private String trimSlash(String src) {
					int len = src.length();
					if(len > 0) {
						int head = 0;
						int tail = len;
						while(head < len && src.charAt(head) == '/')
							head++;
						while(tail > head && src.charAt(tail - 1) == '/')
							tail--;
						if((tail - head) < len)
							src = src.substring(head, tail);
					}
					return(src);
				}
				public void run() {
					try {
						// Bound once; each accepted client is served on its own thread, so a slow
						// transfer does not hold up accept.
						g_server = new ServerSocket(g_service_port);
						while(!g_stop) {
							log("wait for TCP accept");
							// accept throws once stopExpose closes g_server, which ends this loop
							// through the outer catch.
							final Socket client = g_server.accept();
							log("accept " + client.toString());
							(new Thread(new Runnable(){
								public void run() {
									try {
										ByteBufferedReader is = new ByteBufferedReader(client.getInputStream());
										ArrayList<String> headers = new ArrayList<String>();
										// Collects header lines until the blank line that ends the
										// header block; any request body is left unread.
										for(String line; (line = is.readLine())!=null;) {
											if(line.equals(""))
												break;
											log(line);
											headers.add(line);
										}
										// A connection that sends nothing, or only a blank line,
										// gets no response and is closed by the finally block.
										if(!headers.isEmpty()) {
											PrintStream os = new PrintStream(client.getOutputStream());
											String str = headers.get(0).trim();
											// The request line must split into at least method,
											// URI and version; otherwise no response is sent.
											String[] strs = str.split(" ");
											if(strs.length >= 3) {
												// original URI
												String method = strs[0].trim().toLowerCase();
												// getPath drops the query and decodes percent
												// escapes, so the PIN and ".." checks see the
												// decoded path; a malformed URI goes to the
												// URISyntaxException handler.
												String uri = (new URI(strs[1])).getPath();
												// content information
												int contentDepth = -1;
												long rangeBegin = -1;
												long rangeEnd = -1;
												// Scans the remaining headers for Depth and Range.
												// Each line is split at every ':', so only the text
												// between the first and second colon is taken as the
												// value.
												for(int idx = 1;idx < headers.size();idx++) {
													str = headers.get(idx).trim();
													strs = str.split(":");
													if(strs.length >= 2) {
														if(strs[0].trim().equalsIgnoreCase("depth")) {
															// Depth: 0 or 1 (infinity is refused as no Depth is)
															contentDepth = strs[1].trim().matches("\\d+") ? Integer.parseInt(strs[1].trim()) : -1;
														} else if(strs[0].trim().equalsIgnoreCase("content-length")) {
															// Content-Length: 0 or 1234...
															Long.parseLong(strs[1].trim());
														} else if(strs[0].trim().equalsIgnoreCase("range")) {
															// Range="bytes=x-y"
															// partial range only
															strs = strs[1].trim().split("=");
															// Suffix form "-N" puts N in rangeEnd and leaves
															// rangeBegin at -1, which GET turns into the last N
															// bytes; "A-" sets only rangeBegin, and "A-B" sets
															// both.
															if(strs.length >= 2 && strs[0].trim().equalsIgnoreCase("bytes")) {
																String spec = strs[1].trim();
																strs = spec.split("-");
																if(spec.startsWith("-")) {
																	// -len (strs[0] is empty)
																	if(strs.length >= 2)
																		rangeEnd = Long.parseLong(strs[1].trim());
																} else {
																	// begin-end
																	if(strs.length >= 1)
																		rangeBegin = Long.parseLong(strs[0].trim());
																	if(strs.length >= 2)
																		rangeEnd = Long.parseLong(strs[1].trim());
																}
															}
														}
													}
												}
												// trim
												int errCode = 0;
												// With a PIN, the slash-trimmed path must start with
												// it, and then the PIN is cut off. Example: PIN
												// "1234" turns "/1234/docs/a.txt" into
												// "/docs/a.txt", while "/docs/a.txt" gets 404.
												if(g_pinCode != null) {
													uri = trimSlash(uri);
													if(!uri.startsWith(g_pinCode))
														errCode = 404;
													else
														uri = uri.substring(g_pinCode.length());
												}
												// Checked after the PIN is removed, so a ".."
												// segment in what remains gives 404 before any file
												// is touched.
												if(errCode == 0 && hasParentSegment(uri))
													errCode = 404;
												// Response defaults: errCode 0 means no handler
												// chose a status, retWriter holds a text body, and
												// once fileIn is opened the file becomes the body
												// instead.
												long retSize = 0;
												StringBuilder retWriter = new StringBuilder();
												String retMime = "text/html";
												String[] retOpts = new String[] {};
												FileInputStream fileIn = null;
												if(errCode == 0) {
													// OPTIONS touches no file and answers with DAV class
													// 1 and the supported methods.
													if(method.equalsIgnoreCase("options")) {
														// options
														errCode = 200;
														retOpts = new String[] { "DAV: 1", "Public: OPTIONS, GET, PROPFIND", "Allow: OPTIONS" };
													} else if(method.equalsIgnoreCase("get")) {
														// get file entity
														File file = new File(new File(g_exposePath), uri);
														log("get file name = " + file.getAbsolutePath());
														if(file.exists() && file.isFile()) {
															// file
															errCode = 200;
															log("file transfer = " + file);
															// check range request
															try {
																retMime = getMime(file.getName());
																fileIn = new FileInputStream(file);
																retSize = file.length();
																// Suffix example: for a size of 1000, "bytes=-100"
																// gives rangeBegin 900 and rangeEnd 999; a suffix
																// larger than the file starts at 0.
																if(rangeBegin == -1 && rangeEnd != -1) {
																	// -len: the last len bytes
																	rangeBegin = Math.max(retSize - rangeEnd, 0);
																	rangeEnd = retSize - 1;
																}
																// an end at or past the size is the last byte; a start past the end is not satisfiable
																if(rangeEnd != -1 && rangeEnd < retSize)
																	retSize = rangeEnd + 1;
																// Example with size 1000: "bytes=200-299" first cuts
																// retSize to 300, and then the partial branch skips
																// 200 bytes, leaving 100 to send; "bytes=1500-"
																// keeps retSize at 1000 and gives 416.
																if(rangeBegin > 0 && rangeBegin >= retSize)
																	errCode = 416;
																// Only a request that carries a range gets 206;
																// "bytes=0-" leaves rangeBegin 0 and rangeEnd -1, so
																// it gets a plain 200 with the whole file.
																if(errCode == 200 && (rangeEnd != -1 || rangeBegin > 0)) {
																	// partial content
																	errCode = 206;
																	if(rangeBegin != -1) {
																		// from rangeBegin
																		retOpts = new String[] { "Content-Range: bytes " + rangeBegin + "-" + (retSize - 1) };
																		// skip moves the stream to the first requested byte,
																		// and retSize becomes the count to send, which is
																		// where the copy loop stops.
																		fileIn.skip(rangeBegin);
																		retSize -= rangeBegin;
																	} else
																		// from the head (so same as retSize)
																		retOpts = new String[] { "Content-Range: bytes 0-" + (retSize - 1) };
																}
															} catch(FileNotFoundException ex) {
																// The file disappeared between the exists check and
																// the open.
																retMime = "text/html";
																errCode = 404;
															} catch(IOException ex) {
																// A failed skip or length read gives 400; the
																// already opened fileIn is closed later because 400
																// carries no body.
																errCode = 400;
															}
														} else if(file.exists() && file.isDirectory()) {
															// directory
															errCode = 200;
															// Builds an HTML index whose hrefs are absolute
															// paths under the root, URL-encoded and prefixed
															// with the PIN, so following a link passes the PIN
															// check again.
															String cf = "/";
															log("return directory list = " + file);
															retWriter.append("<html><head>");
															retWriter.append("<title>").append(file.getName() + "/").append("</title>");
															retWriter.append("<meta http-equiv=\"Content-Type\" content=\"text/html; charset=UTF-8\">");
															retWriter.append("</head><body>");
															// The parent link is left out at the root. For a
															// direct child of the root, the parent's path minus
															// the root is empty and becomes "/".
															if(!file.getAbsolutePath().equals(g_exposePath)) {
																cf = file.getParentFile().getAbsolutePath();
																cf = getURLEncodedWithPinCode(cf.substring(g_exposePath.length()));
																if(cf.length() == 0)
																	cf = "/";
																retWriter.append("<a href=\"" + cf + "\">../</a><br>");
															}
															// A null listing produces a page with no entries.
															File[] flist = file.listFiles();
															if(flist != null) {
																String fn = null;
																for(File f : flist) {
																	// Directories get a trailing '/' in the visible text
																	// only; the href comes from the absolute path.
																	fn = f.getName() + (f.isDirectory() ? "/" : "");
																	cf = f.getAbsolutePath();
																	cf = getURLEncodedWithPinCode(cf.substring(g_exposePath.length()));
																	if(cf.length() == 0)
																		cf = "/";
																	retWriter.append("<a href=\"").append(cf).append("\">").append(fn).append("</a><br>");
																}
															}
															retWriter.append("</body></html>");
														} else
															errCode = 404;
													} else if(method.equalsIgnoreCase("put")) {
														// read-only service
														if(read_only)
															errCode = 405;
													} else if(method.equalsIgnoreCase("propfind")) {
														// propfind
														File file = new File(new File(g_exposePath), uri);
														log("prpfind file name = " + file.getAbsolutePath());
														// PROPFIND without a numeric Depth, including Depth
														// infinity, gets 400 before any file is touched.
														if(contentDepth == -1)
															errCode = 400; // bad request
														else {
															try {
																// getXmlResponse returns null when the path does not
																// exist, which becomes 404; XML building or
																// serializing errors also become 404.
																String data = getXmlResponse(uri, contentDepth);
																if(data != null) {
																	errCode = 207;
																	retOpts = new String[] { "DAV: 1" };
																	retMime = "text/xml";
																	retWriter.append(data);
																} else
																	errCode = 404;
															} catch(Exception ex) {
																errCode = 404;
															}
														}
													} else if(method.equalsIgnoreCase("proppatch")) {
														// read-only service
														if(read_only)
															errCode = 405;
													} else
														errCode = 405;
												}

												// status code
												String retMsg = null;
												// retBody marks statuses whose body is the file or
												// the generated content; every other status replaces
												// the body with a page that shows the status line.
												boolean retBody = false;
												switch(errCode) {
													case 0:
														// codition not yet set
														break;
													case 200: // OK
														retMsg = "200 OK";
														retBody = true;
														break;
													case 201: // Created
														retMsg = "201 Created";
														break;
													case 206: // Partial Content
														retMsg = "206 Partial Content";
														retBody = true;
														break;
													case 207: // Multi-Status
														retMsg = "207 Multi-Status";
														retBody = true;
														break;
													case 400: // Bad Request
														retMsg = "400 Bad Request";
														break;
													case 404:
														retMsg = "404 File Not Found";
														break;
													case 405:
														retMsg = "405 Method Not Allowed";
														break;
													case 409: // Conflict
														retMsg = "409 Conflict";
														break;
													case 411:
														retMsg = "411 Length Required";
														break;
													case 416:
														retMsg = "416 Range Not Satisfable";
														break;
													default:
														retMsg = "500 Internal Server Error";
														break;
												}
												// construct
												if(!retBody) {
													// a status without a body sends the page below, not the file
													if(fileIn != null) {
														// Also closes a file opened before the status became
														// 400 or 416, so only the status page is sent.
														fileIn.close();
														fileIn = null;
													}
													retWriter.append("<html><head>");
													retWriter.append("<meta http-equiv=\"Content-Type\" content=\"text/html; charset=UTF-8\">");
													retWriter.append("<title>").append(retMsg).append("</title>");
													retWriter.append("</head><body>");
													retWriter.append("<h1>").append(retMsg).append("</h1>");
													retWriter.append("</body></html>");
												}
												// With a file, Content-Length is the range size
												// computed above; otherwise it is the byte count of
												// the UTF-8 text, not its character count.
												String msgEntity = null;
												byte[] bytes = null;
												if(fileIn != null)
													msgEntity = null;
												else {
													msgEntity = retWriter.toString();
													bytes = msgEntity.getBytes("UTF-8");
													retSize = bytes.length;
												}
												// response
												SimpleDateFormat format = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss z", Locale.US);
												// HTTP dates use GMT and an English locale, so day
												// and month names stay fixed whatever the device
												// locale is.
												format.setTimeZone(TimeZone.getTimeZone("GMT"));
												// println ends each line with the platform
												// separator, and the appended '\r' makes it CRLF
												// where that separator is '\n'.
												os.println("HTTP/1.1 " + retMsg + "\r");
												os.println("Server: MLFS" + "\r");
												os.println("Date: " + format.format(new Date(System.currentTimeMillis())) + "\r");
												os.println("Content-Type: " + retMime + "\r");
												os.println("Content-Length: " + retSize + "\r");
												os.println("Connection: close" + "\r");
												if(retOpts.length > 0)
													for(String opt : retOpts)
														os.println(opt + "\r");
												// The empty line ends the header block; the body
												// follows.
												os.println("\r");
												// Copies at most retSize bytes in reads of up to 1
												// MiB and writes each read in 2048-byte slices, so a
												// 5000-byte read goes out as 2048, 2048 and 904.
												if(fileIn != null) {
													final int blockSize = 2048;
													byte[] buf = new byte[1024 * 1024];
													int len = 0;
													int idx = 0;
													while(retSize > 0) {
														// no more than the range's rest; a file cut short ends the body
														if((len = fileIn.read(buf, 0, (int)Math.min(buf.length, retSize))) < 0)
															break;
														idx = 0;
														while(len > idx) {
															os.write(buf, idx, Math.min(len - idx, blockSize));
															idx += blockSize;
														}
														retSize -= len;
													}
													fileIn.close();
													fileIn = null;
												} else if(bytes.length > 0)
													os.write(bytes);
												os.flush();
												// Matches the Connection: close header: one response
												// per connection, then the stream and the socket are
												// closed.
												os.close();
												client.close();
											}
										}
									} catch(IOException ex) {
									} catch (URISyntaxException ex) {
										ex.printStackTrace();
									} finally {
										// Repeats the close on every exit path, including the
										// early returns and exceptions above; closing an already
										// closed socket has no effect.
										try { client.close(); } catch(IOException ex) { }
									}
								}
							})).start();
						}
					} catch(Exception ex) {
						// Reached when accept fails, including after stopExpose closes g_server.
						log("TCP Exception " + ex.toString());
					}
				}
			});
			g_tcpThread.start();
		}
	}

	/**
	 * Sets g_stop, then closes each socket before joining its thread, since the threads sit in
	 * blocking receive and accept calls that only the close ends. Per-connection threads are not
	 * joined; they finish on their own.
	 */
	public static void stopExpose() {
		g_stop = true;
		try {
			if(g_sock != null)
				g_sock.close();
			if(g_udpThread != null)
				g_udpThread.join();
			if(g_server != null)
				g_server.close();
			if(g_tcpThread != null)
				g_tcpThread.join();
		} catch(Exception ex) { }
		// The reset runs even if a close or a join threw, so a later startExpose creates fresh
		// threads.
		g_sock = null;
		g_server = null;
		g_udpThread = null;
		g_tcpThread = null;
		g_started = false;
	}

	/**
	 * Broadcasts the tag three times from a temporary socket and then waits 500 ms. Replies arrive
	 * at this device's own UDP listener and land in g_ipList, while the caller blocks on rsp until
	 * the timer or an error releases it.
	 */
	public static String[] discover() {
		g_ipList.clear();
		try {
			final Semaphore rsp = new Semaphore(0);
			(new Thread(new Runnable() {
				public void run() {
					try {
						DatagramSocket sock = new DatagramSocket();
						// Limited broadcast to the service port, where the other devices' UDP
						// threads listen.
						InetAddress addr = InetAddress.getByName("255.255.255.255");
						byte[] buffer = g_service_tag.getBytes();
						DatagramPacket packet = new DatagramPacket(buffer, buffer.length, addr, g_service_port);
						log("discover send packet");
						for(int cnt = 0;cnt < 3;cnt++) {
							sock.send(packet);
							Thread.sleep(100);
						}
						sock.close();
						// Fires once after 500 ms and cancels itself, so its timer thread ends.
						final Timer timer = new Timer(false);
						timer.schedule(new TimerTask() {
							public void run() {
								timer.cancel();
								rsp.release();
							}
						}, 500);
					} catch(Exception ex) {
						// Releases on failure too, so the caller is not left waiting.
						rsp.release();
						ex.printStackTrace();
					}
				}
			})).start();
			rsp.acquire();
		} catch (InterruptedException e) { }
		// Returns a copy taken now; replies that arrive later are still added to g_ipList but are
		// not in this result.
		return(g_ipList.toArray(new String[] { }));
	}

	/**
	 * Form-encodes as UTF-8, then puts '/' separators back, turns '+' into %20 and escapes '*' and
	 * '-'. Example: "/my dir/a-b.txt" becomes "/my%20dir/a%2Db.txt".
	 */
	private static String getURLEncoded(String str) throws UnsupportedEncodingException {
		return(URLEncoder.encode(str, "UTF-8").replace("%2F", "/").replace("*", "%2A").replace("-", "%2D").replace("+", "%20"));
	}

	/**
	 * Puts the PIN in front as the first segment, so generated links pass the PIN check: with PIN
	 * "1234", both "/docs" and "docs" become "/1234/docs".
	 */
	private static String getURLEncodedWithPinCode(String str) throws UnsupportedEncodingException {
		String uri = getURLEncoded(str);
		if(g_pinCode != null)
			uri = "/" + g_pinCode + (uri.startsWith("/") ? "" : "/") + uri;
		return(uri);
	}

	// #######################################################################
	// #### WebDav
	// #######################################################################
	public interface UploadProgressCallback {
		/**
		 * Called once with zeros before any data is sent, then after each block with that block's
		 * size, the running total and the file size.
		 */
		public void notifyProgress(long blockSize, long readedSize, long totalSize);
		/**
		 * Polled before the first block and after each block; true stops the upload, which then
		 * returns false.
		 */
		public boolean isCancel();
	}
	final static String webdav_namespace_uri = "DAV:";
	/**
	 * Dot-joined path of element names from the root to a response element, as parse builds it
	 * while walking a PROPFIND reply.
	 */
	final static String webdav_xml_file = ".multistatus.response";
	/**
	 * Prefix of every path inside a response; the remainder after cutting this many characters is
	 * matched against href, propstat.status and propstat.prop entries.
	 */
	final static String webdav_xml_prefix = webdav_xml_file + ".";
	final static String webdav_xml_prop = "propstat.prop.";
	final static String webdav_xml_status = "propstat.status";
	final static int webdav_xml_file_length = webdav_xml_file.length();
	final static int webdav_xml_prefix_length = webdav_xml_prefix.length();
	final static int webdav_xml_status_length = webdav_xml_status.length();
	final static int webdav_xml_prop_length = webdav_xml_prop.length();

	// ######## Server ##################################
	static class WebDavDocument {
		public Document document;
		/**
		 * Creates a namespace-aware document whose root element is qualifiedName in namespaceUri.
		 */
		WebDavDocument(String qualifiedName, String namespaceUri) throws Exception {
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			factory.setNamespaceAware(true);
			javax.xml.parsers.DocumentBuilder builder = factory.newDocumentBuilder();
			DOMImplementation impl = builder.getDOMImplementation();
			document = impl.createDocument(namespaceUri, qualifiedName, null);
		}
		/**
		 * With a null tag, returns the root element; otherwise it creates an element carrying a
		 * namespace attribute. Either way the prefix becomes "D", so the root serializes as
		 * D:multistatus.
		 */
		Element getElementNSPrefix(String tag, String namespace, String prefix) {
			Element element = null;
			if(tag != null)
				element = document.createElementNS("xmlns", tag);
			else
				element = document.getDocumentElement();
			if(tag != null) {
				Attr attr = document.createAttributeNS("xmlns", prefix);
				attr.setPrefix("xmlins");
				attr.setValue(namespace);
				element.setAttributeNodeNS(attr);
			}
			element.setPrefix("D");
			return(element);
		}
		/**
		 * Creates elements in the "xmlns" namespace with the given prefix; the serializer then
		 * emits declarations for that namespace, and the regex in getXmlResponse removes them
		 * afterwards.
		 */
		Element getElement(String tag, String value, String prefix) {
			Element element = document.createElementNS("xmlns", tag);
			element.setPrefix(prefix);
			if(value != null)
				element.appendChild(document.createTextNode(value));
			return(element);
		}
		Element getElement(String tag, String value) {
			return(getElement(tag, value, "D"));
		}
		Element getElement(String tag) {
			return(getElement(tag, null));
		}
		Element getIsHidden(boolean value) {
			return(getElement("ishidden", value ? "1" : "0"));
		}
		Element getIsCollection(boolean value) {
			return(getElement("iscollection", value ? "1" : "0"));
		}
		Element getResourceType(String value) {
			Element element = getElement("resourcetype");
			if(value != null)
				element.appendChild(getElement(value));
			return(element);
		}
		/**
		 * Uses the same GMT pattern as the HTTP Date header, which is also the pattern parse reads
		 * getlastmodified with.
		 */
		Element getCreationDate(long value) {
			SimpleDateFormat format = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss z", Locale.US);
			format.setTimeZone(TimeZone.getTimeZone("GMT"));
			return(getElement("creationdate", format.format(new Date(value))));
		}
		Element getGetLastModified(long value) {
			SimpleDateFormat format = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss z", Locale.US);
			format.setTimeZone(TimeZone.getTimeZone("GMT"));
			return(getElement("getlastmodified", format.format(new Date(value))));
		}
		Element getDisplayName(String value) {
			return(getElement("displayname", value));
		}
		Element getGetContentLength(long value) {
			return(getElement("getcontentlength", "" + value));

		}
		Element getContentLanguage(String value) {
			return(getElement("getcontentlanguage", value));
		}
		Element getContentType(String value) {
			return(getElement("getcontenttype", value));
		}
	}
	static final String xmlns_namespace_uri = "xmlns";
	/**
	 * Builds the multistatus reply for a path under the exposed root. Depth 0, or a plain file,
	 * yields one response for the target; Depth 1 on a directory yields the directory first and
	 * then each child. Returns null when the target does not exist.
	 */
	static String getXmlResponse(String path, int depth) throws Exception {
		String ret = null;
		File currentFile = new File(new File(g_exposePath), path);
		if(currentFile.exists()) {
			WebDavDocument doc = new WebDavDocument("multistatus", webdav_namespace_uri);
			Element entity = doc.getElementNSPrefix(null, webdav_namespace_uri, "D");
			File[] file = null;
			// Depth values above 1 are treated like 1; children are never listed recursively.
			if(currentFile.isDirectory() && depth >= 1)
				file = currentFile.listFiles();
			else
				file = new File[] { currentFile };
			if(file != null) {
				Element element = null;
				String baseUri = null;
				boolean flg = false;
				// flg marks the first entry as the directory itself, so its displayname is "." and
				// list skips it; it is cleared after the first entry.
				if(currentFile.isDirectory()) {
					flg = true;
					if(depth >= 1) {
						// Puts the directory itself at index 0, ahead of its children.
						File[] tmp = new File[file.length + 1];
						System.arraycopy(file, 0, tmp, 1, file.length);
						tmp[0] = currentFile;
						file = tmp;
					}
				} else
					flg = false;
				for(File f : file) {
					// file information
					element = doc.getElement("response");
					entity.appendChild(element);
					// href
					baseUri = f.getAbsolutePath().substring(g_exposePath.length());
					if(baseUri.length() == 0)
						baseUri = "/";
					element.appendChild(doc.getElement("href", getURLEncodedWithPinCode(baseUri)));
					// properties
					Element propstat = doc.getElement("propstat");
					element.appendChild(propstat);
					// Every entry reports 200; no property is ever reported as failed.
					propstat.appendChild(doc.getElement("status", "HTTP/1.1 200 OK"));
					Element prop = doc.getElement("prop");
					propstat.appendChild(prop);
					prop.appendChild(doc.getContentLanguage("jp"));
					// Names are URL-encoded the same way as the href.
					prop.appendChild(doc.getDisplayName(flg ? "." : getURLEncoded(f.getName())));
					prop.appendChild(doc.getGetContentLength(f.isDirectory() ? 0 : f.length()));
					prop.appendChild(doc.getGetLastModified(f.lastModified()));
					prop.appendChild(doc.getContentType(f.isDirectory() ? getMime("") : getMime(f.getName())));
					prop.appendChild(doc.getResourceType(f.isDirectory() ? "collection" : null));
					prop.appendChild(doc.getIsCollection(f.isDirectory()));
					prop.appendChild(doc.getIsHidden(f.isHidden()));
					flg = false;
				}
				// Serializes with a default Transformer into an in-memory string.
				Transformer tf = TransformerFactory.newInstance().newTransformer();
				DOMSource input = new DOMSource(doc.document);
				ByteArrayOutputStream output = new ByteArrayOutputStream();
				StreamResult result = new StreamResult(output);
				tf.transform(input, result);
				// remove empty namespace
				ret = output.toString();
				// Removes declarations of the "xmlns" namespace that use a one-character prefix,
				// such as the ones made for the D prefix.
				ret = Pattern.compile(" xmlns:." + "=\"" + xmlns_namespace_uri + "\"").matcher(ret).replaceAll("");
			}
		}
		return(ret);
	}
	/**
	 * Builds a propertyupdate body that sets getlastmodified, serialized and cleaned the same way
	 * as getXmlResponse.
	 */
	static String getXmlPropertyUpdate(long timestamp) throws Exception {
		String ret = null;
		WebDavDocument doc = new WebDavDocument("propertyupdate", webdav_namespace_uri);
		Element entity = doc.getElementNSPrefix(null, webdav_namespace_uri, "D");
		Element elemSet = doc.getElement("set");
		entity.appendChild(elemSet);
		Element elemProp = doc.getElement("prop");
		elemSet.appendChild(elemProp);
		elemProp.appendChild(doc.getGetLastModified(timestamp));
		Transformer tf = TransformerFactory.newInstance().newTransformer();
		DOMSource input = new DOMSource(doc.document);
		ByteArrayOutputStream output = new ByteArrayOutputStream();
		StreamResult result = new StreamResult(output);
		tf.transform(input, result);
		// remove empty namespace
		ret = output.toString();
		ret = Pattern.compile(" xmlns:." + "=\"" + xmlns_namespace_uri + "\"").matcher(ret).replaceAll("");
		return(ret);
	}
	/**
	 * Walks the class and its superclasses and writes each String field named "method". This lets
	 * WebDAV verbs such as PROPFIND, MKCOL and MOVE get past HttpURLConnection.setRequestMethod,
	 * which rejects them; the break only leaves the field loop, so every level is visited.
	 */
	private void setHttpURLConnectionRequestMethod(HttpURLConnection conn, String method) throws IllegalAccessException {
		Class<?> cls = conn.getClass();
		while(!cls.getSimpleName().equals("Object")) {
			for(Field f : cls.getDeclaredFields()) {
				f.setAccessible(true);
				if(f.getName().equals("method") && f.getType().getSimpleName().equals("String")) {
					f.set(conn, method);
					break;
				}
			}
			cls = cls.getSuperclass();
		}
	}

	/**
	 * For HTTPS, looks through the wrapper's fields for a wrapped HttpURLConnection and sets the
	 * method on that delegate; plain HTTP connections are set directly.
	 */
	private void setRequestMethod(URLConnection conn, String method) throws IllegalAccessException {
		Class<?> cls = conn.getClass();
		if(conn instanceof HttpsURLConnection) {
			while(!cls.getSimpleName().equals("Object")) {
				for(Field f : cls.getDeclaredFields()) {
					f.setAccessible(true);
					Object obj = f.get(conn);
					if(obj instanceof HttpURLConnection) {
						setHttpURLConnectionRequestMethod((HttpURLConnection) obj, method);
						break;
					}
				}
				cls = cls.getSuperclass();
			}
		} else
			setHttpURLConnectionRequestMethod((HttpURLConnection) conn, method);
	}

	// ######## Authentication ##################################
	private int m_nc = 0;
	/**
	 * Sixteen random lowercase hex digits, used as the Digest client nonce.
	 */
	private String getCnonce() {
		final String charset = "0123456789abcdef";
		Random random = new Random();
		StringBuilder buffer = new StringBuilder();
		for(int cnt = 0, endCnt = 16;cnt < endCnt;cnt++)
			buffer.append(charset.charAt(random.nextInt(charset.length())));
		return(buffer.toString());
	}

	/**
	 * Hex form of the MD5 of the string's bytes in the platform charset, two lowercase digits per
	 * byte with a leading zero below 16, so byte 0x0a gives "0a"; it is empty if MD5 is
	 * unavailable.
	 */
	private String getMD5Digest(String string) {
		StringBuilder result = new StringBuilder();
		try {
			MessageDigest md = MessageDigest.getInstance("MD5");
			md.update(string.getBytes());
			byte[] digest = md.digest();
			int tmp = 0;
			for(int idx = 0;idx < digest.length;idx++) {
				tmp = digest[idx];
				tmp &= 255;
				if(tmp <= 15)
					result.append("0");
				result.append(Integer.toHexString(tmp));
			}
		} catch (NoSuchAlgorithmException e) { }
		return(result.toString());
	}

	/**
	 * Same hex form for a file's contents, used for auth-int; a null file hashes no data, and a
	 * read error returns an empty string.
	 */
	private String getMD5Digest(File entity) {
		StringBuilder result = new StringBuilder();
		try {
			MessageDigest md = MessageDigest.getInstance("MD5");
			if(entity != null) {
				byte[] buf = new byte[4096];
				int len;
				FileInputStream fis = new FileInputStream(entity);
				while((len = fis.read(buf)) > 0)
					md.update(buf, 0, len);
				fis.close();
			}
			byte[] digest = md.digest();
			int tmp = 0;
			for(int idx = 0;idx < digest.length;idx++) {
				tmp = digest[idx];
				tmp &= 255;
				if(tmp <= 15)
					result.append("0");
				result.append(Integer.toHexString(tmp));
			}
		} catch(NoSuchAlgorithmException e) {
		} catch(IOException e) { }
		return(result.toString());
	}

	/**
	 * Last WWW-Authenticate value from a 401; while it is null, no Authorization header is sent.
	 */
	private String m_auth = null;
	private String getAutherizationItem(String key) {
		return(getAutherizationItem(key, true));
	}
	/**
	 * Finds key= in the challenge. Quoted values come back without quotes, and unquoted ones end
	 * at the first non-alphanumeric character, so algorithm=MD5, gives "MD5"; the challenge starts
	 * with its scheme name, so a key is never at index 0.
	 */
	private String getAutherizationItem(String key, boolean quote) {
		String ret = null;
		int pos_a, pos_b;
		if(m_auth != null) {
			do {
				String since = key + "=";
				if((pos_a = m_auth.indexOf(since)) > 0) {
					pos_a += since.length();
					if(!quote) {
						pos_b = pos_a;
						try {
							for(;;) {
								char ch = m_auth.charAt(pos_b);
								if( !((ch >= 'a' && ch <= 'z') || (ch >= 'A' && ch <= 'Z') || (ch >= '0' && ch <= '9') ) )
									break;
								pos_b++;
							}
						} catch(IndexOutOfBoundsException e) { }
						ret = m_auth.substring(pos_a, pos_b);
					} else {
						if((pos_a = m_auth.indexOf('"', pos_a)) > 0) {
							pos_a++;
							if((pos_b = m_auth.indexOf('"', pos_a)) > 0)
								ret = m_auth.substring(pos_a, pos_b);
						}
					}
				}
			} while(false);
		}
		return(ret);
	}

	// HTTP Basic / HTTP Digest
	private void addAutherization(HttpURLConnection conn) {
		addAutherization(conn, null);
	}

	/**
	 * Sends credentials only once a challenge is known and only when the URL carries user info,
	 * which is percent-decoded first. Basic sends base64 of user:pass; Digest computes a response
	 * from the challenge fields.
	 */
	private void addAutherization(HttpURLConnection conn, File data) {
		if(m_auth != null) {
			String loginUserPass = conn.getURL().getUserInfo();
			if(loginUserPass != null) {
				try {
					String userPass = URLDecoder.decode(loginUserPass, "UTF-8");
					StringBuilder sb = new StringBuilder();
					if(m_auth.startsWith("Basic")) {
						sb.append("Basic ");
						sb.append(new String(Base64.encode(userPass.getBytes(), Base64.NO_WRAP)));
					} else if(m_auth.startsWith("Digest")) {
						// Digest Authentication
						String realm = getAutherizationItem("realm");
						String nonce = getAutherizationItem("nonce");
						String algorithm = getAutherizationItem("algorithm", false);
						String qop = getAutherizationItem("qop");
						// no algorithm means MD5; no qop, the response of RFC 2069 (no qop, nc or cnonce)
						if(algorithm == null)
							algorithm = "MD5";
						String username = "";
						String password = "";
						String uri = conn.getURL().getPath();
						// Only the first two ':'-separated parts are used; without a ':', both
						// user name and password stay empty.
						String[] tmpArray = userPass.split(":");
						if(tmpArray.length >= 2) {
							username = tmpArray[0];
							password = tmpArray[1];
						}
						String http_method = conn.getRequestMethod();
						String cnonce = getCnonce();
						// Counts the requests made under the current challenge, which
						// checkForAuthentication resets; the third request gives "0003".
						String nc = String.format("%04d", ++m_nc);
						StringBuilder tmp = new StringBuilder();
						String ha1 = null;
						String ha2 = null;
						// HA1 is MD5 of user:realm:password, with nonce and cnonce appended for
						// MD5-sess.
						if(algorithm.equals("MD5"))
							tmp.append(username).append(':').append(realm).append(':').append(password);
						else if(algorithm.equals("MD5-sess"))
							tmp.append(username).append(':').append(realm).append(':').append(password).append(':').append(nonce).append(':').append(cnonce);
						ha1 = getMD5Digest(tmp.toString());
						tmp.setLength(0);
						// HA2 is MD5 of method:uri, with the body's hash appended for auth-int;
						// the body is the upload file, or null for other requests.
						if(qop == null || qop.equals("auth"))
							tmp.append(http_method).append(':').append(uri);
						else if(qop.equals("auth-int"))
							tmp.append(http_method).append(':').append(uri).append(':').append(getMD5Digest(data));
						ha2 = getMD5Digest(tmp.toString());
						tmp.setLength(0);
						// The response is MD5 of HA1:nonce:nc:cnonce:qop:HA2 when qop is present,
						// and MD5 of HA1:nonce:HA2 otherwise.
						tmp.append(ha1).append(':').append(nonce).append(':');
						if(qop != null)
							tmp.append(nc).append(':').append(cnonce).append(':').append(qop).append(':');
						tmp.append(ha2);
						String response = getMD5Digest(tmp.toString());
						sb.append("Digest ");
						sb.append("username=\"").append(username).append("\", ");
						sb.append("realm=\"").append(realm).append("\", ");
						sb.append("nonce=\"").append(nonce).append("\", ");
						sb.append("uri=\"").append(uri).append("\", ");
						sb.append("algorithm=").append(algorithm).append(", ");
						sb.append("response=\"").append(response).append("\"");
						if(qop != null) {
							sb.append(", qop=").append(qop).append(", ");
							sb.append("nc=").append(nc).append(", ");
							sb.append("cnonce=\"").append(cnonce).append("\"");
						}
					}
					// Set before connect. A request on an instance without a challenge carries no
					// header and gets a 401, after which the retry loop sends it with this header.
					conn.setRequestProperty("Authorization", sb.toString());
				} catch(UnsupportedEncodingException e) { }
			}
		}
	}

	/**
	 * Reads header keys by index until the first null key after index 0 and keeps the
	 * WWW-Authenticate value, resetting nc for the new nonce; the key match is case-sensitive.
	 */
	private void checkForAuthentication(HttpURLConnection conn) {
		int pos = 0;
		String key;
		// the key at 0 may be the status line's, which is null
		while((key = conn.getHeaderFieldKey(pos)) != null || pos == 0) {
			if("WWW-Authenticate".equals(key)) {
				m_auth = conn.getHeaderField(pos);
				m_nc = 0;
				break;
			}
			pos++;
		}
	}

	// ######## Constructor ######################################
	private WebFile[] m_files = null;
	/**
	 * Path whose listing m_files holds; parse returns at once when asked for it again, and null
	 * forces the next parse to fetch.
	 */
	private String m_filesPath = null;
	/**
	 * Path saved by invalidate, so reparse can reload the same listing after a change.
	 */
	private String m_reparsePath = null;

	/**
	 * isLocalHost's answer, kept after the first check.
	 */
	private boolean m_local = false;
	private boolean m_localChecked = false;
	/**
	 * Base URL of the server; when it contains '*', init replaces it with each candidate in turn.
	 */
	private URL m_url = null;
	/**
	 * When false, isPingable(true) assumes the host is reachable without running ping.
	 */
	private boolean m_doping = false;
	private boolean m_pingable = false;
	/**
	 * Set when a PROPFIND gets 207; init stops at the first host that sets it.
	 */
	private boolean m_webdav = false;
	/**
	 * During init, plain HTTP probes use 250 ms timeouts, which keeps a 255-host scan short.
	 */
	private boolean m_searching = false;
	/**
	 * True means init must run before the next list or isWebdav call.
	 */
	private boolean m_search = false;
	/**
	 * Set by cancel; each worker loop checks it before every attempt and clears it when it
	 * finishes.
	 */
	private boolean m_canceled = false;
	/**
	 * Keeps the '*' scan going; cancel clears it.
	 */
	private boolean m_ipsearch = false;
	/**
	 * One permit, so only one caller runs init at a time.
	 */
	private Semaphore m_sem = null;
	/**
	 * cancel disconnects this when it is set; the workers clear it when they finish.
	 */
	private URLConnection m_conn = null;
	/**
	 * The running ping process, kept so cancel can destroy it.
	 */
	private Process m_proc = null;

	/**
	 * Moves the cached path into m_reparsePath and clears m_filesPath, so the next parse fetches
	 * again. Each change calls it first, so the reparse that follows reloads the same directory.
	 */
	private void invalidate() {
		m_reparsePath = m_filesPath;
		m_filesPath = null;
	}

	private void reparse() throws Exception {
		parse(m_reparsePath);
	}

	/**
	 * Runs a Depth 1 PROPFIND for path on a worker thread and blocks on sem until it ends, then
	 * publishes the parsed entries as m_files. A cached path returns at once; a failure clears
	 * m_filesPath so the next call asks again.
	 */
	private void parse(String path) throws Exception {
		if(m_filesPath != null && m_filesPath.equals(path) && m_files != null)
			return;
		m_filesPath = path;
		m_files = null;
		// The directory URL always ends in '/'.
		final URL url = getURL(path, true);
		final ArrayList<WebFile> files = new ArrayList<WebFile>();
		final Semaphore sem = new Semaphore(0);
		(new Thread(new Runnable() {
			public void run() {
				try {
					// A 401 stores the challenge and retries with credentials; any other status
					// ends the loop after one attempt.
					for(int cnt = 0;cnt < HTTP_RETRY;cnt++) {
						if(m_canceled)
							throw(new InterruptedException());
						XmlPullParser parser = Xml.newPullParser();
						URLConnection conn = url.openConnection();
						setRequestMethod(conn, "PROPFIND");
						addAutherization((HttpURLConnection) conn);
						conn.setRequestProperty("Depth", "1");
						// Short timeouts apply only while init scans for a server, and only to
						// plain HTTP.
						if(m_searching && !(conn instanceof HttpsURLConnection)) {
							conn.setConnectTimeout(250);
							conn.setReadTimeout(250);
						} else
							conn.setConnectTimeout(10000);
						conn.connect();
						int responsecode = ((HttpURLConnection) conn).getResponseCode();
						if(responsecode == HttpURLConnection.HTTP_UNAUTHORIZED) {
							checkForAuthentication((HttpURLConnection) conn);
							continue;
						} else if(responsecode == 207) {
							m_webdav = true;
							InputStream is = conn.getInputStream();
							parser.setInput(is, "UTF-8");
							String path = "";
							String subPath = "";
							String prop = "";
							WebFile file = null;
							// Tracks the position as a dot-joined path of element names, such as
							// ".multistatus.response.propstat.prop.getcontentlength", and routes
							// text by the part after the response prefix.
							for(int tag = parser.next();tag != XmlPullParser.END_DOCUMENT;tag = parser.next()) {
								switch(tag) {
									case XmlPullParser.START_TAG:
										path += "." + parser.getName();
										// A new entry starts at each response element and is added
										// to files at the matching end tag.
										if(path.equals(webdav_xml_file))
											file = WebDav.this.new WebFile(WebDav.this);
										if(path.startsWith(webdav_xml_prefix)) {
											subPath = path.substring(webdav_xml_prefix_length);
											if( subPath.startsWith(webdav_xml_prop))
												prop = subPath.substring(webdav_xml_prop_length);
											else
												prop ="";
										} else {
											subPath = "";
											prop = "";
										}
										// A collection element inside resourcetype marks a
										// directory, even without an iscollection property.
										if(prop.equals("resourcetype.collection"))
											file.m_iscollection = true;
										break;
									case XmlPullParser.END_TAG:
										if(path.equals(webdav_xml_file))
											files.add(file);
										// Pops the last name by cutting at the last dot; tag is
										// borrowed as an index here and is reassigned by
										// parser.next() at the end of the loop.
										tag = path.lastIndexOf('.');
										if(tag < 0)
											tag = 0;
										path = path.substring(0, tag);
										if(path.startsWith(webdav_xml_prefix)) {
											subPath = path.substring(webdav_xml_prefix_length);
											if(subPath.startsWith(webdav_xml_prop))
												prop = subPath.substring(webdav_xml_prop_length);
											else
												prop = "";
										} else {
											subPath = "";
											prop = "";
										}
										break;
									case XmlPullParser.TEXT:
										// href and status are matched by their path under the
										// response element, properties by their path under
										// propstat.prop.
										if(subPath.equals("href")) {
											file.m_href = parser.getText();
										} else if(subPath.equals(webdav_xml_status)) {
											file.m_status = parser.getText();
										} else if(prop.equals("displayname")) {
											file.m_displayname = parser.getText();
										} else if(prop.equals("getcontentlength")) {
											file.m_contentlength = Long.parseLong(parser.getText());
										} else if(prop.equals("getlastmodified")) {
											SimpleDateFormat format = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss z", Locale.US);
											format.setTimeZone(TimeZone.getTimeZone("GMT"));
											// Parses the same GMT pattern the server side writes.
											file.m_lastmodified = format.parse(parser.getText()).getTime();
										} else if(prop.equals("iscollection")) {
											file.m_iscollection = Integer.parseInt(parser.getText()) != 0;
										} else if(prop.equals("ishidden")) {
											file.m_ishidden= Integer.parseInt(parser.getText()) != 0;
										}
										break;
								}
							}
							is.close();
						}
						((HttpURLConnection) conn).disconnect();
						// If every later href starts with the first one, the first is the
						// requested directory itself and is dropped. Example: "/dav/" followed by
						// "/dav/a.txt" and "/dav/b/" drops "/dav/".
						if(files.size() > 0) {
							String home = files.get(0).m_href;
							boolean isOnlyFirst = true;
							for(int idx = 1;idx < files.size();idx++) {
								if(!files.get(idx).m_href.startsWith(home)) {
									isOnlyFirst = false;
									break;
								}
							}
							if(isOnlyFirst)
								files.remove(0);
							// Display names come from the last href segment, URL-decoded, and
							// replace the server's displayname: "/dav/my%20dir/" gives "my dir",
							// and "/" gives "/".
							for(int idx = 0;idx < files.size();idx++) {
								WebFile file = files.get(idx);
								String[] strs = file.m_href.split("/");
								file.m_displayname = strs.length == 0 ? "/" : URLDecoder.decode(strs[strs.length - 1]);
							}
						}
						// Leaves the retry loop after any reply other than 401.
						break;
					}
				} catch (Exception e) {
					// A timeout marks the host as not a WebDAV server, which moves a scan on to
					// the next candidate.
					if(e instanceof SocketTimeoutException)
						m_webdav = false;
					// a failed listing is not kept, so the next call asks again
					m_filesPath = null;
					e.printStackTrace();
				}
				// Clearing the flag here means a cancel applies only to the operation running when
				// it was made.
				m_canceled = false;
				m_conn = null;
				sem.release();
			}
		})).start();
		// Blocks the caller until the worker releases sem, which it does after catching any
		// Exception.
		sem.acquire();
		m_files = files.toArray(new WebFile[] {});
	}

	/**
	 * Runs one echo through the system ping command; exit status 0 counts as reachable, and any
	 * failure to run it counts as not. cancel can destroy the process while this waits.
	 */
	public boolean ping(URL url) {
		boolean result = false;
		try {
			m_proc = Runtime.getRuntime().exec("ping -c1 " + url.getHost());
			m_proc.waitFor();
			if(m_proc.exitValue() == 0)
				result = true;
		} catch(Exception e) {
		}
		m_proc = null;
		return(result);
	}

	/**
	 * Resolves the server host and compares the part of its address before the last dot with the
	 * same part of each local address, so a.b.c.20 against a local a.b.c.5 counts as local. The
	 * answer is cached.
	 */
	public boolean isLocalHost() {
		boolean stat = false;
		if(m_localChecked)
			return(m_local);
		stat = false;
		try {
			String refIp = InetAddress.getByName(m_url.getHost()).getHostAddress();
			int pos = refIp.lastIndexOf('.');
			if(pos > 0) {
				refIp = refIp.substring(0, pos);
				Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
				if(interfaces != null) {
					while (interfaces.hasMoreElements()) {
						NetworkInterface iface = interfaces.nextElement();
						Enumeration<InetAddress> ips = iface.getInetAddresses();
						while (ips.hasMoreElements()) {
							InetAddress ia = ips.nextElement();
							String mineIp = ia.getHostAddress();
							pos = mineIp.lastIndexOf('.');
							if(pos > 0) {
								mineIp = mineIp.substring(0, pos);
								if(mineIp.equals(refIp)) {
									stat = true;
									break;
								}
							}
						}
						if(stat)
							break;
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		m_localChecked = true;
		m_local = stat;
		return(stat);
	}

	public boolean isPingable() {
		return(isPingable(false));
	}

	/**
	 * With refresh, runs ping again when m_doping is set and otherwise assumes the host is
	 * reachable; without refresh, returns the last answer.
	 */
	public boolean isPingable(boolean refresh) {
		if(refresh)
			m_pingable = m_doping ? ping(m_url) : true;
		return(m_pingable);
	}

	/**
	 * Runs a pending init under m_sem first, so the answer reflects a completed probe.
	 */
	public boolean isWebdav() {
		try {
			m_sem.acquire();
			if(m_search)
				init();
			m_sem.release();
		} catch (Exception e) { }
		return(m_webdav);
	}

	/**
	 * Stops an address scan, makes the running request loop stop at its next attempt, and kills a
	 * running ping.
	 */
	public void cancel() {
		m_ipsearch = false;
		m_canceled = true;
		if(m_proc != null)
			m_proc.destroy();
		if(m_conn != null)
			((HttpURLConnection) m_conn).disconnect();
	}

	/**
	 * Only marks init as pending; the probe runs on the next list or isWebdav call.
	 */
	public void reinit() {
		m_search = true;
	}

	/**
	 * Without '*', probes the URL once with ping and then PROPFIND. With exactly one '*', tries
	 * the numbers 1 to 255 in its place until a host answers 207 or cancel clears m_ipsearch. On
	 * success, m_url is that host; otherwise m_files ends up empty.
	 */
	private void init() throws Exception {
		m_search = false;
		m_ipsearch = true;
		m_searching = true;
		String urlBase = m_url.toExternalForm();
		int pos_a = urlBase.indexOf('*');
		if(pos_a < 0) {
			if(isPingable(true)) {
				invalidate();
				parse("/");
				if(m_webdav) {
					m_searching = false;
					return;
				}
			}
		} else {
			if(urlBase.indexOf('*', pos_a + 1) == -1) {
				// try every address replacing '*' until canceled
				for(int cnt = 1;cnt < 256 && m_ipsearch;cnt++) {
					m_url = new URL(urlBase.replaceAll("\\*", "" + cnt));
					if(isPingable(true)) {
						invalidate();
						parse("/");
						if(m_webdav) {
							m_searching = false;
							return;
						}
					}
				}
			}
		}
		// A cancelled scan leaves init pending, so the next call probes again; a finished scan
		// that found nothing does not.
		m_search = true && m_ipsearch == false;
		m_searching = false;
		m_files = new WebFile[] { };
	}

	public WebDav(URL url) throws Exception {
		this(url, true);
	}

	public WebDav(URL url, boolean doping) throws Exception {
		this(url, doping, false);
	}

	/**
	 * Unless delayInit is set, probes the server immediately under m_sem, so construction blocks
	 * through the ping and PROPFIND, or through the whole scan.
	 */
	public WebDav(URL url, boolean doping, boolean delayInit) throws Exception {
		m_url = url;
		m_doping = doping;
		m_search = true;
		m_sem = new Semaphore(1);
		if(!delayInit) {
			m_sem.acquire();
			init();
			m_sem.release();
		}
	}

	// ######## File Infomation ##################################
	public class WebFile {
		private WebDav m_base = null;
		/**
		 * Server href from PROPFIND; getWebFile replaces it with the path the caller asked for,
		 * which getURL joins onto the base path.
		 */
		public String m_href = null;
		public String m_status = null;
		public String m_displayname = null;
		public long m_contentlength = 0;
		public long m_lastmodified = 0;
		public boolean m_iscollection = false;
		public boolean m_ishidden = false;
		public WebFile(WebDav base) {
			m_base = base;
		}
		private URL getURL() throws UnsupportedEncodingException, MalformedURLException {
			return(getURL(null, false));
		}
		private URL getURL(boolean isDirectory) throws UnsupportedEncodingException, MalformedURLException {
			return(getURL(null, isDirectory));
		}
		/**
		 * Joins the base URL path with this entry's path, or with newPath, trims the slashes and
		 * encodes the result. Base "/dav" with "docs/a b.txt" gives ".../dav/docs/a%20b.txt", and
		 * a trailing '/' is added only when isDirectory is set and the entry is a collection.
		 */
		private URL getURL(String newPath, boolean isDirectory) throws UnsupportedEncodingException, MalformedURLException {
			String urlPart = m_url.getProtocol() + "://" + m_url.getAuthority() + "/" + getURLEncoded(getCorrectPath(m_url.getPath(), newPath == null ? m_href : newPath));
			if(isDirectory && m_iscollection && !urlPart.endsWith("/"))
				urlPart += "/";
			return(new URL(urlPart));
		}

		public boolean isLocalHost() {
			return(m_base.isLocalHost());
		}

		public String[] list() {
			return(m_base.list(m_href));
		}
		public boolean upload(String filePath, UploadProgressCallback callback) {
			return(m_base.upload(m_href, filePath, callback));
		}
		/**
		 * Sends DELETE on a worker thread, with Depth infinity for collections, and reloads the
		 * cached listing on 200 or 204.
		 */
		public boolean delete() {
			final URL url;
			final boolean[] result = new boolean[] { false };
			final Semaphore sem = new Semaphore(0);
			try {
				url = getURL(true);
				(new Thread(new Runnable() {
					public void run() {
						try {
							// invalidate comes first, so the reparse after success reloads the
							// directory that was cached.
							m_base.invalidate();
							// A 401 retries with credentials, a 403 waits a second and retries,
							// 200 or 204 succeeds, and anything else stops with false.
							for(int cnt = 0;cnt < HTTP_RETRY;cnt++) {
								if(m_canceled)
									throw(new InterruptedException());
								URLConnection conn = url.openConnection();
								setRequestMethod(conn, "DELETE");
								addAutherization((HttpURLConnection) conn);
								if(m_iscollection)
									conn.setRequestProperty("Depth", "infinity");
								conn.connect();
								int responsecode = ((HttpURLConnection) conn).getResponseCode();
								if(responsecode == HttpURLConnection.HTTP_OK || responsecode == HttpURLConnection.HTTP_NO_CONTENT) {
									m_base.reparse();
									result[0] = true;
									break;
								} else if(responsecode == HttpURLConnection.HTTP_UNAUTHORIZED) {
									checkForAuthentication((HttpURLConnection) conn);
									continue;
								} else if(responsecode == 403)
									Thread.sleep(1000);
								else
									break;
							}
						} catch(Exception e) { }
						m_canceled = false;
						m_conn = null;
						sem.release();
					}
				})).start();
				sem.acquire();
			} catch (Exception e) { }
			return(result[0]);
		}
		/**
		 * Sends MOVE to newPath with Overwrite F, so an existing target is not replaced; newPath
		 * is resolved against the base URL path in the same way as an href.
		 */
		public boolean renameTo(String newPath) {
			final URL url;
			final URL dest;
			final boolean[] result = new boolean[] { false };
			final Semaphore sem = new Semaphore(0);
			try {
				url = getURL(true);
				dest = getURL(newPath, true);
				(new Thread(new Runnable() {
					public void run() {
						try {
							m_base.invalidate();
							for(int cnt = 0;cnt < HTTP_RETRY;cnt++) {
								if(m_canceled)
									throw(new InterruptedException());
								URLConnection conn = url.openConnection();
								setRequestMethod(conn, "MOVE");
								addAutherization((HttpURLConnection) conn);
								conn.setRequestProperty("Destination", dest.toString());
								conn.setRequestProperty("Overwrite", "F");
								if(m_iscollection)
									conn.setRequestProperty("Depth", "infinity");
								conn.connect();
								int responsecode = ((HttpURLConnection) conn).getResponseCode();
								if(responsecode == HttpURLConnection.HTTP_OK ||
									responsecode == HttpURLConnection.HTTP_CREATED ||
									responsecode == HttpURLConnection.HTTP_NO_CONTENT) {
									m_base.reparse();
									result[0] = true;
									break;
								} else if(responsecode == HttpURLConnection.HTTP_UNAUTHORIZED) {
									checkForAuthentication((HttpURLConnection) conn);
									continue;
								} else if(responsecode == 403)
									Thread.sleep(1000);
								else
									break;
							}
						} catch(Exception e) { }
						m_canceled = false;
						m_conn = null;
						sem.release();
					}
				})).start();
				sem.acquire();
			} catch (Exception e) {
			}
			return(result[0]);
		}
		/**
		 * Opens a GET for the file and asks for "bytes=offset-" when offset is non-zero. A 200 in
		 * reply to a range request is rejected, since that stream would start at byte 0. Returns
		 * null on failure; the stream stays open for the caller to close.
		 */
		@SuppressWarnings("resource")
		public InputStream getInputStream(final long offset) {
			final URL url;
			final InputStream[] result = new InputStream[] { null };
			final Semaphore sem = new Semaphore(0);
			try {
				url = getURL();
				(new Thread(new Runnable() {
					public void run() {
						for(int cnt = 0;cnt < HTTP_RETRY;cnt++) {
							try {
								if(m_canceled)
									throw(new InterruptedException());
								URLConnection conn = url.openConnection();
								addAutherization((HttpURLConnection) conn);
								if(offset != 0)
									conn.setRequestProperty("Range", "bytes=" + offset + "-");
								conn.connect();
								int responsecode = ((HttpURLConnection) conn).getResponseCode();
								if(responsecode == HttpURLConnection.HTTP_OK) {
									if(offset == 0)
										result[0] = conn.getInputStream();
									else
										throw(new IOException());
								} else if(responsecode == HttpURLConnection.HTTP_PARTIAL) {
									result[0] = conn.getInputStream();
								} else if(responsecode == HttpURLConnection.HTTP_UNAUTHORIZED) {
									checkForAuthentication((HttpURLConnection) conn);
									continue;
								} else if(responsecode == 403) {
									Thread.sleep(1000);
									continue;
								} else
									break;
							} catch(Exception e) { }
							// Any handled status or exception ends the loop; only 401 and 403
							// reach continue.
							break;
						}
						m_canceled = false;
						m_conn = null;
						sem.release();
					}
				})).start();
				sem.acquire();
			} catch (Exception e) {
			}
			return(result[0]);
		}
		public void cancel() {
			m_base.cancel();
		}
	}

	/**
	 * For a path with a name, lists the parent and picks the entry whose display name equals that
	 * name. For a path with no name, such as "/", it builds a collection entry for the root. The
	 * result's href is then set to src.
	 */
	public WebFile getWebFile(String src) {
		WebFile result = null;
		java.io.File file = new java.io.File(src);
		if(!file.getName().equals("")) {
			String path = file.getParent();
			try {
				parse(path);
			} catch (Exception e) { }
			for(WebFile f : m_files) {
				if(file.getName().equals(f.m_displayname)) {
					result = f;
					break;
				}
			}
		} else {
			result = WebDav.this.new WebFile(WebDav.this);
			// Chained assignment: both href and displayname become "/".
			result.m_href =
			result.m_displayname = "/";
			result.m_iscollection = true;
			result.m_status = "HTTP/1.1 200 OK";
		}
		if(result != null)
			result.m_href = src;
		return(result);
	}

	/**
	 * Runs a pending init first, then lists path and returns the display names, skipping the "."
	 * entry that stands for the directory itself.
	 */
	public String[] list(String path) {
		ArrayList<String> items = new ArrayList<String>();
		try {
			m_sem.acquire();
			if(m_search)
				init();
			m_sem.release();
			parse(path);
			if(m_files != null)
				for(WebFile file : m_files) {
					if(!file.m_displayname.equals("."))
						items.add(file.m_displayname);
				}
		} catch (Exception e) { }
		return(items.toArray(new String[] { }));
	}

	/**
	 * PUTs the local file at filePath to path with a fixed length, reporting progress and
	 * honouring the callback's cancel; returns true on 200, 201 or 204.
	 */
	public boolean upload(String path, final String filePath, final UploadProgressCallback callback) {
		final boolean[] result = new boolean[] { false };
		final Semaphore sem = new Semaphore(0);
		final URL url;
		try {
			url = getURL(path);
			(new Thread(new Runnable() {
				// Used here only through read, which pulls the local file in 16 KiB chunks.
				class ByteBufferedReader {
					byte[] buf = new byte[16384];
					InputStream is = null;
					int ofs = 0;
					boolean eos = false;
					public ByteBufferedReader(InputStream _is) {
						is = _is;
						ofs = 0;
						eos = false;
					}
					private void readbuf() throws IOException {
						int want;
						int len;
						if(ofs != 0 || eos)
							return;
						do {
							if(ofs >= buf.length)
								return;
							want = buf.length - ofs;
							len = is.read(buf, ofs, want);
							if(len < 0) {
								eos = true;
								return;
							}
							ofs += len;
						} while(len == want);
					}
					/**
					 * Ends a line at '\r' or at '\n' and consumes just that one character, so
					 * "\r\n" leaves an empty line for the next call.
					 */
					public String readLine() throws IOException {
						int pos = 0;
						int len = 0;
						StringBuilder line = new StringBuilder();
						readbuf();
						while(pos < ofs) {
							char c = (char) (buf[pos] & 255);
							boolean eol = false;
							if(c == '\r'){
								eol = true;
								pos++;
							}
							if(c == '\n'){
								eol = true;
								pos++;
							}
							if(eol)
								break;
							line.append(c);
							pos++;
						}
						if((len = ofs - pos) > 0)
							System.arraycopy(buf, pos, buf, 0, len);
						ofs = len;
						return(line.toString());
					}
					public int read(byte[] rbuf, int roffs, int rlen) throws IOException {
						int len = 0;
						int rtlen = 0;
						while(rlen > 0) {
							readbuf();
							if((len = Math.min(ofs, rlen)) > 0) {
								System.arraycopy(buf, 0, rbuf, roffs, len);
								if((ofs -= len) > 0)
									System.arraycopy(buf, len, buf, 0, ofs);
								roffs += len;
								rtlen += len;
								rlen -= len;
							}
							if(eos)
								break;
						}
						return(rtlen);
					}
					public int read(byte[] rbuf) throws IOException {
						return(read(rbuf, 0, rbuf.length));
					}
				}
				public void run() {
					try {
						invalidate();
						for(int cnt = 0;cnt < HTTP_RETRY;cnt++) {
							if(m_canceled)
								throw(new InterruptedException());
							// The file is reopened on every attempt, because a retry after a 401
							// has to send the whole body again.
							File file = new File(filePath);
							FileInputStream fis = new FileInputStream(file);
							// Before API 19, fixed-length streaming takes an int, so files larger
							// than Integer.MAX_VALUE bytes are refused there.
							if(Build.VERSION.SDK_INT < 19 && file.length() > Integer.MAX_VALUE)
								throw(new IOException());
							URLConnection conn = url.openConnection();
							conn.setDoOutput(true);
							setRequestMethod(conn, "PUT");
							// The file is passed so auth-int can hash the body.
							addAutherization((HttpURLConnection) conn, file);
							conn.setRequestProperty("Content-Type", "application/octet-stream");
							// Fixed-length mode streams the body instead of buffering all of it in
							// memory.
							if(Build.VERSION.SDK_INT < 19)
								((HttpURLConnection) conn).setFixedLengthStreamingMode((int)file.length());
							else
								((HttpURLConnection) conn).setFixedLengthStreamingMode(file.length());
							conn.connect();
							OutputStream os = conn.getOutputStream();
							byte[] buffer = new byte[4096];
							ByteBufferedReader ins = new ByteBufferedReader(fis);
							long readedSize = 0;
							int blockSize = 0;
							long fileSize = file.length();
							boolean doing = true;
							if(callback != null)
								doing = !callback.isCancel();
							if(callback != null)
								callback.notifyProgress(0, 0, fileSize);
							while(doing && (blockSize = ins.read(buffer)) > 0) {
								os.write(buffer, 0, blockSize);
								readedSize += blockSize;
								if(callback != null) {
									doing = !callback.isCancel();
									callback.notifyProgress(blockSize, readedSize, fileSize);
								}
								// Stops at the length recorded before sending, so bytes appended
								// in the meantime never go past the declared length.
								if(fileSize <= readedSize)
									break;
							}
							os.flush();
							os.close();
							fis.close();
							// The status is read even after a cancel; a cancelled upload then
							// leaves the loop with false.
							int responsecode = ((HttpURLConnection) conn).getResponseCode();
							if(!doing)
								break;
							if(responsecode == HttpURLConnection.HTTP_OK ||
								responsecode == HttpURLConnection.HTTP_CREATED ||
								responsecode == HttpURLConnection.HTTP_NO_CONTENT) {
								reparse();
								result[0] = true;
								break;
							} else if(responsecode == HttpURLConnection.HTTP_UNAUTHORIZED) {
								checkForAuthentication((HttpURLConnection) conn);
								continue;
							} else if(responsecode == 403)
								Thread.sleep(1000);
							else
								break;
						}
					} catch(Exception e) { e.printStackTrace(); }
					m_canceled = false;
					m_conn = null;
					sem.release();
				}
			})).start();
			sem.acquire();
		} catch (Exception e) { }
		return(result[0]);
	}

	/**
	 * Sends MKCOL for path; 200, 201 or 204 counts as created and reloads the cached listing.
	 */
	public boolean mkdir(String path) {
		final URL url;
		final boolean[] result = new boolean[] { false };
		final Semaphore sem = new Semaphore(0);
		try {
			url = getURL(path);
			(new Thread(new Runnable() {
				public void run() {
					try {
						invalidate();
						for(int cnt = 0;cnt < HTTP_RETRY;cnt++) {
							if(m_canceled)
								throw(new InterruptedException());
							URLConnection conn = url.openConnection();
							setRequestMethod(conn, "MKCOL");
							addAutherization((HttpURLConnection) conn);
							conn.connect();
							int responsecode = ((HttpURLConnection) conn).getResponseCode();
							if(responsecode == HttpURLConnection.HTTP_OK || responsecode == HttpURLConnection.HTTP_CREATED || responsecode == HttpURLConnection.HTTP_NO_CONTENT) {
								reparse();
								result[0] = true;
								break;
							} else if(responsecode == HttpURLConnection.HTTP_UNAUTHORIZED) {
								checkForAuthentication((HttpURLConnection) conn);
								continue;
							} else if(responsecode == 403)
								Thread.sleep(1000);
							else
								break;
						}
					} catch(Exception e) { }
					m_canceled = false;
					m_conn = null;
					sem.release();
				}
			})).start();
			sem.acquire();
		} catch (Exception e) { }
		return(result[0]);
	}

	// ### URL
	private URL getURL(String newPath) throws UnsupportedEncodingException, MalformedURLException {
		return(getURL(newPath, false));
	}
	/**
	 * Same join as WebFile.getURL, but the trailing '/' depends only on isDirecotry. Base path
	 * "/dav" with newPath "/" gives ".../dav/".
	 */
	private URL getURL(String newPath, boolean isDirecotry) throws UnsupportedEncodingException, MalformedURLException {
		String urlPart = m_url.getProtocol() + "://" + m_url.getAuthority() + "/" + getURLEncoded(getCorrectPath(m_url.getPath(), newPath));
		if(isDirecotry && !urlPart.endsWith("/"))
			urlPart += "/";
		return(new URL(urlPart));
	}

	/**
	 * Joins with a single slash and trims both ends, so "/dav/" and "/a/b/" give "dav/a/b"; a null
	 * base yields just the trimmed newPath.
	 */
	private String getCorrectPath(String basePath, String newPath) {
		if(basePath == null)
			return(trimSlash(newPath));
		else
			return(trimSlash(trimSlash(basePath) + "/" + trimSlash(newPath)));
	}

	/**
	 * Same stripping as the listener's copy: "//x/" becomes "x".
	 */
	private String trimSlash(String src) {
		int len = src.length();
		if(len > 0) {
			int head = 0;
			int tail = len;
			while(head < len && src.charAt(head) == '/')
				head++;
			while(tail > head && src.charAt(tail - 1) == '/')
				tail--;
			if((tail - head) < len)
				src = src.substring(head, tail);
		}
		return(src);
	}
}
