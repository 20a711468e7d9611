/*
 * Robolectric tests that drive the attachment, archive, document-preview and network-disk screens
 * through the UI against the test server. Each test then compares what the client opened, listed
 * or saved with the bytes and records in the server's work directory. Every test starts with a
 * mounted SD card, because the file chooser, the camera and downloads all use external storage.
 * Some tests delete or rewrite server files partway through to force a failure or a different
 * archive. The helpers at the end build repeatable byte patterns and find a form field's view
 * through the layout item stored in its tag.
 */
package com.quasaren.mclient.activity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;

import com.quasaren.mclient.host.Host;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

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
		// Runs before every test, so each one starts from a mounted card; the camera test sets the
		// state to removed and then back to mounted.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
	}

	@Test
	public void attachmentOfAFormDownloadsWholeAndOpens() throws Exception {
		ActivityMultiAttachView files = openAttachmentsOfFirstCustomer();
		String shown = Host.describe(files);
		// Both attachments of the first customer must be listed before a row is clicked.
		assertTrue(shown, shown.contains("contract.zip") && shown.contains("notes.txt"));
		clickRow(files, "notes.txt");
		// Clicking a row downloads the file into the activity's cache directory and then fires
		// ACTION_VIEW on it, which is why the intent's path is compared with getCacheDir()/name.
		Intent view = waitForImplicit(Intent.ACTION_VIEW);
		File got = new File(view.getData().getPath());
		assertEquals(new File(files.getCacheDir(), "notes.txt"), got);
		byte[] want = Files.readAllBytes(new File(server.workDir(), "files/att/notes.txt").toPath());
		// The server file must be larger than 102400 bytes, so the whole-file comparison fails if
		// only the first window arrives.
		assertTrue("more than one window: " + want.length, want.length > 102400);
		assertArrayEquals(want, Files.readAllBytes(got.toPath()));
		// read-only from a view form: nothing can be added
		files.onOptionsItemSelected(new RoboMenuItem(1));
		host.step();
		assertSame(files, host.top());
		// a file the server no longer has: the user is told
		new File(server.workDir(), "files/att/notes.txt").delete();
		clickRow(files, "notes.txt");
		AlertDialog error = waitForDialog();
		assertEquals("下载文件失败!", shadowOf(error).getMessage().toString());
	}

	@Test
	public void filesAddedToAnEditFormUploadInChunksAndTheSavedRecordHoldsThem() throws Exception {
		// The two sizes and seeds differ, so neither file can match the other's bytes; 150000
		// bytes needs several upload chunks.
		byte[] picked = bytes(150000, 3), photo = bytes(65536, 5);
		// A file written to the SD card root is what the file chooser lists.
		Files.write(new File(Environment.getExternalStorageDirectory(), "plan.doc").toPath(), picked);
		ActivityEditForm form = tap(openApp("客户管理"), "新增客户", ActivityEditForm.class);
		waitForText(form, "新建"); // the new record's data is in
		((EditText) fieldView(form, "name")).setText("附件客户");
		fieldButton(form, "attachment").performClick();
		ActivityMultiAttachView files = waitNew(ActivityMultiAttachView.class, null);
		// from the file library
		files.onOptionsItemSelected(new RoboMenuItem(1));
		ActivityFileChoice choice = waitNew(ActivityFileChoice.class, null);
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
		// The capture intent names its target file in EXTRA_OUTPUT; the test acts as the camera by
		// writing the photo there and then delivering RESULT_OK with no data.
		File shot = new File(((Uri) camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath());
		Files.write(shot.toPath(), photo);
		shadowOf(files).receiveResult(camera, Activity.RESULT_OK, null);
		waitForText(files, shot.getName());
		// The title bar's right button returns the chosen files to the edit form.
		files.findViewById(R.id.RightButton).performClick();
		// each added file is returned with its source
		Map<String, List<String>> info = (Map) shadowOf(files).getResultIntent().getSerializableExtra("fileInfoList");
		assertEquals(Arrays.asList("plan.doc", "fileChoice"), Arrays.asList(info.get("0").get(0), info.get("0").get(4)));
		assertEquals(Arrays.asList(shot.getName(), "camera"), Arrays.asList(info.get("1").get(0), info.get("1").get(4)));
		host.waitFor(ActivityEditForm.class, WAIT);
		String shown = Host.describe(form);
		// The form shows the file names joined by a comma, in the order they were added.
		assertTrue(shown, shown.contains("plan.doc," + shot.getName()));
		click(form, "保存");
		// Saving is asynchronous, so runUntil polls until the server holds C026, the id a new
		// customer gets here.
		assertTrue(describeTop(), runUntil(() -> server.record("customer", "C026") != null));
		// Reads the server's data.json directly; the new record is the last one in the customer
		// records array.
		JSONArray records = new JSONObject(new String(Files.readAllBytes(new File(server.workDir(), "data.json").toPath()), "UTF-8"))
				.getJSONObject("objects").getJSONObject("customer").getJSONArray("records");
		JSONArray att = records.getJSONObject(records.length() - 1).getJSONArray("attachment");
		assertEquals("plan.doc", att.getJSONObject(0).getString("fname"));
		// Each attachment's lcn is a path under files/; byte-for-byte equality checks that the
		// chunks were put back together in order.
		assertArrayEquals(picked, Files.readAllBytes(new File(server.workDir(), "files/" + att.getJSONObject(0).getString("lcn")).toPath()));
		assertArrayEquals(photo, Files.readAllBytes(new File(server.workDir(), "files/" + att.getJSONObject(1).getString("lcn")).toPath()));
	}

	@Test
	public void archiveListsItsEntriesOpensOneAndPreviewsADocumentAsImage() throws Exception {
		// An archive row opens the entry list instead of firing ACTION_VIEW.
		clickRow(openAttachmentsOfFirstCustomer(), "contract.zip");
		ActivityRarAttachList zip = waitNew(ActivityRarAttachList.class, null);
		waitForText(zip, "plan.txt");
		String shown = Host.describe(zip);
		assertTrue(shown, shown.contains("readme.txt") && shown.contains("logo.png"));
		// an entry comes whole by the JSON download and opens
		clickRow(zip, "logo.png");
		chooseItem(0); // 查阅文件
		// The entry downloaded on its own must equal the server's loose logo.png byte for byte.
		File got = new File(waitForImplicit(Intent.ACTION_VIEW).getData().getPath());
		assertArrayEquals(Files.readAllBytes(new File(server.workDir(), "files/att/logo.png").toPath()), Files.readAllBytes(got.toPath()));
		// a document is read online: the server's page image is shown
		clickRow(zip, "plan.txt");
		chooseItem(0); // 查阅文件
		// For a document, a second dialog follows, and its item 1 reads the document online.
		chooseItem(1); // 在线阅览
		ActivityImage image = waitNew(ActivityImage.class, null);
		ImageView view = find(image.getWindow().getDecorView(), ImageView.class);
		waitUntil("page image", () -> view.getDrawable() != null);
		Bitmap page = ((BitmapDrawable) view.getDrawable()).getBitmap();
		// The server renders pages 480 pixels wide, so this width shows the bitmap is the server's
		// page image.
		assertEquals(480, page.getWidth());
		assertTrue(Host.describe(image).contains("plan.txt"));
		// its two pages, paged both ways
		waitForText(image, "1/2");
		click(image, "下页");
		waitForText(image, "2/2");
		// A reference comparison: the next page must load a new bitmap instead of reusing the
		// first.
		assertTrue(((BitmapDrawable) view.getDrawable()).getBitmap() != page);
		click(image, "上页");
		waitForText(image, "1/2");
	}

	@Test
	public void aSlideShowInAnArchiveIsReadOnline() throws Exception {
		// Replaces the seeded archive with one holding a single pptx entry; try-with-resources
		// closes the stream, which writes the zip's directory before the client reads the file.
		try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(new File(server.workDir(), "files/att/contract.zip")))) {
			zip.putNextEntry(new ZipEntry("slides.pptx"));
			zip.write("幻灯片 slides".getBytes("UTF-8"));
		}
		clickRow(openAttachmentsOfFirstCustomer(), "contract.zip");
		ActivityRarAttachList zip = waitNew(ActivityRarAttachList.class, null);
		waitForText(zip, "slides.pptx");
		clickRow(zip, "slides.pptx");
		chooseItem(0); // 查阅文件
		chooseItem(1); // 在线阅览
		// A slide file is also read online and comes back as one page.
		waitForText(waitNew(ActivityImage.class, null), "1/1");
	}

	@Test
	public void aNewCustomersPhotoAndPlaceAreSavedAndShownInItsViewForm() throws Exception {
		// Copies the server's png to the card root so the chooser can offer it as the photo.
		Files.copy(new File(server.workDir(), "files/att/logo.png").toPath(), new File(Environment.getExternalStorageDirectory(), "face.png").toPath());
		// Sets the fake location that the place field's button reads; the form shows it as
		// "latitude,longitude".
		place((LocationManager) host.app().getSystemService(Context.LOCATION_SERVICE), 31.23, 121.47);
		ActivityMenu crm = openApp("客户管理");
		ActivityEditForm form = tap(crm, "新增客户", ActivityEditForm.class);
		waitForText(form, "新建");
		((EditText) fieldView(form, "name")).setText("照片客户");
		fieldButton(form, "photo").performClick();
		ActivityMultiAttachView files = waitNew(ActivityMultiAttachView.class, null);
		files.onOptionsItemSelected(new RoboMenuItem(1));
		clickRow(waitNew(ActivityFileChoice.class, null), "face.png");
		waitForText(files, "face.png");
		files.findViewById(R.id.RightButton).performClick();
		host.waitFor(ActivityEditForm.class, WAIT);
		waitForText(form, "face.png");
		fieldButton(form, "place").performClick();
		waitForText(form, "31.23,121.47");
		click(form, "保存");
		// The neutral button dismisses the success dialog so the menu is on top again.
		answer("操作成功", DialogInterface.BUTTON_NEUTRAL);
		// found by its name: the view form shows the place and the photo
		ActivityQueryForm query = tap(crm, "客户查询", ActivityQueryForm.class);
		((EditText) query.findViewById(1)).setText("照片客户");
		click(query, "确定");
		ActivityList list = waitFor(ActivityList.class);
		waitForText(list, "照片客户");
		ActivityViewForm view = tap(list, "照片客户", ActivityViewForm.class);
		waitForText(view, "31.23,121.47");
		// The field is looked up again on every poll, because the photo field becomes an ImageView
		// with a drawable only once its image has loaded.
		waitUntil("the photo", () -> fieldView(view, "photo") instanceof ImageView && ((ImageView) fieldView(view, "photo")).getDrawable() != null);
	}

	@Test
	public void networkDiskListsMakesAFolderUploadsIntoItDownloadsAndDeletes() throws Exception {
		// 70000 is also the size the disk listing shows after the name.
		byte[] picked = bytes(70000, 7);
		Files.write(new File(Environment.getExternalStorageDirectory(), "photo.jpg").toPath(), picked);
		// The demo user's disk root on the server, used to check uploads, folders and deletes.
		File disk = new File(server.workDir(), "hd/demo");
		// the setting shows the network disk in the menus
		ActivitySetting setting = openSetting(startToLogin());
		((CheckBox) setting.findViewById(R.id.isHD)).setChecked(true);
		typeLogin(saveSetting(setting), "demo", "123456");
		ActivityHDFileTab hd = tap(waitNew(ActivityMenu.class, null), "手机硬盘", ActivityHDFileTab.class);
		// Waits for the disk's tab label, so its rows are listed before one is clicked.
		waitForText(hd, "文档");
		// a file downloads whole and opens
		clickRow(hd, "readme.txt");
		chooseItem(0); // 下载文件
		File got = new File(waitForImplicit(Intent.ACTION_VIEW).getData().getPath());
		assertArrayEquals(Files.readAllBytes(new File(disk, "readme.txt").toPath()), Files.readAllBytes(got.toPath()));
		// new folder
		hd.findViewById(R.id.RightButton).performClick();
		chooseItem(1); // 新建文件夹
		AlertDialog name = waitForDialog();
		find(name.getWindow().getDecorView(), EditText.class).setText("报告");
		name.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		waitForText(hd, "报告");
		// The dialog's name must become a real directory under the user's disk root.
		assertTrue(new File(disk, "报告").isDirectory());
		// upload into it
		clickRow(hd, "报告");
		chooseItem(0); // 打开文件夹
		// A ".." row appears only inside a folder, which shows the folder opened.
		waitForText(hd, "..");
		hd.findViewById(R.id.RightButton).performClick();
		chooseItem(0); // 上传文件
		clickRow(waitNew(ActivityFileChoice.class, null), "photo.jpg");
		// Rows read name, two spaces, then the size in bytes; this row also shows the upload
		// finished.
		waitForText(hd, "photo.jpg  70000");
		assertArrayEquals(picked, Files.readAllBytes(new File(disk, "报告/photo.jpg").toPath()));
		// delete it
		clickRow(hd, "photo.jpg");
		chooseItem(1); // 删除
		waitForDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Waits until the row is gone; afterwards the folder must remain and only the file may be
		// removed.
		waitUntil("photo.jpg gone", () -> !texts(hd).contains("photo.jpg  70000"));
		assertTrue(new File(disk, "报告").isDirectory() && !new File(disk, "报告/photo.jpg").exists());
	}

	/**
	 * Builds n bytes from i*seed plus a step every 977 bytes, so data put at the wrong offset
	 * differs; bytes(3, 5) gives 0, 5, 10. The cast keeps only the low 8 bits, so larger values
	 * wrap.
	 */
	private static byte[] bytes(int n, int seed) {
		byte[] b = new byte[n];
		for (int i = 0; i < n; i++) b[i] = (byte) (i * seed + i / 977);
		return b;
	}

	/** Menus → 客户列表 → the first customer's view form → its attachment field. */
	private ActivityMultiAttachView openAttachmentsOfFirstCustomer() {
		ActivityViewForm form = openCustomerView();
		// Waits until the attachment field shows both names, so its button opens with the record's
		// files.
		waitForText(form, "contract.zip,notes.txt");
		fieldButton(form, "attachment").performClick();
		return waitNew(ActivityMultiAttachView.class, null);
	}

	/** A form field's value view (tagged with its layout item). */
	private static View fieldView(Activity form, String field) {
		// Matches the view whose tag is a layout-item map whose "fld" entry has this "name"; the
		// value view, not the label, carries that tag.
		return find(form.getWindow().getDecorView(), View.class,
				v -> v.getTag() instanceof Map && field.equals(((Map) ((Map) v.getTag()).get("fld")).get("name")));
	}
}
