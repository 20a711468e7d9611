/*
 * Robolectric tests for the view form, edit form, custom list and custom form, driven through the
 * UI against the test server. They assert both on the texts shown and on the records the server
 * then holds. Several tests first call serveData with pairs of (old text, new text) to reshape the
 * served layouts and data; this must come before the screens load. Views are found by the text
 * they show. near() searches upward from that text's view, one parent at a time, until it finds a
 * view of the wanted class; this is how a field's button or input is reached from its value or
 * label.
 */
package com.quasaren.mclient.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.text.InputType;
import android.text.method.PasswordTransformationMethod;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.rentaza.mclient.common.MClientFunction;

import java.io.File;
import java.util.Collections;
import java.util.Map;

import org.junit.Test;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Jobs 16, 17, 21: view form, edit form and save, custom list and custom form. */
public class FormJobsTest extends AppTestBase {

	@Test
	public void listRowOpensItsViewFormWithTabsIntentsAndTheNextRecord() {
		ActivityViewForm view = openCustomerView();
		// The attachment names appear only once the record's data has arrived, so the texts are
		// read after that.
		waitText("contract.zip,notes.txt");
		String shown = describeTop();
		for (String v : new String[] {"华东科技", "13800000001", "east@example.com", "重要", "上海", "新建", "100", "3", "300", "demo.mp4"})
			assertTrue(v + " in " + shown, texts(view).contains(v));
		View photo = view.findViewById(40012); // the form's 13th field
		// The photo view becomes visible only after its image has loaded.
		waitUntil("the photo", () -> photo.getVisibility() == View.VISIBLE);
		// the contacts tab lists the record's contacts
		find(view.getWindow().getDecorView(), RadioButton.class, "联系人").performClick();
		waitText("张伟");
		find(view.getWindow().getDecorView(), RadioButton.class, "客户信息").performClick();
		// phone (Q): call or sms; mail (A)
		selector(view, "13800000001").performClick();
		chooseItem(0);
		assertIntent(Intent.ACTION_CALL, "tel:13800000001");
		selector(view, "13800000001").performClick();
		chooseItem(1);
		assertIntent(Intent.ACTION_SENDTO, "smsto:13800000001");
		selector(view, "east@example.com").performClick();
		assertIntent(Intent.ACTION_SENDTO, "mailto:east@example.com");
		// 操作 -> 下一条 shows the list's next record, with the form's buttons once
		view.findViewById(R.id.RightButton).performClick();
		chooseItem("下一条");
		waitText("江南贸易");
		waitText("13800000002");
		// Showing the next record rebuilds the button bar; exactly one 编辑 shows the old buttons
		// were replaced, not appended.
		assertEquals(describeTop(), 1, Collections.frequency(texts(view), "编辑"));
		// 删除 here: the form reloads the record, which is gone
		click(view, "删除");
		// Three dialogs follow in order: the confirmation, the deleted count, then the reload's
		// not-found for C002, the record on screen.
		answer("确定删除吗?", DialogInterface.BUTTON_POSITIVE);
		answer("已删除1条记录", DialogInterface.BUTTON_NEUTRAL);
		answer("记录不存在:C002", DialogInterface.BUTTON_NEUTRAL);
		assertNull(server.record("customer", "C002"));
	}

	/** The photo is laid out at its own width and height (60 by 40); a photo that can't be had is told. */
	@Test
	public void viewFormsPhotoHasItsWidthAndHeightAndOneThatFailsIsTold() throws Exception {
		// Changes the served photo size to 60 by 40; the layout params are compared after dip2px,
		// since they are set in pixels.
		serveData("\"imgw\": 55, \"imgh\": 55", "\"imgw\": 60, \"imgh\": 40");
		ActivityViewForm view = openCustomerView();
		View photo = view.findViewById(40012);
		waitUntil("the photo", () -> photo.getVisibility() == View.VISIBLE);
		assertEquals(MClientFunction.dip2px(view, 60), photo.getLayoutParams().width);
		assertEquals(MClientFunction.dip2px(view, 40), photo.getLayoutParams().height);
		// the next record's photo is gone from the server
		new File(server.workDir(), "files/att/logo.png").delete();
		view.findViewById(R.id.RightButton).performClick();
		chooseItem("下一条");
		answer("加载图片预览失败！", DialogInterface.BUTTON_NEUTRAL);
	}

