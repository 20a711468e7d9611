package com.quasaren.mclient.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;

import com.quasaren.mclient.host.Host;
import com.quasaren.mserver.MServer;
import com.rentaza.mclient.model.QueryField;

import java.nio.file.Files;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

/** Jobs 22-24: tree and tree lookup, report with and without a query form, html page. */
public class TreeReportJobsTest extends AppTestBase {

	/** Taps the menu row labelled label and waits for the screen of class next. */
	private <T extends Activity> T tapMenu(ActivityMenu menu, String label, Class<T> next) {
		ListView lv = (ListView) menu.findViewById(10001);
		for (int i = 0; i < lv.getAdapter().getCount(); i++)
			if (label.equals(((Map) lv.getAdapter().getItem(i)).get("itemTitle"))) {
				lv.performItemClick(null, i, i);
				return waitNew(menu, next);
			}
		throw new AssertionError("no menu item " + label + ": " + Host.describe(menu));
	}

	/** Runs the host until a screen of class next other than from shows. */
	private <T extends Activity> T waitNew(Activity from, Class<T> next) {
		long end = System.currentTimeMillis() + WAIT;
		while (host.top() == from || !next.isInstance(host.top())) {
			if (System.currentTimeMillis() > end) throw new AssertionError("no " + next.getSimpleName() + ": " + describeTop());
			host.run(20);
		}
		host.run(100);
		return next.cast(host.top());
	}

	/** Runs the host until done holds; fails after WAIT. */
	private void until(String what, BooleanSupplier done) {
		long end = System.currentTimeMillis() + WAIT;
		while (!done.getAsBoolean()) {
			if (System.currentTimeMillis() > end) throw new AssertionError("no " + what + ": " + describeTop());
			host.run(20);
		}
	}

	private static boolean dialogShown() {
		return ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing();
	}

	/** Taps the tree row labelled label and waits for the rows to change, a dialog or another screen. */
	private void tapNode(ActivityTree tree, String label) {
		ListView lv = (ListView) tree.findViewById(R.id.treeNodes);
		String before = nodes(tree);
		for (int i = 0; i < lv.getAdapter().getCount(); i++)
			if (label.equals(((Map) lv.getAdapter().getItem(i)).get("lbl"))) {
				lv.performItemClick(null, i, i);
				until("reply to " + label, () -> host.top() != tree || !nodes(tree).equals(before)
						|| dialogShown() && !(ShadowDialog.getLatestDialog() instanceof ProgressDialog));
				return;
			}
		throw new AssertionError("no node " + label + ": " + Host.describe(tree));
	}

