/*
 * Keeps its own back stack of Robolectric activity controllers, a queue of implicit intents, each
 * started activity's request code and one controller per running service. step idles the main
 * looper, then loops until nothing changes: it starts requested activities oldest first, pausing
 * the current top, and queues intents that have no component. It also starts or destroys services
 * and removes one finishing activity per pass. When that activity was on top and was started with
 * a code of 0 or more, its result goes to the new top. run, waitFor, nextExternal and
 * waitForDialog call step every 20 ms until their condition holds or their deadline passes.
 */
package com.quasaren.mclient.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.Service;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

/**
 * The host's part of a run here, where Robolectric stands in for the device: it starts activities,
 * follows the activities and services the app starts (results go back to the activity that asked
 * for them), runs the main looper, and reads what a screen shows. It does nothing of the app's own.
 */
public class Host {
	private final LinkedList<ActivityController<? extends Activity>> stack = new LinkedList<ActivityController<? extends Activity>>();
	private final LinkedList<Intent> external = new LinkedList<Intent>();
	private final Map<Activity, Integer> requestCodes = new HashMap<Activity, Integer>();
	private final Map<String, ServiceController<? extends Service>> services = new HashMap<String, ServiceController<? extends Service>>();

	public Application app() {
		return RuntimeEnvironment.getApplication();
	}

	public Activity launch(Class<? extends Activity> c, Intent intent) {
		stack.push(Robolectric.buildActivity(c, intent).setup());
		step();
		return top();
	}

	public Activity top() {
		return stack.isEmpty() ? null : stack.peek().get();
	}

	/** One turn of the host: runs what the main looper holds, then starts and ends what the app asked for. */
	@SuppressWarnings("unchecked")
	public void step() {
		shadowOf(Looper.getMainLooper()).idle();
		boolean changed = true;
		while (changed) {
			changed = false;
			// Robolectric hands the newest start first: take them all, then start the oldest first, as a device does
			LinkedList<ShadowActivity.IntentForResult> starts = new LinkedList<ShadowActivity.IntentForResult>();
			for (ShadowActivity.IntentForResult s; (s = shadowOf(app()).getNextStartedActivityForResult()) != null;) starts.push(s);
			for (ShadowActivity.IntentForResult next : starts) {
				if (next.intent.getComponent() == null) {
					// an implicit action (call, mail, camera, viewer, installer) goes to other apps: kept for the caller
					changed = true;
					external.add(next.intent);
				} else {
					changed = true;
					try {
						Class<? extends Activity> c = (Class<? extends Activity>) Class.forName(next.intent.getComponent().getClassName());
						if (!stack.isEmpty() && !top().isFinishing()) stack.peek().pause().stop();
						stack.push(Robolectric.buildActivity(c, next.intent).setup());
						requestCodes.put(top(), next.requestCode);
					} catch (ClassNotFoundException e) {
						throw new IllegalStateException(e);
					}
				}
			}
			Intent service = shadowOf(app()).getNextStartedService();
			if (service != null) {
				changed = true;
				String name = service.getComponent().getClassName();
				try {
					ServiceController<? extends Service> sc = services.get(name);
					if (sc == null) {
						sc = Robolectric.buildService((Class<? extends Service>) Class.forName(name), service).create();
						services.put(name, sc);
					}
					sc.withIntent(service).startCommand(0, 1);
				} catch (ClassNotFoundException e) {
					throw new IllegalStateException(e);
				}
			}
			Intent stopped = shadowOf(app()).getNextStoppedService();
			if (stopped != null) {
				changed = true;
				ServiceController<? extends Service> sc = services.remove(stopped.getComponent().getClassName());
				if (sc != null) sc.destroy();
			}
			for (int i = 0; i < stack.size(); i++) {
				ActivityController<? extends Activity> ac = stack.get(i);
				if (!ac.get().isFinishing()) continue;
				changed = true;
				stack.remove(i);
				Activity done = ac.get();
				Integer requestCode = requestCodes.remove(done);
				if (i == 0 && !stack.isEmpty()) {
					ShadowActivity sd = shadowOf(done);
					if (requestCode != null && requestCode >= 0) shadowOf(top()).receiveResult(done.getIntent(), sd.getResultCode(), sd.getResultIntent());
					stack.peek().restart().resume();
				}
				ac.pause().stop().destroy();
				break;
			}
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	/** Runs the host for ms milliseconds of real time (network replies come on other threads). */
	public void run(long ms) {
		long end = System.currentTimeMillis() + ms;
		do {
			step();
			sleep(20);
		} while (System.currentTimeMillis() < end);
	}

	/** Runs the host until the top screen is of class c; null after timeoutMs. */
	@SuppressWarnings("unchecked")
	public <T extends Activity> T waitFor(Class<T> c, long timeoutMs) {
		long end = System.currentTimeMillis() + timeoutMs;
		while (true) {
			step();
			if (c.isInstance(top())) return (T) top();
			if (System.currentTimeMillis() > end) return null;
			sleep(20);
		}
	}

	/** Runs the host until the app starts an action of other apps (an implicit intent); null after timeoutMs. */
	public Intent nextExternal(long timeoutMs) {
		long end = System.currentTimeMillis() + timeoutMs;
		while (true) {
			step();
			if (!external.isEmpty()) return external.poll();
			if (System.currentTimeMillis() > end) return null;
			sleep(20);
		}
	}

	/** Runs the host until a dialog other than a progress dialog shows; null after timeoutMs. */
	public Dialog waitForDialog(long timeoutMs) {
		long end = System.currentTimeMillis() + timeoutMs;
		while (true) {
			step();
			Dialog d = ShadowDialog.getLatestDialog();
			if (d != null && d.isShowing() && !(d instanceof android.app.ProgressDialog)) return d;
			if (System.currentTimeMillis() > end) return null;
			sleep(20);
		}
	}

	/** The texts a screen shows: every visible TextView's text (EditText hints when empty). */
	public static List<String> texts(View v) {
		List<String> out = new ArrayList<String>();
		collect(v, out);
		return out;
	}

	private static void collect(View v, List<String> out) {
		if (v == null || v.getVisibility() != View.VISIBLE) return;
		if (v instanceof TextView) {
			CharSequence t = ((TextView) v).getText();
			if ((t == null || t.length() == 0) && v instanceof EditText) t = ((EditText) v).getHint();
			if (t != null && t.length() > 0) out.add(t.toString());
		}
		if (v instanceof ViewGroup) {
			ViewGroup g = (ViewGroup) v;
			for (int i = 0; i < g.getChildCount(); i++) collect(g.getChildAt(i), out);
		}
	}

	public static String describe(Activity a) {
		StringBuilder sb = new StringBuilder("[" + a.getClass().getSimpleName() + "] ");
		sb.append(texts(a.getWindow().getDecorView()));
		Dialog d = ShadowDialog.getLatestDialog();
		if (d != null && d.isShowing()) {
			sb.append(" dialog: ");
			if (d instanceof AlertDialog) {
				CharSequence title = shadowOf((AlertDialog) d).getTitle();
				CharSequence msg = shadowOf((AlertDialog) d).getMessage();
				if (title != null) sb.append(title).append(' ');
				if (msg != null) sb.append(msg).append(' ');
			}
			if (d.getWindow() != null) sb.append(texts(d.getWindow().getDecorView()));
		}
		return sb.toString();
	}

	public static void sleep(long ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}
}
