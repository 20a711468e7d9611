package com.quasaren.mclient.activity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.quasaren.mclient.host.Host;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

/** Jobs 25-27: attachments (list, download, open, add and upload), archive and image preview, network disk. */
public class FileJobsTest extends AppTestBase {

	@Before
	public void mountSdCard() {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
	}

	@Test
	public void attachmentOfAFormDownloadsWholeAndOpens() throws Exception {
		ActivityMultiAttachView files = openAttachmentsOfFirstCustomer();
		String shown = Host.describe(files);
		assertTrue(shown, shown.contains("contract.zip") && shown.contains("notes.txt"));
		clickRow(files, "notes.txt");
		Intent view = waitForImplicit(Intent.ACTION_VIEW);
		File got = new File(view.getData().getPath());
		assertEquals(new File(files.getCacheDir(), "notes.txt"), got);
		byte[] want = Files.readAllBytes(new File(server.workDir(), "files/att/notes.txt").toPath());
		assertTrue("more than one window: " + want.length, want.length > 102400);
		assertArrayEquals(want, Files.readAllBytes(got.toPath()));
		// read-only from a view form: nothing can be added
		files.onOptionsItemSelected(new RoboMenuItem(1));
		host.step();
		assertSame(files, host.top());
		// a file the server no longer has: the user is told
		new File(server.workDir(), "files/att/notes.txt").delete();
		clickRow(files, "notes.txt");
		AlertDialog error = (AlertDialog) host.waitForDialog(WAIT);
		assertEquals("下载文件失败!", shadowOf(error).getMessage().toString());
	}

