// Launcher of the start command: it plays the phone around the app under Robolectric (the host's part only):
// Wi-Fi connected, the USB drive plugged in when asked, the app launched, each screen it asks for started and shown.
package com.priravel.dvdplayer.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PixelFormat;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.BatteryManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.TextView;

import com.priravel.dvdplayer.ActivityMain;

import java.io.FileOutputStream;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.WeakHashMap;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowDisplayManager;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWifiInfo;

/**
 * Settings (system properties): start.activity, the screen started first (default: the launcher activity);
 * start.ip, the phone's Wi-Fi address (10.10.10.150); start.usb=true attaches the USB drive (the user allows the app
 * the drive when it asks) with start.disc, an ISO image (target/disc.iso; none: no disc); start.qr, a file whose
 * text the phone's back camera sees as a QR code (none: the phone has no camera); start.seconds (default 30) is how
 * long the app runs; start.taps, the user's steps, comma-separated, taken in turn, each at least 1 s after the one
 * before: the text of a view to tap once it shows (a button, a check box, a list row; a shown dialog's only),
 * #id or #id@fx:fy (a finger's tap on the view of that id, at its centre or at those fractions of its size), back
 * (to the topmost dialog first), wait:N (N more seconds pass), unplug, plug (the USB drive), battery:N (the battery at
 * N %), screenoff, screenon, display (an external display connects). The user allows each permission the app asks
 * for. Prints each screen it passes (the activity and its visible texts, the pages its web views loaded, dialogs
 * and toasts included) and each step, and saves the last screen as target/screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w731dp-h411dp-land", shadows = ShadowQrCamera.class)
public class Start {
	public static void main(String[] args) {
		System.setProperty("robolectric.usePreinstrumentedJars", "false");
		Result r = JUnitCore.runClasses(Start.class);
		r.getFailures().forEach(f -> System.out.println(f.getTrace()));
		System.exit(r.wasSuccessful() ? 0 : 1);
	}

	@Test
	public void start() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		joinWifi(app, System.getProperty("start.ip", "10.10.10.150"), "DVD-DRIVE");
		if (Boolean.getBoolean("start.usb"))
			UsbDvdDrive.attach(disc());
		if (System.getProperty("start.qr") != null)
			ShadowQrCamera.see(new String(Files.readAllBytes(Paths.get(System.getProperty("start.qr"))), StandardCharsets.UTF_8));
		List<String> steps = new ArrayList<>(Arrays.asList(System.getProperty("start.taps", "").split(",")));
		steps.remove("");
		long next = 0;	// when the next step may be taken
		Set<SurfaceView> given = Collections.newSetFromMap(new WeakHashMap<>());
		ShadowActivity.PermissionsRequest answered = null;

		List<ActivityController<? extends Activity>> stack = new ArrayList<>();
		@SuppressWarnings("unchecked")
		Class<? extends Activity> first = (Class<? extends Activity>) Class.forName(System.getProperty("start.activity", ActivityMain.class.getName()));
		stack.add(Robolectric.buildActivity(first, new Intent().setClass(app, first)).setup());
		long end = System.currentTimeMillis() + 1000L * Long.getLong("start.seconds", 30);
		long begin = System.currentTimeMillis();
		String shown = "";
		int toasts = 0;
		for (long clock = begin; !stack.isEmpty() && System.currentTimeMillis() < end; ) {
			long now = System.currentTimeMillis();
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(now - clock));	// the phone's clock keeps time
			clock = now;
			Thread.sleep(50);
			if (UsbDvdDrive.allow())
				System.out.printf("[%5.1f s] USB permission asked: allowed%n", (System.currentTimeMillis() - begin) / 1000.0);

			// Only the next started intent is taken on each pass, and its activity always goes on
			// top of the stack whatever its intent flags or launch mode; Android honours those, so
			// a singleTop or CLEAR_TOP start can reuse an activity already on the stack.
			Intent started = shadowOf(app).getNextStartedActivity();
			if (started != null && started.getComponent() != null) {
				@SuppressWarnings("unchecked")
				Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(started.getComponent().getClassName());
				ActivityController<? extends Activity> top = stack.get(stack.size() - 1);
				// The screen below is paused and stopped before the new one is set up; on Android
				// it is paused first, the new one then resumes, and only after that is the one
				// below stopped.
				top.pause().stop();
				stack.add(Robolectric.buildActivity(cls, started).setup());
			}
			for (int i = stack.size() - 1; i >= 0; i--) {
				if (stack.get(i).get().isFinishing()) {
					boolean wasTop = i == stack.size() - 1;
					ActivityController<? extends Activity> gone = stack.remove(i);
					if (wasTop) {
						// The finishing screen is stopped before the one under it restarts and
						// resumes; Android resumes the one under it first and stops the finishing
						// one afterwards.
						gone.pause().stop();
						if (!stack.isEmpty())
							stack.get(stack.size() - 1).restart().resume();
					}
					gone.destroy();
				}
			}
			if (stack.isEmpty())
				break;

			ActivityController<? extends Activity> top = stack.get(stack.size() - 1);
			Activity act = top.get();
			surfaces(act.getWindow().getDecorView(), given);
			ShadowActivity.PermissionsRequest asked = shadowOf(act).getLastRequestedPermission();
			if (asked != null && asked != answered) {	// the user allows what the app asks for
				answered = asked;
				shadowOf(app).grantPermissions(asked.requestedPermissions);
				// Every result is 0 (PERMISSION_GRANTED) and goes straight to the top activity's
				// onRequestPermissionsResult; only the latest request is answered, so a request
				// that another replaces before the next pass gets no answer, unlike on Android,
				// which answers each.
				act.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[asked.requestedPermissions.length]);
				System.out.printf("[%5.1f s] permission asked: allowed%n", (System.currentTimeMillis() - begin) / 1000.0);
			}
			StringBuilder screen = new StringBuilder(act.getClass().getSimpleName() + ":");
			texts(act.getWindow().getDecorView(), screen);
			for (Dialog d : dialogs()) {
				screen.append(" | dialog:");
				texts(d.getWindow().getDecorView(), screen);
			}
			double t = (System.currentTimeMillis() - begin) / 1000.0;
			if (!screen.toString().equals(shown)) {
				shown = screen.toString();
				System.out.printf("[%5.1f s] %s%n", t, shown);
			}
			if (ShadowToast.shownToastCount() != toasts) {
				toasts = ShadowToast.shownToastCount();
				System.out.printf("[%5.1f s] toast: \"%s\"%n", t, ShadowToast.getTextOfLatestToast());
			}
			if (!steps.isEmpty() && System.currentTimeMillis() >= next && step(top, steps.get(0))) {
				System.out.printf("[%5.1f s] user: %s%n", t, steps.get(0));
				String done = steps.remove(0);
				next = System.currentTimeMillis() + 1000 + (done.startsWith("wait:") ? 1000 * Long.parseLong(done.substring(5)) : 0);
			}
		}
		if (stack.isEmpty()) {
			System.out.println("The app has closed.");
			return;
		}
		save(stack.get(stack.size() - 1).get().getWindow().getDecorView().getRootView(), "target/screen.png");
		System.out.println("Last screen saved: target/screen.png");
	}

	/** The phone is on the drive's Wi-Fi network: an address in 10.10.10.100-200 and the network's name. */
	private static void joinWifi(Context context, String ip, String ssid) throws Exception {
		WifiManager wifi = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
		wifi.setWifiEnabled(true);
		WifiInfo info = ShadowWifiInfo.newInstance();
		shadowOf(info).setInetAddress(InetAddress.getByName(ip));
		shadowOf(info).setSSID(ssid);
		shadowOf(info).setMacAddress("02:00:00:00:01:50");
		shadowOf(wifi).setConnectionInfo(info);

		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo connected = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
		shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, connected);
		shadowOf(cm).setActiveNetworkInfo(connected);
	}

	private static String disc() {
		String disc = System.getProperty("start.disc", "target/disc.iso");
		return disc.equals("none") ? null : disc;
	}

	/** One step of the user's; false while the view to tap is not shown. */
	private static boolean step(ActivityController<? extends Activity> top, String what) {
		Activity act = top.get();
		List<Dialog> dialogs = dialogs();
		if (what.equals("back")) {
			if (dialogs.isEmpty())
				act.onBackPressed();
			else
				dialogs.get(0).onBackPressed();
		} else if (what.equals("unplug"))
			UsbDvdDrive.detach();
		else if (what.equals("plug"))
			UsbDvdDrive.attach(disc());
		else if (what.startsWith("battery:"))
			act.getApplicationContext().sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
					.putExtra(BatteryManager.EXTRA_LEVEL, Integer.parseInt(what.substring(8))).putExtra(BatteryManager.EXTRA_SCALE, 100));
		else if (what.equals("screenoff")) {
			// Screen off stops the activity and then broadcasts ACTION_SCREEN_OFF; screen on below
			// only restarts and resumes it and broadcasts no ACTION_SCREEN_ON, which Android
			// sends.
			top.pause().stop();
			act.getApplicationContext().sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
		} else if (what.equals("screenon"))
			top.restart().resume();
		else if (what.equals("display"))
			ShadowDisplayManager.changeDisplay(ShadowDisplayManager.addDisplay("w1280dp-h720dp"), "w1280dp-h720dp-land");
		else if (what.startsWith("#")) {
			String[] at = what.substring(1).split("[@:]");
			Window window = dialogs.isEmpty() ? act.getWindow() : dialogs.get(0).getWindow();	// the topmost one's
			View v = window.getDecorView().findViewById(act.getResources().getIdentifier(at[0], "id", act.getPackageName()));
			if (v == null || !v.isShown() || v.getWidth() == 0)
				return false;
			int[] loc = new int[2];
			v.getLocationInWindow(loc);
			float x = loc[0] + v.getWidth() * (at.length > 2 ? Float.parseFloat(at[1]) : 0.5f);
			float y = loc[1] + v.getHeight() * (at.length > 2 ? Float.parseFloat(at[2]) : 0.5f);
			long down = SystemClock.uptimeMillis();
			for (MotionEvent e : new MotionEvent[] { MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0),
					MotionEvent.obtain(down, down + 50, MotionEvent.ACTION_UP, x, y, 0) })
				window.getCallback().dispatchTouchEvent(e);
		} else if (!what.startsWith("wait:")) {
			View v = null;
			for (Dialog d : dialogs)
				if (v == null)
					v = find(d.getWindow().getDecorView(), what);
			if (dialogs.isEmpty())
				v = find(act.getWindow().getDecorView(), what);
			return v != null && tap(v);
		}
		return true;
	}

	/** The dialogs shown, the topmost first; those of a screen that is finishing or gone are no longer shown. */
	private static List<Dialog> dialogs() {
		List<Dialog> shown = new ArrayList<>(ShadowDialog.getShownDialogs());
		Collections.reverse(shown);
		List<Dialog> dialogs = new ArrayList<>(new LinkedHashSet<>(shown));	// a dialog shown again is listed once
		dialogs.removeIf(d -> {
			Context c = d.getContext();
			while (!(c instanceof Activity) && c instanceof ContextWrapper)
				c = ((ContextWrapper) c).getBaseContext();
			return !d.isShowing() || c instanceof Activity && (((Activity) c).isFinishing() || ((Activity) c).isDestroyed());
		});
		return dialogs;
	}

	private static View find(View v, String text) {
		if (!v.isShown())
			return null;
		if (v instanceof TextView && ((TextView) v).getText().toString().equals(text))
			return v;
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			View found = find(((ViewGroup) v).getChildAt(i), text);
			if (found != null)
				return found;
		}
		return null;
	}

	/** Taps the list row holding v, or the first clickable view from v up. */
	private static boolean tap(View v) {
		for (; v != null; v = v.getParent() instanceof View ? (View) v.getParent() : null) {
			// A row is chosen with performItemClick and a clickable view with performClick, not
			// with touch events, so touch listeners and pressed states never see these taps as
			// they would on a device.
			if (v.getParent() instanceof AdapterView) {
				AdapterView<?> list = (AdapterView<?>) v.getParent();
				int row = list.getPositionForView(v);
				list.performItemClick(v, row, list.getItemIdAtPosition(row));
				return true;
			}
			if (v.isClickable())
				return v.performClick() || true;
		}
		return false;
	}

	/** The window system's part: each SurfaceView of the shown screen gets its surface once, as on a device. */
	private static void surfaces(View v, Set<SurfaceView> given) {
		// Each SurfaceView gets surfaceCreated and surfaceChanged once, in RGB_565 at its current
		// size, and never surfaceDestroyed, even when its screen stops or finishes; Android
		// destroys the surface when the window is hidden and creates it again when it shows.
		if (v instanceof SurfaceView && given.add((SurfaceView) v)) {
			SurfaceHolder holder = ((SurfaceView) v).getHolder();
			List<SurfaceHolder.Callback> callbacks = new ArrayList<>(shadowOf((SurfaceView) v).getFakeSurfaceHolder().getCallbacks());
			for (SurfaceHolder.Callback c : callbacks)
				c.surfaceCreated(holder);
			for (SurfaceHolder.Callback c : callbacks)
				c.surfaceChanged(holder, PixelFormat.RGB_565, v.getWidth(), v.getHeight());
		}
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++)
			surfaces(((ViewGroup) v).getChildAt(i), given);
	}

	private static void texts(View v, StringBuilder out) {
		if (!v.isShown())
			return;
		if (v instanceof TextView && ((TextView) v).getText().length() > 0)
			out.append(" \"").append(((TextView) v).getText()).append('"');
		if (v instanceof WebView && shadowOf((WebView) v).getLastLoadedUrl() != null)
			out.append(" page: ").append(shadowOf((WebView) v).getLastLoadedUrl());
		else if (v instanceof WebView && shadowOf((WebView) v).getLastLoadData() != null)
			out.append(" page: \"").append(shadowOf((WebView) v).getLastLoadData().data.replaceAll("<[^>]*>", " ").replaceAll("\\s+", " ").trim()).append('"');
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				texts(((ViewGroup) v).getChildAt(i), out);
	}

	/** Draws the activity and, centred over it, each dialog it shows. */
	private static void save(View root, String file) throws Exception {
		int w = root.getWidth() > 0 ? root.getWidth() : 320, h = root.getHeight() > 0 ? root.getHeight() : 470;
		Bitmap b = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(b);
		draw(root, canvas, w, h, View.MeasureSpec.EXACTLY);
		for (Dialog d : dialogs())
			draw(d.getWindow().getDecorView(), canvas, w, h, View.MeasureSpec.AT_MOST);
		try (FileOutputStream o = new FileOutputStream(file)) {
			b.compress(Bitmap.CompressFormat.PNG, 100, o);
		}
	}

	private static void draw(View v, Canvas canvas, int w, int h, int mode) {
		v.measure(View.MeasureSpec.makeMeasureSpec(w, mode), View.MeasureSpec.makeMeasureSpec(h, mode));
		v.layout(0, 0, v.getMeasuredWidth(), v.getMeasuredHeight());
		canvas.save();
		canvas.translate((w - v.getMeasuredWidth()) / 2f, (h - v.getMeasuredHeight()) / 2f);
		v.draw(canvas);
		canvas.restore();
	}
}
