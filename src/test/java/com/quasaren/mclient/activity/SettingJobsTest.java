/*
 * Checks three settings flows on ActivitySetting, reached each time from the login screen. Choices
 * saved there come back after newProcess, and the login skin changes with them. The update check
 * saves the APK the server serves and hands it to an installer. Certificate login falls back to
 * plain login when no certificate device answers. The host runs between steps so that replies and
 * posted work are handled.
 */
package com.quasaren.mclient.activity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.location.LocationManager;
import android.os.Environment;
import android.widget.CheckBox;
import android.widget.EditText;

import com.rentaza.mclient.common.MClientFunction;
import com.rentaza.mclient.dao.MServerSettingInfoDAO;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;

public class SettingJobsTest extends AppTestBase {

	@After
	public void plainTransport() {
		// MClientFunction.isCipher is static, so a test that turns 加密传输 on would otherwise leave
		// later tests in the same JVM talking encrypted.
		MClientFunction.isCipher = false;
	}

	@Test
	public void settingsAreReadBackAfterARestartAndTheSkinSwitches() throws Exception {
		ActivityLogin login = startToLogin();
		assertEquals(color(R.drawable.login_body_bg_default), background(login));
		ActivitySetting s = openSetting(login);
		// every other one set, so that no two settings read back under each other's name
		CheckBox[] set = { s.isSavepsdText, s.isHDText, s.isLbsText, s.isCipherWay };
		// The unset four must read back unchecked, so a save that wrote true for every box fails
		// here.
		CheckBox[] unset = { s.isAutoLoginText, s.isVibratedText, s.isGridMenuText, s.isDigitalCertText };
		for (CheckBox c : set)
			c.performClick();
		assertTrue("保存密码 saves the user too", s.isSaveUserInfoText.isChecked());
		s.skinPick.setSelection(1);
		s.msgIntervalPick.setSelection(2);
		shadowOf((LocationManager) s.getSystemService(Context.LOCATION_SERVICE)).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		s.gpsIntervalPick.setSelection(3);
		// Lets the main looper handle the picker selections for 100 ms of real time before the
		// save reads them.
		host.run(100);
		login = saveSetting(s);
		assertEquals(color(R.drawable.login_body_bg_dark), background(login));

		newProcess();
		login = startToLogin();
		assertEquals(color(R.drawable.login_body_bg_dark), background(login));
		assertTrue("加密传输 is in force from the start", MClientFunction.isCipher);
		s = openSetting(login);
		for (CheckBox c : set)
			assertTrue(c.getText().toString(), c.isChecked());
		for (CheckBox c : unset)
			assertFalse(c.getText().toString(), c.isChecked());
		assertTrue(s.isSaveUserInfoText.isChecked());
		assertEquals(1, s.skinPick.getSelectedItemPosition());
		assertEquals(2, s.msgIntervalPick.getSelectedItemPosition());
		assertEquals(3, s.gpsIntervalPick.getSelectedItemPosition());
		// The address field was never touched and must still show the R.string.url default.
		assertEquals(host.app().getString(R.string.url), s.urlText.getText().toString());
	}

	@Test
	public void updateCheckOffersTheNewerVersionAndSavesItsApk() throws Exception {
		// Environment reports external storage as mounted for this test.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		ActivitySetting s = openSetting(startToLogin());
		s.updateView.performClick();
		AlertDialog d = waitForDialog();
		assertEquals("更新确认", shadowOf(d).getTitle().toString());
		d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

		// the installer the app then starts is no part of the app
		Intent install = host.nextExternal(WAIT);
		// The host queues only intents without a component, so this is the implicit installer
		// intent; null means none came within WAIT.
		assertNotNull(install);
		assertEquals("application/vnd.android.package-archive", install.getType());
		byte[] served;
		// Fetches the same APK straight from the server so that the saved file can be compared
		// byte for byte.
		try (InputStream in = new URL(host.app().getString(R.string.url) + "/beapp/apk").openStream()) {
			served = in.readAllBytes();
		}
		assertArrayEquals(served, Files.readAllBytes(new File(install.getData().getPath()).toPath()));
	}

	@Test
	public void certificateModeTurnsOffWithoutItsDeviceAndLoginGoesOnPlain() {
		// a previous run left certificate login on
		MServerSettingInfoDAO.getInstance().setInitInfo(host.app().getFilesDir(), null, null, null, null, null, null, null, "1",
				null, null, null);
		ActivityLogin login = startToLogin();
		ActivitySetting s = openSetting(login);
		// The stored certificate setting is on, yet the box shows unchecked.
		assertFalse(s.isDigitalCertText.isChecked());
		s.isDigitalCertText.performClick();
		chooseItem(0);
		// The PIN dialog's EditText is found by the view id 1000; any PIN will do, because the
		// certificate calls fail whatever it is.
		AlertDialog pin = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) pin.findViewById(1000)).setText("1234");
		pin.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// One host step lets the failed check show its dialog; the title's leading spaces are
		// matched as they stand.
		host.step();
		assertEquals("     验证失败", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
		assertFalse(s.isDigitalCertText.isChecked());

		// Back to the login screen, where a plain login with demo/123456 must still reach the
		// menu.
		s.findViewById(R.id.LeftButton).performClick();
		typeLogin(host.waitFor(ActivityLogin.class, WAIT), "demo", "123456");
		waitFor(ActivityMenu.class);
	}

	/**
	 * Both helpers read colors through ColorDrawable casts, so the skin backgrounds must be plain
	 * colors or these throw ClassCastException.
	 */
	private static int background(ActivityLogin login) {
		return ((ColorDrawable) login.findViewById(R.id.login_bg).getBackground()).getColor();
	}

	private int color(int drawable) {
		return ((ColorDrawable) host.app().getResources().getDrawable(drawable)).getColor();
	}
}