	@Test
	public void filesAddedToAnEditFormUploadInChunksAndTheSavedRecordHoldsThem() throws Exception {
		byte[] picked = bytes(150000, 3), photo = bytes(65536, 5);
		Files.write(new File(Environment.getExternalStorageDirectory(), "plan.doc").toPath(), picked);
		ActivityMenu apps = loginTo(ActivityMenu.class);
		clickMenu(apps, "客户管理");
		clickMenu(waitForNew(ActivityMenu.class, apps), "新增客户");
		ActivityEditForm form = waitForNew(ActivityEditForm.class, null);
		waitForText(form, "新建"); // the new record's data is in
		((EditText) fieldView(form, "name")).setText("附件客户");
		fieldButton(form, "attachment").performClick();
		ActivityMultiAttachView files = waitForNew(ActivityMultiAttachView.class, null);
		// from the file library
		files.onOptionsItemSelected(new RoboMenuItem(1));
		ActivityFileChoice choice = waitForNew(ActivityFileChoice.class, null);
		clickRow(choice, "plan.doc");
		waitForText(files, "plan.doc");
		// by the camera: not without an SD card; else the camera app writes the photo where it is asked to
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		files.onOptionsItemSelected(new RoboMenuItem(0));
		assertEquals("当前SK不可用", ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(host.app()).peekNextStartedActivityForResult());
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		files.onOptionsItemSelected(new RoboMenuItem(0));
		Intent camera = waitForImplicit(MediaStore.ACTION_IMAGE_CAPTURE);
		File shot = new File(((Uri) camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath());
		Files.write(shot.toPath(), photo);
		shadowOf(files).receiveResult(camera, Activity.RESULT_OK, null);
		waitForText(files, shot.getName());
		files.findViewById(R.id.RightButton).performClick();
		host.waitFor(ActivityEditForm.class, WAIT);
		String shown = Host.describe(form);
		assertTrue(shown, shown.contains("plan.doc," + shot.getName()));
		find(form, "保存").performClick();
		long end = System.currentTimeMillis() + WAIT;
		while (host.top() == form && System.currentTimeMillis() < end) host.run(50);
		JSONArray records = new JSONObject(new String(Files.readAllBytes(new File(server.workDir(), "data.json").toPath()), "UTF-8"))
				.getJSONObject("objects").getJSONObject("customer").getJSONArray("records");
		JSONArray att = records.getJSONObject(records.length() - 1).getJSONArray("attachment");
		assertEquals("plan.doc", att.getJSONObject(0).getString("fname"));
		assertArrayEquals(picked, Files.readAllBytes(new File(server.workDir(), "files/" + att.getJSONObject(0).getString("lcn")).toPath()));
		assertArrayEquals(photo, Files.readAllBytes(new File(server.workDir(), "files/" + att.getJSONObject(1).getString("lcn")).toPath()));
	}

	@Test
	public void archiveListsItsEntriesOpensOneAndPreviewsADocumentAsImage() throws Exception {
		clickRow(openAttachmentsOfFirstCustomer(), "contract.zip");
		ActivityRarAttachList zip = waitForNew(ActivityRarAttachList.class, null);
		waitForText(zip, "plan.txt");
		String shown = Host.describe(zip);
		assertTrue(shown, shown.contains("readme.txt") && shown.contains("logo.png"));
		// an entry comes whole by the JSON download and opens
		clickRow(zip, "logo.png");
		chooseItem(0); // 查阅文件
		File got = new File(waitForImplicit(Intent.ACTION_VIEW).getData().getPath());
		assertArrayEquals(Files.readAllBytes(new File(server.workDir(), "files/att/logo.png").toPath()), Files.readAllBytes(got.toPath()));
		// a document is read online: the server's page image is shown
		clickRow(zip, "plan.txt");
		chooseItem(0); // 查阅文件
		chooseItem(1); // 在线阅览
		ActivityImage image = waitForNew(ActivityImage.class, null);
		ImageView view = find(image, ImageView.class);
		long end = System.currentTimeMillis() + WAIT;
		while (view.getDrawable() == null && System.currentTimeMillis() < end) host.run(20);
		assertNotNull(describeTop(), view.getDrawable());
		Bitmap page = ((BitmapDrawable) view.getDrawable()).getBitmap();
		assertEquals(480, page.getWidth());
		assertTrue(Host.describe(image).contains("plan.txt"));
	}

	@Test
	public void networkDiskListsMakesAFolderUploadsIntoItDownloadsAndDeletes() throws Exception {
		byte[] picked = bytes(70000, 7);
		Files.write(new File(Environment.getExternalStorageDirectory(), "photo.jpg").toPath(), picked);
		File disk = new File(server.workDir(), "hd/demo");
		// the setting shows the network disk in the menus
		ActivityLogin login = startToLogin();
		login.findViewById(R.id.menuButton).performClick();
		ActivitySetting setting = waitForNew(ActivitySetting.class, null);
		((CheckBox) setting.findViewById(R.id.isHD)).setChecked(true);
		setting.findViewById(R.id.RightButton).performClick();
		typeLogin(host.waitFor(ActivityLogin.class, WAIT), "demo", "123456");
		clickMenu(waitForNew(ActivityMenu.class, null), "手机硬盘");
		ActivityHDFileTab hd = waitForNew(ActivityHDFileTab.class, null);
		waitForText(hd, "文档");
		// a file downloads whole and opens
		clickRow(hd, "readme.txt");
		chooseItem(0); // 下载文件
		File got = new File(waitForImplicit(Intent.ACTION_VIEW).getData().getPath());
		assertArrayEquals(Files.readAllBytes(new File(disk, "readme.txt").toPath()), Files.readAllBytes(got.toPath()));
		// new folder
		hd.findViewById(R.id.RightButton).performClick();
		chooseItem(1); // 新建文件夹
		AlertDialog name = (AlertDialog) host.waitForDialog(WAIT);
		find(name.getWindow().getDecorView(), EditText.class).setText("报告");
		name.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		waitForText(hd, "报告");
		assertTrue(new File(disk, "报告").isDirectory());
		// upload into it
		clickRow(hd, "报告");
		chooseItem(0); // 打开文件夹
		waitForText(hd, "..");
		hd.findViewById(R.id.RightButton).performClick();
		chooseItem(0); // 上传文件
		clickRow(waitForNew(ActivityFileChoice.class, null), "photo.jpg");
		waitForText(hd, "photo.jpg  70000");
		assertArrayEquals(picked, Files.readAllBytes(new File(disk, "报告/photo.jpg").toPath()));
		// delete it
		clickRow(hd, "photo.jpg");
		chooseItem(1); // 删除
		((AlertDialog) host.waitForDialog(WAIT)).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		long end = System.currentTimeMillis() + WAIT;
		while (Host.texts(hd.getWindow().getDecorView()).contains("photo.jpg  70000") && System.currentTimeMillis() < end) host.run(20);
		assertTrue(describeTop(), !Host.texts(hd.getWindow().getDecorView()).contains("photo.jpg  70000"));
		assertTrue(new File(disk, "报告").isDirectory() && !new File(disk, "报告/photo.jpg").exists());
	}

	// ---- helpers: navigation as a user ----

	private void chooseItem(int which) {
		AlertDialog d = (AlertDialog) host.waitForDialog(WAIT);
		assertNotNull(describeTop(), d);
		shadowOf(d).clickOnItem(which);
	}

	private static byte[] bytes(int n, int seed) {
		byte[] b = new byte[n];
		for (int i = 0; i < n; i++) b[i] = (byte) (i * seed + i / 977);
		return b;
	}

	private void waitForText(Activity a, String text) {
		long end = System.currentTimeMillis() + WAIT;
		while (!Host.texts(a.getWindow().getDecorView()).contains(text)) {
			if (System.currentTimeMillis() > end) throw new AssertionError("no " + text + ": " + describeTop());
			host.run(20);
		}
	}

	private static View find(Activity a, String text) {
		for (TextView v : findAll(a.getWindow().getDecorView(), TextView.class, new ArrayList<TextView>()))
			if (text.equals(v.getText().toString())) return v;
		throw new AssertionError("no " + text + ": " + Host.describe(a));
	}

	/** Menus → 客户列表 → the first customer's view form → its attachment field. */
	private ActivityMultiAttachView openAttachmentsOfFirstCustomer() {
		ActivityMenu apps = loginTo(ActivityMenu.class);
		clickMenu(apps, "客户管理");
		clickMenu(waitForNew(ActivityMenu.class, apps), "客户列表");
		ActivityList list = waitForNew(ActivityList.class, null);
		waitForText(list, "华东科技");
		find(list, ListView.class).performItemClick(null, 1, 1);
		ActivityViewForm form = waitForNew(ActivityViewForm.class, null);
		waitForText(form, "contract.zip,notes.txt");
		fieldButton(form, "attachment").performClick();
		return waitForNew(ActivityMultiAttachView.class, null);
	}

	private void clickMenu(ActivityMenu menu, String label) {
		ListView lv = find(menu, ListView.class);
		for (int i = 0; i < lv.getCount(); i++)
			if (label.equals(((Map) lv.getItemAtPosition(i)).get("itemTitle"))) {
				lv.performItemClick(null, i, i);
				return;
			}
		throw new AssertionError("no " + label + ": " + Host.describe(menu));
	}

	/** Clicks the row of a list screen whose text is name. */
	private void clickRow(Activity a, String name) {
		ListView lv = find(a, ListView.class);
		for (int i = 0; i < lv.getCount(); i++) {
			Object item = lv.getItemAtPosition(i);
			String text = item instanceof File ? ((File) item).getName() : item instanceof String[] ? ((String[]) item)[0] : String.valueOf(((Map) item).get(item instanceof Map && ((Map) item).containsKey("fname") ? "fname" : "name"));
			if (name.equals(text)) {
				lv.performItemClick(null, i, i);
				return;
			}
		}
		throw new AssertionError("no row " + name + ": " + Host.describe(a));
	}

	/** A form field's value view (tagged with its layout item). */
	private static View fieldView(Activity form, String field) {
		for (View v : findAll(form.getWindow().getDecorView(), View.class, new ArrayList<View>()))
			if (v.getTag() instanceof Map && field.equals(((Map) ((Map) v.getTag()).get("fld")).get("name"))) return v;
		throw new AssertionError("no field " + field + ": " + Host.describe(form));
	}

	/** The selector button beside a form field. */
	private static ImageButton fieldButton(Activity form, String field) {
		View value = fieldView(form, field);
		for (ImageButton b : findAll(form.getWindow().getDecorView(), ImageButton.class, new ArrayList<ImageButton>()))
			if (b.getTag() == value) return b;
		throw new AssertionError("no button of " + field + ": " + Host.describe(form));
	}

	/** Runs the host until the top screen is a new c (not old). */
	@SuppressWarnings("unchecked")
	private <T extends Activity> T waitForNew(Class<T> c, Activity old) {
		long end = System.currentTimeMillis() + WAIT;
		while (System.currentTimeMillis() < end) {
			host.step();
			if (c.isInstance(host.top()) && host.top() != old) return (T) host.top();
			Host.sleep(20);
		}
		throw new AssertionError("no " + c.getSimpleName() + ": " + describeTop());
	}

	/** Runs the host until the app starts the implicit action. */
	private Intent waitForImplicit(String action) {
		Intent next = host.nextExternal(WAIT);
		assertNotNull("no " + action + ": " + describeTop(), next);
		assertEquals(action, next.getAction());
		return next;
	}

	private static <T extends View> T find(Activity a, Class<T> c) {
		return find(a.getWindow().getDecorView(), c);
	}

	private static <T extends View> T find(View root, Class<T> c) {
		List<T> all = findAll(root, c, new ArrayList<T>());
		assertTrue("no " + c.getSimpleName() + " in " + Host.texts(root), all.size() > 0);
		return all.get(0);
	}

	@SuppressWarnings("unchecked")
	private static <T extends View> List<T> findAll(View v, Class<T> c, List<T> out) {
		if (c.isInstance(v)) out.add((T) v);
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				findAll(((ViewGroup) v).getChildAt(i), c, out);
		return out;
	}
}
