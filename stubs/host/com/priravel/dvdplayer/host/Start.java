// Launcher of the start command: it plays the phone around the app under Robolectric (the host's part only):
// Wi-Fi connected, the USB drive plugged in when asked, the app launched, each screen it asks for started and shown.
package com.priravel.dvdplayer.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PixelFormat;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.priravel.dvdplayer.ActivityMain;

import java.io.FileOutputStream;
import java.net.InetAddress;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWifiInfo;

/**
 * Settings (system properties): start.usb=true attaches the USB drive with target/disc.iso; start.seconds (default
 * 30) is how long the app runs. Prints each screen it passes (the activity and its visible texts, dialogs and
 * toasts included) and saves the last one as target/screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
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
		joinWifi(app, "10.10.10.150", "DVD-DRIVE");
		if (Boolean.getBoolean("start.usb"))
			UsbDvdDrive.attach("target/disc.iso");

		List<ActivityController<? extends Activity>> stack = new ArrayList<>();
		stack.add(show(Robolectric.buildActivity(ActivityMain.class).setup()));
		long end = System.currentTimeMillis() + 1000L * Long.getLong("start.seconds", 30);
		long begin = System.currentTimeMillis();
		String shown = "";
		int toasts = 0;
		while (!stack.isEmpty() && System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			Thread.sleep(50);

			Intent next = shadowOf(app).getNextStartedActivity();
			if (next != null && next.getComponent() != null) {
				@SuppressWarnings("unchecked")
				Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(next.getComponent().getClassName());
				ActivityController<? extends Activity> top = stack.get(stack.size() - 1);
				top.pause().stop();
				stack.add(show(Robolectric.buildActivity(cls, next).setup()));
			}
			for (int i = stack.size() - 1; i >= 0; i--) {
				if (stack.get(i).get().isFinishing()) {
					boolean wasTop = i == stack.size() - 1;
					ActivityController<? extends Activity> gone = stack.remove(i);
					if (wasTop) {
						gone.pause().stop();
						if (!stack.isEmpty())
							stack.get(stack.size() - 1).restart().resume();
					}
					gone.destroy();
				}
			}
			if (stack.isEmpty())
				break;

			Activity act = stack.get(stack.size() - 1).get();
			StringBuilder screen = new StringBuilder(act.getClass().getSimpleName() + ":");
			texts(act.getWindow().getDecorView(), screen);
			for (Dialog d : ShadowDialog.getShownDialogs()) {
				if (d.isShowing()) {
					screen.append(" | dialog:");
					texts(d.getWindow().getDecorView(), screen);
				}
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

	/** The window system's part, once a screen is shown: each of its SurfaceViews gets its surface, as on a device. */
	private static ActivityController<? extends Activity> show(ActivityController<? extends Activity> shown) {
		surfaces(shown.get().getWindow().getDecorView());
		return shown;
	}

	private static void surfaces(View v) {
		if (v instanceof SurfaceView) {
			SurfaceHolder holder = ((SurfaceView) v).getHolder();
			List<SurfaceHolder.Callback> callbacks = new ArrayList<>(shadowOf((SurfaceView) v).getFakeSurfaceHolder().getCallbacks());
			for (SurfaceHolder.Callback c : callbacks)
				c.surfaceCreated(holder);
			for (SurfaceHolder.Callback c : callbacks)
				c.surfaceChanged(holder, PixelFormat.RGB_565, v.getWidth(), v.getHeight());
		}
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++)
			surfaces(((ViewGroup) v).getChildAt(i));
	}

	private static void texts(View v, StringBuilder out) {
		if (!v.isShown())
			return;
		if (v instanceof TextView && ((TextView) v).getText().length() > 0)
			out.append(" \"").append(((TextView) v).getText()).append('"');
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
		for (Dialog d : ShadowDialog.getShownDialogs())
			if (d.isShowing())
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
