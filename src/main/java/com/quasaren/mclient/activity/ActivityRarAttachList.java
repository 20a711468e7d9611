/*
 * Lists the entries of a compressed archive held on the server and lets the user view or save each
 * one. onCreate reads the archive's name and location from the intent extras, asks MServerDAO
 * asynchronously for the entry list, and puts a fresh adapter on the list view when the list
 * arrives. Tapping an entry offers viewing or downloading. Images go straight to openAttatchFile,
 * and other types let the user choose between openAttatchFile and previewAttatchFile. Downloading
 * first starts ActivityFileChoice, whose result reaches saveAttatchFile through onActivityResult.
 * Both file paths fetch the entry as Base64, write it under a target directory once checkInside
 * confirms the path stays inside that directory, and hand it to an ACTION_VIEW intent.
 */
package com.quasaren.mclient.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.rentaza.mclient.activity.adapter.MClientRarAttachListAdapter;
import com.rentaza.mclient.common.MClientFunction;
import com.rentaza.mclient.common.MClientProgressDialog;
import com.rentaza.mclient.common.UICreator;
import com.rentaza.mclient.dao.DAOAsyncListener;
import com.rentaza.mclient.dao.DAOReturnObject;
import com.rentaza.mclient.dao.MServerDAO;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.codec.binary.Base64;

