/*
 * Shows one level of a server-driven menu as a three-column grid of icons, and sends each tap
 * either to a deeper copy of itself or to a URL action. The menu list arrives in the starting
 * Intent or, on refresh, from memberAppField or guestAppField according to currentStatus. Each
 * usable entry becomes a display map in gridViewList, which the adapter renders. A root instance
 * (isApp) stays open. Nested instances are started for result with request code 0, and they pass
 * go-home, logout, exit and user-changed results back up the chain through setResult and finish.
 * At a grid with startFlag set, logout relaunches the login screen and exit tears the app down;
 * elsewhere both are handed to the caller.
 */
package com.quasaren.mclient.activity;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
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
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.rentaza.mclient.activity.adapter.MClientGridMenuAdapter;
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

public class ActivityGridMenu extends ActivityBase implements ActivityNavigationInterface {
	
	
	/**
	 * Raw menu entries, each a map with a "label" and optionally "icon", "id", "url" and "showc".
	 * The list stays empty unless the Intent extras or refreshActivity supply one.
	 */
	private List<Map<String,Object>> menuList = new ArrayList<Map<String,Object>>();
	private MClientGridMenuAdapter adapter; 
	private GridView gridView;
	/**
	 * Display maps built from menuList, one per shown cell. The adapter is built on this list, and
	 * the click listener and onActivityResult index and scan it.
	 */
	private List<Map<String,Object>> gridViewList = new ArrayList<Map<String,Object>>();
	/**
	 * Set in onCreate and cleared by the first onResume, so that resume can tell it directly
	 * follows creation.
	 */
	private boolean isCreate;
	
	/**
	 * True only when the caller passes startFlag true. It decides whether logout and exit relaunch
	 * ActivityLogin or shut the app down, rather than returning a result code to a parent grid.
	 */
	private boolean startFlag = false;
	/**
	 * Server setting read in onCreate. The phone storage cell is added only when it equals "1" on
	 * a root grid.
	 */
	private String isHD;
	
	private String title = "";
	/**
	 * Read from the "isApp" extra. True marks the root grid, which stays open on go-home, gets an
	 * exit button in its title and shows the logout dialog on Back.
	 */
	private boolean isApp;
	
	/**
	 * When true and actionUrl is non-null, actionUrl from the "url" extra is run directly and no
	 * grid is built.
	 */
	private boolean isPush = false;
	private Map<String, Object> actionUrl = new HashMap<String, Object>();
	
	/**
	 * showDialog(LOGOUT) is served by case LOGOUT in onCreateDialog, the exit confirmation.
	 */
	private static final int LOGOUT = Menu.FIRST;
	