	private static String nodes(ActivityTree tree) {
		ListView lv = (ListView) tree.findViewById(R.id.treeNodes);
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < lv.getAdapter().getCount(); i++)
			sb.append(((Map) lv.getAdapter().getItem(i)).get("lbl")).append(',');
		return sb.toString();
	}

	private ActivityMenu subMenu(String app) {
		return tapMenu(loginTo(ActivityMenu.class), app, ActivityMenu.class);
	}

	/** The report's page, once it came. */
	private String reportHtml(ActivityReport report) {
		WebView web = (WebView) report.findViewById(R.id.webview);
		until("report", () -> shadowOf(web).getLastLoadDataWithBaseURL() != null);
		return shadowOf(web).getLastLoadDataWithBaseURL().data;
	}

	private static WebView findWebView(View v) {
		if (v instanceof WebView) return (WebView) v;
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				WebView w = findWebView(((ViewGroup) v).getChildAt(i));
				if (w != null) return w;
			}
		return null;
	}

	@Test
	public void menuTreeOpensExpandsCollapsesItsLeafOpensTheListAndHomeUnwindsThroughIt() {
		ActivityMenu office = subMenu("移动办公");
		ActivityTree tree = tapMenu(office, "组织机构", ActivityTree.class);
		assertEquals("华东区,华北区,", nodes(tree));
		tapNode(tree, "华北区");
		assertEquals("华东区,华北区,北京,天津,", nodes(tree));
		// an opened node collapses, and opens again from what it already fetched
		tapNode(tree, "华北区");
		assertEquals("华东区,华北区,", nodes(tree));
		tapNode(tree, "华北区");
		assertEquals("华东区,华北区,北京,天津,", nodes(tree));
		tapNode(tree, "天津");
		ActivityList list = waitNew(tree, ActivityList.class);
		String shown = Host.describe(list);
		assertTrue(shown, shown.contains("津门物流") && shown.contains("河西农业"));
		assertFalse(shown, shown.contains("华东科技"));
		// 首页 on the list: result 105 goes up through the tree and the sub menu to the main menu
		list.onOptionsItemSelected(new RoboMenuItem(101));
		host.run(300);
		assertTrue(tree.isFinishing() && office.isFinishing());
		assertTrue(describeTop(), host.top() instanceof ActivityMenu && Host.describe(host.top()).contains("移动办公"));
	}

	@Test
	public void nodeOpenedAfterTheSessionEndedAsksForLoginAndThenExpands() throws Exception {
		ActivityTree tree = tapMenu(subMenu("移动办公"), "组织机构", ActivityTree.class);
		// a server restart ends every session: getNode answers code 4
		int port = server.port();
		server.stop();
		server = MServer.start(port, Files.createTempDirectory("mserver").toFile());
		tapNode(tree, "华东区");
		AlertDialog login = (AlertDialog) host.waitForDialog(WAIT);
		assertEquals("需要登录", shadowOf(login).getTitle());
		((EditText) login.findViewById(R.id.userId)).setText("demo");
		((EditText) login.findViewById(R.id.password)).setText("123456");
		login.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		until("login", () -> !dialogShown());
		assertEquals("华东区,华北区,", nodes(tree));
		tapNode(tree, "华东区");
		assertEquals("华东区,上海,南京,杭州,华北区,", nodes(tree));
	}

	@Test
	public void reportQueryTakesATreeLookupAndShowsOnlyTheRowsItsFilterKeeps() {
		ActivityMenu more = tapMenu(subMenu("客户管理"), "更多功能", ActivityMenu.class);
		ActivityQueryForm query = tapMenu(more, "客户明细报表", ActivityQueryForm.class);
		View region = query.findViewById(1); // the first query field: 区域, a tree lookup
		((ViewGroup) region.getParent()).getChildAt(1).performClick();
		ActivityTreeLookup lookup = host.waitFor(ActivityTreeLookup.class, WAIT);
		assertNotNull(describeTop(), lookup);
		tapNode(lookup, "华东区");
		tapNode(lookup, "南京");
		assertNotNull(describeTop(), host.waitFor(ActivityQueryForm.class, WAIT));
		assertEquals("R02", ((QueryField) region.getTag()).getFieldValue());
		assertTrue(Host.describe(query), Host.texts(region).contains("南京"));
		query.findViewById(R.id.RightButton).performClick();
		ActivityReport report = waitNew(query, ActivityReport.class);
		String html = reportHtml(report);
		assertTrue(html, html.contains("江南贸易") && html.contains("金陵制药"));
		assertFalse(html, html.contains("华东科技"));
		assertTrue(Host.describe(report), Host.texts(report.getWindow().getDecorView()).contains("客户明细报表"));
	}

	@Test
	public void reportWithoutQueryFormOpensDirectlyAgainFromTheCachedConfig() {
		ActivityMenu more = tapMenu(subMenu("客户管理"), "更多功能", ActivityMenu.class);
		for (int i = 0; i < 2; i++) {
			ActivityReport report = tapMenu(more, "客户等级汇总", ActivityReport.class);
			String html = reportHtml(report);
			assertTrue(html, html.contains("<td>重要</td><td>9</td>") && html.contains("合计</td><td>25<"));
			report.onBackPressed();
			host.run(100);
		}
	}

	@Test
	public void htmlActionOpensItsPage() {
		ActivityHtml page = tapMenu(subMenu("移动办公"), "通知公告", ActivityHtml.class);
		WebView web = findWebView(page.getWindow().getDecorView());
		assertEquals("http://127.0.0.1:" + server.port() + "/beapp/help", shadowOf(web).getLastLoadedUrl());
	}
}