	/** Of a contact row's two actions, the one picked works on that contact. */
	@Test
	public void subListRowsActionPickedAmongSeveralWorksOnThatRow() throws Exception {
		// Adds a contact service "mark" that sets phone, and gives the contact sub-list two row
		// buttons (dbtn); picking 标记 must act on the clicked row.
		serveData("\"approve\": {", "\"mark\": {\"dto\": \"contact\", \"set\": {\"phone\": \"已联系\"}, \"msg\": \"已标记\"}, \"approve\": {",
				"{\"f\": \"customer\"}]}},", "{\"f\": \"customer\"}], \"dbtn\": [{\"id\": \"mark\", \"lbl\": \"标记\", \"url\": {\"actionType\": \"biz_service\", \"dto\": \"contact\", \"sid\": \"mark\"}},"
						+ " {\"id\": \"look\", \"lbl\": \"查看\", \"url\": {\"actionType\": \"forward_view\", \"dto\": \"contact\", \"lytn\": \"view\"}}]}},");
		ActivityViewForm view = openCustomerView();
		find(view.getWindow().getDecorView(), RadioButton.class, "联系人").performClick();
		waitText("张伟");
		clickRow(view, "张伟");
		chooseItem("标记");
		// The service's message comes back with the count of changed records appended.
		answer("已标记(1条)", DialogInterface.BUTTON_NEUTRAL);
		// K001 is the contact whose row was clicked.
		assertEquals("已联系", server.record("contact", "K001").get("phone"));
	}

	/** A view form whose data did not come (the session had ended; its layout is kept) opens its menu: no buttons, 更多操作. */
	@Test
	public void viewFormsMenuOpensBeforeItsDataCame() {
		ActivityViewForm first = openCustomerView();
		// Back returns to the list; the sessions are expired only afterwards, so the reopened form
		// keeps its layout but its data request fails.
		first.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		ActivityList list = waitFor(ActivityList.class);
		server.expireSessions();
		clickRow(list, "华东科技");
		ActivityViewForm view = waitNew(ActivityViewForm.class, first);
		AlertDialog error = waitForDialog();
		error.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
		// Calls create and then prepare, as the framework would; with no data only 更多操作 is left in
		// the menu.
		RoboMenu menu = new RoboMenu(view);
		view.onCreateOptionsMenu(menu);
		view.onPrepareOptionsMenu(menu);
		assertEquals(1, menu.size());
		assertEquals("更多操作", menu.getItem(0).getTitle());
		// Dismissing the error must leave the form open and on top.
		assertTrue(describeTop(), host.top() == view && !view.isFinishing());
	}

	@Test
	public void editFormComputesItsFormulaRefusesAnEmptyRequiredFieldAndSaves() {
		ActivityEditForm edit = openEditForm();
		// Fields are found by the text they hold now, so they are taken before any edit changes
		// it.
		EditText name = field(edit, "华东科技"), price = field(edit, "100"), qty = field(edit, "3");
		// the formula: leaving 单价 asks calc for 金额 = price*qty
		price.requestFocus();
		price.setText("120");
		qty.requestFocus();
		waitText("360");
		// the spinner, the lookup and the date-time pickers write into their fields
		selector(edit, "重要").performClick();
		clickRow(waitFor(ActivitySpinner.class), "普通");
		waitText("普通");
		selector(edit, "上海").performClick();
		ActivityLookup lookup = waitFor(ActivityLookup.class);
		waitText("南京");
		clickRow(lookup, "南京");
		waitText("南京");
		selector(edit, "回访时间").performClick();
		DatePickerDialog date = (DatePickerDialog) ShadowDialog.getLatestDialog();
		// DatePicker months are zero-based, so 4 is May and the field reads 2024-05-20.
		date.updateDate(2024, 4, 20);
		date.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// One step lets the date dialog's handler open the time picker, which is then the latest
		// dialog.
		host.step();
		TimePickerDialog time = (TimePickerDialog) ShadowDialog.getLatestDialog();
		time.updateTime(9, 30);
		time.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitText("2024-05-20 09:30:"); // the seconds are the clock's
		// a required field left empty is refused
		name.setText("");
		click(edit, "保存");
		assertEquals("客户名称不能为空!", ShadowToast.getTextOfLatestToast());
		// The refused save sent nothing; the server's name is unchanged.
		assertEquals("华东科技", server.record("customer", "C001").get("name"));
		// saved: the view form, the parent, shows the record again
		name.setText("华东科技集团");
		click(edit, "保存");
		answer("操作成功", DialogInterface.BUTTON_NEUTRAL);
		waitFor(ActivityViewForm.class);
		waitText("华东科技集团");
		waitText("360");
		Map<String, Object> rec = server.record("customer", "C001");
		// The spinner and the lookup store codes (B, R02), not the labels shown; cutting visit to
		// 16 characters drops the clock's seconds.
		assertEquals("[120, B, R02, 2024-05-20 09:30]", "[" + rec.get("price") + ", " + rec.get("level") + ", " + rec.get("region") + ", " + rec.get("visit").toString().substring(0, 16) + "]");
	}

