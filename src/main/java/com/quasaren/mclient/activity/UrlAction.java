/*
 * Turns an action descriptor map, whose "actionType" entry names the action, into a new activity,
 * an asynchronous server request or a message dialog. The two doAction overloads that take a
 * confirmMessage only ask the user first and, on confirmation, call the matching overload without
 * it; the other two do the dispatch. Each server branch reads authKey and authId from the optional
 * parameters map, shows a progress dialog, then hands the request and a listener to the MServerDAO
 * singleton, so the outcome arrives through that listener rather than a return value. The overload
 * taking position and displayDatas uses different listener types and forwards those two values
 * only when opening a view form.
 */
package com.quasaren.mclient.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.util.Log;

import com.rentaza.mclient.common.MClientProgressDialog;
import com.rentaza.mclient.dao.MServerDAO;
import com.quasaren.mclient.R;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Holds only static members, so callers never create an instance; every method needs a live
 * Activity because dialogs and intents are built on it.
 */
public class UrlAction {

	/**
	 * Each constant is compared with the url map's "actionType" entry; the list, view, edit,
	 * delete, save, biz_service, report_query, report and tree values match ignoring case.
	 */
	private static final String ACTION_FORWARD_LIST = "forward_list";

	private static final String ACTION_FORWARD_VIEW = "forward_view";

	private static final String ACTION_FORWARD_EDIT = "forward_edit";

	private static final String ACTION_DELETE = "delete";

	private static final String ACTION_SAVE = "save";

	private static final String ACTION_BIZ_SERVICE = "biz_service";

	private static final String ACTION_REPORT = "report";

	private static final String ACTION_REPORT_QUERY = "report_query";
	/**
	 * The custom form, custom list and html values are compared with equals, so
	 * "Forward_Custom_Form" does not match and falls through to the unsupported-action dialog.
	 */
	private static final String ACTION_FORWARD_CASTOM_FORM = "forward_custom_form";
	private static final String ACTION_FORWARD_CASTOM_LIST = "forward_custom_list";
	
	private static final String ACTION_FORWARD_TREE = "forward_tree";
	
	private static final String ACTION_HTML = "html";