	@SuppressWarnings("unchecked")
	@Override
	protected void onCreate(Bundle savedInstanceState){
		
		// 更多操作对话框，当前未挂到任何视图上
		new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				CharSequence[] items = {"修改密码", "首页", "注销", "退出"};
				new AlertDialog.Builder(ActivityGridMenu.this).setTitle("请选择操作")
						.setAdapter(new ArrayAdapter<CharSequence>(ActivityGridMenu.this,
								R.layout.moreaction_alertdialog_item, items),
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface df, int which) {
										switch(which) {
										case 0:
											Intent intent = new Intent(ActivityGridMenu.this, ActivityModifyPassword.class);
											startActivityForResult(intent, 0);
											break;
										case 1:
											MClientFunction.notifyClicked(ActivityGridMenu.this);
											setResult(ACTIVITY_RESULT_CODE_GO_INDEX);
											if(!isApp){
												finish();
											}
											break;
										case 2:
											showDialog(102);
											break;
										case 3:
											showDialog(103);
											break;
										default:
											break;
										}
									}
								}).setNegativeButton("关闭", new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface df, int which) {
										df.dismiss();
									}
								}).show();
			}
		};
		
		// Everything below runs inside this try. Any exception while reading extras or building
		// the grid is shown in an alert whose button finishes the activity.
		try{
		super.onCreate(savedInstanceState);
		// Must come before setContentView below, because requesting a window feature after the
		// content is set throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		isCreate = true;
		Bundle extras = getIntent().getExtras();
		
		if (extras != null){
			if (extras.containsKey("isPush")) {
				this.isPush = extras.getBoolean("isPush");
			}
			if (extras.containsKey("url")) {
				this.actionUrl = (Map<String, Object>) extras.get("url");
			}
			
			// The extra is used only when present and not an empty string. Otherwise menuList
			// keeps its empty default and the grid shows no menu cells.
			if(extras.get("menuList") != null && !"".equals(extras.get("menuList"))) {
			this.menuList = (List<Map<String, Object>>) extras
					.get("menuList");
		    }
			// getBoolean returns false when the key is missing, so a caller that omits isApp
			// starts a nested grid.
			this.isApp = extras.getBoolean("isApp");
			
			// Null when the extra is absent; it is passed as-is to setTitleView at the end.
			this.title = extras.getString("title");
			
			if(extras.containsKey("startFlag")){
				startFlag = extras.getBoolean("startFlag");
			}
		}
		
		Log.i("ActivityMClient", "isPush:" + this.isPush);
		// A push start hands the url to UrlAction and returns early, so isHD, adapter and
		// gridView stay unset for this instance and gridViewList stays empty.
		if (this.isPush && this.actionUrl != null) {
			UrlAction.doAction(ActivityGridMenu.this, this.actionUrl, new HashMap<String, String>());
			Log.i("ActivityLogin","before return");
			return;
		}
		
    	isHD = MServerSettingInfoDAO.getInstance().getHD();
		
		
		// A fresh list on each create; this instance is the one handed to the adapter below.
		gridViewList = new ArrayList<Map<String,Object>>();
		Map<String,Object> menuItem = null;
		for(Map<String,Object> item : menuList){
			String label = (String) item.get("label");
			// Entries labelled "---" get no cell. The label must be non-null, or equals throws and
			// the catch below takes over.
			if(label.equals("---")){
				continue;
			}
			menuItem = new HashMap<String, Object>();
			
			// Icon names are looked up in DrawableContainer. An unknown name returns null, and the
			// cell falls back to the "menu.png" drawable.
			Integer iconId = DrawableContainer.getInstance().getDrawable((String) item.get("icon"));
			if(iconId == null){
				iconId = DrawableContainer.getInstance().getDrawable("menu.png");// 找不到Icon，用一个默认的ICON
			}
			boolean authFailed = false;
			
			menuItem.put("icon", iconId);
			menuItem.put("itemTitle", label);
			menuItem.put("menu", item);
			// "flag" tells the click listener how to route the cell: "menu" cells carry their
			// source entry under "menu", while the phone storage cell is marked "HDFile" and
			// carries none.
			menuItem.put("flag", "menu");
			menuItem.put("auth", authFailed);
			
			boolean showc = false;
			// showc is optional, but when present it must be a Boolean. True starts an
			// asynchronous count fetch that later fills "listSize" on this same map.
			if(item.get("showc") != null)
				showc = (Boolean) item.get("showc");
			
			// Called before adapter is assigned, so the reply may arrive while adapter is still
			// null; saveListSize checks for that.
			if(showc) { saveListSize(menuItem, item); }
			
			gridViewList.add(menuItem);
		}
		
		//添加手机硬盘功能
		if(isApp && isHD.equals("1")){
			menuItem = new HashMap<String, Object>();
			Integer iconId = DrawableContainer.getInstance().getDrawable("menu.png");
			menuItem.put("icon", iconId);
			menuItem.put("itemTitle", "手机硬盘");
			menuItem.put("flag", "HDFile");
			gridViewList.add(menuItem);
		}
		
		// One gap serves both rows and columns: the screen width minus 240 px, split six ways.
		// Example: 720 px wide gives (720 - 240) / 6 = 80 px. A screen narrower than 240 px yields
		// a negative gap.
		int space = (MClientFunction.getWidthPixels() - 240) / (6);
		

		
		adapter = new MClientGridMenuAdapter(this, gridViewList);
		
		gridView = new GridView(this);
		
		// Three columns, each nominally 80 px, stretched to fill the row because of
		// STRETCH_COLUMN_WIDTH.
		gridView.setNumColumns(3);
		gridView.setColumnWidth(80);
		// A cache colour hint of 0 is transparent, so the background behind the grid shows while
		// it scrolls.
		gridView.setCacheColorHint(0);
		
		gridView.setVerticalScrollBarEnabled(false);
		
		gridView.setStretchMode(GridView.STRETCH_COLUMN_WIDTH);
		gridView.setVerticalSpacing(space);
		gridView.setHorizontalSpacing(space);
		
		gridView.setAdapter(adapter);
		
		// 创建一个layout，用于组装GridView和其他工具条(比如Back按钮等)
		RelativeLayout rl = new RelativeLayout(this);

		LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// The title bar comes from R.layout.title. It must contain the view with id
		// title_background that the grid is positioned under.
		RelativeLayout title_bg_layout = (RelativeLayout) inflater.inflate(
				R.layout.title, null);

		RelativeLayout.LayoutParams params_title = new RelativeLayout.LayoutParams(
				LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		params_title.addRule(RelativeLayout.BELOW, 234234);
		rl.addView(title_bg_layout, params_title);

		RelativeLayout.LayoutParams params_shortcut = new RelativeLayout.LayoutParams(
				LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		// The shortcut bar is pinned to the bottom with SHORTCUT_BAR_ID, which the grid's ABOVE
		// rule refers to. Its content comes from hasShortcutBar, hasMoreShortcutItem and
		// shortcutField of ActivityBase.
		params_shortcut.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		rl.addView(UICreator.createShortcutBar(ActivityGridMenu.this, SHORTCUT_BAR_ID, this.hasShortcutBar, 
				this.hasMoreShortcutItem, this.shortcutField, this.getShortcutBarListener(ActivityGridMenu.this, rl)),
				params_shortcut);

		RelativeLayout.LayoutParams params_grid = new RelativeLayout.LayoutParams(
				LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		// 设置间距

		params_grid.topMargin = 10;
		// Layout margins are raw pixels, so the 10 px border is not scaled by screen density.
		params_grid.bottomMargin = 10;
		params_grid.leftMargin = 10;
		params_grid.rightMargin = 10;

		gridView.setId(10001);
		// With both rules, the grid fills the space between the title background and the shortcut
		// bar and scrolls inside it.
		params_grid.addRule(RelativeLayout.BELOW, R.id.title_background);
		params_grid.addRule(RelativeLayout.ABOVE, SHORTCUT_BAR_ID);

		rl.addView(gridView, params_grid);
		this.setContentView(rl);
		
		
		AdapterView.OnItemClickListener listener = new AdapterView.OnItemClickListener(){
            @SuppressWarnings("unchecked")
			@Override
            public void onItemClick(AdapterView<?> parent, View view, int position,
                    long id) {
            	Log.i("test","TEST-------------->1");
            	MClientFunction.notifyClicked(ActivityGridMenu.this);
            	Log.i("test","TEST-------------->2");
            	// Cells are routed by their "flag": the phone storage cell opens ActivityHDFileTab
            	// directly, and everything else is a menu entry.
            	if(gridViewList.get(position).get("flag").equals("HDFile")){
            		Log.i("test","TEST-------------->3");
            		Intent intent = new Intent(ActivityGridMenu.this, ActivityHDFileTab.class);
					startActivity(intent);
					Log.i("test","TEST-------------->4");
        		}else{
        			Log.i("test","TEST-------------->5");
                	Map<String, Object> menu = (Map<String, Object>)gridViewList.get(position).get("menu");
                	Log.i("test","TEST-------------->" + menu);
                	// A menu entry without a "url" map is treated as actionType "empty_url",
                	// meaning its children are fetched from the server.
                	String actionType = "empty_url";
                	Map<String, Object> url = (Map<String, Object>) menu.get("url");
                	Log.i("test","TEST-------------->6");
                	
                	if(url != null){
                		Log.i("test","TEST-------------->7");
                		actionType = (String)url.get("actionType");
                		Log.i("test","TEST-------------->8");
                	}
                	
                	
                	// The match ignores case, so "EMPTY_URL" from the server takes this branch
                	// too.
                	if(actionType.equalsIgnoreCase("empty_url")) {
                		Log.i("test","TEST-------------->9");
                		// The progress dialog is shown before the request and dismissed first in
                		// both callbacks; setProgressMessage updates its text while loading.
                		MClientProgressDialog.show(ActivityGridMenu.this, "数据初始化", false, null);
                		Log.i("test","TEST-------------->10");
                		// A root grid asks for an app's menu and a nested grid for a menu entry's
                		// sub menu. Both use the entry's "id" and open the same kind of child
                		// grid.
                		if (isApp) {
                			Log.i("test","TEST-------------->11");
                			MServerDAO.getInstance().getMenuOfAppAsync((String) menu.get("id"), 
                					new DAOAsyncListener(){
                				public void onSuccess(DAOReturnObject result) {
                					Log.i("test","TEST-------------->13");
                					MClientProgressDialog.dismiss();
                    				Log.i("test","TEST-------------->14");
                    				Intent intent = new Intent(ActivityGridMenu.this, ActivityGridMenu.class);
                    				Log.i("test","TEST-------------->15");
                    				// A null or empty-string result still opens the child, with an
                    				// empty menu list.
                    				if(result.getReturnObject() != null && !result.getReturnObject().equals("")){
                    					intent.putExtra("menuList", (ArrayList<Map<String,Object>>)result.getReturnObject());
                    				} else {
                    					Log.i("test","TEST-------------->16");
                    					intent.putExtra("menuList", new ArrayList<Map<String,Object>>());
                    					Log.i("test","TEST-------------->17");
                    				}
                    				
                    				// The child is always nested (isApp false). It is started with
                    				// request code 0, the only request code onActivityResult
                    				// handles.
                    				intent.putExtra("isApp", false);
                    				intent.putExtra("title", (String) menu.get("label"));
                    				startActivityForResult(intent, 0);
                				}

                				public void onError(DAOReturnObject result) {
                					MClientProgressDialog.dismiss();
                					final int returnCode = result.getReturnCode();
                    				// Return code 4 opens the login dialog (id 105). Any other
                    				// code shows the server message; for code 3, closing that
                    				// alert reports ACTIVITY_RESULT_CODE_LOGOUT to the caller and
                    				// finishes.
                    				if(returnCode == 4) {
                    					showDialog(105);
                    				} else {
                    					new AlertDialog.Builder(ActivityGridMenu.this).setTitle(R.string.alert_info).setMessage(
                								result.getReturnMessage()).setNeutralButton("关闭",
                								new Dialog.OnClickListener() {
                									public void onClick(DialogInterface dlg,
                											int sumthin) {
                										if(returnCode == 3) {
                											setResult(ACTIVITY_RESULT_CODE_LOGOUT);
                											finish();
                										}
                									}
                								}).show();
                    				}
                				}

								@Override
								public void setProgressMessage(String msg) {
									MClientProgressDialog.setMessage(msg);
								}
                			});
                		} else {
                			// Same flow as the app branch above, but through getSubMenuAsync.
                			MServerDAO.getInstance().getSubMenuAsync((String) menu.get("id"), 
                    				new DAOAsyncListener() {
                    			public void onSuccess(DAOReturnObject result) {
                    				MClientProgressDialog.dismiss();
                    				Intent intent = new Intent(ActivityGridMenu.this, ActivityGridMenu.class);
                    				if(result.getReturnObject() != null && !result.getReturnObject().equals("")){
                    					intent.putExtra("menuList", (ArrayList<Map<String,Object>>)result.getReturnObject());
                    				} else {
                    					intent.putExtra("menuList", new ArrayList<Map<String,Object>>());
                    				}
                    				
                    				intent.putExtra("isApp", false);
                    				intent.putExtra("title", (String) menu.get("label"));
                    				startActivityForResult(intent, 0);
                    			}
                    			public void onError(DAOReturnObject result) {
                    				MClientProgressDialog.dismiss();
                    				final int returnCode = result.getReturnCode();
                    				if(returnCode == 4) {
                    					showDialog(105);
                    				} else {
                    					new AlertDialog.Builder(ActivityGridMenu.this).setTitle(R.string.alert_info).setMessage(
                    							result.getReturnMessage()).setNeutralButton("关闭",
                    							new Dialog.OnClickListener() {
                    								public void onClick(DialogInterface dlg,
                    										int sumthin) {
                    									if(returnCode == 3) {
                    										setResult(ACTIVITY_RESULT_CODE_LOGOUT);
                    										finish();
                    									}
                    								}
                    							}).show();
                    				}
                    			}
                    			@Override
                    			public void setProgressMessage(String msg) {
                    				MClientProgressDialog.setMessage(msg);
                    			}
                    		});
                		}
                	} else {
                		
                		// Any other actionType is run by UrlAction with an authorisation context.
                		// On a root grid authKey is "app", on a nested one "menu", and authId is
                		// the entry's id in both.
                		Map<String, String> parameter = new HashMap<String, String>();
                		
                		if(isApp){
                			parameter.put("authKey", "app");
                		}else{
                			parameter.put("authKey", "menu");
                		}
                		
                		parameter.put("authId", (String)menu.get("id"));
                		Log.i("test","TEST-------------->18");
                		UrlAction.doAction(ActivityGridMenu.this, url, parameter);
                		Log.i("test","TEST-------------->19");
                		
                	
                	}
        		}
            	
            }
        };
        gridView.setOnItemClickListener(listener);
        
	
        // A root grid's title gets an exit button that opens the LOGOUT confirmation. A nested
        // grid's title is set with true and no button.
        if(isApp){
        	UICreator.setTitleView(this, title, false, "退出", onClickListener);
        }else{
        	UICreator.setTitleView(this, title, true, null, null);
        }
		} catch(Exception e){
			e.printStackTrace();
			new AlertDialog.Builder(this).setTitle(R.string.alert_info).setMessage(e.toString()).setNeutralButton("关闭",
          	  	    new Dialog.OnClickListener() {
          	  	    	public void onClick(DialogInterface dlg, int sumthin) {
          	  	    		ActivityGridMenu.this.finish();
          	  	    	}
          	  	    }).show();
		}
		
		
	}
	
	@Override
	protected void onResume(){
		super.onResume();
		
		// The first resume after onCreate only clears isCreate; later resumes do nothing here
		// beyond the base class.
		if(isCreate){
			isCreate = false;
			return;
		}

	}
	
	/**
	 * Fetches the item count of the list a menu entry points to, stores it as a String under
	 * "listSize" in menuItem, then redraws the grid. The entry's "url" map must be present and
	 * supplies the data type ("dto"), layout name ("lytn") and query filters ("qflt"). On error
	 * nothing is stored, so the cell has no count and the refresh in onActivityResult skips it.
	 */
	@SuppressWarnings("unchecked")
	private void saveListSize(final Map menuItem, final Map menu) {
		
		Map<String, Object> url = (Map<String, Object>) menu.get("url");
		String dataType = (String) url.get("dto");
		String layoutName= (String) url.get("lytn");
		ArrayList<Map<String,Object>> filters = (ArrayList<Map<String,Object>>)url.get("qflt");
		
		MServerDAO.getInstance().getListSizeAsync(dataType, layoutName, filters, 
				new DAOAsyncListener() {
			
			public void onSuccess(DAOReturnObject result) {
				String size = (String)result.getReturnObject();
				menuItem.put("listSize", size);
				// If the reply comes before onCreate assigns adapter, the value is still kept in
				// menuItem.
				if(adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}

			public void onError(DAOReturnObject result) {
				return;
			}

			@Override
			public void setProgressMessage(String msg) {}
		});
	}

	/**
	 * Returning true lets the options menu show; its items are added in onPrepareOptionsMenu.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu){
		
		return true;
	}
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// The menu is rebuilt every time it opens, so it is cleared first to avoid duplicate
		// items.
		menu.clear();
		
		if(isApp){
			// Root grids get a top-level logout item. It shares id 102 with the submenu's logout
			// item, so both open the same dialog.
			menu.add(0, 102, 102, "注销").setIcon(android.R.drawable.ic_menu_revert);
		}
		
		SubMenu sub = menu.addSubMenu(100, 100, 100, "更多操作")
				.setIcon(android.R.drawable.ic_menu_more);

		sub.add(100, 101, 101, "首页");
		sub.add(100, 102, 102, "注销");
		sub.add(100, 103, 103, "退出");
		
				
		return super.onPrepareOptionsMenu(
				menu);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Item ids map to actions: 99 opens password change for a result, 100 is the submenu
		// header and does nothing itself, and 101 goes home. 102 and 103 open the logout and exit
		// confirmations. Every selection is consumed by returning true.
		MClientFunction.notifyClicked(ActivityGridMenu.this);
		if (item.getItemId() == 99) {
			Intent intent = new Intent(this,
					ActivityModifyPassword.class);
			this.startActivityForResult(intent, 0);
		} else if (item.getItemId() == 100) {
			

		} else if(item.getItemId() == 101){
			MClientFunction.notifyClicked(ActivityGridMenu.this);
			// Result 105 goes home. Each nested parent that receives it sets 105 itself and finishes,
			// so the chain of nested grids unwinds to the main grid.
			this.setResult(ACTIVITY_RESULT_CODE_GO_INDEX);
			// A root grid is already home, so it only sets the result and stays.
			if(!isApp){	
				finish();
			}
		} else if(item.getItemId() == 102){
			showDialog(102);
		} else if(item.getItemId() == 103){
			showDialog(103);
		}
		return true;
	}

	/**
	 * Rebuilds the grid for the current user state from the "app" list of the matching app map.
	 * Used after a user change and by backAndRefreshActivity.
	 */
	@SuppressWarnings("unchecked")
	@Override
	public void refreshActivity() {
		
		// Proceeds unless the state's app map is missing: status 1 needs memberAppField and status
		// 2 needs guestAppField. Example: status 2 with guestAppField null fails the second clause
		// and returns, leaving the grid unchanged.
		if((currentStatus != 1 || memberAppField != null) 
				&& (currentStatus != 2 || guestAppField != null)){
				// Status 2 reads guestAppField; every other status reads memberAppField.
				if(currentStatus == 2){
					menuList = (ArrayList<Map<String, Object>>) guestAppField.get("app");
				}else{
					menuList = (ArrayList<Map<String, Object>>) memberAppField.get("app");
				}
		}else{
			return;
		}
		// Cleared in place, so the list instance given to the adapter in onCreate is the one
		// refilled. Cells are then built exactly as in onCreate.
		gridViewList.clear();
		Map<String,Object> menuItem = null;
		for(Map<String,Object> item : menuList){
			String label = (String) item.get("label");
			if(label.equals("---")){
				continue;
			}
			menuItem = new HashMap<String, Object>();
			
			Integer iconId = DrawableContainer.getInstance().getDrawable((String) item.get("icon"));
			if(iconId == null){
				iconId = DrawableContainer.getInstance().getDrawable("menu.png");
			}
			boolean authFailed = false;
			
			menuItem.put("icon", iconId);
			menuItem.put("itemTitle", label);
			menuItem.put("menu", item);
			menuItem.put("flag", "menu");
			menuItem.put("auth", authFailed);
			
			boolean showc = false;
			if(item.get("showc") != null)
				showc = (Boolean) item.get("showc");
			
			if(showc) { saveListSize(menuItem, item); }
			
			gridViewList.add(menuItem);
		}
		
		//添加手机硬盘功能
		if(isApp && isHD.equals("1")){
			menuItem = new HashMap<String, Object>();
			Integer iconId = DrawableContainer.getInstance().getDrawable("menu.png");
			menuItem.put("icon", iconId);
			menuItem.put("itemTitle", "手机硬盘");
			menuItem.put("flag", "HDFile");
			gridViewList.add(menuItem);
		}
		// adapter exists only when onCreate got past the push branch.
		adapter.notifyDataSetChanged();
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back on a root grid opens the logout confirmation instead of leaving. On a nested grid
		// both branches finish without setting a result here. Other keys go to the base class.
		boolean returnValue = true;
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if(isApp){
				showDialog(102);
			}else{
				if(currentStatus == lastStatus){
					finish();
				}else{
					finish();
				}
			}
		} else {
			returnValue = super.onKeyDown(keyCode, event);
		}
		return returnValue;
	}

	/**
	 * Title bar exit button of a root grid; it opens the LOGOUT confirmation.
	 */
	View.OnClickListener onClickListener = new View.OnClickListener() {
		public void onClick(View v) {
			MClientFunction.notifyClicked(ActivityGridMenu.this);
			showDialog(LOGOUT);
		}
	};
	
	@Override
	protected Dialog onCreateDialog(int id) {
		// Activity.showDialog caches the dialog built here for each id, so later calls reuse it,
		// including the text fields of id 105. LOGOUT and 103 confirm exit, 102 confirms logout,
		// 105 asks for credentials, and other ids go to the base class.
		Dialog dialog;
		
    	switch(id) {
    	// LOGOUT is Menu.FIRST, which differs from 102, 103 and 105, so the cases do not collide.
    	case LOGOUT:
			AlertDialog.Builder builder1 = new AlertDialog.Builder(this);
			builder1.setIcon(android.R.drawable.ic_dialog_alert);
			builder1.setTitle("确定要退出吗？");
			builder1.setPositiveButton("确定",
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							MClientFunction.notifyClicked(ActivityGridMenu.this);

							//设计判断startFlag结束整个应用
							if(startFlag){
								Intent intent = new Intent(ActivityGridMenu.this, ActivityLogin.class);
								intent.putExtra("startFlag", false);
								startActivity(intent);
							}else {
								//二级菜单
								setResult(ACTIVITY_RESULT_CODE_EXIT);
							}
							
							finish();
						}
							
					});

			builder1.setNegativeButton("取消",
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							MClientFunction.notifyClicked(ActivityGridMenu.this);
						}
					});
			dialog = builder1.create();
    		break;
    	// Same shape as LOGOUT, but reports ACTIVITY_RESULT_CODE_LOGOUT.
    	case 102:
    		AlertDialog.Builder builder2 = new AlertDialog.Builder(this);
			builder2.setIcon(android.R.drawable.ic_dialog_alert);
			builder2.setTitle("确定要注销吗？");
			builder2.setPositiveButton("确定",
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							MClientFunction.notifyClicked(ActivityGridMenu.this);

							//设计判断startFlag结束整个应用
							if(startFlag){
								Intent intent = new Intent(ActivityGridMenu.this, ActivityLogin.class);
								intent.putExtra("startFlag", false);
								startActivity(intent);
							}else {
								//二级菜单
								setResult(ACTIVITY_RESULT_CODE_LOGOUT);
							}
							
							finish();
						}
							
					});

			builder2.setNegativeButton("取消",
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							MClientFunction.notifyClicked(ActivityGridMenu.this);
						}
					});
			dialog = builder2.create();
    		break;
    	case 103:
    		AlertDialog.Builder builder3 = new AlertDialog.Builder(this);
			builder3.setIcon(android.R.drawable.ic_dialog_alert);
			builder3.setTitle("确定要退出吗？");
			builder3.setPositiveButton("确定",
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							MClientFunction.notifyClicked(ActivityGridMenu.this);

							//设计判断startFlag结束整个应用
							if(startFlag){
								// Shutdown order: clear the cache directory and stop
								// ServicePopMessage. Then finish and send a logout request whose
								// callbacks ignore the outcome. Finally pause this thread 200 ms
								// and call restartPackage for this package.
								MServerCacheDAO.getInstance().deleteAllFiles(getCacheDir());
								
								stopService(new Intent(ActivityGridMenu.this, ServicePopMessage.class));
								finish();

								MServerDAO.getInstance().logout(new DAOAsyncListener(){

									public void onSuccess(DAOReturnObject res) {
									}

									public void onError(DAOReturnObject result) {
									}

									@Override
									public void setProgressMessage(String msg) {
									}
								});
								
                				try {
                					Thread.sleep(200);
                				} catch (InterruptedException e) {
                					e.printStackTrace();
                				}
								ActivityManager activityMgr= (ActivityManager) getSystemService(ACTIVITY_SERVICE);
								activityMgr.restartPackage(getPackageName());
							}else {
								//二级菜单
								setResult(ACTIVITY_RESULT_CODE_EXIT);
								finish();
							}
							
						}
							
					});

			builder3.setNegativeButton("取消",
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							MClientFunction.notifyClicked(ActivityGridMenu.this);
						}
					});
			dialog = builder3.create();
    		break;
	    case 105:
			LayoutInflater li = LayoutInflater.from(this);
			RelativeLayout dialogView = (RelativeLayout) li.inflate(
					R.layout.login_dialog, null);
			// The fields are looked up once when the dialog is built; the positive button reads
			// their text at click time.
			final EditText userText = (EditText) dialogView.findViewById(R.id.userId);
			final EditText pwdText = (EditText) dialogView.findViewById(R.id.password);

			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setIcon(android.R.drawable.ic_dialog_alert);
			builder.setTitle("需要登录");
			builder.setView(dialogView);
			builder.setPositiveButton("确定",
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							MClientFunction.notifyClicked(ActivityGridMenu.this);
							// Logs in against the configured server URL and the current party id,
							// with the typed user id and password.
							String url = MServerSettingInfoDAO.getInstance().getUrl();
							String partyId = MClientFunction.getCurrentPartyId();
							String userId = userText.getText().toString();
							String password = pwdText.getText().toString();
							ActivityGridMenu.this.doLogin(url, partyId, userId, password, "");
						}
					});

			builder.setNegativeButton("取消",
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							MClientFunction.notifyClicked(ActivityGridMenu.this);
						}
					});
			dialog = builder.create();
			break;
		default:
			dialog = super.onCreateDialog(id);
    	}
    	return dialog;
	}

	@Override
	public void backAndRefreshActivity() {
		// Navigation callback that just rebuilds the grid.
		refreshActivity();
	}

	@SuppressWarnings("unchecked")
	@Override
	public void replaceAndGoActivity(Map url) {
		// Runs the given URL map through UrlAction with no extra parameters.
		UrlAction.doAction(this, url, new HashMap<String, String>());
	}
	
	@SuppressWarnings("unchecked")
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		Log.i("test","ActivityGridMenu------------->4.1");
		// Only request code 0 is handled, the code used for child grids and the password screen.
		switch(requestCode) {
		case 0:
			switch(resultCode) {
			// Go-home propagates: the result is passed up and nested grids finish, so the stack
			// unwinds to the root, which stays open.
			case ACTIVITY_RESULT_CODE_GO_INDEX:
				Log.i("test","ActivityGridMenu------------->9");
				//关闭退出首页
				this.setResult(ACTIVITY_RESULT_CODE_GO_INDEX);
				Log.i("test","ActivityGridMenu------------->10");
				if(!isApp){		
					Log.i("test","ActivityGridMenu------------->1");
					finish();
				}
				break;
			case ACTIVITY_RESULT_CODE_REFRESH:
				Log.i("test","ActivityGridMenu------------->8");
				break;
			case ACTIVITY_RESULT_CODE_GO_URL:
				Log.i("test","ActivityGridMenu------------->5");
				// data must be non-null and carry the target URL map under "__MCLIENT_GO_URL"; it
				// is run with no parameters.
				Bundle bundle = data.getExtras();
				Log.i("test","ActivityGridMenu------------->6");
				Map<String, Object> url = (Map<String, Object>) bundle.get("__MCLIENT_GO_URL");
				Log.i("test","ActivityGridMenu------------->7");
	        	UrlAction.doAction(this, url, new HashMap());
				break;
			case ACTIVITY_RESULT_CODE_LOGOUT:
				Log.i("test","ActivityGridMenu------------->11");
				
				//设计判断startFlag结束整个应用
				if(startFlag){
					Log.i("test","ActivityGridMenu------------->12");
					Intent intent = new Intent(this, ActivityLogin.class);
					Log.i("test","ActivityGridMenu------------->13");
					intent.putExtra("startFlag", false);
					Log.i("test","ActivityGridMenu------------->14");
					startActivity(intent);
					Log.i("test","ActivityGridMenu------------->15");
				}else {
					
					//二级菜单
					setResult(ACTIVITY_RESULT_CODE_LOGOUT);
					Log.i("test","ActivityGridMenu------------->16");
				}
				
				finish();

				break;
			case ACTIVITY_RESULT_CODE_EXIT:
				Log.i("test","ActivityGridMenu------------->17");
				
				//设计判断startFlag结束整个应用
				if(startFlag){
					Log.i("test","ActivityGridMenu------------->18");
					MServerCacheDAO.getInstance().deleteAllFiles(getCacheDir());
					
					Log.i("test","ActivityGridMenu------------->19");
					stopService(new Intent(this, ServicePopMessage.class));
					Log.i("test","ActivityGridMenu------------->20");
					finish();
					Log.i("test","ActivityGridMenu------------->21");
					MServerDAO.getInstance().logout(new DAOAsyncListener(){

						public void onSuccess(DAOReturnObject res) {
						}

						public void onError(DAOReturnObject result) {
						}

						@Override
						public void setProgressMessage(String msg) {
						}
					});
					
					try {
						Thread.sleep(200);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					
					Log.i("test","ActivityGridMenu------------->22");
					ActivityManager activityMgr= (ActivityManager) getSystemService(ACTIVITY_SERVICE);
					Log.i("test","ActivityGridMenu------------->23");
					activityMgr.restartPackage(getPackageName());
				}else {
					Log.i("test","ActivityGridMenu------------->24");
					//二级菜单
					setResult(ACTIVITY_RESULT_CODE_EXIT);
					Log.i("test","ActivityGridMenu------------->31");
					finish();
				}
				break;
			case ACTIVITY_RESULT_CODE_USER_CHANGED:
				Log.i("test","ActivityGridMenu------------->25");
				// Only the root handles a user change: it records lastStatus and rebuilds from the
				// app map for the new state. Nested grids pass the code up and close.
				if(isApp){
					Log.i("test","ActivityGridMenu------------->26");
					lastStatus = currentStatus;
					Log.i("test","ActivityGridMenu------------->27");
					this.refreshActivity();
					Log.i("test","ActivityGridMenu------------->28");
				}else{
					Log.i("test","ActivityGridMenu------------->29");
					setResult(ACTIVITY_RESULT_CODE_USER_CHANGED);
					finish();
					Log.i("test","ActivityGridMenu------------->30");
				}
				break;
			case 10000:
					// Result code 10000 shows a password-changed toast.
					Toast toast = Toast.makeText(getApplicationContext(), 
							"密码修改成功!", Toast.LENGTH_SHORT);
					toast.show();
				break;
			default:
				// Any other result re-fetches counts for cells that already have a "listSize", so
				// they are current after returning from a child. Cells whose first fetch failed
				// are skipped.
				for(Map<String, Object> menuItem : gridViewList) {
					if(menuItem.get("listSize") != null){
						Map<String, Object> menu = (Map<String, Object>) menuItem.get("menu");
						saveListSize(menuItem, menu);
					}
				}
				
			}
			break;
		
		default:
			break;
		}
		
	}
}
