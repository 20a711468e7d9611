/*
 * Shows a list of menu entries passed in through the launching intent and routes each tap either
 * to a nested instance of this same screen or to a URL action. onCreate reads the extras, turns
 * each menu map into a row in listViewList, and builds the title bar, list and shortcut bar in
 * code; refreshActivity rebuilds the same rows from member or guest app data and notifies the same
 * adapter. Nested menus and the password screen are started with request code 0, so
 * onActivityResult sees their result codes and either passes logout, go-index, exit and
 * user-changed results up the stack or acts on them at the top. Logout, exit and re-login prompts
 * are managed dialogs built in onCreateDialog under ids LOGOUT, 102, 103 and 105. When started
 * with isPush and a non-empty url, the screen builds no UI and runs that action directly.
 */
package com.quasaren.mclient.activity;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.LayoutAnimationController;
import android.view.animation.TranslateAnimation;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.rentaza.mclient.activity.adapter.MClientMenuAdapter;
import com.rentaza.mclient.common.CCITUtil;
import com.rentaza.mclient.common.DrawableContainer;
import com.rentaza.mclient.common.MClientFunction;
import com.rentaza.mclient.common.MClientProgressDialog;
import com.rentaza.mclient.common.UICreator;
import com.rentaza.mclient.dao.DAOAsyncListener;
import com.rentaza.mclient.dao.DAOReturnObject;
import com.rentaza.mclient.dao.MServerCacheDAO;
import com.rentaza.mclient.dao.MServerDAO;
import com.rentaza.mclient.dao.MServerSettingInfoDAO;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 主菜单界面
 */
public class ActivityMenu extends ActivityBase implements ActivityNavigationInterface {

	/**
	 * Managed-dialog id shared by showDialog and onCreateDialog; its value keeps it apart from the
	 * literal ids 102, 103 and 105 used for the other dialogs.
	 */
	private static final int LOGOUT = 1;

	/**
	 * Rows backing the adapter: each holds icon, itemTitle and flag, and menu rows also hold the
	 * source map under menu, auth, and later listSize. refreshActivity clears and refills this
	 * list in place, then calls notifyDataSetChanged on the adapter built from it.
	 */
	private List<Map<String, Object>> listViewList = new ArrayList<Map<String, Object>>();
	private MClientMenuAdapter adapter;
	/**
	 * Raw menu maps from the intent or from app data; keys read are label, icon, showc, id, url
	 * and lbl, and entries labelled "---" never become rows.
	 */
	private List<Map<String, Object>> menuList = new ArrayList<Map<String, Object>>();
	private boolean isCreate;
	private ListView listView;
	/**
	 * Setting string read in onCreate; the value "1" adds the HDFile row, but only on the main
	 * menu.
	 */
	private String isHD;

	/**
	 * When true, logout and exit act here (start the login screen, or shut the app down); when
	 * false, they set a result code and leave handling to the caller.
	 */
	private boolean startFlag = false; // 从登录页面进入本界面
	/**
	 * True for the main menu; it decides the title button, the password option, which DAO call
	 * loads a sub-menu, the authKey value and whether go-index finishes.
	 */
	private boolean isApp; // 是否主菜单
	private String title = ""; // 标题栏
	/**
	 * With a non-empty actionUrl, a true isPush makes onCreate skip the list and run that URL
	 * action at once.
	 */
	private boolean isPush = false;
	private Map<String, Object> actionUrl = new HashMap<String, Object>();

