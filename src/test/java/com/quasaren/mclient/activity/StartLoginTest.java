package com.quasaren.mclient.activity;

import static org.junit.Assert.assertTrue;

import com.quasaren.mclient.host.Host;

import org.junit.Test;

public class StartLoginTest extends AppTestBase {

	@Test
	public void startReachesLoginAndLoginOpensTheUsersApps() {
		ActivityMenu menu = loginTo(ActivityMenu.class);
		host.run(300);
		String shown = Host.describe(menu);
		assertTrue(shown, shown.contains("客户管理"));
	}
}
