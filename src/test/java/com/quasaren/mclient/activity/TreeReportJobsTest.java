/*
 * Drives the tree, tree lookup, report and html screens from the demo menus and checks what each
 * one shows. tapNode and nodes read tree rows as adapter Maps keyed by "lbl", so tree state is
 * compared as one comma-joined string. reportHtml waits for the HTML a report loads into its
 * WebView. Every tap is followed by a wait on the host, since server replies come on other
 * threads.
 */
package com.quasaren.mclient.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ProgressDialog;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;

import com.quasaren.mclient.host.Host;
import com.rentaza.mclient.model.QueryField;

import java.util.Map;

import org.junit.Test;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

/** Jobs 22-24: tree and tree lookup, report with and without a query form, html page. */
public class TreeReportJobsTest extends AppTestBase {

	/**
	 * getLatestDialog can still return a dialog that was dismissed, hence the isShowing check.
	 */
	private static boolean dialogShown() {
		return ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing();
	}

	/** Taps the tree row labelled label and waits for the rows to change, a dialog or another screen. */
	private void tapNode(ActivityTree tree, String label) {
		ListView lv = (ListView) tree.findViewById(R.id.treeNodes);
		// The snapshot taken before the click lets the wait see an expand or a collapse; a
		// ProgressDialog does not count as a reply, because it only shows that the request is
		// running.
		String before = nodes(tree);
		for (int i = 0; i < lv.getAdapter().getCount(); i++)
			if (label.equals(((Map) lv.getAdapter().getItem(i)).get("lbl"))) {
				// Clicks with a null view; the position and the id are both the row index.
				lv.performItemClick(null, i, i);
				waitUntil("reply to " + label, () -> host.top() != tree || !nodes(tree).equals(before)
						|| dialogShown() && !(ShadowDialog.getLatestDialog() instanceof ProgressDialog));
				return;
			}
		throw new AssertionError("no node " + label + ": " + Host.describe(tree));
	}

	/**
	 * Labels in adapter order, each followed by a comma; the two top-level rows give "华东区,华北区,".
	 */
	private static String nodes(ActivityTree tree) {
		ListView lv = (ListView) tree.findViewById(R.id.treeNodes);
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < lv.getAdapter().getCount(); i++)
			sb.append(((Map) lv.getAdapter().getItem(i)).get("lbl")).append(',');
		return sb.toString();
	}

	/** The report's page, once it came. */
	private String reportHtml(ActivityReport report) {
		WebView web = (WebView) report.findViewById(R.id.webview);
		// Only loadDataWithBaseURL counts, because the report's HTML is passed as data; the data
		// of the last such call is returned.
		waitUntil("report", () -> shadowOf(web).getLastLoadDataWithBaseURL() != null);
		return shadowOf(web).getLastLoadDataWithBaseURL().data;
	}

	@Test
	public void menuTreeOpensExpandsCollapsesItsLeafOpensTheListAndHomeUnwindsThroughIt() {
		ActivityMenu office = openApp("移动办公");
		ActivityTree tree = tap(office, "组织机构", ActivityTree.class);
		assertEquals("华东区,华北区,", nodes(tree));
		tapNode(tree, "华北区");
		// Children are listed right after their parent, before the next sibling.
		assertEquals("华东区,华北区,北京,天津,", nodes(tree));
		// an opened node collapses, and opens again from what it already fetched
		tapNode(tree, "华北区");
		assertEquals("华东区,华北区,", nodes(tree));
		tapNode(tree, "华北区");
		assertEquals("华东区,华北区,北京,天津,", nodes(tree));
		tapNode(tree, "天津");
		// A leaf opens a list of that node's rows instead of expanding.
		ActivityList list = waitNew(ActivityList.class, tree);
		String shown = Host.describe(list);
		assertTrue(shown, shown.contains("津门物流") && shown.contains("河西农业"));
		assertFalse(shown, shown.contains("华东科技"));
		// 首页 on the list: result 105 goes up through the tree and the sub menu to the main menu
		list.onOptionsItemSelected(new RoboMenuItem(101));
		// 300 ms lets the host unwind. Each pass removes one finishing activity, hands its result
		// to the activity beneath and resumes that activity.
		host.run(300);
		assertTrue(tree.isFinishing() && office.isFinishing());
		assertTrue(describeTop(), host.top() instanceof ActivityMenu && Host.describe(host.top()).contains("移动办公"));
	}

	@Test
	public void nodeOpenedAfterTheSessionEndedAsksForLoginAndThenExpands() throws Exception {
		ActivityTree tree = tap(openApp("移动办公"), "组织机构", ActivityTree.class);
		// a server restart ends every session: getNode answers code 4
		restartServer(null);
		tapNode(tree, "华东区");
		relogin();
		waitUntil("login", () -> !dialogShown());
		// The tap that met the ended session did not expand 华东区; only the tap after relogin does.
		assertEquals("华东区,华北区,", nodes(tree));
		tapNode(tree, "华东区");
		assertEquals("华东区,上海,南京,杭州,华北区,", nodes(tree));
	}

	@Test
	public void reportQueryTakesATreeLookupAndShowsOnlyTheRowsItsFilterKeeps() {
		ActivityMenu more = tap(openApp("客户管理"), "更多功能", ActivityMenu.class);
		ActivityQueryForm query = tap(more, "客户明细报表", ActivityQueryForm.class);
		View region = query.findViewById(1); // the first query field: 区域, a tree lookup
		selector(query, 1).performClick();
		ActivityTreeLookup lookup = waitFor(ActivityTreeLookup.class);
		tapNode(lookup, "华东区");
		// Tapping a leaf in the lookup returns to the query form with that node chosen.
		tapNode(lookup, "南京");
		waitFor(ActivityQueryForm.class);
		// The field's QueryField tag holds the node's code R02, while the view shows its label 南京.
		assertEquals("R02", ((QueryField) region.getTag()).getFieldValue());
		assertTrue(Host.describe(query), Host.texts(region).contains("南京"));
		query.findViewById(R.id.RightButton).performClick();
		ActivityReport report = waitNew(ActivityReport.class, query);
		String html = reportHtml(report);
		assertTrue(html, html.contains("江南贸易") && html.contains("金陵制药"));
		assertFalse(html, html.contains("华东科技"));
		assertTrue(Host.describe(report), texts(report).contains("客户明细报表"));
	}

	@Test
	public void reportWithoutQueryFormOpensDirectlyAgainFromTheCachedConfig() {
		ActivityMenu more = tap(openApp("客户管理"), "更多功能", ActivityMenu.class);
		// Two passes: after going back, the same entry must open the report again with the same
		// figures.
		for (int i = 0; i < 2; i++) {
			ActivityReport report = tap(more, "客户等级汇总", ActivityReport.class);
			String html = reportHtml(report);
			assertTrue(html, html.contains("<td>重要</td><td>9</td>") && html.contains("合计</td><td>25<"));
			report.onBackPressed();
			// Lets the host remove the finished report and resume the sub menu before the next
			// tap.
			host.run(100);
		}
	}

	@Test
	public void htmlActionOpensItsPage() {
		ActivityHtml page = tap(openApp("移动办公"), "通知公告", ActivityHtml.class);
		WebView web = find(page.getWindow().getDecorView(), WebView.class);
		// The page is loaded by URL from the server's actual port, not passed as data.
		assertEquals("http://127.0.0.1:" + server.port() + "/beapp/help", shadowOf(web).getLastLoadedUrl());
	}
}
