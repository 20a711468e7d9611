/*
 * Walks the CRM app's list screens as a user would: paging with 上页, 下页 and 跳转, query forms that
 * feed lists, single and multi-select lookups, and the delete and service buttons on checked rows.
 * Several tests end the server's sessions partway through. They check that a failed page load
 * leaves a list refusing further paging, or retrying on the next scroll, and that a relogin lets
 * the work go on. The helpers at the bottom act on the screen's ListView and read it back; row 0
 * of a plain list holds the column names, so record positions start at 1.
 */
package com.quasaren.mclient.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.quasaren.mclient.host.Host;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

/** Jobs 14, 15, 18, 19, 20: lists, query form, lookups, delete, business service; from the CRM app's menu. */
public class ListJobsTest extends AppTestBase {

	@Test
	public void menuItemOpensTheListOnItsFirstPageAndPagesOn() {
		ActivityList list = open(ActivityList.class, "客户列表");
		// Three pages with 5 records on the last make 25 records at 10 a page; page() reads the
		// two page views joined, as in 1/3.
		assertEquals("1/3", page(list));
		assertEquals(10, names(list).size());
		assertEquals("华东科技", names(list).get(0));
		click(list, "下页");
		waitUntil("page 2/3", () -> page(list).equals("2/3"));
		assertEquals("外滩金融", names(list).get(0));
		((EditText) list.findViewById(1005)).setText("3");
		click(list, "跳转");
		waitUntil("5 records", () -> names(list).size() == 5);
		assertEquals("3/3", page(list));
		assertEquals(Arrays.asList("虹桥商贸", "栖霞建材", "萧山纺织", "朝阳医疗", "河西农业"), names(list));
		click(list, "下页");
		// On the last page, 下页 shows this toast instead of loading anything.
		assertEquals("已到最后一页,不能后翻!", ShadowToast.getTextOfLatestToast());
		click(list, "上页");
		waitUntil("page 2/3", () -> page(list).equals("2/3"));
		// a row tap runs its one row button: the record's view
		ListView lv = listView(list);
		// Position 2 skips the header row, so this taps the second record of page 2; the view it
		// opens gets that record's key.
		lv.performItemClick(null, 2, 2);
		ActivityViewForm view = host.waitFor(ActivityViewForm.class, WAIT);
		assertEquals("C012", view.getIntent().getStringExtra("keyValue"));
	}

	@Test
	public void advancedListShowsLabelledCellsAndImagePreviews() {
		ActivityList list = open(ActivityList.class, "客户列表(高级)");
		ListView lv = listView(list);
		assertTrue(Host.texts(lv.getAdapter().getView(0, null, lv)).containsAll(Arrays.asList("客户名称:华东科技", "等级:重要")));
		// The preview comes from a download, so the test keeps rebuilding the row view until one
		// holds an ImageView.
		waitUntil("preview", () -> find(lv.getAdapter().getView(0, null, lv), ImageView.class) != null);
	}

	@Test
	public void aPreviewThatFailsToDownloadShowsItsAlert() {
		// Deleting the file from the fake server's store makes the preview download fail.
		assertTrue(new File(server.workDir(), "files/att/logo.png").delete());
		open(ActivityList.class, "客户列表(高级)");
		answer("加载图片预览失败！", DialogInterface.BUTTON_NEUTRAL);
	}

