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
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TableLayout;
import android.widget.TableRow;

import com.quasaren.mclient.host.Host;
import com.rentaza.mclient.common.MClientFunction;
import com.rentaza.mclient.dao.DAOAsyncListener;
import com.rentaza.mclient.dao.DAOReturnObject;
import com.rentaza.mclient.dao.MServerDAO;
import com.rentaza.mclient.dao.MServerSettingInfoDAO;

import java.lang.reflect.Field;
import java.util.Map;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class LoginJobsTest extends AppTestBase {

	@Test
	public void startWithAutoLoginOffShowsLoginAndOnLogsInAsTheLastUser() throws Exception {
		ActivityLogin login = startToLogin();
		assertEquals("", text(login, R.id.userId));
		enableAutoLogin(login);
		// auto-login before any user was saved: ActivityMClient's message, then the login screen
		restart();
		login = host.waitFor(ActivityLogin.class, WAIT);
		assertEquals("会员名不能为空!", ShadowToast.getTextOfLatestToast());
		typeLogin(login, "demo", "123456");
		assertNotNull(host.waitFor(ActivityMenu.class, WAIT));

		restart();
		ActivityMenu menu = null;
		for (long end = System.currentTimeMillis() + WAIT; menu == null && System.currentTimeMillis() < end;) {
			host.run(50);
			assertFalse(describeTop(), host.top() instanceof ActivityLogin);
			if (host.top() instanceof ActivityMenu) menu = (ActivityMenu) host.top();
		}
		assertNotNull(describeTop(), menu);
		host.run(300);
		assertTrue(Host.describe(menu), Host.describe(menu).contains("客户管理"));

		// back on the main menu logs out to a login screen that shows the last user
		menu.onKeyDown(KeyEvent.KEYCODE_BACK, null);
		((AlertDialog) host.waitForDialog(WAIT)).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		login = host.waitFor(ActivityLogin.class, WAIT);
		assertEquals("demo", text(login, R.id.userId));
		assertEquals("123456", text(login, R.id.password));
	}

	@Test
	public void loginRefusesEmptyPartyOrUserAndAWrongPassword() {
		ActivityLogin login = startToLogin();
		typeLogin(login, "", "123456");
		assertEquals("用户名不能为空!", ShadowToast.getTextOfLatestToast());
		((EditText) login.findViewById(R.id.partyId)).setText("");
		login.findViewById(R.id.loginButton).performClick();
		assertEquals("会员名不能为空!", ShadowToast.getTextOfLatestToast());

		typeLogin(login, "demo", "wrong");
		AlertDialog d = (AlertDialog) host.waitForDialog(WAIT);
		assertNotNull(describeTop(), d);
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
		code.setText("x" + server.lastCode());
		login.findViewById(R.id.loginButton).performClick();
		for (long end = System.currentTimeMillis() + WAIT; image.getDrawable() == shown && System.currentTimeMillis() < end;)
			host.run(50);
		assertTrue("a wrong code gets a new image: " + describeTop(), host.top() == login && image.getDrawable() != shown);
		code.setText(server.lastCode());
		login.findViewById(R.id.loginButton).performClick();
		assertNotNull(describeTop(), host.waitFor(ActivityMenu.class, WAIT));

		// auto-login as admin: the server asks for the code, the login screen shows it (getAuthCode)
		restart();
		login = host.waitFor(ActivityLogin.class, WAIT);
		code = waitForAuthCode(login);
		code.setText(server.lastCode());
		login.findViewById(R.id.loginButton).performClick();
		assertNotNull(describeTop(), host.waitFor(ActivityMenu.class, WAIT));
	}

	@Test
	public void modifyPasswordChecksItsFieldsRefusesAWrongOldPasswordAndChangesIt() throws Exception {
		ActivityLogin login = startToLogin();
		enableAutoLogin(login);
		typeLogin(login, "demo", "123456");
		ActivityMenu menu = host.waitFor(ActivityMenu.class, WAIT);
		shadowOf(menu).clickMenuItem(99);
		ActivityModifyPassword mp = host.waitFor(ActivityModifyPassword.class, WAIT);
		mp.opwdText.setText("123456");
		mp.pwdText.setText("abc");
		mp.cpwdText.setText("abd");
		mp.findViewById(R.id.RightButton).performClick();
		assertEquals("两次输入密码不一致，请重新输入!", ShadowToast.getTextOfLatestToast());

		mp.opwdText.setText("654321");
		mp.cpwdText.setText("abc");
		mp.findViewById(R.id.RightButton).performClick();
		AlertDialog d = (AlertDialog) host.waitForDialog(WAIT);
		assertEquals("原密码错误", shadowOf(d).getMessage().toString());
		d.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
		host.step();
		assertTrue(host.top() == mp && mp.pwdText.getText().length() == 0);

		mp.opwdText.setText("123456");
		mp.pwdText.setText("abc");
		mp.cpwdText.setText("abc");
		mp.findViewById(R.id.RightButton).performClick();
		for (long end = System.currentTimeMillis() + WAIT; host.top() != menu && System.currentTimeMillis() < end;)
			host.run(50);
		assertEquals("密码修改成功!", ShadowToast.getTextOfLatestToast());

		// the saved password is now the old one: auto-login shows the server's message, then the login screen
		restart();
		d = (AlertDialog) host.waitForDialog(WAIT);
		assertEquals("用户名或密码错误", shadowOf(d).getMessage().toString());
		d.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
		typeLogin(host.waitFor(ActivityLogin.class, WAIT), "demo", "abc");
		assertNotNull(describeTop(), host.waitFor(ActivityMenu.class, WAIT));
	}

	@Test
	public void expiredSessionOpensDialog105AndTheReloginGoesOn() {
		ActivityMenu menu = loginTo(ActivityMenu.class);
		server.expireSessions();
		clickRow(menu, "客户管理");
		AlertDialog d = (AlertDialog) host.waitForDialog(WAIT);
		assertNotNull(describeTop(), d);
		assertEquals("需要登录", shadowOf(d).getTitle().toString());
		((EditText) d.findViewById(R.id.userId)).setText("demo");
		((EditText) d.findViewById(R.id.password)).setText("123456");
		d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		host.step();
		Dialog progress = ShadowDialog.getLatestDialog();
		for (long end = System.currentTimeMillis() + WAIT; progress.isShowing() && System.currentTimeMillis() < end;)
			host.run(50);
		assertEquals("logged in again", 1, codeOfACall());

		clickRow(menu, "客户管理");
		ActivityMenu app = waitForOther(menu);
		assertTrue(Host.describe(app), Host.describe(app).contains("客户"));
	}

	@Test
	public void logoutAndExitUnwindFromASubMenu() {
		ActivityMenu main = loginTo(ActivityMenu.class);
		clickRow(main, "客户管理");
		shadowOf(waitForOther(main)).clickMenuItem(102);
		AlertDialog d = (AlertDialog) host.waitForDialog(WAIT);
		assertEquals("确定要注销吗？", shadowOf(d).getTitle().toString());
		d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ActivityLogin login = host.waitFor(ActivityLogin.class, WAIT);
		assertNotNull(describeTop(), login);
		assertEquals("the server ended the session", 4, codeOfACall());

		typeLogin(login, "demo", "123456");
		main = host.waitFor(ActivityMenu.class, WAIT);
		clickRow(main, "客户管理");
		shadowOf(waitForOther(main)).clickMenuItem(103);
		d = (AlertDialog) host.waitForDialog(WAIT);
		assertEquals("确定要退出吗？", shadowOf(d).getTitle().toString());
		d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		host.run(500);
		assertNull(describeTop(), host.top());
		assertEquals("exit logged out", 4, codeOfACall());
	}

	/** As in a new process, the settings are read again from their file. */
	static void newProcess() throws Exception {
		Field f = MServerSettingInfoDAO.class.getDeclaredField("instance");
		f.setAccessible(true);
		f.set(null, null);
		MClientFunction.isCipher = false;
	}

	/** The app started again, in a new process. */
	private void restart() throws Exception {
		newProcess();
		host = new Host();
		host.launch(ActivityMClient.class, null);
	}

	/** From the login screen: the settings' 自动登录 (which saves the user and password too), saved. */
	private void enableAutoLogin(ActivityLogin login) {
		login.findViewById(R.id.menuButton).performClick();
		ActivitySetting setting = host.waitFor(ActivitySetting.class, WAIT);
		setting.isAutoLoginText.performClick();
		assertTrue(setting.isSavepsdText.isChecked() && setting.isSaveUserInfoText.isChecked());
		setting.findViewById(R.id.RightButton).performClick();
		assertTrue(host.waitFor(ActivityLogin.class, WAIT) == login);
	}

	/** The code the server answers now to a call of the app's DAO (a password change that can't pass). */
	private int codeOfACall() {
		final int[] code = { -1 };
		MServerDAO.getInstance().modifyPasswordAsync("-", "-", new DAOAsyncListener() {
			public void onError(DAOReturnObject r) {
				code[0] = r.getReturnCode();
			}
		});
		for (long end = System.currentTimeMillis() + WAIT; code[0] < 0 && System.currentTimeMillis() < end;)
			host.run(50);
		return code[0];
	}

	private static String text(ActivityLogin login, int id) {
		return ((EditText) login.findViewById(id)).getText().toString();
	}

	/** The auth code row the login screen adds, once its image shows. */
	private EditText waitForAuthCode(ActivityLogin login) {
		TableLayout table = (TableLayout) login.findViewById(R.id.party_row).getParent();
		for (long end = System.currentTimeMillis() + WAIT; System.currentTimeMillis() < end;) {
			host.run(50);
			TableRow last = (TableRow) table.getChildAt(table.getChildCount() - 1);
			if (last.getChildCount() == 2 && ((ImageView) last.getChildAt(1)).getDrawable() != null)
				return (EditText) last.getChildAt(0);
		}
		throw new AssertionError("no auth code: " + describeTop());
	}

	private void clickRow(ActivityMenu menu, String label) {
		ListView list = findList(menu.getWindow().getDecorView());
		for (int i = 0; i < list.getCount(); i++)
			if (label.equals(((Map) list.getItemAtPosition(i)).get("itemTitle"))) {
				shadowOf(list).performItemClick(i);
				return;
			}
		throw new AssertionError("no row " + label + ": " + Host.describe(menu));
	}

	private static ListView findList(View v) {
		if (v instanceof ListView) return (ListView) v;
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			ListView f = findList(((ViewGroup) v).getChildAt(i));
			if (f != null) return f;
		}
		return null;
	}

	private ActivityMenu waitForOther(ActivityMenu menu) {
		for (long end = System.currentTimeMillis() + WAIT; System.currentTimeMillis() < end;) {
			host.run(50);
			if (host.top() instanceof ActivityMenu && host.top() != menu) return (ActivityMenu) host.top();
		}
		throw new AssertionError("no sub menu: " + describeTop());
	}
}
