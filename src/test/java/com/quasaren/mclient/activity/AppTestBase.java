package com.quasaren.mclient.activity;

import android.app.Activity;
import android.net.Uri;
import android.widget.EditText;

import com.quasaren.mclient.host.Host;
import com.quasaren.mserver.MServer;

import java.io.File;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

/** Each test: a fresh MServer replacement on the port that R.string.url names, and the app run by the host
 * (-Dmclient.log=true prints the app's log). */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
	protected static final long WAIT = 15000;
	protected MServer server;
	protected Host host;

	@Before
	public void startServer() throws Exception {
		File dir = Files.createTempDirectory("mserver").toFile();
		server = MServer.start(Uri.parse(RuntimeEnvironment.getApplication().getString(R.string.url)).getPort(), dir);
		host = new Host();
		if (Boolean.getBoolean("mclient.log")) ShadowLog.stream = System.out;
	}

	@After
	public void stopServer() {
		server.stop();
	}

	/** Starts the app at ActivityMClient and waits for the login screen. */
	protected ActivityLogin startToLogin() {
		host.launch(ActivityMClient.class, null);
		ActivityLogin login = host.waitFor(ActivityLogin.class, WAIT);
		if (login == null) throw new AssertionError("no login screen: " + describeTop());
		return login;
	}

	/** Types the user and password into the login screen and presses its login button. */
	protected void typeLogin(ActivityLogin login, String user, String password) {
		((EditText) login.findViewById(R.id.partyId)).setText("demo");
		((EditText) login.findViewById(R.id.userId)).setText(user);
		((EditText) login.findViewById(R.id.password)).setText(password);
		login.findViewById(R.id.loginButton).performClick();
	}

	/** From the start, logs in as demo and returns the menu screen. */
	protected <T extends Activity> T loginTo(Class<T> menu) {
		typeLogin(startToLogin(), "demo", "123456");
		T shown = host.waitFor(menu, WAIT);
		if (shown == null) throw new AssertionError("no " + menu.getSimpleName() + ": " + describeTop());
		return shown;
	}

	protected String describeTop() {
		return host.top() == null ? "no screen" : Host.describe(host.top());
	}
}