	@Test
	public void aListWhoseLoadFailedRefusesTheNextPage() {
		ActivityMenu crm = openApp("客户管理");
		ActivityList list = tap(crm, "客户列表", ActivityList.class);
		waitUntil("10 records", () -> names(list).size() == 10);
		// Leaving the list first means the next tap builds a new list, and that list's first load
		// meets the expired session.
		list.onKeyDown(android.view.KeyEvent.KEYCODE_BACK, null);
		host.waitFor(ActivityMenu.class, WAIT);
		server.expireSessions();
		ActivityList again = tap(crm, "客户列表", ActivityList.class);
		answer("会话失效,请重新登录", DialogInterface.BUTTON_NEUTRAL);
		// With no page loaded, the list knows of no further page, so 下页 answers as it does on the
		// last page.
		click(again, "下页");
		assertEquals("已到最后一页,不能后翻!", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void aScrollListLoadsTheNextPageAgainAfterALoadFailed() {
		// the same list with csty scroll2page=1: its pages load as the user scrolls
		ActivityList paged = open(ActivityList.class, "客户列表");
		// The intent and its nested maps are copied before scroll2page is set, so the list opened
		// above keeps its own layout.
		Intent intent = new Intent(paged.getIntent());
		Map<String, Object> layout = new HashMap<String, Object>((Map<String, Object>) intent.getSerializableExtra("listLayout"));
		Map<String, String> csty = new HashMap<String, String>((Map<String, String>) layout.get("csty"));
		csty.put("scroll2page", "1");
		layout.put("csty", csty);
		intent.putExtra("listLayout", (HashMap<String, Object>) layout);
		ActivityList list = (ActivityList) host.launch(ActivityList.class, intent);
		waitUntil("10 records", () -> names(list).size() == 10);
		server.expireSessions();
		scrollToEnd(list);
		answer("会话失效,请重新登录", DialogInterface.BUTTON_NEUTRAL);
		// After the failed load, 新增 is what brings up the login dialog for relogin to answer.
		click(list, "新增");
		relogin();
		host.run(500);
		scrollToEnd(list);
		// The scroll after relogin loads page 2 again. Index 10 of names is that page's first
		// record, the same one the first test saw at the top of page 2.
		waitUntil("20 records", () -> names(list).size() == 20);
		assertEquals("外滩金融", names(list).get(10));
	}

	@Test
	public void anAdvancedMultiLookupScrollsOnAfterALoadFailed() {
		// a multi-select lookup on the advanced layout: its pages load as the user scrolls
		ActivityList adv = open(ActivityList.class, "客户列表(高级)");
		Intent intent = new Intent(host.app(), ActivityMultiLookup.class);
		intent.putExtra("dataObjectName", "customer");
		intent.putExtra("listLayout", adv.getIntent().getSerializableExtra("listLayout"));
		intent.putExtra("queryFilter", new ArrayList<Object>());
		intent.putExtra("page", 1);
		intent.putExtra("selectedId", "");
		intent.putExtra("selectedLabel", "");
		ActivityMultiLookup lookup = (ActivityMultiLookup) host.launch(ActivityMultiLookup.class, intent);
		waitUntil("10 records", () -> listView(lookup).getAdapter().getCount() == 10);
		server.expireSessions();
		scrollToEnd(lookup);
		answer("会话失效,请重新登录", DialogInterface.BUTTON_NEUTRAL);
		// The failed load leaves the lookup on page 1, so the next scroll asks for page 2 again
		// rather than giving up.
		assertEquals(1, lookup.getPage());
		// the next scroll asks again
		scrollToEnd(lookup);
		answer("会话失效,请重新登录", DialogInterface.BUTTON_NEUTRAL);
	}

	@Test
	public void aMultiLookupWhoseFirstLoadFailedRefusesNextAndJump() {
		ActivityMenu more = open(ActivityMenu.class, "更多功能");
		ActivityQueryForm q = tap(more, "客户(多区域)", ActivityQueryForm.class);
		selector(q, 2).performClick();
		ActivityMultiLookup lookup = host.waitFor(ActivityMultiLookup.class, WAIT);
		waitUntil("5 records", () -> names(lookup).size() == 5);
		click(lookup, "确定");
		host.waitFor(ActivityQueryForm.class, WAIT);
		server.expireSessions();
		selector(q, 2).performClick();
		// Reopening builds a new lookup, and its first load meets the expired session.
		ActivityMultiLookup again = waitNew(ActivityMultiLookup.class, lookup);
		answer("会话失效,请重新登录", DialogInterface.BUTTON_NEUTRAL);
		click(again, "下页");
		assertEquals("已到最后一页,不能后翻!", ShadowToast.getTextOfLatestToast());
		((EditText) again.findViewById(1005)).setText("1");
		click(again, "跳转");
		// No page was ever loaded, so even page 1 counts as missing.
		assertEquals("指定页不存在!", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void queryNarrowsTheListAndAnEmptyQueryKeepsItWhole() {
		ActivityList list = open(ActivityList.class, "客户列表");
		click(list, "查询");
		ActivityQueryForm q = host.waitFor(ActivityQueryForm.class, WAIT);
		((EditText) q.findViewById(1)).setText("科技");
		click(q, "确定");
		waitUntil("page 1/1", () -> page(list).equals("1/1"));
		assertEquals(Arrays.asList("华东科技"), names(list));
		click(list, "查询");
		q = host.waitFor(ActivityQueryForm.class, WAIT);
		// The query form shows the last query again; clearing it brings back all 3 pages.
		assertEquals("科技", ((EditText) q.findViewById(1)).getText().toString());
		((EditText) q.findViewById(1)).setText("");
		click(q, "确定");
		waitUntil("page 1/3", () -> page(list).equals("1/3"));
		assertEquals(10, names(list).size());
	}

	@Test
	public void queryFirstListTakesALookupASpinnerAndARange() {
		ActivityQueryForm q = open(ActivityQueryForm.class, "客户查询");
		// rows: 1 name (like), 2 region (equal, lookup), 3 level (in), 4 amount at least, 5 amount at most
		selector(q, 2).performClick();
		ActivityLookup lookup = host.waitFor(ActivityLookup.class, WAIT);
		waitUntil("5 records", () -> names(lookup).size() == 5);
		listView(lookup).performItemClick(null, 1, 1);
		host.waitFor(ActivityQueryForm.class, WAIT);
		assertEquals("上海", ((EditText) q.findViewById(2)).getText().toString());
		selector(q, 3).performClick();
		ActivitySpinner spinner = host.waitFor(ActivitySpinner.class, WAIT);
		// The spinner list takes position 0 for its first choice, with no header row before it.
		listView(spinner).performItemClick(null, 0, 0);
		host.waitFor(ActivityQueryForm.class, WAIT);
		assertEquals("重要", ((EditText) q.findViewById(3)).getText().toString());
		((EditText) q.findViewById(4)).setText("200");
		((EditText) q.findViewById(5)).setText("950");
		click(q, "确定");
		ActivityList list = host.waitFor(ActivityList.class, WAIT);
		waitUntil("page 1/1", () -> page(list).equals("1/1"));
		// region R01 (上海), level A, 200 <= amount <= 950
		assertEquals(Arrays.asList("华东科技", "浦江软件"), names(list));
	}

	@Test
	public void multiLookupPicksRecordsBackIntoTheQueryField() {
		ActivityMenu more = open(ActivityMenu.class, "更多功能");
		ActivityQueryForm q = tap(more, "客户(多区域)", ActivityQueryForm.class);
		selector(q, 2).performClick();
		ActivityMultiLookup lookup = host.waitFor(ActivityMultiLookup.class, WAIT);
		waitUntil("5 records", () -> names(lookup).size() == 5);
		// Positions 1 and 4 are the first and fourth records; their labels come back joined by a
		// comma.
		check(lookup, 1);
		check(lookup, 4);
		click(lookup, "确定");
		host.waitFor(ActivityQueryForm.class, WAIT);
		assertEquals("上海,北京", ((EditText) q.findViewById(2)).getText().toString());
		click(q, "确定");
		ActivityList list = host.waitFor(ActivityList.class, WAIT);
		waitUntil("10 records", () -> names(list).size() == 10);
		assertEquals(Arrays.asList("华东科技", "北方机械", "浦江软件"), names(list).subList(0, 3));
	}

	@Test
	public void deleteRemovesTheCheckedRecordAndTheListRefreshes() {
		ActivityList list = open(ActivityList.class, "客户多选");
		check(list, 2);
		click(list, "删除");
		answer("确定删除吗?", DialogInterface.BUTTON_POSITIVE);
		// Page 1 is refilled to 10 rows after the delete, and the app's count on the menu drops
		// from 25 to 24.
		answer("已删除1条记录", DialogInterface.BUTTON_NEUTRAL);
		waitUntil("refreshed list", () -> names(list).get(1).equals("西湖电子"));
		assertEquals(10, names(list).size());
		list.onKeyDown(android.view.KeyEvent.KEYCODE_BACK, null);
		ActivityMenu crm = host.waitFor(ActivityMenu.class, WAIT);
		waitForText(crm, "24");
	}

	@Test
	public void businessServiceChangesTheRecordShowsItsMessageThenRefreshesOrGoesToItsUrl() {
		ActivityList list = open(ActivityList.class, "客户多选");
		check(list, 1);
		click(list, "审核");
		answer("审核成功(1条)", DialogInterface.BUTTON_NEUTRAL);
		waitUntil("已审核", () -> row(list, 1).contains("已审核"));
		assertTrue(row(list, 1).contains("华东科技"));
		// the refreshed list keeps no stale selection: only the record checked now is sent
		check(list, 2);
		click(list, "重新打开");
		answer("已重新打开(1条)", DialogInterface.BUTTON_NEUTRAL);
		// 重新打开 goes on to its url, which opens a new list instead of refreshing this one.
		ActivityList next = waitNew(ActivityList.class, list);
		waitUntil("10 records", () -> names(next).size() == 10);
		assertTrue(row(next, 1).containsAll(Arrays.asList("华东科技", "已审核")));
		assertEquals(Arrays.asList("江南贸易", "13800000002", "普通", "南京", "500", "新建"), row(next, 2));
	}

	@Test
	public void code4OnAListOpensTheLoginDialogAndTheListGoesOn() throws Exception {
		ActivityList list = open(ActivityList.class, "客户多选");
		// A server restart ends every session, so the next call gets code 4.
		restartServer(null);
		check(list, 1);
		click(list, "审核");
		relogin();
		host.run(500);
		// The tick on row 1 outlives the relogin, so 审核 can be clicked again without checking the
		// row anew.
		click(list, "审核");
		answer("审核成功(1条)", DialogInterface.BUTTON_NEUTRAL);
	}

	// ---- the user's hands ----

	/** Logs in, opens the CRM app and taps its menu item label; returns the screen of class c. */
	private <T extends Activity> T open(Class<T> c, String label) {
		return tap(openApp("客户管理"), label, c);
	}

	private void check(Activity a, int position) {
		ListView lv = listView(a);
		// Ticks the CheckBox in a newly built view of the row, not the one on screen, so this
		// relies on the adapter storing the tick.
		find(lv.getAdapter().getView(position, null, lv), CheckBox.class).setChecked(true);
	}

	/** Scrolls the screen's list to its last row. */
	private void scrollToEnd(Activity a) {
		ListView lv = listView(a);
		// Selecting the last row moves the list to its end; one host step then lets the list start
		// loading the next page.
		lv.setSelection(lv.getCount() - 1);
		host.step();
	}

	// ---- what the user sees ----

	private static String page(ActivityList list) {
		// Joined without a separator, the two texts give a string such as 2/3.
		return ((TextView) list.findViewById(1005)).getText() + "" + ((TextView) list.findViewById(1004)).getText();
	}

	/** The texts of a plain list's row (row 0 holds the column names). */
	private static List<String> row(Activity a, int position) {
		ListView lv = listView(a);
		return Host.texts(lv.getAdapter().getView(position, null, lv));
	}

	/** The first cell of each record row of a plain list. */
	private static List<String> names(Activity a) {
		List<String> out = new ArrayList<String>();
		// Starts at 1 to skip the header row, so an adapter of 11 rows gives 10 names.
		for (int i = 1; i < listView(a).getAdapter().getCount(); i++)
			out.add(row(a, i).get(0));
		return out;
	}
}