public class ActivityRarAttachList extends ActivityBase {
	/**
	 * Entries from the list request, each a map read for "fname" and "lcn"; it starts empty so the
	 * list view can be built before the response arrives.
	 */
	private List<Map<String, Object>> fileNameList = null;
	/**
	 * Source key passed unchanged to every server request and every child activity started here.
	 */
	private String dataFrom = "";
	private ListView listView;
	/**
	 * Server location of the archive itself; every entry download sends it as "lcn", while the
	 * entry's own "lcn" goes as "fname".
	 */
	private String fileLocation;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		try {
			super.onCreate(savedInstanceState);
			// Must run before setContentView, which is called near the end of this method.
			this.requestWindowFeature(Window.FEATURE_NO_TITLE); // 去标题
			fileNameList = new ArrayList<Map<String, Object>>();
			// If getExtras returns null, the getString call throws and the catch below shows an
			// error dialog that finishes the activity.
			Bundle b = this.getIntent().getExtras();
			dataFrom = b.getString("dataFrom");
			String fileName = b.getString("fileName");// rar包名字
			fileLocation = b.getString("fileLocation");// rar包地址
			Map<String, Object> params = new HashMap<String, Object>();
			params.put("lcn", fileLocation);
			params.put("fname", fileName);
			MClientProgressDialog.show(ActivityRarAttachList.this, "数据初始化", false, null);
			// The callbacks use listView, which is assigned further down in this method, so the
			// view must exist before the response is delivered.
			MServerDAO.getInstance().getFileListAsync("download", dataFrom, params,
			      new DAOAsyncListener() {
				@Override
				public void onSuccess(DAOReturnObject returnObject) {
					MClientProgressDialog.dismiss();
					List<Map<String, Object>> tempList = new ArrayList<Map<String, Object>>();
					// A null result leaves an empty list, so the screen shows no entries instead
					// of failing.
					if(returnObject != null){
						tempList = (List<Map<String, Object>>) returnObject.getReturnObject();
					}
					fileNameList = tempList;
					// A new adapter is made because fileNameList now refers to a different list
					// object than the one the first adapter wraps.
					listView.setAdapter(new MClientRarAttachListAdapter(
				      ActivityRarAttachList.this, fileNameList));
				}
				
				@Override
				public void onError(DAOReturnObject returnObject) {
					MClientProgressDialog.dismiss();
					// Only a dialog is shown; the activity stays open with the list it already
					// had.
					new AlertDialog.Builder(ActivityRarAttachList.this)
					.setTitle("错误信息")
					.setMessage(returnObject.getReturnMessage())
					.setNeutralButton("关闭",
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dlg,
						      int which) {
						}
					}).show();
				}
				
				@Override
				public void setProgressMessage(String message) {
					MClientProgressDialog.setMessage(message);
				}
				
			});

			AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(final AdapterView<?> parent,
				      final View view, int position, long id) {
					MClientFunction.notifyClicked(ActivityRarAttachList.this);
					// The adapter item is the entry map itself, so its "fname" and "lcn" keys
					// describe the chosen file.
					final Map<String, Object> fileInfo = (Map<String, Object>) parent
					      .getItemAtPosition(position);
					// Index 0 views the file and index 1 downloads it; the click handler below
					// branches on these positions.
					CharSequence[] items = new String[] {
					      "查阅文件",
					      "下载文件"};
					AlertDialog.Builder builder = new AlertDialog.Builder(
					      ActivityRarAttachList.this).setTitle("请选择操作")
					      .setItems(items,
					            new DialogInterface.OnClickListener() {
						            @Override
						            public void onClick(DialogInterface dialog,
						                  int which) {
							            MClientFunction.notifyClicked(ActivityRarAttachList.this);
							            if (which == 0) {
								            Log.i("ActivityRarAttachList", "line:106");
								            // Missing keys become empty strings, so the checks
								            // below need no null tests.
								            final String fileName = (fileInfo
								                  .get("fname") == null ? ""
								                  : (String) fileInfo
								                        .get("fname"));
								            final String savedLocation = fileInfo
								                  .get("lcn") == null ? ""
								                  : (String) fileInfo
								                        .get("lcn");
								            // Without both the entry's location and the archive's
								            // location there is nothing to request, so the tap is
								            // ignored.
								            if (savedLocation.equals("")
								                  || fileLocation == null
								                  || fileLocation.equals("")) {
									            Log.i("ActivityRarAttachList", "line:107");
									            return;
								            }
								            // The suffix checks are case-sensitive: "photo.PNG"
								            // fails them and falls to the else branch, which
								            // offers the open/preview choice.
								            if (fileName.endsWith(".png")
								                  || fileName
								                        .endsWith(".jpg")
								                  || fileName
								                        .endsWith(".jpeg")
								                  || fileName
								                        .endsWith(".gif")){
									            Log.i("ActivityRarAttachList", "line:114");
									            openAttatchFile("download",
									                  dataFrom, fileName,
									                  savedLocation,
									                  fileLocation);}
								            else {
								            	Log.i("ActivityRarAttachList", "line:118");
									            // Index 0 downloads and opens the file the way
									            // images are opened; index 1 goes to
									            // previewAttatchFile, which handles nested archives
									            // and documents.
									            CharSequence[] viewItems = new String[] {
									            	  "打开",
									                  "在线阅览"};
									            new AlertDialog.Builder(
									            	  ActivityRarAttachList.this)
									            .setTitle("请选择阅览方式")
									            .setItems(
									                  viewItems,
									                  new DialogInterface.OnClickListener() {
										                  public void onClick(
										                        DialogInterface dialog,
										                        int which) {
											                  if (which == 0) {
												                  openAttatchFile(
												                        "download",
												                        dataFrom,
												                        fileName,
												                        savedLocation,
												                        fileLocation);
											                  }
											                  if (which==1) {
											                	  previewAttatchFile(dataFrom,fileName,savedLocation); 
											                  }
										                  }
									                  })
											     .setNegativeButton(
									                  "关闭",
									                  new DialogInterface.OnClickListener() {
										                  public void onClick(
										                        DialogInterface dialog,
										                        int which) {
											                  dialog
											                        .dismiss();
										                  }
									                  }).show();
								            }
							            }

							            // Uses the same guards as the view branch, then lets
							            // another activity pick the save target; the result comes
							            // back to onActivityResult with request code 1.
							            if (which == 1) {
								            String fileName = (fileInfo
								                  .get("fname") == null ? ""
								                  : (String) fileInfo
								                        .get("fname"));
								            String savedLocation = fileInfo
								                  .get("lcn") == null ? ""
								                  : (String) fileInfo
								                        .get("lcn");
								            if (savedLocation.equals("")
								                  || fileLocation == null
								                  || fileLocation.equals(""))
									            return;
								            
								        	// 保存文件
											Intent intent = new Intent(ActivityRarAttachList.this,
													ActivityFileChoice.class);
											Bundle b = new Bundle();
											// onActivityResult reads fileName, location and
											// saveLocation from the returned extras and passes
											// them to saveAttatchFile.
											b.putString("fieldType", "J");
											b.putString("downloadFlag", "download");
											b.putString("dataFrom", dataFrom);
											b.putString("fileName", fileName);
											b.putString("location", savedLocation);
											intent.putExtras(b);
											startActivityForResult(intent, 1);
								      }
						      }
					      }).setNegativeButton("取消",
					            new DialogInterface.OnClickListener() {
						            @Override
						            public void onClick(
						                  DialogInterface dialog,
						                  int which) {
							            MClientFunction.notifyClicked(ActivityRarAttachList.this);
							            dialog.dismiss();
						            }
					            });
					builder.show();
				}
			};
			// The first adapter wraps the still-empty list; onSuccess replaces it once the entries
			// arrive.
			listView = UICreator.createListView(ActivityRarAttachList.this, new MClientRarAttachListAdapter(
					ActivityRarAttachList.this, fileNameList), itemClickListener);
			
			LinearLayout linealayout = new LinearLayout(this);
			linealayout.setOrientation(LinearLayout.VERTICAL);
			LayoutInflater layoutInflater = (LayoutInflater) this
			      .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			// The title bar is stacked above the list in a vertical layout built in code rather
			// than from one layout resource.
			RelativeLayout titleView = (RelativeLayout) layoutInflater
			      .inflate(R.layout.title, null);
			LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
			      LinearLayout.LayoutParams.FILL_PARENT,
			      LinearLayout.LayoutParams.WRAP_CONTENT);
			linealayout.addView(titleView, layoutParams);
			linealayout.addView(listView);
			this.setContentView(linealayout);
			UICreator.setTitleView(ActivityRarAttachList.this, "压缩文件管理",true,null,null);
		} catch (Exception e) {
			e.printStackTrace();
			// Any failure during setup shows the exception text, and closing the dialog finishes
			// the activity.
			AlertDialog.Builder dialog = new AlertDialog.Builder(this).setTitle(
			      R.string.alert_info).setMessage(e.toString());
			dialog.setNeutralButton("关闭",
			      new DialogInterface.OnClickListener() {
				      @Override
				      public void onClick(DialogInterface dlg, int which) {
					      ActivityRarAttachList.this.finish();
				      }
			      }).show();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only request code 1, the save-location picker, is handled, and only a RESULT_OK result
		// starts a download.
		switch (requestCode) {
			case 1:
				if(resultCode==Activity.RESULT_OK){
				Bundle b = data.getExtras();
				b.getString("downloadFlag");
				b.getString("dataFrom");
				String fileName = b.getString("fileName");
				String location = b.getString("location");
				String saveLocation = b.getString("saveLocation");
				// The download uses this activity's dataFrom and archive location, not values from
				// the returned extras.
				saveAttatchFile("download", this.dataFrom, fileName,
			      location, fileLocation, saveLocation);
				}
			break;
			}
		}
	/**
	 * 方法描述：附件预览（压缩包打开列表，文档在线阅览）
	 */
	private void previewAttatchFile(final String dataFrom,
			final String fileName, final String filePath) {
		Log.i("ActivityMultiAttach", "dataFrom:" + dataFrom + ";fileName:"
				+ fileName + ";filePath:" + filePath);
		// 压缩文件
		if (fileName.endsWith("rar") || fileName.endsWith("zip")) {
			// Entries that are themselves rar or zip open in a new instance of this same activity,
			// with the entry's path as the archive location, so nested archives can be browsed
			// level by level.
			Intent intent =  new Intent(ActivityRarAttachList.this, ActivityRarAttachList.class);
			Bundle b = new Bundle();
			b.putString("dataFrom",dataFrom);
			b.putString("fileName",fileName);
			b.putString("fileLocation",filePath);
			intent.putExtras(b);
			this.startActivity(intent);
		} else if (fileName.endsWith("doc") || fileName.endsWith("docx")
				|| fileName.endsWith("xls") || fileName.endsWith("xlsx")
				|| fileName.endsWith("ppt") || fileName.endsWith("pptx")
				|| fileName.endsWith("txt") || fileName.endsWith("wps")
				|| fileName.endsWith("dps") || fileName.endsWith("et")
				|| fileName.endsWith("pdf")) {
			// Document types go to ActivityImage with tag "file" for online viewing; any other
			// type gets an unsupported-format message.
			Intent intent = new Intent();
			intent.setClass(ActivityRarAttachList.this, ActivityImage.class);
			Bundle b = new Bundle();
			b.putString("tag", "file");
			b.putString("dataFrom", dataFrom);
			b.putString("fileName", fileName);
			b.putString("fileLocation", filePath);
			intent.putExtras(b);
			this.startActivity(intent);
		} else
			new AlertDialog.Builder(ActivityRarAttachList.this)
					.setTitle("提示信息")
					.setMessage("不支持的格式")
					.setNegativeButton("关闭",
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					}).show();
	}

	/**
	 * 方法描述：下载压缩包内文件到缓存目录并打开
	 */
	private void openAttatchFile(String actionType, String dataFrom,
	      final String fileName, String location, String rarLocation) {
		// The progress dialog stays up until onSuccess or onError dismisses it.
		MClientProgressDialog.show(ActivityRarAttachList.this, "数据初始化", false, null);
		DAOAsyncListener daoAsyncListener = new DAOAsyncListener() {
			@Override
			public void onSuccess(DAOReturnObject returnObject) {
				MClientProgressDialog.dismiss();
				// The return object is a map whose "data" value holds the file content as Base64.
				String base64 = (String) ((Map<String, Object>) returnObject.getReturnObject()).get("data");
				byte[] fileData = Base64.decodeBase64(base64.getBytes());
				if(fileData.length != 0 && fileData != null){
					// The file is written to the app's cache directory under the entry name, and
					// deleteOnExit marks it for removal when the VM exits.
					File file = new File(ActivityRarAttachList.this.getCacheDir(),
							fileName);
					file.deleteOnExit();
					try {
						// A name such as "../x", whose canonical path leaves the cache directory,
						// is rejected before anything is written; the IOException lands in the
						// catch and its text is shown.
						checkInside(ActivityRarAttachList.this.getCacheDir().getPath(), file);
						try (FileOutputStream fos = new FileOutputStream(file)) {
							fos.write(fileData);
						}
						// chmod 644 makes the cached file readable by other apps, so the app that
						// handles ACTION_VIEW can read it through the file Uri.
						Process process = Runtime.getRuntime().exec(
								new String[] { "chmod", "644", file.getAbsolutePath() });
						process.waitFor();
					} catch (Exception e) {
						new AlertDialog.Builder(ActivityRarAttachList.this)
								.setTitle(R.string.alert_info)
								.setMessage(e.toString()).setNeutralButton("关闭",
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dlg,
											int which) {
									}
								}).show();
						// Returning here stops the viewer from being started on a file that failed
						// to write.
						return;
					}

					// 跳转页面
					Intent intent = new Intent();
					// The MIME type comes from MClientFunction.getMIMEType so the system can
					// choose a matching viewer.
					intent.setAction(android.content.Intent.ACTION_VIEW);
					intent.setDataAndType(Uri.fromFile(file),
							MClientFunction.getMIMEType(file));
					ActivityRarAttachList.this.startActivity(intent);
				}else{
					new AlertDialog.Builder(ActivityRarAttachList.this)
					.setTitle(R.string.alert_info)
					.setMessage("此文件为空文件").setNeutralButton("关闭",
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dlg,
								int which) {
						}
					}).show();
				}
			}

			@Override
			public void onError(DAOReturnObject returnObject) {
				MClientProgressDialog.dismiss();
				new AlertDialog.Builder(ActivityRarAttachList.this)
						.setTitle(R.string.alert_info)
						.setMessage(returnObject.getReturnMessage())
						.setNeutralButton("关闭",
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dlg,
											int which) {

									}
								}).show();
			}

			@Override
			public void setProgressMessage(String message) {
				MClientProgressDialog.setMessage(message);
			}

		};
		// "lcn" carries the archive's location, as in the list request, while "fname" carries the
		// entry's "lcn" value rather than its display name.
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("lcn", rarLocation);
		params.put("fname", location);

		MServerDAO.getInstance().downloadAsync(actionType, dataFrom, params,
				daoAsyncListener);
	}

	/**
	 * 方法描述：保存文件
	 */
	private void saveAttatchFile(final String actionType, final String dataFrom,
	      final String fileName, final String location, final String rarLocation, final String saveLocation) {
		// Downloads and decodes the same way as openAttatchFile, but writes to the user-chosen
		// directory and keeps the file.
		MClientProgressDialog.show(ActivityRarAttachList.this, "文件下载中", false, null);
		DAOAsyncListener daoAsyncListener = new DAOAsyncListener() {
			@Override
			public void onSuccess(DAOReturnObject returnObject) {
				MClientProgressDialog.dismiss();
				String base64 = (String) ((Map<String, Object>) returnObject.getReturnObject()).get("data");
				byte[] fileData = Base64.decodeBase64(base64.getBytes());
				if(fileData.length != 0 && fileData != null){
					File file = new File(saveLocation, fileName);
					try {
						// checkInside stops the entry name from escaping saveLocation; a rejected
						// name shows the general error dialog below.
						checkInside(saveLocation, file);
						try (FileOutputStream fos = new FileOutputStream(file)) {
							fos.write(fileData);
						}
						Process process = Runtime.getRuntime().exec(
								new String[] { "chmod", "644", file.getAbsolutePath() });
						process.waitFor();
						// After a successful write the user is asked whether to open the file now;
						// the positive button opens it with ACTION_VIEW and the negative button
						// only closes the dialog.
						AlertDialog.Builder builder = new AlertDialog.Builder(
								ActivityRarAttachList.this);
						builder.setIcon(android.R.drawable.ic_dialog_alert);
						builder.setTitle("下载成功");
						builder.setMessage("是否打开文件？");
						builder.setPositiveButton("确定",
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog,
											int which) {
										Intent intent = new Intent();
										intent.setAction(android.content.Intent.ACTION_VIEW);
										intent.setDataAndType(Uri.fromFile(file),
												MClientFunction.getMIMEType(file));
										ActivityRarAttachList.this.startActivity(intent);
									}
								});
						builder.setNegativeButton("返回",
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog,
											int which) {
									}
								});
						builder.create().show();
					} catch (FileNotFoundException e) {
						// FileNotFoundException, raised when the target cannot be opened for
						// writing, gets its own message; it has to be caught before the general
						// Exception handler.
						new AlertDialog.Builder(ActivityRarAttachList.this)
								.setTitle("提示").setMessage("不能保存在系统文件夹下！")
								.setNeutralButton("确定",
										new DialogInterface.OnClickListener() {
											@Override
											public void onClick(
													DialogInterface dlg,
													int which) {
											}
										}).show();
					} catch (Exception e) {
						new AlertDialog.Builder(ActivityRarAttachList.this)
								.setTitle(R.string.alert_info)
								.setMessage(e.toString()).setNeutralButton("关闭",
										new DialogInterface.OnClickListener() {
											@Override
											public void onClick(
													DialogInterface dlg,
													int which) {

											}
										}).show();
					}
				}else{
					new AlertDialog.Builder(ActivityRarAttachList.this)
					.setTitle(R.string.alert_info)
					.setMessage("此文件为空文件").setNeutralButton("关闭",
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(
										DialogInterface dlg,
										int which) {

								}
							}).show();
				}

			}

			@Override
			public void onError(DAOReturnObject returnObject) {
				MClientProgressDialog.dismiss();
				new AlertDialog.Builder(ActivityRarAttachList.this)
						.setTitle(R.string.alert_info)
						.setMessage(returnObject.getReturnMessage())
						.setNeutralButton("关闭",
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dlg,
											int which) {

									}
								}).show();
			}

			@Override
			public void setProgressMessage(String message) {
				MClientProgressDialog.setMessage(message);
			}

		};
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("lcn", rarLocation);
		params.put("fname", location);
		MServerDAO.getInstance().downloadAsync(actionType, dataFrom, params,
				daoAsyncListener);
	}

	/**
	 * Both paths are made canonical, which resolves ".." and symbolic links, and the file path
	 * must start with the base plus a separator. For example, with base "/data/cache" the file
	 * "/data/cache/../x" becomes "/data/x", which lacks the prefix "/data/cache/" and is rejected.
	 * The separator is added so that "/data/cache2/x" does not pass. A file equal to the base
	 * itself also fails.
	 */
	private static void checkInside(String base, File file) throws IOException {
		// A null base is treated as "", which resolves to the process's working directory.
		String basePath = new File(base == null ? "" : base).getCanonicalPath();
		String filePath = file.getCanonicalPath();
		String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
		if (!filePath.startsWith(prefix)) {
			throw new IOException("Invalid file name: " + file.getName());
		}
	}
	
}
