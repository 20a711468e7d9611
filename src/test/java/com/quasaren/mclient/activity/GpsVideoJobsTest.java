package com.quasaren.mclient.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.VideoView;

import com.quasaren.mclient.host.Host;

import java.time.Duration;
import java.util.Map;

import org.junit.Test;
import org.robolectric.shadows.ShadowVideoView;

/** Jobs 29 and 30: the GPS report at the set interval, and a form's video field played. */
public class GpsVideoJobsTest extends AppTestBase {

	private <T extends Activity> T waitNew(Activity from, Class<T> next) {
		long end = System.currentTimeMillis() + WAIT;
		while (host.top() == from || !next.isInstance(host.top())) {
			if (System.currentTimeMillis() > end) throw new AssertionError("no " + next.getSimpleName() + ": " + describeTop());
			host.run(20);
		}
		host.run(100);
		return next.cast(host.top());
	}

	private void place(LocationManager lm, double lat, double lng) {
		Location l = new Location(LocationManager.GPS_PROVIDER);
		l.setLatitude(lat);
		l.setLongitude(lng);
		l.setTime(System.currentTimeMillis());
		shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, l);
	}

	/** Advances the main looper's clock by ms and lets the replies come in until the server holds n positions. */
	private void advance(long ms, int n) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
		long end = System.currentTimeMillis() + WAIT;
		do
			host.run(300);
		while (server.positions().size() < n && System.currentTimeMillis() < end);
		assertEquals(n, server.positions().size());
	}

	/** On the login screen: opens the settings, picks the GPS interval at pos and saves. */
	private ActivityLogin pickGps(ActivityLogin login, int pos) {
		login.findViewById(R.id.menuButton).performClick();
		ActivitySetting setting = waitNew(login, ActivitySetting.class);
		((Spinner) setting.findViewById(R.id.gps_pick)).setSelection(pos);
		host.run(200);
		setting.findViewById(R.id.RightButton).performClick();
		return host.waitFor(ActivityLogin.class, WAIT);
	}

	@Test
	public void gpsIntervalSendsThePositionAtEachIntervalUntilTurnedOff() {
		LocationManager lm = (LocationManager) host.app().getSystemService(Context.LOCATION_SERVICE);
		shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		place(lm, 31.23, 121.47);
		typeLogin(pickGps(startToLogin(), 1), "demo", "123456"); // 10分钟
		ActivityMenu menu = host.waitFor(ActivityMenu.class, WAIT);
		assertNotNull(describeTop(), menu);
		advance(600000 - 60000, 0);
		advance(60000, 1);
		assertEquals("demo", server.positions().get(0).get("uid"));
		assertEquals("31.23", server.positions().get(0).get("lat"));
		assertEquals("121.47", server.positions().get(0).get("lng"));
		place(lm, 39.9, 116.4);
		advance(600000, 2);
		assertEquals("39.9", server.positions().get(1).get("lat"));
		// log out, turn it off (关闭) and log in again: nothing more is sent
		menu.findViewById(R.id.RightButton).performClick();
		((AlertDialog) host.waitForDialog(WAIT)).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		ActivityLogin login = waitNew(menu, ActivityLogin.class);
		typeLogin(pickGps(login, 0), "demo", "123456");
		ActivityMenu again = waitNew(login, ActivityMenu.class);
		assertNotNull(describeTop(), again);
		advance(600000, 2);
		// off stays off: after the next logout the settings show 关闭, and still nothing is sent
		again.findViewById(R.id.RightButton).performClick();
		((AlertDialog) host.waitForDialog(WAIT)).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		ActivityLogin last = waitNew(again, ActivityLogin.class);
		last.findViewById(R.id.menuButton).performClick();
		ActivitySetting setting = waitNew(last, ActivitySetting.class);
		host.run(200);
		assertEquals(0, ((Spinner) setting.findViewById(R.id.gps_pick)).getSelectedItemPosition());
		advance(600000, 2);
	}

	private static <V extends View> V find(View v, Class<V> c) {
		if (c.isInstance(v)) return c.cast(v);
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				V f = find(((ViewGroup) v).getChildAt(i), c);
				if (f != null) return f;
			}
		return null;
	}

	/** The play button beside the form's video field. */
	private static ImageButton videoButton(View v) {
		if (v instanceof ImageButton && v.getTag() instanceof View && ((View) v.getTag()).getTag() instanceof Map) {
			Map fld = (Map) ((Map) ((View) v.getTag()).getTag()).get("fld");
			if ("video".equals(fld.get("name"))) return (ImageButton) v;
		}
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				ImageButton b = videoButton(((ViewGroup) v).getChildAt(i));
				if (b != null) return b;
			}
		return null;
	}

	private static int position(ListView lv, String key, String value) {
		for (int i = 0; i < lv.getAdapter().getCount(); i++)
			if (value.equals(((Map) lv.getAdapter().getItem(i)).get(key))) return i;
		throw new AssertionError("no row " + value);
	}

	@Test
	public void videoFieldOfAFormOpensThePlayerWithItsPath() {
		ActivityMenu menu = loginTo(ActivityMenu.class);
		ListView apps = (ListView) menu.findViewById(10001);
		apps.performItemClick(null, position(apps, "itemTitle", "客户管理"), 0);
		ActivityMenu crm = waitNew(menu, ActivityMenu.class);
		ListView items = (ListView) crm.findViewById(10001);
		items.performItemClick(null, position(items, "itemTitle", "客户列表"), 0);
		ActivityList list = waitNew(crm, ActivityList.class);
		ListView rows = find(list.getWindow().getDecorView(), ListView.class);
		rows.performItemClick(null, 1, 1); // row 0 is the header
		ActivityViewForm form = waitNew(list, ActivityViewForm.class);
		ImageButton play = videoButton(form.getWindow().getDecorView());
		assertNotNull(Host.describe(form), play);
		play.performClick();
		rtspActivity player = waitNew(form, rtspActivity.class);
		assertEquals("", player.getIntent().getStringExtra("duandian"));
		VideoView video = (VideoView) player.findViewById(R.id.video);
		assertEquals("video/demo.mp4", shadowOf(video).getVideoPath());
		assertEquals(ShadowVideoView.START, shadowOf(video).getCurrentVideoState());
	}
}
