/*
 * Runs the app's login paths against the fake server. It covers the login screen's field checks,
 * auto-login after a restart in a new process, the image code some users must type, the password
 * change, and the relogin dialog that an ended session opens. Each test starts from the login
 * screen and reads its results from toasts, dialogs and the screen on top of the host. codeOfACall
 * probes the server directly through the app's DAO to tell whether the current session is live.
 */
package com.quasaren.mclient.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.view.KeyEvent;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TableLayout;
import android.widget.TableRow;

import com.quasaren.mclient.host.Host;
import com.rentaza.mclient.dao.DAOAsyncListener;
import com.rentaza.mclient.dao.DAOReturnObject;
import com.rentaza.mclient.dao.MServerDAO;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class LoginJobsTest extends AppTestBase {

	@Test
	public void startWithAutoLoginOffShowsLoginAndOnLogsInAsTheLastUser() throws Exception {
		ActivityLogin login = startToLogin();
		// With auto-login off and no saved user, the user field starts empty.
		assertEquals("", text(login, R.id.userId));
		enableAutoLogin(login);
		// auto-login before any user was saved: ActivityMClient's message, then the login screen
		restart();
		login = host.waitFor(ActivityLogin.class, WAIT);
		assertEquals("会员名不能为空!", ShadowToast.getTextOfLatestToast());
		typeLogin(login, "demo", "123456");
		waitFor(ActivityMenu.class);

		restart();
		ActivityMenu menu = null;
		// Polls every 50 ms until the menu is on top. The login screen must never appear in
		// between, since auto-login now has a saved user.
		for (long end = System.currentTimeMillis() + WAIT; menu == null && System.currentTimeMillis() < end;) {
			host.run(50);
			assertFalse(describeTop(), host.top() instanceof ActivityLogin);
			if (host.top() instanceof ActivityMenu) menu = (ActivityMenu) host.top();
		}
		assertNotNull(describeTop(), menu);
		// Gives the menu time to fill from the server before its text is checked.
		host.run(300);
		assertTrue(Host.describe(menu), Host.describe(menu).contains("客户管理"));

		// back on the main menu logs out to a login screen that shows the last user
		menu.onKeyDown(KeyEvent.KEYCODE_BACK, null);
		waitForDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		login = host.waitFor(ActivityLogin.class, WAIT);
		assertEquals("demo", text(login, R.id.userId));
		assertEquals("123456", text(login, R.id.password));
	}

	@Test
	public void loginRefusesEmptyPartyOrUserAndAWrongPassword() {
		ActivityLogin login = startToLogin();
		// An empty user is checked first. Clearing the party field then shows that field's own
		// message, so each check is reached on its own.
		typeLogin(login, "", "123456");
		assertEquals("用户名不能为空!", ShadowToast.getTextOfLatestToast());
		((EditText) login.findViewById(R.id.partyId)).setText("");
		login.findViewById(R.id.loginButton).performClick();
		assertEquals("会员名不能为空!", ShadowToast.getTextOfLatestToast());

		typeLogin(login, "demo", "wrong");
		AlertDialog d = waitForDialog();
		// A wrong password reaches the server, whose message comes back in a dialog while the
		// login screen stays on top.
		assertEquals("用户名或密码错误", shadowOf(d).getMessage().toString());
		assertTrue(host.top() instanceof ActivityLogin);
	}

	@Test
	public void authCodeIsAskedShownAndCheckedAtLoginAndAtAutoLogin() throws Exception {
		ActivityLogin login = startToLogin();
		enableAutoLogin(login);
		typeLogin(login, "admin", "admin");
		EditText code = waitForAuthCode(login);
		ImageView image = (ImageView) ((TableRow) code.getParent()).getChildAt(1);
		Drawable shown = image.getDrawable();
		// Prefixing x makes the code wrong. The test then waits until the image's drawable is
		// replaced, with the login screen still on top.
		code.setText("x" + server.lastCode());
		login.findViewById(R.id.loginButton).performClick();
		runUntil(() -> image.getDrawable() != shown);
		assertTrue("a wrong code gets a new image: " + describeTop(), host.top() == login && image.getDrawable() != shown);
		code.setText(server.lastCode());
		login.findViewById(R.id.loginButton).performClick();
		ActivityMenu menu = waitFor(ActivityMenu.class);

		// the session ends: admin's login in dialog 105 asks the code too, then the menu goes on
		server.expireSessions();
		clickRow(menu, "客户管理");
		AlertDialog d = waitForDialog();
		((EditText) d.findViewById(R.id.userId)).setText("admin");
		((EditText) d.findViewById(R.id.password)).setText("admin");
		d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Confirming the relogin as admin brings a second dialog that asks for the code; the test
		// waits for its image before typing.
		waitUntil("the code dialog", () -> describeTop().contains("请输入验证码"));
		AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
		waitUntil("the code image", () -> find(ask.getWindow().getDecorView(), ImageView.class).getDrawable() != null);
		find(ask.getWindow().getDecorView(), EditText.class).setText(server.lastCode());
		ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		host.step();
		// codeOfACall returning 1 shows the session is live again.
		assertEquals("logged in again", 1, codeOfACall());
		tap(menu, "客户管理", ActivityMenu.class);

		// auto-login as admin: the server asks for the code, the login screen shows it (getAuthCode)
		restart();
		login = host.waitFor(ActivityLogin.class, WAIT);
		code = waitForAuthCode(login);
		code.setText(server.lastCode());
		login.findViewById(R.id.loginButton).performClick();
		waitFor(ActivityMenu.class);
	}

	@Test
	public void modifyPasswordChecksItsFieldsRefusesAWrongOldPasswordAndChangesIt() throws Exception {
		ActivityLogin login = startToLogin();
		// Auto-login is on, so the changed password is saved for the restart at the end.
		enableAutoLogin(login);
		typeLogin(login, "demo", "123456");
		ActivityMenu menu = host.waitFor(ActivityMenu.class, WAIT);
		shadowOf(menu).clickMenuItem(99);
		ActivityModifyPassword mp = host.waitFor(ActivityModifyPassword.class, WAIT);
		mp.opwdText.setText("123456");
		mp.pwdText.setText("abc");
		mp.cpwdText.setText("abd");
		mp.findViewById(R.id.RightButton).performClick();
		// The two new passwords differ, so the screen answers with a toast rather than a server
		// dialog.
		assertEquals("两次输入密码不一致，请重新输入!", ShadowToast.getTextOfLatestToast());

		mp.opwdText.setText("654321");
		mp.cpwdText.setText("abc");
		mp.findViewById(R.id.RightButton).performClick();
		AlertDialog d = waitForDialog();
		assertEquals("原密码错误", shadowOf(d).getMessage().toString());
		d.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
		host.step();
		// After the server refuses the old password, the screen stays on top and its new password
		// field is cleared.
		assertTrue(host.top() == mp && mp.pwdText.getText().length() == 0);

		mp.opwdText.setText("123456");
		mp.pwdText.setText("abc");
		mp.cpwdText.setText("abc");
		mp.findViewById(R.id.RightButton).performClick();
		runUntil(() -> host.top() == menu);
		assertEquals("密码修改成功!", ShadowToast.getTextOfLatestToast());

		// the saved password is now the old one: auto-login shows the server's message, then the login screen
		restart();
		d = waitForDialog();
		assertEquals("用户名或密码错误", shadowOf(d).getMessage().toString());
		d.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
		typeLogin(host.waitFor(ActivityLogin.class, WAIT), "demo", "abc");
		waitFor(ActivityMenu.class);
	}

	@Test
	public void expiredSessionOpensDialog105AndTheReloginGoesOn() {
		ActivityMenu menu = loginTo(ActivityMenu.class);
		server.expireSessions();
		clickRow(menu, "客户管理");
		relogin();
		// The latest dialog after relogin is the progress one; once it closes, the relogin has
		// finished.
		Dialog progress = ShadowDialog.getLatestDialog();
		runUntil(() -> !progress.isShowing());
		assertEquals("logged in again", 1, codeOfACall());

		ActivityMenu app = tap(menu, "客户管理", ActivityMenu.class);
		assertTrue(Host.describe(app), Host.describe(app).contains("客户"));
	}

	@Test
	public void logoutAndExitUnwindFromASubMenu() {
		ActivityMenu main = loginTo(ActivityMenu.class);
		shadowOf(tap(main, "客户管理", ActivityMenu.class)).clickMenuItem(102);
		AlertDialog d = waitForDialog();
		assertEquals("确定要注销吗？", shadowOf(d).getTitle().toString());
		d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ActivityLogin login = waitFor(ActivityLogin.class);
		// Logging out ends the session on the server, so a later call gets code 4.
		assertEquals("the server ended the session", 4, codeOfACall());

		typeLogin(login, "demo", "123456");
		main = host.waitFor(ActivityMenu.class, WAIT);
		shadowOf(tap(main, "客户管理", ActivityMenu.class)).clickMenuItem(103);
		d = waitForDialog();
		assertEquals("确定要退出吗？", shadowOf(d).getTitle().toString());
		d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		host.run(500);
		// 退出 finishes every screen, so the host has nothing left on top.
		assertNull(describeTop(), host.top());
		assertEquals("exit logged out", 4, codeOfACall());
	}

	/** The app started again, in a new process. */
	private void restart() throws Exception {
		newProcess();
		host.launch(ActivityMClient.class, null);
	}

	/** From the login screen: the settings' 自动登录 (which saves the user and password too), saved. */
	private void enableAutoLogin(ActivityLogin login) {
		ActivitySetting setting = openSetting(login);
		setting.isAutoLoginText.performClick();
		assertTrue(setting.isSavepsdText.isChecked() && setting.isSaveUserInfoText.isChecked());
		assertTrue(saveSetting(setting) == login);
	}

	/** The code the server answers now to a call of the app's DAO (a password change that can't pass). */
	private int codeOfACall() {
		// The array lets the anonymous listener write the code. The value -1 marks that no answer
		// has come yet, since the codes the tests expect are 1 and 4.
		final int[] code = { -1 };
		// A password change with old password - can't pass, so only onError is overridden. The
		// code it carries tells a live session (1) from an ended one (4).
		MServerDAO.getInstance().modifyPasswordAsync("-", "-", new DAOAsyncListener() {
			public void onError(DAOReturnObject r) {
				code[0] = r.getReturnCode();
			}
		});
		runUntil(() -> code[0] >= 0);
		return code[0];
	}

	private static String text(ActivityLogin login, int id) {
		return ((EditText) login.findViewById(id)).getText().toString();
	}

	/** The auth code row the login screen adds, once its image shows. */
	private EditText waitForAuthCode(ActivityLogin login) {
		// The code row is added as the last row of the table that holds the party row.
		TableLayout table = (TableLayout) login.findViewById(R.id.party_row).getParent();
		for (long end = System.currentTimeMillis() + WAIT; System.currentTimeMillis() < end;) {
			host.run(50);
			TableRow last = (TableRow) table.getChildAt(table.getChildCount() - 1);
			// The row counts only once it holds both the code field and its image, so typing never
			// starts before the code is shown.
			if (last.getChildCount() == 2 && ((ImageView) last.getChildAt(1)).getDrawable() != null)
				return (EditText) last.getChildAt(0);
		}
		// If no code row appears within WAIT ms, the test fails and describes the screen on top.
		throw new AssertionError("no auth code: " + describeTop());
	}
}
