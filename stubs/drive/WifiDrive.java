/*
 * Wi-Fi DVD drive stand-in (a device): the program inside the drive's own network namespace, which
 * stubs/wifi-drive makes and starts it in (java WifiDrive.java --disc DIR ...; JDK 17, no build).
 * UDP 51065: discovery replies. HTTP port 80: the cgi-bin mode, model/firmware version and firmware
 * upload calls. TCP 9527: the @PU5 commands (echo, echo with serial, trial echo/update, lock disc,
 * version, authenticate). The disc folder is read at every request. WebDAV on 8080 is lighttpd.
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.InterfaceAddress;
import java.net.NetworkInterface;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.time.LocalDate;
import java.time.temporal.ChronoUnit;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executors;

public class WifiDrive {
	private static final int DISCOVERY_PORT = 51065;
	private static final String SIGNATURE = "IO-DATA";
	private static final String MODEL_NAME = "IOWiFiODD";
	private static final String VERSION_FORMAT = "IO_(\\d+)\\.\\d+\\.\\d+";
	// error replies of the @PU5 commands
	private static final int ERR_REFUSED = -1;
	private static final int ERR_INVALID_SERIAL = -5;
	private static final int ERR_NO_DISC = -29;
	private static final int ERR_OCCUPIED = -30;
	private static final int ERR_NOT_DVD_VIDEO = -31;

	private static Path mDisc;
	private static String mName = "WiFi-DVD";
	private static String mModel = "CD-6W";
	private static String mFwVersion = "IO_6.0.17";
	private static String mVersion = "1.1.0.0";
	private static String mPin = "0000";
	private static volatile int mMode = 0;
	private static int mTrialDays = 30;
	private static int mFlashSeconds = 5;

	// the last firmware upload: its start, and the version it brings (null when it was refused)
	private static long mFlashStart = -1;
	private static String mFlashVersion;

	// open @PU5 connections per client address; the disc lock belongs to one client address
	private static final Map<InetAddress, Integer> mConnections = new HashMap<>();
	private static InetAddress mLockHolder;
	// first-seen day of each trial client (its app info)
	private static final Map<String, LocalDate> mTrialStart = new HashMap<>();

	public static void main(String[] args) throws Exception {
		String pidFile = null;
		for (int i = 0; i + 1 < args.length; i += 2) {
			String v = args[i + 1];
			switch (args[i]) {
			case "--disc": mDisc = Paths.get(v); break;
			case "--name": mName = v; break;
			case "--model": mModel = v; break;
			case "--fw": mFwVersion = v; break;
			case "--mode": mMode = Integer.parseInt(v); break;
			case "--version": mVersion = v; break;
			case "--pin": mPin = v; break;
			case "--trial-days": mTrialDays = Integer.parseInt(v); break;
			case "--flash-seconds": mFlashSeconds = Integer.parseInt(v); break;
			case "--pid-file": pidFile = v; break;
			default: throw new IllegalArgumentException("unknown option " + args[i]);
			}
		}
		if (mDisc == null || args.length % 2 != 0)
			throw new IllegalArgumentException("usage: WifiDrive --disc DIR [--name N] [--model M] [--fw IO_x.y.z] [--mode 0|1]"
					+ " [--version A.B.C.D] [--pin P] [--trial-days D] [--flash-seconds S] [--pid-file F]");

		DatagramSocket udp = new DatagramSocket(DISCOVERY_PORT);
		new Thread(() -> discovery(udp)).start();

		HttpServer http = HttpServer.create(new InetSocketAddress(80), 0);
		http.createContext("/cgi-bin/", WifiDrive::cgi);
		http.setExecutor(Executors.newCachedThreadPool());
		http.start();

		ServerSocket css = new ServerSocket(9527);
		if (pidFile != null)
			Files.writeString(Paths.get(pidFile), ProcessHandle.current().pid() + "\n");
		while (true) {
			Socket s = css.accept();
			// counted here, in accept order, so a query on a fresh connection never runs before the
			// client's earlier connection is counted
			synchronized (mConnections) {
				mConnections.merge(s.getInetAddress(), 1, Integer::sum);
			}
			new Thread(() -> session(s)).start();
		}
	}

	///////////////////////////////////////////////////////////
	//  UDP 51065: discovery
	///////////////////////////////////////////////////////////

	private static void discovery(DatagramSocket udp) {
		byte[] req = new byte[132];
		while (true) {
			try {
				DatagramPacket p = new DatagramPacket(req, req.length);
				udp.receive(p);
				if (p.getLength() < 122 || req[0] != 0 || !SIGNATURE.equals(new String(req, 115, 7, StandardCharsets.US_ASCII)))
					continue;
				byte[] rep = new byte[132];
				rep[0] = 0x1B;
				System.arraycopy(req, 1, rep, 1, 4); // the request's xid
				NetworkInterface nif = null;
				InterfaceAddress own = null;
				for (NetworkInterface n : Collections.list(NetworkInterface.getNetworkInterfaces())) {
					if (n.isLoopback() || !n.isUp())
						continue;
					for (InterfaceAddress a : n.getInterfaceAddresses()) {
						if (a.getAddress() instanceof Inet4Address && (own == null || sameSubnet(a, p.getAddress()))) {
							nif = n;
							own = a;
						}
					}
				}
				if (own == null)
					continue;
				int prefix = own.getNetworkPrefixLength();
				int mask = prefix == 0 ? 0 : -1 << (32 - prefix);
				System.arraycopy(own.getAddress().getAddress(), 0, rep, 14, 4);
				ByteBuffer.wrap(rep, 18, 4).putInt(mask);
				ByteBuffer.wrap(rep, 22, 4).putInt(gateway(nif.getName()));
				byte[] mac = nif.getHardwareAddress();
				if (mac != null)
					System.arraycopy(mac, 0, rep, 28, Math.min(6, mac.length));
				byte[] name = mName.getBytes(StandardCharsets.UTF_8);
				System.arraycopy(name, 0, rep, 34, Math.min(65, name.length));
				System.arraycopy(SIGNATURE.getBytes(StandardCharsets.US_ASCII), 0, rep, 115, 7);
				udp.send(new DatagramPacket(rep, rep.length, p.getAddress(), DISCOVERY_PORT));
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	private static boolean sameSubnet(InterfaceAddress a, InetAddress peer) {
		if (!(peer instanceof Inet4Address))
			return false;
		int prefix = a.getNetworkPrefixLength();
		int mask = prefix == 0 ? 0 : -1 << (32 - prefix);
		return (ByteBuffer.wrap(a.getAddress().getAddress()).getInt() & mask) == (ByteBuffer.wrap(peer.getAddress()).getInt() & mask);
	}

	/** The default gateway of an interface, from the kernel's routing table (0 when it has none). */
	private static int gateway(String ifName) throws IOException {
		for (String line : Files.readAllLines(Paths.get("/proc/net/route"))) {
			String[] f = line.trim().split("\\s+");
			if (f.length > 2 && f[0].equals(ifName) && f[1].equals("00000000"))
				return Integer.reverseBytes(Integer.parseUnsignedInt(f[2], 16));
		}
		return 0;
	}

	///////////////////////////////////////////////////////////
	//  HTTP port 80: cgi-bin
	///////////////////////////////////////////////////////////

	private static void cgi(HttpExchange ex) throws IOException {
		String path = ex.getRequestURI().getPath();
		String query = ex.getRequestURI().getRawQuery();
		String body = null;
		int status = 400;
		if (path.equals("/cgi-bin/GetCurrentMode.cgi")) {
			body = String.valueOf(mMode);
		} else if (path.equals("/cgi-bin/ChangeUsbMode.cgi")) {
			Map<String, String> param = new HashMap<>();
			for (String kv : (query == null ? "" : query).split("&"))
				param.put(kv.substring(0, Math.max(0, kv.indexOf('='))), kv.substring(kv.indexOf('=') + 1));
			String mode = param.get("mode");
			if (MODEL_NAME.equals(param.get("model")) && ("0".equals(mode) || "1".equals(mode))) {
				mMode = Integer.parseInt(mode);
				body = mode;
			}
		} else if (path.equals("/cgi-bin/WiFiDriveCtrl.cgi")) {
			body = driveCtrl(query == null ? new String[0] : query.split("&"));
		} else if (path.equals("/cgi-bin/FirmwareUpgrade.cgi") && ex.getRequestMethod().equals("POST")) {
			body = upgrade(ex.getRequestBody().readAllBytes());
		} else {
			status = 404;
		}
		byte[] out = (body == null ? "" : body).getBytes(StandardCharsets.UTF_8);
		ex.getResponseHeaders().set("Content-Type", body != null && body.startsWith("<?xml") ? "text/xml" : "text/plain");
		ex.sendResponseHeaders(body == null ? status : 200, out.length == 0 ? -1 : out.length);
		ex.getResponseBody().write(out);
		ex.close();
	}

	private static synchronized String driveCtrl(String[] query) {
		if (query.length != 2 || !query[0].equals(MODEL_NAME))
			return null;
		long elapsed = mFlashStart < 0 ? -1 : System.currentTimeMillis() - mFlashStart;
		long flashMillis = mFlashSeconds * 1000L;
		// the new firmware runs once flashing is over
		if (mFlashVersion != null && elapsed >= flashMillis)
			mFwVersion = mFlashVersion;
		switch (query[1]) {
		case "cmd_firmware_version":
			return "<?xml version=\"1.0\" encoding=\"UTF-8\"?><WiFiDriveCtrl><DevModelName>" + MODEL_NAME
					+ "</DevModelName><DevModelNumber>" + mModel + "</DevModelNumber><FwVersion>" + mFwVersion
					+ "</FwVersion></WiFiDriveCtrl>";
		case "cmd_firmware_url_upgrade_status":
			// flashing, then restarting for as long again
			return (elapsed >= 0 && elapsed < 2 * flashMillis) ? "Updating" : "Update ready";
		case "cmd_firmware_url_upgrade_percentage":
			if (elapsed < 0)
				return "0";
			return mFlashVersion == null ? "-1" : String.valueOf(Math.min(100, elapsed * 100 / Math.max(1, flashMillis)));
		default:
			return null;
		}
	}

	/**
	 * Takes a multipart/form-data body whose boundary is its first line (the app sends no
	 * Content-Type). The image's first line is the version it brings; it must have the running
	 * firmware's major number, otherwise flashing fails (percentage -1).
	 */
	private static synchronized String upgrade(byte[] body) {
		long elapsed = System.currentTimeMillis() - mFlashStart;
		if (mFlashStart >= 0 && elapsed < 2 * mFlashSeconds * 1000L)
			return null;
		String text = new String(body, StandardCharsets.ISO_8859_1);
		int eol = text.indexOf("\r\n");
		if (!text.startsWith("--") || eol < 0)
			return null;
		String boundary = text.substring(0, eol);
		int start = text.indexOf("\r\n\r\n", eol);
		int end = start < 0 ? -1 : text.indexOf("\r\n" + boundary, start + 4);
		if (end < 0)
			return null;
		String version = text.substring(start + 4, end).split("\r?\n", 2)[0].trim();
		mFlashVersion = version.matches(VERSION_FORMAT) && major(version).equals(major(mFwVersion)) ? version : null;
		mFlashStart = System.currentTimeMillis();
		return "Updating";
	}

	private static String major(String version) {
		return version.replaceFirst("^" + VERSION_FORMAT + "$", "$1");
	}

	///////////////////////////////////////////////////////////
	//  TCP 9527: @PU5 commands
	///////////////////////////////////////////////////////////

	private static void session(Socket s) {
		InetAddress peer = s.getInetAddress();
		try (s) {
			DataInputStream in = new DataInputStream(new BufferedInputStream(s.getInputStream()));
			byte[] head = new byte[12];
			while (true) {
				in.readFully(head);
				ByteBuffer h = ByteBuffer.wrap(head).order(ByteOrder.LITTLE_ENDIAN);
				int type = h.getInt(4);
				int len = h.getInt(8);
				if (!"@PU5".equals(new String(head, 0, 4, StandardCharsets.US_ASCII)) || len < 0 || len > 4096)
					break;
				byte[] b64 = new byte[len];
				in.readFully(b64);
				String data = new String(Base64.getDecoder().decode(b64), StandardCharsets.UTF_8);
				Object reply = command(peer, type, data);
				// a refusal is a reply whose type is the negative code, with no payload
				byte[] payload = reply instanceof String ? Base64.getEncoder().encode(((String) reply).getBytes(StandardCharsets.UTF_8)) : new byte[0];
				ByteBuffer out = ByteBuffer.allocate(12 + payload.length).order(ByteOrder.LITTLE_ENDIAN);
				out.put("@PU5".getBytes(StandardCharsets.US_ASCII));
				out.putInt(reply instanceof String ? type + 1 : (Integer) reply).putInt(payload.length).put(payload);
				s.getOutputStream().write(out.array());
			}
		} catch (IOException | IllegalArgumentException e) {
			// the client closed the connection, or sent what is not a frame
		} finally {
			synchronized (mConnections) {
				int left = mConnections.merge(peer, -1, Integer::sum);
				if (left <= 0) {
					mConnections.remove(peer);
					if (peer.equals(mLockHolder))
						mLockHolder = null;
				}
			}
		}
	}

	/** The reply payload (String) or the error code (Integer) for one request. */
	private static Object command(InetAddress peer, int type, String data) {
		switch (type) {
		case 32769: // echo
			return mName;
		case 32799: // echo with the player's serial: the licence check, which no serial passes
			return ERR_INVALID_SERIAL;
		case 32795: // trial echo: "<appInfo>#<skuCode>"
			return trial(data.split("#")[0], null);
		case 32797: { // trial update: "<installationDate>#<daysLeft>#<appInfo>"
			String[] f = data.split("#", 3);
			try {
				return f.length == 3 ? trial(f[2], LocalDate.parse(f[0])) : ERR_REFUSED;
			} catch (RuntimeException e) {
				return ERR_REFUSED;
			}
		}
		case 32771: // lock disc
			return lockDisc(peer);
		case 32793: // version
			return mVersion;
		case 32791: // authenticate with the PIN
			return mPin.equals(data) ? mVersion : ERR_REFUSED;
		default:
			return ERR_REFUSED;
		}
	}

	/** "<firstSeen>#<daysLeft>#<name>"; a reported installation date earlier than its own is kept. */
	private static synchronized String trial(String client, LocalDate reported) {
		LocalDate today = LocalDate.now();
		LocalDate start = mTrialStart.getOrDefault(client, today);
		if (reported != null && reported.isBefore(start))
			start = reported;
		mTrialStart.put(client, start);
		return start + "#" + (mTrialDays - ChronoUnit.DAYS.between(start, today)) + "#" + mName;
	}

	/** The disc id (a hash of VIDEO_TS.IFO and the VIDEO_TS file names and sizes); the caller holds the disc. */
	private static Object lockDisc(InetAddress peer) {
		synchronized (mConnections) {
			if (mLockHolder != null && !mLockHolder.equals(peer))
				return ERR_OCCUPIED;
			String[] entries = mDisc.toFile().list();
			if (entries == null || entries.length == 0)
				return ERR_NO_DISC;
			Path ifo = mDisc.resolve("VIDEO_TS").resolve("VIDEO_TS.IFO");
			if (!Files.isRegularFile(ifo))
				return ERR_NOT_DVD_VIDEO;
			try {
				MessageDigest md = MessageDigest.getInstance("SHA-1");
				md.update(Files.readAllBytes(ifo));
				File[] files = ifo.getParent().toFile().listFiles();
				Arrays.sort(files);
				for (File f : files)
					md.update((f.getName() + "=" + f.length() + "\n").getBytes(StandardCharsets.UTF_8));
				StringBuilder id = new StringBuilder();
				for (byte b : md.digest())
					id.append(String.format("%02x", b));
				mLockHolder = peer;
				return id.toString();
			} catch (Exception e) {
				return ERR_NO_DISC;
			}
		}
	}
}