	/** 首页 from an edit form opened by a view form unwinds through the view form and the list to the main menu. */
	@Test
	public void homeFromAnEditFormUnwindsThroughTheViewForm() {
		ActivityEditForm edit = openEditForm();
		// Menu item 101 is 首页; run(300) gives the finishing screens time to unwind.
		shadowOf(edit).clickMenuItem(101);
		host.run(300);
		// The isApp extra marks the main menu, as opposed to an app's own menu.
		assertTrue(describeTop(), host.top() instanceof ActivityMenu && host.top().getIntent().getBooleanExtra("isApp", false));
	}

	/** Mail and password fields of the edit and the query form take text: a mail keyboard, a masked password. */
	@Test
	public void mailAndPasswordFieldsOfTheEditAndQueryFormsTakeText() throws Exception {
		// Three pairs: a password field pin of type O, both email and pin added to the edit
		// layout, and both put first among the query items, so they become query ids 1 and 2.
		serveData("\"email\": {\"type\": \"A\", \"lbl\": \"邮箱\"},", "\"email\": {\"type\": \"A\", \"lbl\": \"邮箱\"}, \"pin\": {\"type\": \"O\", \"lbl\": \"密码\"},",
				"{\"f\": \"phone\"}, {\"f\": \"level\"}, {\"f\": \"region\", \"lplyt\": \"list\"}", "{\"f\": \"phone\"}, {\"f\": \"email\"}, {\"f\": \"pin\"}, {\"f\": \"level\"}, {\"f\": \"region\", \"lplyt\": \"list\"}",
				"\"item\": [{\"f\": \"name\", \"qmode\": \"2\"}, {\"f\": \"region\", \"qmode\": \"1\", \"lplyt\": \"list\"}", "\"item\": [{\"f\": \"email\", \"qmode\": \"2\"}, {\"f\": \"pin\", \"qmode\": \"2\"}, {\"f\": \"name\", \"qmode\": \"2\"}, {\"f\": \"region\", \"qmode\": \"1\", \"lplyt\": \"list\"}");
		ActivityEditForm edit = openEditForm();
		// The password field is empty, so it is found through its label instead of its value.
		assertMailAndPassword(field(edit, "east@example.com"), near(edit, "密码", EditText.class));
		shadowOf(edit).clickMenuItem(101);
		host.run(300);
		ActivityQueryForm query = tap(tap(host.top(), "客户管理", ActivityMenu.class), "客户查询", ActivityQueryForm.class);
		assertMailAndPassword((EditText) query.findViewById(1), (EditText) query.findViewById(2));
	}

