/*
 * Checks the menus a logged-in user reaches: the main menu as a list or a grid, app and folder
 * menus built from server items, the shortcut bar with its 更多 popup, and push messages that open
 * their own screen and run an action. The helpers read menus through their adapters rather than
 * the drawn views. titles takes each item's map, and icon builds a row to read the resource id of
 * its drawable. Settings such as the grid menu or the message interval are set through
 * MServerSettingInfoDAO before the login they should affect.
 */
package com.quasaren.mclient.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.quasaren.mclient.host.Host;
import com.rentaza.mclient.dao.MServerSettingInfoDAO;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.Test;

/** Jobs 9, 10, 11 and 28: main menu, app and sub menus, shortcut bar, push messages. */
public class MenuJobsTest extends AppTestBase {

	/** Start and login (from ActivityMClient, the menu shows the user's apps), then job 9: the list menu, the grid menu
	 * when the setting is on, icons by name, menus kept until ldt changes. */
	@Test
	public void mainMenuListOrGridWithIconsAndMenusCachedByLdt() throws Exception {
		ActivityMenu menu = loginTo(ActivityMenu.class);
		assertEquals(Arrays.asList("客户管理", "移动办公"), titles(rows(menu)));
		assertEquals(R.drawable.menu_3, icon(rows(menu), 0));
		assertEquals(R.drawable.menu_12, icon(rows(menu), 1));
		Activity app = tap(menu, "客户管理", ActivityMenu.class);
		assertTrue(titles(rows(app)).contains("客户列表(高级)"));
		// LeftButton goes back from the app menu to the main menu, which is reused below.
		app.findViewById(R.id.LeftButton).performClick();
		host.step();

		// the server's configuration changes: a new ldt
		serveData("客户列表(高级)", "高级客户列表");
		// until the next login the menu comes from the cache
		app = tap(menu, "客户管理", ActivityMenu.class);
		// The server now serves the new title, yet the app menu still shows the old one, because
		// the cached menu is kept until a login brings the new ldt.
		assertTrue(titles(rows(app)).contains("客户列表(高级)"));

		// the grid menu, after a login that brings the new ldt
		MServerSettingInfoDAO.getInstance().setInitInfo(host.app().getFilesDir(), null, null, null, null, null, null, "1",
				null, null, null, null);
		ActivityGridMenu grid = loginTo(ActivityGridMenu.class);
		assertEquals(Arrays.asList("客户管理", "移动办公"), titles(rows(grid)));
		assertEquals(R.drawable.menu_12, icon(rows(grid), 1));
		clickRow(rows(grid), "客户管理");
		Activity gridApp = waitNew(ActivityGridMenu.class, grid);
		// This login brought the new ldt, so the grid shows the renamed item.
		assertTrue(titles(rows(gridApp)).contains("高级客户列表"));
		clickRow(rows(gridApp), "更多功能");
		Activity gridSub = waitNew(ActivityGridMenu.class, gridApp);
		assertEquals("更多功能", ((TextView) gridSub.findViewById(R.id.TitleText)).getText().toString());
		assertTrue(titles(rows(gridSub)).contains("客户等级汇总"));
		// 首页 from a nested grid unwinds to the main grid, which stays
		shadowOf(gridSub).clickMenuItem(101);
		assertTrue(grid == host.waitFor(ActivityGridMenu.class, WAIT) && host.top() == grid && !grid.isFinishing());
	}

	/** Job 10: an app opens its menu (getMenuOfApp), a folder its sub menu (getSubMenu); items run their action. */
	@Test
	public void appAndSubMenuShowServerItemsAndRunTheirActions() {
		ActivityMenu menu = loginTo(ActivityMenu.class);
		Activity app = tap(menu, "客户管理", ActivityMenu.class);
		// the "---" entry is no row; the showc item shows its list size
		assertEquals(Arrays.asList("客户列表", "客户列表(高级)", "客户多选", "客户查询", "更多功能", "新增客户", "新增客户(验证码)"),
				titles(rows(app)));
		// 25 is the size of the customer list, which arrives after the menu is drawn.
		waitForText(app, "25");
		Activity sub = tap(app, "更多功能", ActivityMenu.class);
		assertEquals(Arrays.asList("我的客户", "区域树", "客户明细报表", "客户等级汇总", "客户(多区域)", "使用帮助"), titles(rows(sub)));
		clickRow(sub, "客户等级汇总");
		ActivityReport report = waitFor(ActivityReport.class);
		assertEquals("customerSum", report.getIntent().getStringExtra("reportDefId"));
	}

