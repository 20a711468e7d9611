/*
 * main runs this class's single test through JUnitCore on a daemon thread and prints any failure
 * traces. run starts the server in a temporary folder, launches ActivityMClient through Host, and
 * every 200 ms prints the screen description when it has changed.
 */
package com.quasaren.mclient.host;

import android.app.Activity;
import android.net.Uri;
import android.widget.EditText;

import com.quasaren.mclient.activity.ActivityLogin;
import com.quasaren.mclient.activity.ActivityMClient;
import com.quasaren.mclient.activity.R;
import com.quasaren.mserver.MServer;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Starts the app as a user would here: the MServer replacement on 127.0.0.1 (at the port of R.string.url), then ActivityMClient under
 * Robolectric (the device's stand-in). It follows the screens the app opens and prints each screen's
 * activity and visible texts. With -Dlogin.user and -Dlogin.password it types them into the login
 * screen and presses its login button. -Dlauncher.seconds sets how long it runs (default 8).
 */
@RunWith(RobolectricTestRunner.class)
public class MClientLauncher {

	public static void main(String[] args) throws Exception {
		if (System.getProperty("robolectric.usePreinstrumentedJars") == null) {
			System.setProperty("robolectric.usePreinstrumentedJars", "false");
		}
		final Result[] result = new Result[1];
		Thread t = new Thread(new Runnable() {
			public void run() {
				result[0] = JUnitCore.runClasses(MClientLauncher.class);
			}
		});
		t.setDaemon(true);
		t.start();
		t.join();
		for (Failure f : result[0].getFailures()) System.out.println(f.getTrace());
		Class.forName("org.robolectric.util.TempDirectory$1");
		if (!result[0].wasSuccessful()) throw new IllegalStateException("the run failed");
	}

	@Test
	public void run() throws Exception {
		File dir = Files.createTempDirectory("mserver").toFile();
		MServer server = MServer.start(Uri.parse(RuntimeEnvironment.getApplication().getString(R.string.url)).getPort(), dir);
		try {
			Host host = new Host();
			long seconds = Long.getLong("launcher.seconds", 8);
			String last = Host.describe(host.launch(ActivityMClient.class, null));
			System.out.println(last);
			boolean typed = false;
			long end = System.currentTimeMillis() + seconds * 1000;
			while (System.currentTimeMillis() < end) {
				host.run(200);
				Activity top = host.top();
				if (top == null) break;
				String now = Host.describe(top);
				if (!now.equals(last)) System.out.println(now);
				last = now;
				if (!typed && top instanceof ActivityLogin && System.getProperty("login.user") != null) {
					typed = true;
					((EditText) top.findViewById(R.id.partyId)).setText(System.getProperty("login.party", "demo"));
					((EditText) top.findViewById(R.id.userId)).setText(System.getProperty("login.user"));
					((EditText) top.findViewById(R.id.password)).setText(System.getProperty("login.password", ""));
					top.findViewById(R.id.loginButton).performClick();
				}
			}
		} finally {
			server.stop();
		}
	}
}