	@Test
	public void aNewRecordWithItsAuthCodeGetsAKey() {
		ActivityMenu crm = openApp("客户管理");
		ActivityEditForm edit = tap(crm, "新增客户(验证码)", ActivityEditForm.class);
		waitText("新增客户(验证)");
		waitText("保存"); // the form data, with its buttons, is in
		ImageView code = near(edit, "验证码", ImageView.class);
		// Waits for both the image and the server having issued a code, since the code typed below
		// is read from the server.
		waitUntil("the auth code image", () -> code.getDrawable() != null && server.lastCode() != null);
		near(edit, "客户名称", EditText.class).setText("新客户");
		click(edit, "保存");
		assertEquals("验证码不能为空!", ShadowToast.getTextOfLatestToast());
		// a wrong code is refused, and the code shown stays good
		near(edit, "验证码", EditText.class).setText("x" + server.lastCode());
		click(edit, "保存");
		answer("验证码错误", DialogInterface.BUTTON_NEUTRAL);
		near(edit, "验证码", EditText.class).setText(server.lastCode());
		click(edit, "保存");
		answer("操作成功", DialogInterface.BUTTON_NEUTRAL);
		// Saving a new record returns to the very menu it was opened from.
		assertTrue(describeTop(), waitFor(ActivityMenu.class) == crm);
		Map<String, Object> rec = server.record("customer", "C026");
		assertNotNull("no record C026", rec);
		assertEquals("新客户", rec.get("name"));
		assertEquals("新建", rec.get("status"));
	}

	@Test
	public void customListOpensItsCustomFormWhoseSaveTheListShows() {
		// its query comes first; the list shows the rows of its own filter (重要) that the query keeps
		ActivityQueryForm query = tap(tap(openApp("客户管理"), "更多功能", ActivityMenu.class), "我的客户", ActivityQueryForm.class);
		((EditText) query.findViewById(1)).setText("北方");
		click(query, "确定");
		ActivityCustomList list = waitFor(ActivityCustomList.class);
		waitText("北方机械");
		assertFalse(describeTop(), describeTop().contains("江南贸易") || describeTop().contains("华东科技"));
		clickRow(list, "北方机械");
		ActivityCustomForm form = waitFor(ActivityCustomForm.class);
		waitText("13800000004");
		field(form, "13800000004").setText("13900000044");
		click(form, "保存");
		answer("操作成功", DialogInterface.BUTTON_NEUTRAL);
		// The save returns to the same list instance, which reloads and shows the new phone
		// number.
		assertTrue(describeTop(), waitFor(ActivityCustomList.class) == list);
		waitText("13900000044");
		assertEquals("13900000044", server.record("customer", "C004").get("phone"));
	}

	// ---------- as a user: read, find ----------

	/** The first customer's view form → 编辑: the edit form, once it shows the record. */
	private ActivityEditForm openEditForm() {
		openCustomerView();
		// 300, the amount, shows the record's data is in before 编辑 is clicked.
		waitText("300");
		click(host.top(), "编辑");
		ActivityEditForm edit = waitFor(ActivityEditForm.class);
		waitText("华东科技");
		return edit;
	}

	/** Waits until the top screen (with its dialog) shows text, also within a longer text. */
	private void waitText(String text) {
		waitUntil(text, () -> describeTop().contains(text));
	}

	private EditText field(Activity a, String text) {
		// The failure message includes a dump of the top screen, to show what was on it instead.
		EditText v = find(a.getWindow().getDecorView(), EditText.class, text);
		assertNotNull("no field " + text + " on " + describeTop(), v);
		return v;
	}

	/** The button of the field that shows text or is labelled text (call, mail, pickers). */
	private View selector(Activity a, String text) {
		return near(a, text, ImageButton.class);
	}

	/** The first c in the field row of the view that shows text. */
	private <V extends View> V near(Activity a, String text, Class<V> c) {
		View v = find(a.getWindow().getDecorView(), TextView.class, text);
		assertNotNull("no " + text + " on " + describeTop(), v);
		V found = null;
		// The text's own view is searched first, then each ancestor in turn, so the match nearest
		// the text wins.
		for (; found == null; v = (View) v.getParent())
			found = find(v, c);
		return found;
	}

	private static void assertMailAndPassword(EditText mail, EditText password) {
		// Masking keeps only the class and variation bits, so extra flags on the input type do not
		// affect the comparison.
		int kind = InputType.TYPE_MASK_CLASS | InputType.TYPE_MASK_VARIATION;
		assertEquals(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS, mail.getInputType() & kind);
		assertEquals(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD, password.getInputType() & kind);
		assertTrue(password.getTransformationMethod() instanceof PasswordTransformationMethod);
	}

	private void assertIntent(String action, String uri) {
		// Compares the full data URI string, scheme included (tel:, smsto:, mailto:).
		assertEquals(uri, waitForImplicit(action).getData().toString());
	}
}