	/** Job 11: the bar under menus and lists runs its items; "更多" lists them all. */
	@Test
	public void shortcutBarRunsItsItemsAndMoreListsTheRest() {
		ActivityMenu menu = loginTo(ActivityMenu.class);
		// View 100002 is the shortcut bar under a menu; the same id is found again on the list
		// screen.
		AdapterView<?> bar = (AdapterView<?>) menu.findViewById(100002);
		assertEquals(Arrays.asList("客户", "新增", "组织", "更多"), titles(bar));
		clickRow(bar, "客户");
		ActivityList list = waitFor(ActivityList.class);
		waitForText(list, "华东科技");
		bar = (AdapterView<?>) list.findViewById(100002);
		// The last cell has no item map, which titles reports as 更多; clicking it opens the full
		// list in a popup.
		clickRow(bar, "更多");
		PopupWindow more = shadowOf(host.app()).getLatestPopupWindow();
		assertTrue(more.isShowing());
		AdapterView<?> all = (AdapterView<?>) more.getContentView().findViewById(R.id.shortcutBar);
		assertEquals(Arrays.asList("客户", "新增", "组织", "报表", "帮助"), titles(all));
		clickRow(all, "帮助");
		ActivityHtml html = waitFor(ActivityHtml.class);
		assertTrue(html.getIntent().getStringExtra("url").endsWith("/beapp/help"));
		// Choosing an item from the popup also closes it.
		assertFalse(more.isShowing());
	}

	/** Job 28: with a message interval set, ServicePopMessage brings the server's messages; 查看 runs the action. */
	@Test
	public void pushMessageReachesItsScreenAndRunsItsAction() throws Exception {
		// This is set before login, so the session that starts brings the messages.
		MServerSettingInfoDAO.getInstance().setInitInfo(host.app().getFilesDir(), null, null, null, null, null, null, null,
				null, null, "1", null);
		typeLogin(startToLogin(), "demo", "123456"); // the messages may come before the menu is seen
		ActivityReceivePushMessage push = waitFor(ActivityReceivePushMessage.class);
		// each message comes on its own screen, from its own file; the user takes the one about new customers
		if (!saved(push).contains("您有新的客户待审核")) {
			assertTrue(saved(push), saved(push).contains("客户 华东科技 已更新"));
			push.findViewById(R.id.push_cancle).performClick();
			host.step();
			push = (ActivityReceivePushMessage) host.top();
		}
		// The saved text must hold forward_list, the action that push_sure then runs to open a
		// list.
		assertTrue(saved(push), saved(push).contains("您有新的客户待审核") && saved(push).contains("forward_list"));
		push.findViewById(R.id.push_sure).performClick();
		ActivityList list = waitFor(ActivityList.class);
		waitForText(list, "华东科技");
		// the message's filter: only new customers
		assertFalse(Host.describe(list), texts(list).contains("已审核"));
	}

	/** Job 28 when the user is not logged in as a member: the message's screen logs in first (auto-login), then the action runs. */
	@Test
	public void pushForAGuestLogsInFirstThenRunsItsAction() {
		// Besides the message interval, the first three settings are also set for this guest run.
		MServerSettingInfoDAO.getInstance().setInitInfo(host.app().getFilesDir(), "1", "1", "1", null, null, null, null,
				null, null, "1", null);
		typeLogin(startToLogin(), "guest", "guest");
		ActivityReceivePushMessage push = waitFor(ActivityReceivePushMessage.class);
		push.findViewById(R.id.push_sure).performClick();
		ActivityList list = waitFor(ActivityList.class);
		waitForText(list, "华东科技");
		// back from the list: the menu that ran the action stays
		list.findViewById(R.id.LeftButton).performClick();
		host.run(300);
		assertTrue(describeTop(), host.top() instanceof ActivityMenu);
	}

	// ---------- helpers ----------

	private static String saved(ActivityReceivePushMessage push) throws Exception {
		// Reads, as UTF-8 text, the message file the screen was started with.
		return new String(Files.readAllBytes(new File(push.getIntent().getStringExtra("fileName")).toPath()), "UTF-8");
	}

	private static AdapterView<?> rows(Activity a) {
		// View 10001 is the item view of both the list menu and the grid menu.
		return (AdapterView<?>) a.findViewById(10001);
	}

	/** The labels a menu, grid or shortcut bar shows, in order ("更多" for the more cell). */
	private static List<String> titles(AdapterView<?> v) {
		List<String> out = new ArrayList<String>();
		for (int i = 0; i < v.getAdapter().getCount(); i++) {
			Map<?, ?> item = (Map<?, ?>) v.getAdapter().getItem(i);
			// The bar's more cell has no item map, hence the null check.
			out.add(item == null ? "更多" : String.valueOf(item.containsKey("itemTitle") ? item.get("itemTitle") : item.get("label")));
		}
		return out;
	}

	private static int icon(AdapterView<?> v, int position) {
		View row = v.getAdapter().getView(position, null, (ViewGroup) v);
		// Builds a fresh row view and asks Robolectric which resource the drawable was made from,
		// so the check does not depend on drawing.
		return shadowOf(((ImageView) row.findViewById(R.id.MenuImage)).getDrawable()).getCreatedFromResId();
	}
}