	/**
	 * Used only as the main menu's title-bar button handler, replacing the action list with the
	 * LOGOUT confirmation.
	 */
	View.OnClickListener onClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			MClientFunction.notifyClicked(ActivityMenu.this);
			ActivityMenu.this.showDialog(LOGOUT);
		}
	};

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Any exception during setup, such as a failed cast of an extra, is caught below and shown
		// in a dialog whose close button finishes the screen.
		try {
			super.onCreate(savedInstanceState);
			// Must run before setContentView, which comes later in this method.
			requestWindowFeature(Window.FEATURE_NO_TITLE);
			isCreate = true;

			Bundle b = getIntent().getExtras();

			if (b != null) {
				if (b.containsKey("isPush")) {
					isPush = b.getBoolean("isPush");
				}
				if (b.containsKey("url")) {
					// Unchecked cast: a non-Map value under "url" throws here and reaches the
					// catch block.
					actionUrl = (Map) b.get("url");
				}
				// If the extra is missing or equals the empty string, the default empty list stays
				// and the screen shows no menu rows.
				if (b.get("menuList") != null && !b.get("menuList").equals("")) {
					menuList = (List<Map<String, Object>>) b.get("menuList");
				}
				// getBoolean yields false and getString yields null when the key is absent, so a
				// bare intent gives a nested-style screen with a null title.
				isApp = b.getBoolean("isApp");
				title = b.getString("title");
				if (b.containsKey("startFlag")) {
					startFlag = b.getBoolean("startFlag");
				}
			}

			Log.i("ActivityMClient", "isPush:" + isPush);

			// The UI is built unless this is a push launch carrying a non-empty URL.
			if (!isPush || actionUrl == null || actionUrl.isEmpty()) {
				isHD = MServerSettingInfoDAO.getInstance().getHD();
				// 转换成ListView的List
				listViewList = new ArrayList<Map<String, Object>>();
				for (Map<String, Object> menu : menuList) {
					String itemTitle = (String) menu.get("label");

					// A map without a label leaves itemTitle null and this call throws, which the
					// catch at the end of onCreate turns into an error dialog.
					if (itemTitle.equals("---")) {
						continue;
					} else {
						Map<String, Object> item = new HashMap<String, Object>();

						// Unknown or missing icon names fall back to the menu.png drawable.
						Integer icon = DrawableContainer.getInstance().getDrawable((String) menu.get("icon"));
						if (icon == null) {
							icon = DrawableContainer.getInstance().getDrawable("menu.png");
						}
						
						
						item.put("icon", icon);
						item.put("itemTitle", itemTitle);
						item.put("menu", menu);
						item.put("flag", "menu");
						item.put("auth", false);
						
						boolean showCount = false;
						
						// showc must be a Boolean when present; counts are requested only when it
						// is true.
						if(menu.get("showc") != null){
							showCount = (Boolean) menu.get("showc");
						}
						
						if(showCount){
							// The count arrives asynchronously and is written into this same item
							// map, so the row can appear before its count does.
							saveListSize(item, menu);
						}
						
						listViewList.add(item);
					}
				}
				// 主菜单且应用设置中启用手机硬盘时显示手机硬盘入口
				if (isApp && isHD.equals("1")) {
					// This row carries no "menu" key, which is why onItemClick checks flag before
					// reading menu.
					Map<String, Object> item = new HashMap<String, Object>();
					Integer icon = DrawableContainer.getInstance().getDrawable("menu.png");
					item.put("icon", icon);
					item.put("itemTitle", "手机硬盘");
					item.put("flag", "HDFile");
					listViewList.add(item);
				}
				adapter = new MClientMenuAdapter(this, listViewList);

				listView = new ListView(this);
				listView.setAdapter(adapter);
				listView.setSelector(new ColorDrawable(Color.TRANSPARENT));
				listView.setCacheColorHint(0);
				listView.setDivider(new ColorDrawable(Color.TRANSPARENT));
				listView.setDividerHeight(5);
				listView.setVerticalScrollBarEnabled(false);

				// Each row fades in over 50 ms while sliding in from one full width to the right
				// over 250 ms; a delay of 0.5 starts each row half the animation's duration after
				// the row before it.
				AnimationSet set = new AnimationSet(true);
				Animation animation = new AlphaAnimation(0.0f, 1.0f);
				animation.setDuration(50);
				set.addAnimation(animation);
				animation = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 1.0f, Animation.RELATIVE_TO_SELF, 0.0f,
						Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f);
				animation.setDuration(250);
				set.addAnimation(animation);
				LayoutAnimationController controller = new LayoutAnimationController(set, 0.5f);
				listView.setLayoutAnimation(controller);

				// Title pinned to the top, shortcut bar to the bottom, and the list placed between
				// them with 20-pixel margins.
				RelativeLayout panelView = new RelativeLayout(this);

				LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
				RelativeLayout titleView = (RelativeLayout) inflater.inflate(R.layout.title, null);
				RelativeLayout.LayoutParams titleParam = new RelativeLayout.LayoutParams(LayoutParams.FILL_PARENT,
						LayoutParams.WRAP_CONTENT);
				titleParam.addRule(RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.TRUE);
				panelView.addView(titleView, titleParam);

				RelativeLayout.LayoutParams shortcutParams = new RelativeLayout.LayoutParams(LayoutParams.FILL_PARENT,
						LayoutParams.WRAP_CONTENT);
				shortcutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
				// The bar gets SHORTCUT_BAR_ID, which the list's ABOVE rule below refers to.
				panelView.addView(UICreator.createShortcutBar(this, SHORTCUT_BAR_ID, hasShortcutBar, hasMoreShortcutItem, shortcutField, getShortcutBarListener(this,panelView)),
						shortcutParams);

				RelativeLayout.LayoutParams lsParam = new RelativeLayout.LayoutParams(LayoutParams.FILL_PARENT,
						LayoutParams.WRAP_CONTENT);
				lsParam.topMargin = 20;
				lsParam.bottomMargin = 20;
				lsParam.leftMargin = 20;
				lsParam.rightMargin = 20;

				listView.setId(10001);
				lsParam.addRule(RelativeLayout.BELOW, R.id.title_background);
				lsParam.addRule(RelativeLayout.ABOVE, SHORTCUT_BAR_ID);
				panelView.addView(listView, lsParam);

				setContentView(panelView);

				// 标题栏“操作”按钮弹出的操作列表
				View.OnClickListener doingListener = new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// Positions in this dialog match the options menu: 0 opens the password
						// screen, 1 goes to the index, 2 shows dialog 102 (logout) and 3 shows
						// dialog 103 (exit).
						final CharSequence[] strings = { new String("修改密码"), "首页", "注销", "退出" };
						new AlertDialog.Builder(ActivityMenu.this).setTitle("请选择操作")
								.setAdapter(new ArrayAdapter<CharSequence>(ActivityMenu.this, R.layout.moreaction_alertdialog_item, strings),
										new DialogInterface.OnClickListener() {
											@Override
											public void onClick(DialogInterface dialog, int which) {
												switch (which) {
												case 0: {
													Intent intent = new Intent(ActivityMenu.this, ActivityModifyPassword.class);
													ActivityMenu.this.startActivityForResult(intent, 0);
													break;
												}
												case 1:
													MClientFunction.notifyClicked(ActivityMenu.this);
													// A nested menu finishes with this result; its
													// parent's onActivityResult repeats the same step,
													// so the chain unwinds until the main menu, where
													// isApp stops the finish.
													ActivityMenu.this.setResult(ACTIVITY_RESULT_CODE_GO_INDEX);
													if (!isApp) {
														ActivityMenu.this.finish();
													}
													break;
												case 2:
													ActivityMenu.this.showDialog(102);
													break;
												case 3:
													ActivityMenu.this.showDialog(103);
													break;
												}
											}
										}).setNegativeButton("关闭", new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int which) {
										dialog.dismiss();
									}
								}).show();
					}
				};

				AdapterView.OnItemClickListener listener = new AdapterView.OnItemClickListener() {

					@Override
					public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
						MClientFunction.notifyClicked(ActivityMenu.this);
						// The flag is checked first because the HDFile row has no menu map.
						if (listViewList.get(position).get("flag").equals("HDFile")) {
							Intent intent = new Intent(ActivityMenu.this, ActivityHDFileTab.class);
							ActivityMenu.this.startActivity(intent);
						} else {
							final Map menu = (Map) listViewList.get(position).get("menu");
							// A menu without a url map is treated as empty_url; the comparison
							// ignores case.
							String actionType = "empty_url";
							Map url = (Map) menu.get("url");
							if (url != null) {
								actionType = (String) url.get("actionType");
							}

							// empty_url loads a sub-menu from the server and opens a nested
							// ActivityMenu; any other actionType hands the url map to UrlAction.
							if (actionType.equalsIgnoreCase("empty_url")) {
								String dataLoading = "数据初始化";
								// Each callback below dismisses this progress dialog before
								// acting.
								MClientProgressDialog.show(ActivityMenu.this, dataLoading, false, null);
								// The main menu loads an app's menu with getMenuOfAppAsync; nested
								// menus use getSubMenuAsync. Both are keyed by the entry's id.
								if (isApp) {
									Log.i("menuID", menu.get("lbl") + ",id:" + menu.get("id"));
									MServerDAO.getInstance().getMenuOfAppAsync((String) menu.get("id"), new DAOAsyncListener() {

										@Override
										public void setProgressMessage(String msg) {
											MClientProgressDialog.setMessage(msg);
										}

										@Override
										public void onError(final DAOReturnObject returObject) {
											MClientProgressDialog.dismiss();
											final int returnCode = returObject.getReturnCode();
											// Return code 4 opens the re-login dialog 105; other
											// codes show the server message, and code 3 also
											// finishes with the LOGOUT result once the dialog is
											// closed.
											if (returnCode == 4) {
												// 会话失效时弹出登录框
												ActivityMenu.this.showDialog(105);
											} else {
												new AlertDialog.Builder(ActivityMenu.this).setTitle("错误信息")
														.setMessage(returObject.getReturnMessage())
														.setNeutralButton("关闭", new DialogInterface.OnClickListener() {
															public void onClick(DialogInterface dlg, int sumthin) {
																if (returnCode == 3) {
																	ActivityMenu.this.setResult(ACTIVITY_RESULT_CODE_LOGOUT);
																	ActivityMenu.this.finish();
																}
															}
														}).show();
											}
										}

										@Override
										public void onSuccess(DAOReturnObject returObject) {
											MClientProgressDialog.dismiss();
											Intent intent = new Intent(ActivityMenu.this, ActivityMenu.class);
											// A null or empty-string result becomes an empty list,
											// so the child opens with no rows rather than failing
											// its menuList cast.
											if (returObject.getReturnObject() != null && !returObject.getReturnObject().equals("")) {
												intent.putExtra("menuList", (ArrayList) returObject.getReturnObject()); // 主菜单
											} else {
												intent.putExtra("menuList", new ArrayList());
											}
											// The child never gets startFlag or isApp, so its
											// logout, exit and go-index outcomes come back here as
											// result codes.
											intent.putExtra("isApp", false);
											intent.putExtra("title", (String) menu.get("label"));
											ActivityMenu.this.startActivityForResult(intent, 0);
										}
									});
								} else {
									MServerDAO.getInstance().getSubMenuAsync((String) menu.get("id"), new DAOAsyncListener() {

										@Override
										public void setProgressMessage(String msg) {
											MClientProgressDialog.setMessage(msg);
										}

										@Override
										public void onError(final DAOReturnObject returObject) {
											MClientProgressDialog.dismiss();
											final int returnCode = returObject.getReturnCode();
											// Same error handling as the app-menu branch,
											// differing only in the dialog title.
											if (returnCode == 4) {
												// 会话失效时弹出登录框
												ActivityMenu.this.showDialog(105);
											} else {
												new AlertDialog.Builder(ActivityMenu.this).setTitle(R.string.alert_info)
														.setMessage(returObject.getReturnMessage())
														.setNeutralButton("关闭", new DialogInterface.OnClickListener() {
															public void onClick(DialogInterface dlg, int sumthin) {
																if (returnCode == 3) {
																	ActivityMenu.this.setResult(ACTIVITY_RESULT_CODE_LOGOUT);
																	ActivityMenu.this.finish();
																}
															}
														}).show();
											}
										}

										@Override
										public void onSuccess(DAOReturnObject returObject) {
											MClientProgressDialog.dismiss();
											Intent intent = new Intent(ActivityMenu.this, ActivityMenu.class);
											if (returObject.getReturnObject() != null && !returObject.getReturnObject().equals("")) {
												intent.putExtra("menuList", (ArrayList) returObject.getReturnObject()); // 子主菜单
												Log.i("ActivityMenu", "lnie:312"+returObject.getReturnObject());
											} else {
												intent.putExtra("menuList", new ArrayList());
											}
											intent.putExtra("isApp", false);
											intent.putExtra("title", (String) menu.get("label"));
											ActivityMenu.this.startActivityForResult(intent, 0);
										}
									});
								}
							} else {
								// Tells UrlAction whether the id belongs to an app (main menu) or
								// a menu entry (nested screen).
								Map<String, String> params = new HashMap<String, String>();
								if (isApp) {
									params.put("authKey", "app");
								} else {
									params.put("authKey", "menu");
								}
								params.put("authId", (String) menu.get("id"));
								UrlAction.doAction(ActivityMenu.this, url, params);
							}
						}
					}
				};
				listView.setOnItemClickListener(listener);
				// On the main menu the right button returned by setTitleView is relabelled and
				// rewired to onClickListener, so it opens the LOGOUT confirmation instead of the
				// action list.
				if (isApp) {

					Button titleRightBtn = UICreator.setTitleView(this, title, true, "操作", doingListener);
					titleRightBtn.setText("退出");
					titleRightBtn.setOnClickListener(onClickListener);
				} else {
					// 设置Title标题
					UICreator.setTitleView(this, title, true, "操作", doingListener);
				}
			} else {
				// Push path: no content view is set, adapter stays null, and the URL action runs
				// with empty parameters.
				UrlAction.doAction(this, actionUrl, new HashMap<String, String>());
				Log.i("ActivityLogin", "before return");
			}
		} catch (final Exception e) {
			e.printStackTrace();
			// e.toString() gives the exception class and message to show to the user.
			new AlertDialog.Builder(this).setTitle(R.string.alert_info).setMessage(e.toString())
					.setNeutralButton("关闭", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dlg, int sumthin) {
							ActivityMenu.this.finish();
						}
					}).show();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// isCreate is set in onCreate and cleared on the first resume.
		if (isCreate) {
			isCreate = false;
		}
	}
	
	
	/**
	 * Reads dto, lytn and qflt from the menu's url map, asks the server for a count, and stores
	 * the returned string as listSize on the row. It needs a url map on the menu, and errors leave
	 * any earlier listSize untouched.
	 */
	private void saveListSize(final Map menuItem,Map menu){
		Map url = (Map) menu.get("url");
		// 获取dto
		String dto = (String) url.get("dto");
		//获取lytn
		String layout = (String) url.get("lytn");
		//获取过滤条件
		ArrayList fltArr = (ArrayList) url.get("qflt");
		MServerDAO.getInstance().getListSizeAsync(dto, layout, fltArr, new DAOAsyncListener() {
			
			@Override
			public void setProgressMessage(String msg) {					
			}
			
			@Override
			public void onSuccess(DAOReturnObject returObject) {
				String listSize = (String) returObject.getReturnObject();
				menuItem.put("listSize", listSize);
				// onCreate requests counts before it creates the adapter, so a reply can arrive
				// while adapter is null; the value is then shown on the next notify.
				if(adapter!=null){
					adapter.notifyDataSetChanged();

				}
			}
			
			@Override
			public void onError(DAOReturnObject returObject) {
			}
		});
	}
	
	
	/**
	 * Returning true lets the menu appear; its items are built in onPrepareOptionsMenu.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return true;
	}

	/**
	 * 构建选项菜单
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// onPrepareOptionsMenu runs before every display, so clearing first keeps items from
		// piling up.
		menu.clear();
		if (isApp) {
			menu.add(0, 99, 99, "修改密码").setIcon(android.R.drawable.ic_menu_edit);
		}
		// Sub-item ids 102 and 103 are the same numbers onCreateDialog uses for the logout and
		// exit dialogs, and onOptionsItemSelected passes them straight to showDialog.
		SubMenu sub = menu.addSubMenu(100, 100, 100, "更多操作").setIcon(android.R.drawable.ic_menu_more);

		sub.add(100, 101, 101, "首页");
		sub.add(100, 102, 102, "注销");
		sub.add(100, 103, 103, "退出");

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		MClientFunction.notifyClicked(ActivityMenu.this);
		// Id 100 is the sub-menu header itself, so selecting it only opens the sub-menu.
		if (item.getItemId() == 99) {
			Intent intent = new Intent(ActivityMenu.this, ActivityModifyPassword.class);
			ActivityMenu.this.startActivityForResult(intent, 0);
		} else if (item.getItemId() == 100) {
			// do nothing
		} else if (item.getItemId() == 101) {
			MClientFunction.notifyClicked(ActivityMenu.this);
			ActivityMenu.this.setResult(ACTIVITY_RESULT_CODE_GO_INDEX);
			if (!isApp) {
				ActivityMenu.this.finish();
			}
		} else if (item.getItemId() == 102) {
			ActivityMenu.this.showDialog(102);
		} else if (item.getItemId() == 103) {
			ActivityMenu.this.showDialog(103);
		}

		return true;
	}


	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean flag;
		// Back is consumed by returning true: the main menu asks to log out, and nested menus
		// finish without setting a result.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (isApp) {
				showDialog(LOGOUT);
			} else if (currentStatus == lastStatus) {
				finish();
			} else {
				finish();
			}
			flag = true;
		} else {
			flag = super.onKeyDown(keyCode, event);
		}
		return flag;
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		// Android builds each managed dialog once per id and shows the same instance on later
		// showDialog calls.
		Dialog dialog = null;

		switch (id) {
		case LOGOUT:
			AlertDialog.Builder customizeDialog = new AlertDialog.Builder(ActivityMenu.this);
			customizeDialog.setIcon(android.R.drawable.ic_dialog_alert);
			customizeDialog.setTitle("确定要注销吗？");
			customizeDialog.setPositiveButton("确定", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					// 注销并返回登陆界面
					MClientFunction.notifyClicked(ActivityMenu.this);
					// From the screen entered after login, logging out opens ActivityLogin; a
					// nested screen instead sets LOGOUT so its parent handles it in
					// onActivityResult.
					if (startFlag) {
						Intent intent = new Intent(ActivityMenu.this, ActivityLogin.class);
						intent.putExtra("startFlag", false);
						ActivityMenu.this.startActivity(intent);
					} else {
						ActivityMenu.this.setResult(ACTIVITY_RESULT_CODE_LOGOUT);
					}
					ActivityMenu.this.finish();
				}
			});
			customizeDialog.setNegativeButton("取消", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					MClientFunction.notifyClicked(ActivityMenu.this);
				}
			});
			dialog = customizeDialog.create();
			break;

		case 102:
			AlertDialog.Builder customizeDialog1 = new AlertDialog.Builder(ActivityMenu.this);
			customizeDialog1.setIcon(android.R.drawable.ic_dialog_alert);
			customizeDialog1.setTitle("确定要注销吗？");
			customizeDialog1.setPositiveButton("确定", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					// 注销并返回登陆界面
					MClientFunction.notifyClicked(ActivityMenu.this);
					if (startFlag) {
						Intent intent = new Intent(ActivityMenu.this, ActivityLogin.class);
						intent.putExtra("startFlag", false);
						ActivityMenu.this.startActivity(intent);
					} else {
						ActivityMenu.this.setResult(ACTIVITY_RESULT_CODE_LOGOUT);
					}
					ActivityMenu.this.finish();
				}
			});
			customizeDialog1.setNegativeButton("取消", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					MClientFunction.notifyClicked(ActivityMenu.this);
				}
			});
			dialog = customizeDialog1.create();
			break;
		// session过期后弹出登陆框
		case 105:
			AlertDialog.Builder customizeDialog2 = new AlertDialog.Builder(ActivityMenu.this);
			LayoutInflater inflater2 = LayoutInflater.from(ActivityMenu.this);
			final RelativeLayout dialogView2 = (RelativeLayout) inflater2.inflate(R.layout.login_dialog, null);

			// The credential fields are looked up once, when the dialog is built, and read when
			// the positive button is pressed.
			final EditText userText2 = (EditText) dialogView2.findViewById(R.id.userId);
			final EditText pwdText2 = (EditText) dialogView2.findViewById(R.id.password);
			customizeDialog2.setIcon(android.R.drawable.ic_dialog_alert);
			customizeDialog2.setTitle("需要登录");
			customizeDialog2.setView(dialogView2);

			customizeDialog2.setPositiveButton("确定", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					MClientFunction.notifyClicked(ActivityMenu.this);
					String url = MServerSettingInfoDAO.getInstance().getUrl();
					String partyId = MClientFunction.getCurrentPartyId();
					// 获取用户名和密码
					String userId = userText2.getText().toString();
					String password = pwdText2.getText().toString();

					// Passes the stored server url, the current party id and the typed
					// credentials, with an empty string as the last argument.
					ActivityMenu.this.doLogin(url, partyId, userId, password, "");
				}
			});
			customizeDialog2.setNegativeButton("取消", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					MClientFunction.notifyClicked(ActivityMenu.this);
				}
			});
			dialog = customizeDialog2.create();
			break;
		case 103:
			AlertDialog.Builder customizeDialog3 = new AlertDialog.Builder(ActivityMenu.this);
			customizeDialog3.setIcon(android.R.drawable.ic_dialog_alert);
			customizeDialog3.setTitle("确定要退出吗？");
			customizeDialog3.setPositiveButton("确定", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					// 退出系统
					MClientFunction.notifyClicked(ActivityMenu.this);
					// Order: clear cached files, stop both services, finish, start the async
					// logout, sleep 200 ms on the UI thread, call restartPackage, then finalize
					// when the digital-cert setting is "1".
					if (startFlag) {
						MServerCacheDAO.getInstance().deleteAllFiles(getCacheDir());
						stopService(new Intent(ActivityMenu.this, AsyncUploadServer.class)); // 停止服务
						stopService(new Intent(ActivityMenu.this, ServicePopMessage.class)); // 停止服务
						// 发送注销消息
						ActivityMenu.this.finish();
						MServerDAO.getInstance().logout(new DAOAsyncListener() {

							@Override
							public void setProgressMessage(String msg) {
							}

							@Override
							public void onError(DAOReturnObject returObject) {
							}

							@Override
							public void onSuccess(DAOReturnObject returObject) {
							}
						});

						try {
							Thread.sleep(200);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
						// 结束应用进程以完全退出
						ActivityManager am = (ActivityManager) ActivityMenu.this
								.getSystemService(Context.ACTIVITY_SERVICE);
						am.restartPackage(ActivityMenu.this.getPackageName());

						if (MServerSettingInfoDAO.getInstance().getDigitalCert().equals("1")) {
							CCITUtil.Finalize();
						}

					} else {
						// A nested screen passes EXIT up; each parent repeats this in
						// onActivityResult until the screen with startFlag runs the shutdown.
						ActivityMenu.this.setResult(ACTIVITY_RESULT_CODE_EXIT);
						ActivityMenu.this.finish();
					}

				}
			});
			customizeDialog3.setNegativeButton("取消", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					MClientFunction.notifyClicked(ActivityMenu.this);
				}
			});
			dialog = customizeDialog3.create();
			break;

		default:
			dialog = super.onCreateDialog(id);
		}
		return dialog;
	}

	@Override
	public void refreshActivity() {
		// Picks guest app data when currentStatus is 2 and member app data otherwise, returning
		// early with the list unchanged when status is 1 or 2 and the matching data is null.
		if (currentStatus == 1 && memberAppField == null) {
			return;
		} else if (currentStatus == 2 && guestAppField == null) {
			return;
		} else if (currentStatus == 2) {
			menuList = (ArrayList) guestAppField.get("app");
		} else {
			menuList = (ArrayList) memberAppField.get("app");
		}

		// Same row building as onCreate, done in place so the adapter's list stays the same
		// object.
		listViewList.clear();
		for (Map<String, Object> menu : menuList) {
			String itemTitle = (String) menu.get("label");
			if (itemTitle.equals("---")) {
				continue;
			} else {
				Map<String, Object> item = new HashMap<String, Object>();

				Integer icon = DrawableContainer.getInstance().getDrawable((String) menu.get("icon"));
				if (icon == null) {
					icon = DrawableContainer.getInstance().getDrawable("menu.png");
				}
				
				item.put("icon", icon);
				item.put("itemTitle", itemTitle);
				item.put("menu", menu);
				item.put("flag", "menu");
				item.put("auth", false);
				
				boolean showCount = false;
				if(menu.get("showc") != null){
					showCount = (Boolean) menu.get("showc");
				}
				
				if(showCount){
					saveListSize(item, menu);
				}
				
				listViewList.add(item);
			}
		}
		// 主菜单且应用设置中启用手机硬盘时显示手机硬盘入口
		if (isApp && isHD.equals("1")) {
			Map<String, Object> item = new HashMap<String, Object>();
			Integer icon = DrawableContainer.getInstance().getDrawable("menu.png");
			item.put("icon", icon);
			item.put("itemTitle", "手机硬盘");
			item.put("flag", "HDFile");
			listViewList.add(item);
		}
		// Needs the UI from onCreate; on the push path adapter and isHD were never set.
		adapter.notifyDataSetChanged();
	}

	@Override
	public void backAndRefreshActivity() {
		refreshActivity();
	}

	@Override
	public void replaceAndGoActivity(Map url) {
		// Runs the URL action without authKey or authId parameters.
		UrlAction.doAction(this, url, new HashMap<String, String>());
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only request code 0 is handled, and every child started here uses it.
		switch (requestCode) {
		case 0:
			switch (resultCode) {
			// Mirrors the logout dialog: the screen after login opens the login screen, while a
			// nested screen forwards LOGOUT.
			case ACTIVITY_RESULT_CODE_LOGOUT:
				if (startFlag) {
					Intent intent = new Intent(ActivityMenu.this, ActivityLogin.class);
					intent.putExtra("startFlag", false);
					ActivityMenu.this.startActivity(intent);
				} else {
					ActivityMenu.this.setResult(ACTIVITY_RESULT_CODE_LOGOUT);
				}
				ActivityMenu.this.finish();
				break;

			// Returns without action, so row counts are not re-requested for this code.
			case ACTIVITY_RESULT_CODE_REFRESH:
				break;

			case ACTIVITY_RESULT_CODE_GO_INDEX:
				ActivityMenu.this.setResult(ACTIVITY_RESULT_CODE_GO_INDEX);
				if (!isApp) {
					ActivityMenu.this.finish();
				}
				break;

			case ACTIVITY_RESULT_CODE_EXIT:
				if (startFlag) {
					MServerCacheDAO.getInstance().deleteAllFiles(getCacheDir());
					stopService(new Intent(ActivityMenu.this, AsyncUploadServer.class)); // 停止服务
					stopService(new Intent(ActivityMenu.this, ServicePopMessage.class)); // 停止服务
					// 发送注销消息
					ActivityMenu.this.finish();
					MServerDAO.getInstance().logout(new DAOAsyncListener() {

						@Override
						public void setProgressMessage(String msg) {
						}

						@Override
						public void onError(DAOReturnObject returObject) {
						}

						@Override
						public void onSuccess(DAOReturnObject returObject) {
						}
					});

					try {
						Thread.sleep(200);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					// 结束应用进程以完全退出
					ActivityManager am = (ActivityManager) ActivityMenu.this
							.getSystemService(Context.ACTIVITY_SERVICE);
					am.restartPackage(ActivityMenu.this.getPackageName());
					if (MServerSettingInfoDAO.getInstance().getDigitalCert().equals("1")) {
						CCITUtil.Finalize();
					}
				} else {
					ActivityMenu.this.setResult(ACTIVITY_RESULT_CODE_EXIT);
					ActivityMenu.this.finish();
				}
				break;

			// Literal result code received after a password change; it only shows a toast.
			case 10000:
				Toast toast = Toast.makeText(this.getApplicationContext(), "密码修改成功!", Toast.LENGTH_SHORT);
				toast.show();
				break;
			case ACTIVITY_RESULT_CODE_USER_CHANGED:
				if (isApp) {
					// Recording the status before the reload; refreshActivity then picks member or
					// guest data by currentStatus.
					lastStatus = currentStatus;
					ActivityMenu.this.refreshActivity();
				} else {
					ActivityMenu.this.setResult(ACTIVITY_RESULT_CODE_USER_CHANGED);
					ActivityMenu.this.finish();
				}
				break;
			case ACTIVITY_RESULT_CODE_GO_URL:
				// data must be non-null and carry the url map under this key.
				Map url = (Map) data.getExtras().get("__MCLIENT_GO_URL");
				UrlAction.doAction(this, url, new HashMap<String, String>());
				break;
			// Any other result code re-requests counts only for rows that already have listSize;
			// rows whose first count request failed are skipped.
			default:
				// 刷新已显示数量的菜单项
				for (Map<String, Object> menuItem : listViewList) {
					if(menuItem.get("listSize")!=null){
						Map menu = (Map) menuItem.get("menu");
						this.saveListSize(menuItem, menu);
					}
				}
			}
			break;
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

}