	/**
	 * Shows confirmMessage and runs the three-argument dispatch only when the positive button is
	 * pressed; the captured final arguments are reused unchanged inside the click listener.
	 */
	public static void doAction(final Activity thisActivity,
			final Map url, final Map parameters, String confirmMessage) {
		AlertDialog.Builder builder = new AlertDialog.Builder(thisActivity);
		builder.setIcon(android.R.drawable.ic_dialog_alert);
		builder.setTitle("提示");
		builder.setMessage(confirmMessage);
		builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				UrlAction.doAction(thisActivity, url, parameters);
			}
		});

		// The empty listener still adds a cancel button; pressing it closes the dialog and nothing
		// is dispatched.
		builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {

			}
		});

		builder.create().show();
	}

	/**
	 * Same confirm-then-dispatch flow as the overload above, but position and displayDatas are
	 * carried through the click listener to the five-argument dispatch.
	 */
	public static void doAction(final Activity thisActivity,
			final Map url, final Map parameters, String confirmMessage,
			final int position, final ArrayList displayDatas) {
		AlertDialog.Builder builder = new AlertDialog.Builder(thisActivity);
		builder.setIcon(android.R.drawable.ic_dialog_alert);
		builder.setTitle("提示");
		builder.setMessage(confirmMessage);
		builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				UrlAction.doAction(thisActivity, url, parameters, position,
						displayDatas);
			}
		});

		builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {

			}
		});

		builder.create().show();
	}

	/**
	 * Dispatches without list context. url must be non-null, and a missing actionType makes the
	 * first comparison throw, which the catch below turns into an error dialog. parameters may be
	 * null for navigation actions, but delete, save and biz_service read buttonId, buttonType and
	 * formData from it without a null check.
	 */
	@SuppressWarnings("all")
	public static void doAction(
			final Activity thisActivity, final Map url,
			final Map parameters) {
		try {
			/*
			 * actionType 取值：forward_list 跳转到列表页面；forward_view 跳转到详细页面；
			 * forward_edit 跳转到编辑页面；delete 执行删除操作；save 执行保存操作；
			 * biz_service 执行服务操作；report 执行报表操作；report_query 执行报表查询界面
			 */
			Log.i("test", "UrlAction-------------->1");
			// The cast assumes a String value; any other type throws ClassCastException, which is
			// also handled by the catch.
			final String actionType = (String) url.get("actionType");
			Log.i("test", "UrlAction-------------->2");
			if (actionType.equalsIgnoreCase(ACTION_FORWARD_LIST)) {
				Log.i("test", "UrlAction-------------->3");
				final String dataObjectName = (String) url.get("dto");
				Log.i("test", "UrlAction-------------->4");
				final String layoutName = (String) url.get("lytn");
				Log.i("test", "UrlAction-------------->5");
				// The query filter is passed through as found and may be null.
				final ArrayList queryFilter = (ArrayList) url.get("qflt");
				Log.i("test", "UrlAction-------------->6");

				String authId = null;
				String authKey = null;

				if (parameters != null) {
					Log.i("test", "UrlAction-------------->7");
					authKey = (String) parameters.get("authKey");
					authId = (String) parameters.get("authId");
				}
				Log.i("test", "UrlAction-------------->8");
				// The progress dialog is shown before the request is issued so it is visible while
				// waiting; this method never closes it.
				MClientProgressDialog.show(
						thisActivity,
						"数据初始化",
						false, null);
				Log.i("test", "UrlAction-------------->9");
				// The call returns before the list config arrives; ListLayoutListener receives the
				// result together with the data object, layout and filter captured here.
				MServerDAO.getInstance().getListConfigAsync(dataObjectName,
						layoutName, authKey, authId,
						new ListLayoutListener(dataObjectName, layoutName, queryFilter, thisActivity));
			} else if (actionType.equalsIgnoreCase(ACTION_FORWARD_VIEW)) {
				Log.i("test", "UrlAction_VIEW-------------->1");
				final String dataObjectName = (String) url.get("dto");
				final String layoutName = (String) url.get("lytn");
				// In form actions the "qflt" entry is used as initial field values rather than as
				// a query filter.
				final ArrayList initialValues = (ArrayList) url.get("qflt");

				String keyValue = (String) url.get("pkey");

				// A missing pkey becomes "" so the listener always receives a non-null key.
				if (keyValue == null) {
					keyValue = "";
				}

				final String key = keyValue;

				String authId = null;
				String authKey = null;

				if (parameters != null) {
					authKey = (String) parameters.get("authKey");
					authId = (String) parameters.get("authId");

				}

				MClientProgressDialog.show(
						thisActivity,
						"数据初始化",
						false, null);

				// "0" requests the view (detail) config. Edit uses "1".
				MServerDAO.getInstance().getFormConfigAsync(dataObjectName,
						layoutName, "0", authKey, authId,
						new ViewLayoutListener(thisActivity, dataObjectName, layoutName, initialValues, key));
			} else if (actionType.equalsIgnoreCase(ACTION_FORWARD_EDIT)) {
				final String dataObjectName = (String) url.get("dto");
				final String layoutName = (String) url.get("lytn");
				final ArrayList initialValues = (ArrayList) url.get("qflt");

				String keyValue = (String) url.get("pkey");

				if (keyValue == null) {
					keyValue = "";
				}

				final String key = keyValue;

				String authId = null;
				String authKey = null;

				if (parameters != null) {
					authKey = (String) parameters.get("authKey");
					authId = (String) parameters.get("authId");

				}

				MClientProgressDialog.show(
						thisActivity,
						"数据初始化",
						false, null);

				// "1" requests the edit config. View uses "0".
				MServerDAO.getInstance().getFormConfigAsync(dataObjectName,
						layoutName, "1", authKey, authId,
						new EditLayoutListener(thisActivity, dataObjectName, layoutName, initialValues, key));
			} else if (actionType.equalsIgnoreCase(ACTION_DELETE)) {

				String authId = null;
				String authKey = null;

				if (parameters != null) {
					authKey = (String) parameters.get("authKey");
					authId = (String) parameters.get("authId");
				}

				//获取配置信息
				String dataObjectName = (String) url.get("dto");
				//若配置信息没有配置DTO，则从交互信息中获取
				if(dataObjectName == null || dataObjectName.length() == 0){
					dataObjectName = (String) parameters.get("dataObjectName");
				}
				
				String buttonId = (String) parameters.get("buttonId");
				String buttonType = (String) parameters.get("buttonType");
				
				// A non-empty pkey in url makes this a single-record delete and leaves records
				// empty, so primaryKey and formData in parameters are not read.
				String keyValue = (String) url.get("pkey");
				List<Map> records = new ArrayList<Map>();
				if(keyValue == null || keyValue.length() == 0){//配置文件中的pkey为空，则使用按钮交互信息中的pkey
					keyValue = (String) parameters.get("primaryKey");
					Map<String, Object> formData = new HashMap<String, Object>();
					// records is replaced only when formData exists and has a "records" entry;
					// that entry may itself be null, which the check below allows for.
					formData = (Map<String, Object>) parameters.get("formData");
					if(formData != null && formData.containsKey("records")){
						records = (List<Map>) formData.get("records");
					}
				}
				
				// Example: records [{key:"A"},{key:"B"}] with primaryKey "C" gives keys ["A","B"];
				// no records and primaryKey "C" gives ["C"]; no records and no primaryKey gives an
				// empty list, which is still sent to the server.
				List<String> keys = new ArrayList<String>();
				 
				if (records != null && records.size() > 0) {//多选操作
					for(int i=0;i<records.size();i++){
						Map record = records.get(i);
						// Each record must carry its key under "key"; a record lacking it adds
						// null to the list.
						String key = (String) record.get("key");
						keys.add(key);
					}
				} else if (keyValue != null) {//单选操作
					keys.add(keyValue);
				}

				// The progress dialog comes after the keys are built, so a cast failure above
				// reaches the catch before any progress dialog is shown.
				MClientProgressDialog.show(
						thisActivity,
						"数据初始化",
						false, null);

				MServerDAO.getInstance().deleteDataAsync(buttonId, buttonType,
						authKey, dataObjectName, keys,
						new DeleteReplyListener(thisActivity));
			} else if (actionType.equalsIgnoreCase(ACTION_SAVE)) {

				String authId = null;
				String authKey = null;

				if (parameters != null) {
					authKey = (String) parameters.get("authKey");
					authId = (String) parameters.get("authId");
				}

				String dataObjectName = (String) url.get("dto");
				
				// Same fallback as in delete, with the empty case detected by equals("") instead
				// of length.
				if(dataObjectName == null || dataObjectName.equals("")) {
					dataObjectName = (String) parameters.get("dataObjectName");
				}
				
				String buttonId = (String) parameters.get("buttonId");
				String buttonType = (String) parameters.get("buttonType");
				// formData is sent whole, and a null value is passed on to the DAO unchanged.
				Map formData = (Map) parameters.get("formData");

				MClientProgressDialog.show(
						thisActivity,
						"数据初始化",
						false, null);

				MServerDAO.getInstance().saveFormDataAsync(buttonId, buttonType,
						authKey, dataObjectName, formData,
						new SaveReplyListener(thisActivity));
			} else if (actionType.equalsIgnoreCase(ACTION_BIZ_SERVICE)) {

				String authId = null;
				String authKey = null;

				if (parameters != null) {
					authKey = (String) parameters.get("authKey");
					authId = (String) parameters.get("authId");
				}

				String dataObjectName = (String) url.get("dto");
				// "sid" selects the service definition run against the records built below.
				String serviceDefId = (String) url.get("sid");
				final boolean unVisiable;
				// "uv" is optional and defaults to false; when present it must be a Boolean, and a
				// null value fails on unboxing and lands in the catch.
				if(url.containsKey("uv")){
					unVisiable = (Boolean) url.get( "uv" );
				} else {
					unVisiable = false;
				}

				if (dataObjectName == null || dataObjectName.equals("")) {
					dataObjectName = (String) parameters
							.get("dataObjectName");
				}

				String buttonId = (String) parameters.get("buttonId");
				String buttonType = (String) parameters.get("buttonType");
				Map formData = (Map) parameters.get("formData");

				// Example: formData {records:[r1,r2]} sends [r1,r2]; formData {name:"x"} sends a
				// one-element list holding the form map itself; formData with an empty records
				// list is also sent as itself; a null formData sends an empty list.
				List<Map> meslRecords = new ArrayList<Map>();
				List<Map> records = new ArrayList<Map>();
				if(formData != null && formData.containsKey("records")){
					meslRecords = (List<Map>) formData.get("records");
				}
				if (meslRecords != null && meslRecords.size() > 0) {// 多选操作
					records = meslRecords;
				} else if (formData != null) {// 单选操作
					records.add(formData);
				}

				MClientProgressDialog.show(
						thisActivity,
						"数据初始化",
						false, null);

				MServerDAO.getInstance().doServiceByRecordAsync(buttonId,
						buttonType, authKey, dataObjectName, records,
						serviceDefId, new SuccessDialogListener(thisActivity, unVisiable));
			} else if (actionType.equalsIgnoreCase(ACTION_REPORT_QUERY)) {
				// Unlike report, this branch first fetches the report config from the server, and
				// ReportOpenListener receives it along with the id and filter.
				final String reportDefId = (String) url.get("rptid");
				final ArrayList queryFilter = (ArrayList) url.get("qflt");

				MClientProgressDialog.show(
						thisActivity,
						"数据初始化",
						false, null);

				MServerDAO.getInstance().getReportConfigAsync(
						reportDefId, new ReportOpenListener(thisActivity, reportDefId, queryFilter));
			} else if (actionType.equalsIgnoreCase(ACTION_REPORT)) {
				// Opens ActivityReport directly, with no server call and no progress dialog.
				String reportId = (String) url.get("rptid");
				ArrayList filter = (ArrayList) url.get("qflt");

				Intent intent = new Intent(thisActivity,
						ActivityReport.class);
				intent.putExtra("reportDefId", reportId);
				// A null filter is replaced by an empty list so the "filter" extra is always
				// present on the intent.
				if(filter == null){
					intent.putExtra("filter", new ArrayList());
				}else{
				   intent.putExtra("filter", filter);
				}

				// Request code 0 is what the calling activity's onActivityResult sees when the
				// report returns.
				thisActivity.startActivityForResult(intent, 0);
			}else if (actionType.equalsIgnoreCase(ACTION_FORWARD_TREE)) {

				String authId = null;
				String authKey = null;

				if( parameters != null ) {
					authKey = ( String ) parameters.get("authKey") ;
					authId = ( String ) parameters.get("authId") ;
				}

				// 获取树形配置文件信息
				String treeId = (String) url.get( "id" );
				// The tree is always requested with an empty filter; any "qflt" entry in url is
				// not read in this branch.
				List queryFilter = new ArrayList();

				MClientProgressDialog.show(
						thisActivity,
						"数据初始化",
						false, null );

				MServerDAO.getInstance().getTreeAsync( treeId, queryFilter, authKey,
						authId, new TreeOpenListener(thisActivity) );
			} else if (actionType.equals(ACTION_FORWARD_CASTOM_FORM)) {
				final String id = (String) url.get("id");
				final ArrayList initialValues = (ArrayList) url.get("qflt");
				
				// The pkey defaults to "" as in view and edit, and that same value is both the
				// first request argument and the key given to the listener.
				String keyValue = (String) url.get( "pkey" ) ;

				if (keyValue == null) {
					keyValue = "";
				}

				final String key = keyValue;				

				String authKey = null;
				String authId = null;

				if (parameters != null) {
					authKey = (String) parameters.get("authKey");
					authId = (String) parameters.get("authId");
				}

				MClientProgressDialog.show(thisActivity, "数据初始化", false, null);
				
				MServerDAO.getInstance().getCustomFormAsync( keyValue, id, initialValues,
						authKey, authId, new CustomFormOpenListener(thisActivity, id, initialValues, key));
			}else if (actionType.equals(ACTION_FORWARD_CASTOM_LIST)) {
				// The filter may be null and is passed to both the request and the listener.
				final ArrayList queryFilter = (ArrayList) url.get("qflt");
				// For custom lists the "id" entry serves as the layout name.
				final String layoutName = (String) url.get("id");

				String authId = null;
				String authKey = null;

				if (parameters != null) {
					authKey = (String) parameters.get("authKey");
					authId = (String) parameters.get("authId");
				}

				MClientProgressDialog.show(thisActivity, "数据初始化", false, null);

				MServerDAO.getInstance().getCustomListAsync(layoutName, queryFilter, 1, authKey, authId, new CustomListOpenListener(layoutName, queryFilter, thisActivity));
			}
			else if(actionType.equals(ACTION_HTML)){
				// Only the "url" entry is forwarded; the page is started without expecting a
				// result and without a progress dialog.
				String urlStr = (String) url.get( "url" );
				Intent intent = new Intent(thisActivity,ActivityHtml.class);
				intent.putExtra("url", urlStr);
				thisActivity.startActivity(intent);
			}
			else {
				// Reached when actionType matches no branch; closing this dialog leaves the
				// current activity open.
				new AlertDialog.Builder( thisActivity ).setTitle( R.string.alert_info )
						.setMessage( "不支持的应用操作!" )
						.setNeutralButton( "确定", new DialogInterface.OnClickListener() {
							public void onClick( DialogInterface dialog, int whichButton ) {
							}
						} ).show();
			}
		} catch (Exception ex) {
			// Exceptions thrown while building or issuing the request are printed and shown as
			// text; unlike the unsupported-action dialog, closing this one finishes thisActivity,
			// leaving the screen that triggered the action.
			ex.printStackTrace();
			new AlertDialog.Builder(thisActivity).setTitle(R.string.alert_info)
					.setMessage(ex.toString())
					.setNeutralButton("关闭", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog,
								int whichButton) {
							thisActivity.finish();
						}
					}).show();
		}
	}

	/**
	 * Same dispatch with list context: position and displayDatas reach only the view branch's
	 * listener, while every other branch reads url and parameters as the three-argument overload
	 * does but passes a different listener type.
	 */
	public static void doAction(final Activity thisActivity,
			final Map url, final Map parameters,
			final int position, final ArrayList displayDatas) {
		try {
			/*
			 * actionType 取值：forward_list 跳转到列表页面；forward_view 跳转到详细页面；
			 * forward_edit 跳转到编辑页面；delete 执行删除操作；save 执行保存操作；
			 * biz_service 执行服务操作；report 执行报表操作；report_query 执行报表查询界面
			 */

			final String actionType = (String) url.get("actionType");

			// The same case rules apply: equalsIgnoreCase here, equals for custom form, custom
			// list and html.
			if (actionType.equalsIgnoreCase(ACTION_FORWARD_LIST)) {
				final String dataObjectName = (String) url.get("dto");
				final String layoutName = (String) url.get("lytn");
				final ArrayList queryFilter = (ArrayList) url.get("qflt");

				String authId = null;
				String authKey = null;

				if (parameters != null) {
					authKey = (String) parameters.get("authKey");
					authId = (String) parameters.get("authId");
				}

				MClientProgressDialog.show(
						thisActivity,
						"数据初始化",
						false, null);

				// ListOpenListener receives the list config here instead of ListLayoutListener.
				MServerDAO.getInstance().getListConfigAsync(dataObjectName,
						layoutName, authKey, authId,
						new ListOpenListener(dataObjectName, layoutName, queryFilter, thisActivity));
			} else if (actionType.equalsIgnoreCase(ACTION_FORWARD_VIEW)) {
				final String dataObjectName = (String) url.get("dto");
				final String layoutName = (String) url.get("lytn");
				final ArrayList initialValues = (ArrayList) url.get("qflt");

				String keyValue = (String) url.get("pkey");

				// As above, a missing pkey becomes "" so the listener never gets null.
				if (keyValue == null) {
					keyValue = "";
				}

				final String key = keyValue;

				String authId = null;
				String authKey = null;

				if (parameters != null) {
					authKey = (String) parameters.get("authKey");
					authId = (String) parameters.get("authId");
				}

				MClientProgressDialog.show(
						thisActivity,
						"数据初始化",
						false, null);

				// "0" requests the view config as in the other overload, and ViewFormOpenListener
				// also receives position and displayDatas exactly as the caller passed them.
				MServerDAO.getInstance().getFormConfigAsync(dataObjectName,
						layoutName, "0", authKey, authId,
						new ViewFormOpenListener(thisActivity, dataObjectName, layoutName, position, displayDatas, initialValues, key));
			} else if (actionType.equalsIgnoreCase(ACTION_FORWARD_EDIT)) {
				final String dataObjectName = (String) url.get("dto");
				final String layoutName = (String) url.get("lytn");
				final ArrayList initialValues = (ArrayList) url.get("qflt");

				String keyValue = (String) url.get("pkey");

				if (keyValue == null) {
					keyValue = "";
				}

				final String key = keyValue;

				String authId = null;
				String authKey = null;

				if (parameters != null) {
					authKey = (String) parameters.get("authKey");
					authId = (String) parameters.get("authId");
				}

				MClientProgressDialog.show(
						thisActivity,
						"数据初始化",
						false, null);

				// "1" requests the edit config; this branch does not use position or displayDatas.
				MServerDAO.getInstance().getFormConfigAsync(dataObjectName,
						layoutName, "1", authKey, authId,
						new EditFormListener(thisActivity, dataObjectName, layoutName, initialValues, key));
			} else if (actionType.equalsIgnoreCase(ACTION_DELETE)) {

				String authId = null;
				String authKey = null;

				if (parameters != null) {
					authKey = (String) parameters.get("authKey");
					authId = (String) parameters.get("authId");
				}

				String dataObjectName = (String) url.get("dto");
				
				// The url's dto wins and only a null or empty value falls back to parameters,
				// which must then be non-null, as must it for the button reads below.
				if(dataObjectName == null || dataObjectName.length() == 0){
					dataObjectName = (String) parameters.get("dataObjectName");
				}
				
				String buttonId = (String) parameters.get("buttonId");
				String buttonType = (String) parameters.get("buttonType");

				String keyValue = (String) url.get("pkey");
				List<Map> records = new ArrayList<Map>();
				// A non-empty pkey in url skips primaryKey and formData, giving a single-key
				// delete.
				if(keyValue == null || keyValue.length() == 0){
					keyValue = (String) parameters.get("primaryKey");
					Map<String, Object> formData = new HashMap<String, Object>();
					formData = (Map<String, Object>) parameters.get("formData");
					if(formData != null && formData.containsKey("records")){
						records = (List<Map>) formData.get("records");
					}
				}
				
				List<String> keys = new ArrayList<String>();
				
				// Records take priority over the single key: two records give two keys even when
				// primaryKey is also set, and an entry without "key" adds null.
				if (records != null && records.size() > 0) {// 多选操作
					for(int i=0;i<records.size();i++){
						Map record = records.get(i);
						String key = (String) record.get("key");
						keys.add(key);
					}
				} else if (keyValue != null) {// 单选操作
					keys.add(keyValue);
				}

				MClientProgressDialog.show(
						thisActivity,
						"数据初始化",
						false, null);

				// The delete reply goes to SaveResultListener in this overload rather than
				// DeleteReplyListener.
				MServerDAO.getInstance().deleteDataAsync(buttonId, buttonType,
						authKey, dataObjectName, keys,
						new SaveResultListener(thisActivity));
			} else if (actionType.equalsIgnoreCase(ACTION_SAVE)) {

				String authId = null;
				String authKey = null;

				if (parameters != null) {
					authKey = (String) parameters.get("authKey");
					authId = (String) parameters.get("authId");
				}

				String dataObjectName = (String) url.get("dto");
				
				if(dataObjectName == null || dataObjectName.equals("")) {
					dataObjectName = (String) parameters.get("dataObjectName");
				}
				
				String buttonId = (String) parameters.get("buttonId");
				String buttonType = (String) parameters.get("buttonType");
				// formData is sent whole and may be null; ReplaceResultListener receives the save
				// reply.
				Map formData = (Map) parameters.get("formData");

				MClientProgressDialog.show(
						thisActivity,
						"数据初始化",
						false, null);

				MServerDAO.getInstance().saveFormDataAsync(buttonId, buttonType,
						authKey, dataObjectName, formData,
						new ReplaceResultListener(thisActivity));
			} else if (actionType.equalsIgnoreCase(ACTION_BIZ_SERVICE)) {

				String authId = null;
				String authKey = null;

				if (parameters != null) {
					authKey = (String) parameters.get("authKey");
					authId = (String) parameters.get("authId");
				}

				String dataObjectName = (String) url.get("dto");
				String serviceDefId = (String) url.get("sid");
				final boolean unVisiable;
				// "uv" defaults to false when absent; a non-Boolean or null value throws and is
				// handled by the catch.
				if(url.containsKey("uv")){
					unVisiable = (Boolean) url.get( "uv" );
				} else {
					unVisiable = false;
				}

				if (dataObjectName == null || dataObjectName.equals("")) {
					dataObjectName = (String) parameters
							.get("dataObjectName");
				}

				String buttonId = (String) parameters.get("buttonId");
				String buttonType = (String) parameters.get("buttonType");
				Map formData = (Map) parameters.get("formData");

				List<Map> meslRecords = new ArrayList<Map>();
				List<Map> records = new ArrayList<Map>();
				if(formData != null && formData.containsKey("records")){
					meslRecords = (List<Map>) formData.get("records");
				}
				// Example: formData {records:[r1]} sends [r1]; formData without records sends
				// [formData]; null formData sends an empty list.
				if (meslRecords != null && meslRecords.size() > 0) {// 多选操作
					records = meslRecords;
				} else if (formData != null) {// 单选操作
					records.add(formData);
				}

				MClientProgressDialog.show(
						thisActivity,
						"数据初始化",
						false, null);

				MServerDAO.getInstance().doServiceByRecordAsync(buttonId,
						buttonType, authKey, dataObjectName, records,
						serviceDefId, new ActionResultListener(thisActivity, unVisiable));
			} else if (actionType.equalsIgnoreCase(ACTION_REPORT_QUERY)) {
				final String reportDefId = (String) url.get("rptid");
				final ArrayList queryFilter = (ArrayList) url.get("qflt");

				MClientProgressDialog.show(
						thisActivity,
						"数据初始化",
						false, null);

				// The report config is fetched first and delivered to ReportQueryListener with the
				// id and filter.
				MServerDAO.getInstance().getReportConfigAsync(
						reportDefId, new ReportQueryListener(thisActivity, reportDefId, queryFilter));
			} else if (actionType.equalsIgnoreCase(ACTION_REPORT)) {
				String reportId = (String) url.get("rptid");
				ArrayList filter = (ArrayList) url.get("qflt");

				Intent intent = new Intent(thisActivity,
						ActivityReport.class);
				intent.putExtra("reportDefId", reportId);
				// A null filter becomes an empty list so ActivityReport always finds a "filter"
				// extra.
				if(filter == null){
					intent.putExtra("filter", new ArrayList());
				}else{
				   intent.putExtra("filter", filter);
				}

				thisActivity.startActivityForResult(intent, 0);
			} else if( actionType.equalsIgnoreCase( ACTION_FORWARD_TREE ) ){
				
				String authId = null ;
				String authKey = null ;
				
				if( parameters != null ) {
					authKey = ( String ) parameters.get("authKey") ;
					authId = ( String ) parameters.get("authId") ;
				}
				
				// 获取树形配置文件信息
				String treeId = (String) url.get( "id" );
				// As in the other overload, the tree request always carries an empty filter.
				List queryFilter = new ArrayList();
				
				MClientProgressDialog.show(
						thisActivity,
						"数据初始化",
						false, null );
				
				MServerDAO.getInstance().getTreeAsync( treeId, queryFilter, authKey,
						authId, new TreeDataListener(thisActivity) );
			}
			
			else if (actionType.equals(ACTION_FORWARD_CASTOM_FORM)) {
				final String id = (String) url.get("id");
				final ArrayList initialValues = (ArrayList) url.get("qflt");
				
				String keyValue = (String) url.get( "pkey" ) ;

				if (keyValue == null) {
					keyValue = "";
				}

				final String key = keyValue;				

				String authKey = null;
				String authId = null;

				if (parameters != null) {
					authKey = (String) parameters.get("authKey");
					authId = (String) parameters.get("authId");
				}

				MClientProgressDialog.show(thisActivity, "数据初始化", false, null);
				
				// CustomFormListener receives the initial values and key but, unlike the other
				// overload's listener, not the form id.
				MServerDAO.getInstance().getCustomFormAsync( keyValue, id, initialValues,
						authKey, authId, new CustomFormListener(thisActivity, initialValues, key));
			}else if (actionType.equals(ACTION_FORWARD_CASTOM_LIST)) {
				final ArrayList queryFilter = (ArrayList) url.get("qflt");
				final String layoutName = (String) url.get("id");

				String authId = null;
				String authKey = null;

				if (parameters != null) {
					authKey = (String) parameters.get("authKey");
					authId = (String) parameters.get("authId");
				}

				MClientProgressDialog.show(thisActivity, "数据初始化", false, null);

				// The "id" entry again serves as the layout name, and CustomListLayoutListener
				// gets the same name and filter.
				MServerDAO.getInstance().getCustomListAsync(layoutName, queryFilter, 1, authKey, authId, new CustomListLayoutListener(layoutName, queryFilter, thisActivity));
			}
			else if(actionType.equals(ACTION_HTML)){
				String urlStr = (String) url.get( "url" );
				Intent intent = new Intent(thisActivity,ActivityHtml.class);
				intent.putExtra("url", urlStr);
				thisActivity.startActivity(intent);
			}
			else {
				// The title here is a literal string rather than the R.string.alert_info resource
				// used by the other overload; closing only dismisses the dialog.
				new AlertDialog.Builder( thisActivity )
						.setTitle( "错误信息" )
						.setMessage( "不支持的应用操作!" )
						.setNeutralButton( "确定",
								new DialogInterface.OnClickListener() {
									public void onClick( DialogInterface dialog,
											int whichButton ) {
									}
								} ).show();
			}

		} catch (Exception ex) {
			ex.printStackTrace();
			// As in the other overload, closing this error dialog finishes thisActivity.
			new AlertDialog.Builder(thisActivity).setTitle("错误信息")
					.setMessage(ex.toString())
					.setNeutralButton("关闭", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog,
								int whichButton) {
							thisActivity.finish();
						}
					}).show();
		}
	}
}
