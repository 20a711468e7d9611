/*
 * Before each test, starts an MServer over a fresh temp directory on the port of the app's
 * configured URL, and creates a Host that runs the app. After each test, it waits for the
 * AsyncTask pool to drain before stopping the server. The helpers fall into four groups:
 * navigation, waiting, reading views and simulated taps. Every wait runs the host in short slices
 * until a condition holds or WAIT runs out, then fails with a description of the top screen. Every
 * tap is followed by host.step() so the work the click posted runs.
 */
package com.quasaren.mclient.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.quasaren.mclient.host.Host;
import com.quasaren.mserver.MServer;
import com.rentaza.mclient.common.MClientFunction;
import com.rentaza.mclient.dao.MServerSettingInfoDAO;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

/** Each test: a fresh MServer replacement on the port that R.string.url names, and the app run by the host
 * (-Dmclient.log=true prints the app's log). Below: a user's hands and eyes, shared by the tests. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
	/**
	 * Upper bound in milliseconds for every wait, so a test fails with a description instead of
	 * hanging.
	 */
	protected static final long WAIT = 15000;
	protected MServer server;
	protected Host host;

	@Before
	public void startServer() throws Exception {
		File dir = Files.createTempDirectory("mserver").toFile();
		// Only the port is taken from R.string.url, so the app's default server address reaches
		// this server.
		server = MServer.start(Uri.parse(RuntimeEnvironment.getApplication().getString(R.string.url)).getPort(), dir);
		host = new Host();
		// Boolean.getBoolean is true only for the system property value "true".
		if (Boolean.getBoolean("mclient.log")) ShadowLog.stream = System.out;
	}

	@After
	public void stopServer() {
		// the app's requests still on their way end in this test, not in the next one
		ThreadPoolExecutor requests = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
		// Keeps running the host while any pool thread is busy, for at most WAIT. The final step
		// then delivers the last posted results before the server goes away.
		for (long end = System.currentTimeMillis() + WAIT; requests.getActiveCount() > 0 && System.currentTimeMillis() < end;)
			host.run(20);
		host.step();
		server.stop();
	}

	/** A server restart (which ends every session) on the data in dir, or on fresh data when dir is null. */
	protected void restartServer(File dir) throws Exception {
		// The port is kept so the app's configured URL still reaches the new server.
		int port = server.port();
		server.stop();
		server = MServer.start(port, dir != null ? dir : Files.createTempDirectory("mserver").toFile());
	}

	/** Serves fresh data with each replacement (from, to, from, to, …) made: a new server, before any login. */
	protected void serveData(String... fromTo) throws Exception {
		// Replacements apply in order, so a later "from" sees earlier results. Example:
		// ("A","B","C","D") turns every A into B, then every C into D. Each "from" must occur at
		// its turn or the test fails; an odd count throws for the missing last "to".
		String data = new String(MServer.class.getResourceAsStream("/mserver/data.json").readAllBytes(), "UTF-8");
		for (int i = 0; i < fromTo.length; i += 2) {
			assertTrue(fromTo[i], data.contains(fromTo[i]));
			data = data.replace(fromTo[i], fromTo[i + 1]);
		}
		File dir = Files.createTempDirectory("mserver").toFile();
		Files.write(new File(dir, "data.json").toPath(), data.getBytes("UTF-8"));
		restartServer(dir);
	}

	/** As in a new process: the settings are read again from their file, by a new host. */
	protected void newProcess() throws Exception {
		// Clearing the singleton makes the next getInstance create a new DAO that reads the
		// settings file again. isCipher is a static flag, so it is reset by hand as well.
		Field f = MServerSettingInfoDAO.class.getDeclaredField("instance");
		f.setAccessible(true);
		f.set(null, null);
		MClientFunction.isCipher = false;
		host = new Host();
	}

	// ---- the way in ----

	/** Starts the app at ActivityMClient and waits for the login screen. */
	protected ActivityLogin startToLogin() {
		host.launch(ActivityMClient.class, null);
		return waitFor(ActivityLogin.class);
	}

	/** Types the user and password into the login screen and presses its login button. */
	protected void typeLogin(ActivityLogin login, String user, String password) {
		((EditText) login.findViewById(R.id.partyId)).setText("demo");
		((EditText) login.findViewById(R.id.userId)).setText(user);
		((EditText) login.findViewById(R.id.password)).setText(password);
		// The party field is always set to demo above. The click only starts the login, so callers
		// wait for the next screen.
		login.findViewById(R.id.loginButton).performClick();
	}

	/** From the start, logs in as demo and returns the menu screen. */
	protected <T extends Activity> T loginTo(Class<T> menu) {
		typeLogin(startToLogin(), "demo", "123456");
		return waitFor(menu);
	}

	/** From the start, logs in as demo and opens the app's menu (客户管理, 移动办公). */
	protected ActivityMenu openApp(String app) {
		ActivityMenu menu = loginTo(ActivityMenu.class);
		// A short run lets the menu fill its rows before one is looked up.
		host.run(200);
		return tap(menu, app, ActivityMenu.class);
	}

	/** 客户管理 → 客户列表 → the row 华东科技: its view form, once it shows the record. */
	protected ActivityViewForm openCustomerView() {
		ActivityList list = tap(openApp("客户管理"), "客户列表", ActivityList.class);
		// The list loads asynchronously, so its row is waited for before the click.
		waitForText(list, "华东科技");
		clickRow(list, "华东科技");
		ActivityViewForm view = waitNew(ActivityViewForm.class, list);
		waitForText(view, "华东科技");
		return view;
	}

	/** From the login screen: its menu button opens the settings. */
	protected ActivitySetting openSetting(ActivityLogin login) {
		login.findViewById(R.id.menuButton).performClick();
		return waitNew(ActivitySetting.class, login);
	}

	/** The settings' 保存: back on the login screen (null if it does not show). */
	protected ActivityLogin saveSetting(ActivitySetting s) {
		s.findViewById(R.id.RightButton).performClick();
		// Returns null instead of failing, so a test can check a setting the screen refuses.
		return host.waitFor(ActivityLogin.class, WAIT);
	}

	// ---- waiting ----

	/** Runs the host until done holds; false after WAIT. */
	protected boolean runUntil(BooleanSupplier done) {
		long end = System.currentTimeMillis() + WAIT;
		// The condition is tested before any run, so one that already holds returns at once
		// without running the host; after that, each pass runs 20 ms.
		while (!done.getAsBoolean()) {
			if (System.currentTimeMillis() > end) return false;
			host.run(20);
		}
		return true;
	}

	/** Runs the host until done holds; fails after WAIT. */
	protected void waitUntil(String what, BooleanSupplier done) {
		if (!runUntil(done)) throw new AssertionError("no " + what + ": " + describeTop());
	}

	/** Runs the host until the top screen is of class c. */
	protected <T extends Activity> T waitFor(Class<T> c) {
		T shown = host.waitFor(c, WAIT);
		if (shown == null) throw new AssertionError("no " + c.getSimpleName() + ": " + describeTop());
		return shown;
	}

	/** Runs the host until the top screen is a c other than old (null: any), then a moment more for its data. */
	protected <T extends Activity> T waitNew(Class<T> c, Activity old) {
		// The old check stops the caller's own screen from counting when a new screen of the same
		// class is expected, and isFinishing skips one that is closing.
		waitUntil("new " + c.getSimpleName(), () -> c.isInstance(host.top()) && host.top() != old && !host.top().isFinishing());
		T shown = c.cast(host.top());
		host.run(300);
		return shown;
	}

	/** Runs the host until a's screen shows text (as a view's whole text). */
	protected void waitForText(Activity a, String text) {
		// Whole-text match: a view showing "abcd" does not satisfy "abc".
		waitUntil(text, () -> texts(a).contains(text));
	}

	/** Waits for a dialog other than a progress dialog. */
	protected AlertDialog waitForDialog() {
		AlertDialog d = (AlertDialog) host.waitForDialog(WAIT);
		assertNotNull("no dialog: " + describeTop(), d);
		return d;
	}

	/** Runs the host until the app starts the action of other apps. */
	protected Intent waitForImplicit(String action) {
		Intent next = host.nextExternal(WAIT);
		assertNotNull("no " + action + ": " + describeTop(), next);
		assertEquals(action, next.getAction());
		return next;
	}

	// ---- what a screen shows ----

	protected String describeTop() {
		return host.top() == null ? "no screen" : Host.describe(host.top());
	}

	protected static List<String> texts(Activity a) {
		return Host.texts(a.getWindow().getDecorView());
	}

	/** The first visible view of class c below v (depth first) that ok takes; null if none. */
	protected static <V extends View> V find(View v, Class<V> c, Predicate<? super V> ok) {
		// A view that is INVISIBLE or GONE cuts off its whole subtree, as the user cannot see it.
		if (v == null || v.getVisibility() != View.VISIBLE) return null;
		if (c.isInstance(v) && ok.test(c.cast(v))) return c.cast(v);
		// instanceof is part of the loop condition, so a leaf view ends the loop before any cast.
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			V f = find(((ViewGroup) v).getChildAt(i), c, ok);
			if (f != null) return f;
		}
		return null;
	}

	protected static <V extends View> V find(View v, Class<V> c) {
		return find(v, c, x -> true);
	}

	/** The first visible view of class c below v that shows text. */
	protected static <V extends TextView> V find(View v, Class<V> c, String text) {
		return find(v, c, t -> text.equals(String.valueOf(t.getText())));
	}

	/** The screen's list. */
	protected static ListView listView(Activity a) {
		ListView lv = find(a.getWindow().getDecorView(), ListView.class);
		if (lv == null) throw new AssertionError("no list: " + Host.describe(a));
		return lv;
	}

	/** The selector button (lookup, spinner) beside the query form's row id. */
	protected static ImageButton selector(Activity a, int id) {
		return find((View) a.findViewById(id).getParent(), ImageButton.class);
	}

	/** The selector button beside a form field (its tag is the field's value view, tagged with its layout item). */
	protected static ImageButton fieldButton(Activity form, String field) {
		ImageButton b = fieldButton(form.getWindow().getDecorView(), field);
		if (b == null) throw new AssertionError("no button of " + field + ": " + Host.describe(form));
		return b;
	}

	private static ImageButton fieldButton(View v, String field) {
		// The chain must hold at every link: the button's tag is a value view, whose tag is the
		// layout item, whose fld map has a name equal to field.
		if (v instanceof ImageButton && v.getTag() instanceof View && ((View) v.getTag()).getTag() instanceof Map
				&& field.equals(((Map) ((Map) ((View) v.getTag()).getTag()).get("fld")).get("name"))) return (ImageButton) v;
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			ImageButton b = fieldButton(((ViewGroup) v).getChildAt(i), field);
			if (b != null) return b;
		}
		return null;
	}

	// ---- a user's taps ----

	/** Clicks the visible clickable text (a button, a link; no input field) that shows text. */
	protected void click(Activity a, String text) {
		// EditText is a TextView subclass that can show the same text, so it is excluded; only
		// views with click listeners count.
		View v = find(a.getWindow().getDecorView(), TextView.class,
				t -> !(t instanceof EditText) && t.hasOnClickListeners() && text.equals(String.valueOf(t.getText())));
		if (v == null) throw new AssertionError("no " + text + ": " + Host.describe(a));
		v.performClick();
		host.step();
	}

	/** Taps the row of the screen's list named text (see clickRow(AdapterView, String)). */
	protected void clickRow(Activity a, String text) {
		clickRow(listView(a), text);
	}

	/** Taps the first row of a list, grid or bar whose item is named text (a file, an entry, a map's fname, name,
	 * itemTitle or label), else the first row that shows text. */
	protected void clickRow(AdapterView<?> v, String text) {
		Adapter ad = v.getAdapter();
		int at = -1;
		// The first pass matches by item name and needs no views built. The second builds each
		// row's view and matches its texts.
		for (int i = 0; at < 0 && i < ad.getCount(); i++)
			if (text.equals(name(ad.getItem(i)))) at = i;
		for (int i = 0; at < 0 && i < ad.getCount(); i++)
			if (Host.texts(ad.getView(i, null, v)).contains(text)) at = i;
		if (at < 0) throw new AssertionError("no row " + text + ": " + describeTop());
		// getChildAt needs the position relative to the first visible row. Example: row 5 with
		// first visible 3 uses child 2.
		v.performItemClick(v.getChildAt(at - v.getFirstVisiblePosition()), at, ad.getItemId(at));
		host.step();
	}

	private static String name(Object item) {
		if (item instanceof File) return ((File) item).getName();
		// A String[] item is named by its first element.
		if (item instanceof String[]) return ((String[]) item)[0];
		if (item instanceof Map)
			for (String key : new String[] { "fname", "name", "itemTitle", "label" })
				if (((Map) item).containsKey(key)) return String.valueOf(((Map) item).get(key));
		return null;
	}

	/** Taps the row of from's list named text and waits for the new screen of class next. */
	protected <T extends Activity> T tap(Activity from, String row, Class<T> next) {
		clickRow(from, row);
		return waitNew(next, from);
	}

	/** Picks item which of the dialog's list. */
	protected void chooseItem(int which) {
		shadowOf(waitForDialog()).clickOnItem(which);
		host.step();
	}

	/** Picks the item named text of the dialog's list. */
	protected void chooseItem(String text) {
		ListAdapter ad = waitForDialog().getListView().getAdapter();
		for (int i = 0; i < ad.getCount(); i++)
			if (text.equals(String.valueOf(ad.getItem(i)))) {
				chooseItem(i);
				return;
			}
		throw new AssertionError("no item " + text + ": " + describeTop());
	}

	/** Waits for the dialog that shows text and presses its button. */
	protected void answer(String text, int button) {
		AlertDialog[] d = new AlertDialog[1];
		// waitForDialog(0) only looks and does not wait; waitUntil does the running. The top
		// description must contain text, so an unrelated dialog is passed over. The array lets the
		// lambda hand the dialog out.
		waitUntil("dialog " + text, () -> (d[0] = (AlertDialog) host.waitForDialog(0)) != null && describeTop().contains(text));
		d[0].getButton(button).performClick();
		host.step();
	}

	/** The device's last known GPS position, now. */
	protected static void place(LocationManager lm, double lat, double lng) {
		Location l = new Location(LocationManager.GPS_PROVIDER);
		l.setLatitude(lat);
		l.setLongitude(lng);
		// The time is set to the current clock, as a new position from the device would carry.
		l.setTime(System.currentTimeMillis());
		shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, l);
	}

	/** The login dialog (105) that a code 4 opens: logs in again as demo. */
	protected void relogin() {
		AlertDialog d = waitForDialog();
		// Fails unless the dialog is the login prompt.
		assertEquals("需要登录", String.valueOf(shadowOf(d).getTitle()));
		((EditText) d.findViewById(R.id.userId)).setText("demo");
		((EditText) d.findViewById(R.id.password)).setText("123456");
		d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		host.step();
	}
}
