/*
 * Browses the user's server-side drive one folder at a time, keeping the current folder as a
 * slash-separated path in folder. loadList resets the title bar, shows a progress dialog and
 * requests that folder's entries. It then rebuilds fileList with a ".." row first outside the root
 * and notifies the adapter. Item clicks move to the parent, open a subfolder, download or delete;
 * the title button uploads a file chosen through ActivityFileChoice or creates a folder. Create,
 * delete and upload all end in HDListener, which closes the progress dialog and reloads the list.
 */
package com.quasaren.mclient.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;

import com.rentaza.mclient.common.FieldUtil;
import com.rentaza.mclient.common.MClientFunction;
import com.rentaza.mclient.common.MClientProgressDialog;
import com.rentaza.mclient.common.UICreator;
import com.rentaza.mclient.dao.DAOReturnObject;
import com.rentaza.mclient.dao.MServerDAO;

import org.apache.commons.codec.binary.Base64;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * 网络硬盘: 用户在服务器上的文件. getHDFileList(type "0" 全部文件, 目录) 返回 [{name, folder:Boolean, size}],
 * name 是目录内的名称; 子目录中的文件在服务器上的名称为 "目录/名称".
 */
public class ActivityHDFileTab extends ActivityBase {

	/** 当前目录, "" 为根目录 */
	private String folder = "";
	/**
	 * Server entries are maps; the added ".." entry holds only a name, with no folder or size key.
	 */
	private ArrayList<Map<String, Object>> fileList = new ArrayList<Map<String, Object>>();
	private BaseAdapter adapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);

		adapter = new BaseAdapter() {
			public int getCount() {
				return fileList.size();
			}

			public Object getItem(int position) {
				return fileList.get(position);
			}

			public long getItemId(int position) {
				return position;
			}

			public View getView(int position, View convertView, ViewGroup parent) {
				Map<String, Object> file = fileList.get(position);
				String name = (String) file.get("name");
				// Any entry whose name is ".." is treated as the parent row.
				boolean up = name.equals("..");
				// A missing folder key counts as a plain file.
				boolean folder = Boolean.TRUE.equals(file.get("folder"));
				return ActivityFileChoice.createFileRow(ActivityHDFileTab.this, up, folder, name,
						up || folder ? name : name + "  " + file.get("size"));
			}
		};
		ListView listView = UICreator.createListView(this, adapter, new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				MClientFunction.notifyClicked(ActivityHDFileTab.this);
				final Map<String, Object> file = fileList.get(position);
				final String name = (String) file.get("name");
				if (name.equals("..")) {
					// Drops the last path segment: "a/b" becomes "a", and "a" becomes the root "".
					folder = folder.lastIndexOf('/') == -1 ? "" : folder.substring(0, folder.lastIndexOf('/'));
					loadList();
					return;
				}
				final boolean isFolder = Boolean.TRUE.equals(file.get("folder"));
				// Item 0 depends on the entry type; item 1 is always delete, which is why onClick
				// tests which together with isFolder.
				CharSequence[] items = new String[] { isFolder ? "打开文件夹" : "下载文件", "删除" };
				new AlertDialog.Builder(ActivityHDFileTab.this).setTitle("请选择操作")
						.setItems(items, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								MClientFunction.notifyClicked(ActivityHDFileTab.this);
								// Index 0 opens a folder or downloads a file; any other index
								// deletes, for files and folders alike.
								if (which == 0 && isFolder) {
									folder = getPath(name);
									loadList();
								} else if (which == 0) {
									download(name);
								} else {
									delete(name);
								}
							}
						}).setNegativeButton("取消", null).show();
			}
		});
		setTitledContentView(listView, LinearLayout.LayoutParams.WRAP_CONTENT);
		loadList();
	}

	/** 服务器上的名称: 子目录中为 "目录/名称" */
	private String getPath(String name) {
		// For example folder "docs" and name "x.txt" give "docs/x.txt"; at the root the name is
		// unchanged.
		return folder.equals("") ? name : folder + "/" + name;
	}

	private void loadList() {
		UICreator.setTitleView(this, folder.equals("") ? "网络硬盘" : folder, true, "操作", new View.OnClickListener() {
			public void onClick(View v) {
				MClientFunction.notifyClicked(ActivityHDFileTab.this);
				CharSequence[] items = new String[] { "上传文件", "新建文件夹" };
				new AlertDialog.Builder(ActivityHDFileTab.this).setTitle("请选择操作")
						.setItems(items, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								if (which == 0) {
									Intent intent = new Intent(ActivityHDFileTab.this, ActivityFileChoice.class);
									intent.putExtra("fieldType", "Y");
									// Request code 1 is what onActivityResult checks before
									// uploading.
									startActivityForResult(intent, 1);
								} else {
									createFolder();
								}
							}
						}).setNegativeButton("取消", null).show();
			}
		});
		MClientProgressDialog.show(this, "数据初始化", false, null);
		// The callback reads folder when the response arrives, so it uses the folder current at
		// that moment.
		MServerDAO.getInstance().getHDFileListAsync("0", folder, new HDListener() {
			@Override
			public void onSuccess(DAOReturnObject returnObject) {
				MClientProgressDialog.dismiss();
				fileList.clear();
				// Added before the server entries so it stays at index 0.
				if (!folder.equals("")) {
					Map<String, Object> up = new HashMap<String, Object>();
					up.put("name", "..");
					fileList.add(up);
				}
				if (returnObject.getReturnObject() != null) {
					// Unchecked cast: the result is used as a list of maps with name, folder and
					// size.
					fileList.addAll((ArrayList<Map<String, Object>>) returnObject.getReturnObject());
				}
				adapter.notifyDataSetChanged();
			}
		});
	}

	private void createFolder() {
		final EditText nameText = new EditText(this);
		nameText.setSingleLine(true);
		new AlertDialog.Builder(this).setTitle("新建文件夹").setView(nameText)
				.setPositiveButton("确定", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						String name = nameText.getText().toString().trim();
						// The name is trimmed, so a blank or whitespace-only name is rejected
						// before any request.
						if (name.equals("")) {
							Toast.makeText(ActivityHDFileTab.this, "文件夹名称不能为空!", Toast.LENGTH_SHORT).show();
							return;
						}
						MClientProgressDialog.show(ActivityHDFileTab.this, "处理中...", false, null);
						MServerDAO.getInstance().createFolderAsync(getPath(name), new HDListener());
					}
				}).setNegativeButton("取消", null).show();
	}

	private void delete(final String name) {
		new AlertDialog.Builder(this).setIcon(android.R.drawable.ic_dialog_alert).setTitle("确定要删除吗？")
				.setMessage(name)
				.setPositiveButton("确定", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						MClientProgressDialog.show(ActivityHDFileTab.this, "处理中...", false, null);
						MServerDAO.getInstance().deleteHDFileAsync(getPath(name), new HDListener());
					}
				}).setNegativeButton("取消", null).show();
	}

	/** 下载到缓存目录后打开 */
	private void download(String name) {
		// The plain name and its full server path are both passed, built from the current folder.
		FieldUtil.openAttatchFile(this, "download", "hd", name, getPath(name), false);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// 上传选中的文件到当前目录
		if (requestCode == 1 && resultCode == RESULT_OK) {
			String fileName = data.getStringExtra("fileName");
			try {
				// The whole file is read into memory in 10 KB chunks, then sent as one Base64
				// string.
				FileInputStream in = new FileInputStream(data.getStringExtra("fileLocation"));
				ByteArrayOutputStream bytes = new ByteArrayOutputStream();
				byte[] buffer = new byte[1024 * 10];
				int offset;
				while ((offset = in.read(buffer)) != -1) {
					bytes.write(buffer, 0, offset);
				}
				in.close();
				// Shown only after reading succeeds, so a read error opens the error dialog with
				// no progress dialog left open.
				MClientProgressDialog.show(this, "文件上传中", false, null);
				// The file keeps its local name and goes into the current folder.
				MServerDAO.getInstance().uploadHDFileAsync(getPath(fileName),
						new String(Base64.encodeBase64(bytes.toByteArray())), new HDListener());
			} catch (Exception e) {
				e.printStackTrace();
				showCloseDialog("错误信息", e.toString(), false);
			}
		}
	}

	/** 新建/删除/上传的结果: 成功后刷新列表; 出错见 PageDAOListener */
	private class HDListener extends PageDAOListener {
		@Override
		public void onSuccess(DAOReturnObject returnObject) {
			MClientProgressDialog.dismiss();
			// Reloading shows the server's state after the change in the current folder.
			loadList();
		}
	}
}
