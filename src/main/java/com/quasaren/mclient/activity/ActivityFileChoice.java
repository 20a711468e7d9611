/*
 * Lets the user browse external storage from its root and either pick a file to upload or pick a
 * directory to save a download into, chosen by the fieldType extra. showDir resets currentDir and
 * the shared files list, then notifies the adapter, whose rows come from createFileRow. Clicking a
 * directory calls showDir again, so all navigation loops through that method. In pick mode a file
 * click returns its name and path; in save mode file clicks do nothing and the title button
 * returns the current directory with the caller's extras.
 */
package com.quasaren.mclient.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.rentaza.mclient.common.MClientFunction;
import com.rentaza.mclient.common.UICreator;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * 文件选择: fieldType "Y" 选择要上传的文件, 返回 fileName/fileLocation;
 * fieldType "J" 选择下载文件的保存目录, 原样返回 downloadFlag/dataFrom/fileName/location 并加上 saveLocation.
 */
public class ActivityFileChoice extends ActivityBase {

	/**
	 * Browsing never goes above this root, because the parent row is added only when the shown
	 * directory differs from it.
	 */
	private final File root = Environment.getExternalStorageDirectory();
	private File currentDir;
	/** 第一行在子目录中是上级目录 */
	private List<File> files = new ArrayList<File>();
	private boolean isSave;
	private BaseAdapter adapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		// Any fieldType other than "J", including a missing one, gives pick mode.
		isSave = "J".equals(getIntent().getStringExtra("fieldType"));

		adapter = new BaseAdapter() {
			public int getCount() {
				return files.size();
			}

			public Object getItem(int position) {
				return files.get(position);
			}

			public long getItemId(int position) {
				return position;
			}

			public View getView(int position, View convertView, ViewGroup parent) {
				File file = files.get(position);
				// Row 0 is the parent only outside the root; at the root it is an ordinary entry
				// shown by its own name.
				boolean up = position == 0 && !currentDir.equals(root);
				// convertView is ignored, so each call builds a new row.
				return createFileRow(ActivityFileChoice.this, up, file.isDirectory(), file.getName(),
						up ? ".." : file.getName());
			}
		};
		ListView listView = UICreator.createListView(this, adapter, new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				MClientFunction.notifyClicked(ActivityFileChoice.this);
				File file = files.get(position);
				// The parent row is also a directory, so clicking ".." goes through showDir like
				// any folder.
				if (file.isDirectory()) {
					showDir(file);
				} else if (!isSave) {
					Intent intent = new Intent();
					intent.putExtra("fileName", file.getName());
					intent.putExtra("fileLocation", file.getPath());
					setResult(RESULT_OK, intent);
					finish();
				}
			}
		});
		setTitledContentView(listView, LinearLayout.LayoutParams.WRAP_CONTENT);
		// The adapter must already exist here, because showDir calls notifyDataSetChanged on it.
		showDir(root);
	}

	/**
	 * 文件列表的一行：上级目录、目录或按 name 的扩展名选取的文件图标，后面是 label
	 */
	static View createFileRow(Activity activity, boolean up, boolean folder, String name, String label) {
		LinearLayout row = new LinearLayout(activity);
		int pad = MClientFunction.dip2px(activity, 8);
		row.setPadding(pad, pad, pad, pad);
		ImageView image = new ImageView(activity);
		if (up) {
			image.setImageResource(R.drawable.folder_up);
		} else if (folder) {
			image.setImageResource(R.drawable.folder_default);
		} else {
			// The extension is the text after the last dot, lowercased: "a.TXT" gives "txt", and
			// "README" (lastIndexOf is -1) gives "readme".
			MClientFunction.setImageViewDrawable(image, name.substring(name.lastIndexOf('.') + 1).toLowerCase());
		}
		TextView text = new TextView(activity);
		text.setTextSize(18);
		text.setPadding(pad, 0, 0, 0);
		text.setText(label);
		row.addView(image);
		row.addView(text);
		return row;
	}

	/** 显示目录内容: 目录在前, 文件在后, 各按名称排序 */
	private void showDir(File dir) {
		currentDir = dir;
		files.clear();
		// listFiles returns null when the directory cannot be listed; the list then holds at most
		// the parent row.
		File[] list = dir.listFiles();
		if (list != null) {
			// File comparison orders by path, and the two passes keep that order within
			// directories and within files.
			Arrays.sort(list);
			for (int i = 0; i < list.length; i++) {
				if (list[i].isDirectory()) {
					files.add(list[i]);
				}
			}
			for (int i = 0; i < list.length; i++) {
				if (!list[i].isDirectory()) {
					files.add(list[i]);
				}
			}
		}
		if (!dir.equals(root)) {
			// Inserted at index 0 after the sorted entries, matching the position-0 check in
			// getView.
			files.add(0, dir.getParentFile());
		}
		adapter.notifyDataSetChanged();

		if (isSave) {
			UICreator.setTitleView(this, dir.getPath(), true, "保存到此处", new View.OnClickListener() {
				public void onClick(View v) {
					MClientFunction.notifyClicked(ActivityFileChoice.this);
					Intent intent = new Intent();
					// Extras exist in save mode because fieldType was set; a missing key is copied
					// as null.
					Bundle b = getIntent().getExtras();
					intent.putExtra("downloadFlag", b.getString("downloadFlag"));
					intent.putExtra("dataFrom", b.getString("dataFrom"));
					intent.putExtra("fileName", b.getString("fileName"));
					intent.putExtra("location", b.getString("location"));
					// Read when clicked, so it is whatever directory is currently shown.
					intent.putExtra("saveLocation", currentDir.getPath());
					setResult(RESULT_OK, intent);
					finish();
				}
			});
		} else {
			UICreator.setTitleView(this, dir.getPath(), true, null, null);
		}
	}
}
