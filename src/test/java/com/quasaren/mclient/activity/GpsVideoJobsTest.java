/*
 * Drives two screens through the shared test host and the fake server. The GPS test sets the
 * report interval in the login screen's settings before logging in, then moves the main looper's
 * clock on and counts the positions the server has received. The video test opens a form's video
 * field and checks the player through Robolectric's VideoView shadow.
 */
package com.quasaren.mclient.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.location.LocationManager;
import android.os.Looper;
import android.widget.Spinner;
import android.widget.VideoView;

import java.time.Duration;

import org.junit.Test;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.shadows.ShadowVideoView;

/** Jobs 29 and 30: the GPS report at the set interval, and a form's video field played. */
public class GpsVideoJobsTest extends AppTestBase {

	/** Advances the main looper's clock by ms and lets the replies come in until the server holds n positions. */
	private void advance(long ms, int n) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
		// The do-while runs the host at least once, even when the count is already n, so a report
		// that arrives late still fails the final check. The loop ends once n positions are held
		// or after WAIT ms.
		long end = System.currentTimeMillis() + WAIT;
		do
			host.run(300);
		while (server.positions().size() < n && System.currentTimeMillis() < end);
		assertEquals(n, server.positions().size());
	}

	/** On the login screen: opens the settings, picks the GPS interval at pos and saves. */
	private ActivityLogin pickGps(ActivityLogin login, int pos) {
		ActivitySetting setting = openSetting(login);
		((Spinner) setting.findViewById(R.id.gps_pick)).setSelection(pos);
		// Lets the spinner's selection callback run before the settings are saved.
		host.run(200);
		return saveSetting(setting);
	}

	@Test
	public void gpsIntervalSendsThePositionAtEachIntervalUntilTurnedOff() {
		LocationManager lm = (LocationManager) host.app().getSystemService(Context.LOCATION_SERVICE);
		shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		place(lm, 31.23, 121.47);
		typeLogin(pickGps(startToLogin(), 1), "demo", "123456"); // 10分钟
		ActivityMenu menu = waitFor(ActivityMenu.class);
		// The 10 minute interval is 600000 ms. At 540000 ms no report has gone yet, and the next
		// 60000 ms bring exactly the first one.
		advance(600000 - 60000, 0);
		advance(60000, 1);
		assertEquals("demo", server.positions().get(0).get("uid"));
		assertEquals("31.23", server.positions().get(0).get("lat"));
		assertEquals("121.47", server.positions().get(0).get("lng"));
		// A new fix before the next interval shows that each report reads the current position,
		// not the one from login time.
		place(lm, 39.9, 116.4);
		advance(600000, 2);
		assertEquals("39.9", server.positions().get(1).get("lat"));
		// log out, turn it off (关闭) and log in again: nothing more is sent
		menu.findViewById(R.id.RightButton).performClick();
		waitForDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		ActivityLogin login = waitNew(ActivityLogin.class, menu);
		typeLogin(pickGps(login, 0), "demo", "123456");
		ActivityMenu again = waitNew(ActivityMenu.class, login);
		assertNotNull(describeTop(), again);
		// With the setting off, a further full interval adds nothing, so the count stays at 2.
		advance(600000, 2);
		// off stays off: after the next logout the settings show 关闭, and still nothing is sent
		again.findViewById(R.id.RightButton).performClick();
		waitForDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		ActivitySetting setting = openSetting(waitNew(ActivityLogin.class, again));
		host.run(200);
		assertEquals(0, ((Spinner) setting.findViewById(R.id.gps_pick)).getSelectedItemPosition());
		advance(600000, 2);
	}

	@Test
	public void videoFieldOfAFormOpensThePlayerWithItsPath() {
		ActivityViewForm form = openCustomerView();
		fieldButton(form, "video").performClick();
		rtspActivity player = waitNew(rtspActivity.class, form);
		assertEquals("", player.getIntent().getStringExtra("duandian"));
		VideoView video = (VideoView) player.findViewById(R.id.video);
		assertEquals("video/demo.mp4", shadowOf(video).getVideoPath());
		assertEquals(ShadowVideoView.START, shadowOf(video).getCurrentVideoState());
		// partly covered (paused, not stopped) and shown again: it plays on from where it was
		video.seekTo(5000);
		ShadowInstrumentation.getInstrumentation().callActivityOnPause(player);
		ShadowInstrumentation.getInstrumentation().callActivityOnResume(player);
		assertEquals("video/demo.mp4", shadowOf(video).getVideoPath());
		assertEquals(5000, video.getCurrentPosition());
		assertEquals(ShadowVideoView.START, shadowOf(video).getCurrentVideoState());
	}
}
