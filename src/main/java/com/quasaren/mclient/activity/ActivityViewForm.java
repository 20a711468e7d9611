/*
 * Shows one record read-only as a tabbed form, built from a layout map and a record key passed in
 * the launching intent. In one layout style, onCreate adds a tab for the whole master form plus
 * one per sub-list ("slc"). In the other, it adds one tab per master section ("stn"). TabHost asks
 * createTabContent for each tab's content, and the master item views get ids from 40000 upward in
 * layout order. refreshActivity fetches the record into formData, then rebuilds the page buttons,
 * fills the master fields by walking those ids and refills any sub-list ListViews already built.
 * Menus and the title-bar action dialog match layout buttons with the record's buttons by id.
 * Tapping a field row can start a call, an SMS, an e-mail, an attachment viewer or a player. When
 * several records are passed in, the title menu steps between them through doPage.
 */
package com.quasaren.mclient.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TabHost;
import android.widget.TableLayout;
import android.widget.TextView;

import com.rentaza.mclient.activity.adapter.MClientAdvancedListAdapter;
import com.rentaza.mclient.activity.adapter.MClientListAdapter;
import com.rentaza.mclient.activity.adapter.MClientShortcutBarAdapter;
import com.rentaza.mclient.common.DrawableContainer;
import com.rentaza.mclient.common.FieldUtil;
import com.rentaza.mclient.common.MClientFunction;
import com.rentaza.mclient.common.MClientProgressDialog;
import com.rentaza.mclient.common.UICreator;
import com.rentaza.mclient.dao.DAOAsyncListener;
import com.rentaza.mclient.dao.DAOReturnObject;
import com.rentaza.mclient.dao.MServerDAO;
import com.rentaza.mclient.dao.MServerSettingInfoDAO;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/** 查看界面
 *  
 */
public class ActivityViewForm extends ActivityBase implements TabHost.TabContentFactory,ActivityNavigationInterface  {
	private String TAG = getClass().toString();
	//主表主界面ID开始
	private static final int viewStartId = 40000;
	//是否是分页显示主表显示
	private static boolean IS_PAGE = true;
	//最大的字段ID
	private int maxItemIndex;
	//对象名称
	private String dataObjectName;
	//布局名字
	private String layoutName;
	//主键值
	private String keyValue;
	//主表布局
	private Map<String, Object> formLayout;
	
	public Map<String, Object> getFormLayout() {
		return formLayout;
	}

	public void setFormLayout(Map<String, Object> formLayout) {
		this.formLayout = formLayout;
	}

	/**主表数据**/
	private Map<String,Object> formData;
	//编辑时，设置主表字段初始化值
	private List initialValues;
	//总视图
	private TabHost tabHost;
	//页卡切换按钮组
	RadioGroup radioGroup;

	//主表按钮
	private List<Map<String,Object>> formButtons = new ArrayList<Map<String,Object>>();
	/**
	 * Buttons for the page button area; rebuilt from the merged layout and record buttons on each
	 * successful refresh, each given a style map with a colspan that mergePageButtons and
	 * createPageButtons rely on.
	 */
	private List<Map<String,Object>> formPageButtons = new ArrayList<Map<String,Object>>();
	//子表按钮
	private List<List<Map>> sListButtonsList = new ArrayList<List<Map>>();
	/**
	 * Set to true once an ACTION_CALL intent has been started from a phone field.
	 */
	private boolean CALL = false;
	/**
	 * Records of the list this form was opened from, indexed by position; the intent extra
	 * replaces this default, and when that extra is absent the field becomes null and paging is
	 * not offered in the title menu.
	 */
	private ArrayList<Map<String,Object>> displayDatas = new ArrayList<Map<String,Object>>();
	/**
	 * Scratch state written by doPage: the record at the chosen position, its buttons, and the url
	 * of the button being examined.
	 */
	private Map<String, Object> currentList = new HashMap<String, Object>();
	private List<Map<String, Object>> currentButtons = new ArrayList<Map<String,Object>>();
	private Map<String, Object> currentButton = new HashMap<String, Object>();
	private Map currentUrl = new HashMap();
	
	private String popMessage = "";
	/**
	 * Decides how createTabContent reads a tab tag: true means tag 0 is the whole master form and
	 * tag n is sub-list n-1; false means tag n is master section n.
	 */
	private boolean IS_STYLE_SUB_LIST = true;
	//判断显示是列表还是radioButton
	private boolean TYPE_LIST = true;
	//添加修改主表字段，主界面的id
	int vid = viewStartId;
	/**
	 * Index into displayDatas of the record on screen; clamped in onCreate and moved by the
	 * previous and next entries of the title menu.
	 */
	private int position;
	private int currentItemIndex;
	
   
	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		Log.i("ActivityViewform", "~~~~~~~~~~~~~~~~~~~~~~onCreate");
		super.onCreate(savedInstanceState);
		
		try {
			// Window features must be requested before setContentView, which is called further
			// down in this method.
			requestWindowFeature(Window.FEATURE_NO_TITLE);

			// 获得传递过来的参数
			Bundle extras = getIntent().getExtras();
			// The layout, object name, key, optional initial values and paging list all come from
			// the launching intent.
			if (extras != null) {
				dataObjectName = extras.getString("dataObjectName");
				layoutName = extras.getString("layoutName");
				formLayout = (Map<String, Object>) extras.get("formLayout");
				initialValues = (List) extras.get("initialValues");
				keyValue = extras.getString("keyValue");
				displayDatas = (ArrayList) extras.get("displayDatas");
				// Bundle.getInt yields 0 when the extra is missing, so the first record is the
				// default.
				position = extras.getInt("position");
			}
			
			// Clamp position into 0..size-1; e.g. position 7 with 5 records becomes 4, and a
			// negative value becomes 0.
			if (displayDatas != null) {
				if (position < 0) {
					position = 0;
				}
				if (position > displayDatas.size() - 1) {
					position = displayDatas.size() - 1;
				}
			}
			
			String title = "";
			if (formLayout != null) {
				title = (String) formLayout.get("lbl");
			}

			//加载布局
			setContentView(R.layout.view_form);

			// 获取TabHost和页卡切换按钮组,并设置切换事件监听
			tabHost = (TabHost) findViewById(android.R.id.tabhost);
			// setup() has to run before addTab because the TabHost is found by id, not hosted by a
			// TabActivity.
			tabHost.setup();
			radioGroup = (RadioGroup) findViewById(R.id.states);
			// Tab radio buttons are created with id 10000 + tab index, so subtracting 10000 gives
			// the tab; e.g. id 10002 selects tab 2.
			radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(RadioGroup group, int checkedId) {
					MClientFunction.notifyClicked(ActivityViewForm.this);
					tabHost.setCurrentTab(checkedId-10000);
				}
			});
			
			//开始解析布局
			List listConfigs = new ArrayList();
			// Without an slc entry there are no sub-lists and childCount is 0.
			if (formLayout.get("slc") != null) {
				listConfigs = (List) formLayout.get("slc");
			}
			int childCount = listConfigs.size();
			// Master-plus-sub-lists style: tab 0 is the whole master form and tabs 1..n are the
			// sub-lists. The section style in the else branch runs only when TYPE_LIST is false
			// and there are no sub-lists.
			if (TYPE_LIST||childCount > 0) {
				IS_STYLE_SUB_LIST = true;
				tabHost.addTab(tabHost.newTabSpec("0").setIndicator("0").setContent(this));
				// 判断分页按钮是否能放整
				int tabWidth = 0;
				// Tab buttons share the screen width: a third each for up to 2 sub-lists,
				// otherwise width / (sub-lists + 1); e.g. 720 px with 5 sub-lists gives 120 px per
				// button.
				if (childCount < 3) {
					tabWidth = MClientFunction.getWidthPixels() / 3;
				} else {
					tabWidth = MClientFunction.getWidthPixels() / (childCount + 1);
				}
				// 创建主表radio按钮
				RadioButton radioButton = UICreator.createViewFormTab(this, tabWidth, 10000,(String) formLayout.get("lbl"), true);
				radioGroup.addView(radioButton);
				// 如果没有子表的话，就该界面就不显示radioGroup
				if (childCount == 0) {
					// With only the master tab, a one-button switch bar would be pointless, so it
					// is hidden.
					radioGroup.setVisibility(View.GONE);
				}
				// 子表列表
				listViewList = new ArrayList<ListView>();
				if (formLayout.get("slc") != null) {
					int listIndex = 1;
					// 循环创建子表的TAB
					for (Map<? ,?> subListConfig : (List<Map<? ,?>>) formLayout.get("slc")) {
						// Tag and indicator are the sub-list's 1-based index, which
						// createTabContent parses back to read config index-1.
						tabHost.addTab(tabHost.newTabSpec(String.valueOf(listIndex)).setIndicator(String.valueOf(listIndex)).setContent(this));
						RadioButton listRadioButton = UICreator.createViewFormTab(this, tabWidth, listIndex+10000,
								(String) subListConfig.get("lbl"), false);
						radioGroup.addView(listRadioButton);
						// 子表listview，创建页卡时再生成
						listViewList.add(null);
						listIndex++;
					}
				}
			}else if(childCount == 0){
				// Section style: each master section gets a tab, with width/3 per button for fewer
				// than 3 sections, else width / section count.
				IS_STYLE_SUB_LIST = false;
				
				List<Map> sections = (List<Map>) formLayout.get("stn");
				int sectionChildCount = sections.size();
				int tabWidth;
				if (sectionChildCount < 3) {// 小于3个按钮
					tabWidth = MClientFunction.getWidthPixels() / 3;
				} else {// 大于等于3个按钮
					tabWidth = MClientFunction.getWidthPixels() / sectionChildCount;
				}
				
				//循环创建主表每节的页卡
				int tagIndex = 0;		// 页卡编号
				//字段id从40000开始
				int itemId = viewStartId;
				for (Map section : sections) {
					// Only the first section's button starts checked.
					boolean isChecked = ((tagIndex == 0) ? true : false);
					tabHost.addTab(tabHost.newTabSpec(String.valueOf(tagIndex))
							.setIndicator(String.valueOf(tagIndex)).setContent(this));
					// Making each new tab current as it is added lets TabHost ask the factory for
					// its content, so section views and their ids come into being in section
					// order; the loop ends by returning to tab 0.
					tabHost.setCurrentTabByTag(String.valueOf(tagIndex));
					// 创建页卡radio按钮
					RadioButton radioButton = UICreator.createViewFormTab(this, tabWidth, 10000	+ tagIndex, (String)section.get("lbl"), isChecked);
					radioGroup.addView(radioButton);
					tagIndex++;
					List<Map> items = (List<Map>) section.get("item");
					// Counts items only, so that maxItemIndex matches the ids createTabMasterView
					// hands out across all sections.
					for (Map item : items) {
						//添加到最大的itemId
						itemId++;
					}
						
				}
				// itemId ends at 40000 + item count, so the last id used is one less; e.g. 7 items
				// give a last id of 40006.
				maxItemIndex = itemId - 1;
				tabHost.setCurrentTab(0);
			}

			// 快捷栏
			GridView shortcutBar = (GridView) findViewById(R.id.shortcutBar);
			if (hasShortcutBar || (shortcutField != null)) {
				// 对于含有快捷栏操作,显示快捷栏布局
				shortcutBar.setVisibility(View.VISIBLE);
				// At most 4 columns; e.g. 6 shortcut entries lay out as a row of 4 and a row of 2.
				shortcutBar.setNumColumns((shortcutField.size() <= 4) ? shortcutField.size() : 4);
				shortcutBar.setVerticalScrollBarEnabled(false);
				shortcutBar.setHorizontalScrollBarEnabled(true);
				shortcutBar.setPadding(2, 2, 2, 1);
				MClientShortcutBarAdapter adapter = new MClientShortcutBarAdapter(this, shortcutField, hasMoreShortcutItem);
				shortcutBar.setAdapter(adapter);
				shortcutBar.setOnItemClickListener(getShortcutBarListener(this,findViewById(R.id.form_bg)));
				
				UICreator.setShortcutBarBackground(shortcutBar);
			}
			//设置顶上标题栏里面的内容
			UICreator.setTitleView(this, title, true, "操作", getViewOnClickListener(displayDatas != null && displayDatas.size() > 1));
			
			//初始化主子表的内容
			refreshActivity();
		} catch (Exception e) {
			e.printStackTrace();
			// Any setup failure is shown as a dialog whose close button ends the activity.
			new AlertDialog.Builder(this)
			.setTitle("错误信息")
			.setMessage(e.toString())
			.setNeutralButton("关闭",new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dlg, int which) {
					ActivityViewForm.this.finish();
				}
			}).show();
		}
	}
	
	/**
	 * 创建主表视图的scrollView
	 */
	private ScrollView createMasterView()
	{
		//the controller of canvas
		ScrollView scrollPane = new ScrollView(this);
		// Builds the whole master form in one scroll view: for each section a divider, the section
		// title and another divider, then one row per item.
		scrollPane.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		//the real storage of widget
		TableLayout tableLayout = new TableLayout(this);
		
		// Ids count up from 40000 in section and item order; reloadDataOfMasterView and
		// setDataByFieldName walk the same order, so the three loops must stay in step.
		int i = viewStartId;
		List<Map> sections = (List<Map>) formLayout.get("stn");
		for (Map section : sections) {
			List<Map> appItems = (List<Map>) section.get("item");
			//显示节的头部
			View labelLineView = UICreator.createSectionLineView(this);
			tableLayout.addView(labelLineView);
			
			TextView sectionView = UICreator.createFormSectionText(this, (String) section.get("lbl"));
			tableLayout.addView(sectionView);
			
			labelLineView = UICreator.createSectionLineView(this);
			tableLayout.addView(labelLineView);

			//循环item
			for (Map appItem : appItems) {
				// The returned value view gets the id and, as its tag, the item config, which
				// later lookups by id read back.
				View valueView = FieldUI.createFieldForViewForm(this, tableLayout, appItem);
				valueView.setId(i);
				valueView.setTag(appItem);
				
				//插入横线
				View tableLineView = UICreator.createItemLineView(this);
				
				//添加到tableLayout
				tableLayout.addView(tableLineView);
				i++;
			}
		}
		// Highest id handed out; setDataByFieldName scans up to this value.
		this.maxItemIndex = i - 1;
		
		scrollPane.addView(tableLayout);

		return scrollPane;
	}
	
	/**
	 * 创建主表某一节的scrollView
	 */
	private ScrollView createTabMasterView(int pIndex)
	{
		//the controller of canvas
		ScrollView scrollPane = new ScrollView(this);
		// Builds one section's rows for section-style tabs.
		scrollPane.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		//the real storage of widget
		TableLayout tableLayout = new TableLayout(this);
		
		
		List<Map> sections = (List<Map>) formLayout.get("stn");
		// pIndex is the tab tag, i.e. the section's position in stn.
		List<Map> appItems = (List<Map>) sections.get(pIndex).get("item");
		

		//循环item
		for (Map appItem : appItems) {
			View valueView = FieldUI.createFieldForViewForm(this, tableLayout, appItem);
			// Ids come from the shared vid counter, not a local one, so sections must be built in
			// order 0, 1, 2… for their ids to line up with layout order; onCreate's add-and-select
			// loop builds them that way.
			valueView.setId(vid);
			valueView.setTag(appItem);
			
			//插入横线
			View tableLineView = UICreator.createItemLineView(this);
			
			//添加到tableLayout
			tableLayout.addView(tableLineView);
			vid++;
		}
		scrollPane.addView(tableLayout);

		return scrollPane;
	}

	
	/**
	 * 读取数据初始化主表
	 */
	private void reloadDataOfMasterView() {
		//主表数据
		Map datas = (Map) formData.get("data");
		// A data map is created if missing so that initial values have somewhere to be stored.
		if(datas ==null){
			datas = new HashMap();
			formData.put("data", datas);
		}
		
		// Walks items in id order, so findViewById(i) returns each item's value view; the views
		// must already exist.
		int i = viewStartId;
		List<Map> sections = (List<Map>) formLayout.get("stn");
		for (Map section : sections) {
			List<Map> appItems = (List<Map>) section.get("item");
			for (Map appItem : appItems) {
				View view = findViewById(i);
				i++;
				Map field = (Map) appItem.get("fld");
				Map relField = (Map) appItem.get("rfld");
				String fieldName = FieldUtil.getFieldName(appItem);
				String fieldType = FieldUtil.getFieldType(appItem);
				
				// Starts empty when the record has no entry for this field; an empty map is
				// written back only if an initial value applies.
				Map fieldData = new HashMap();
				if (datas.containsKey(fieldName)) {
					fieldData = (Map) datas.get(fieldName);
				}
				
				//编辑时，修改主表，初始化数据
				for(int j =0 ; j<initialValues.size() ;j++) {
					Map initialValue = (Map) initialValues.get(j);
					if (initialValue.get("fld").equals(fieldName)) {
						initialValue.put("flag", "init");
						// An entry with a null value is still flagged, so it neither changes the
						// field nor gets added later.
						if(initialValue.get("value") != null)
						{
							fieldData.put("value", initialValue.get("value"));
							datas.put(fieldName, fieldData);
							//主表字段类型是否是关联字段
							if (field.get("type").equals("3") || field.get("type").equals("4") || field.get("type").equals("U")){
								String relationObject = (String) field.get("robj");
								List<Map> lookupBackFills = (List<Map>)appItem.get("lpbf");
								//relationObject不为空，并且lbl为空或者lookupBackFills不为空
								if (relationObject != null && !relationObject.equals("") && (fieldData.get("lbl") == null||lookupBackFills != null)) {
									//根据relationObject 获取关联表的数据
									DAOReturnObject relReturnObject = MServerDAO.getInstance().getFormData(relationObject, "", (String)initialValue.get("value"), "1");
									
									// Return code 0 means the related record was read; any other
									// code leaves label and back-fills untouched.
									if(relReturnObject.getReturnCode()==0) {
										Map relObject  =  (Map) relReturnObject.getReturnObject();
										if(fieldData.get("lbl") == null ) {
											fieldData.put("lbl", (String)relObject.get("desc"));
										}
										Map relDatas = (Map) relObject.get("data");
										if(relDatas == null) {
											relDatas = new HashMap();
										}
										// Each back-fill copies a related field (bf) into a master
										// field (fld), with missing value or label turned into an
										// empty string; e.g. bf=phone, fld=contact_phone puts the
										// related record's phone into contact_phone.
										if (lookupBackFills != null) {
											for (int k = 0; k < lookupBackFills.size(); k++) {
												Map lookupBackFill = lookupBackFills.get(k);
												String lpFieldName = (String) lookupBackFill.get("bf");
												Map fieldDataLookup = (Map) relDatas.get(lpFieldName);
												if (fieldDataLookup == null) {
													fieldDataLookup = new HashMap();
												}	
												//赋值
												Map fieldDataLookupBack = new HashMap();
												fieldDataLookupBack.put("value", (fieldDataLookup.get("value") == null ? "" : fieldDataLookup.get("value")));
												fieldDataLookupBack.put("lbl", (fieldDataLookup.get("lbl") == null ? "" : fieldDataLookup.get("lbl")));
												//数据库字段
												String fieldNameCurr = (String) lookupBackFill.get("fld");
												setDataByFieldName(fieldNameCurr,fieldDataLookupBack);
											}
										}
									}
								}
							}
							
						}
						// Only the first matching initial value is applied to a field.
						break;
					}
				}
				if (fieldData == null) {
					fieldData = new HashMap();
				}
				//设置值 行控件，字段，关联字段，子表
				FieldUI.setDataForViewForm(this, view, appItem, fieldData,(Map) formData.get("so"));
			}
		}
		//未对应到界面字段的初始化值直接放入数据
		for(int k =0 ; k<initialValues.size() ;k++) 
		{
			Map initialValue = (Map) initialValues.get(k);
			if (!initialValue.containsKey("flag")) 
			{
				Map fieldData = new HashMap();
				fieldData.put("value", initialValue.get("value"));
				datas.put(initialValue.get("fld"), fieldData);
			}
		}
	}
	
	/**
	 * 主表回填
	 */
	private void setDataByFieldName(String fieldName,Map fieldDataLookupBack) {
		// Scans ids 40000..maxItemIndex for the first view whose item has this field name; a name
		// not on screen is ignored. maxItemIndex must already be set by building the master views.
		int i = viewStartId;
		while(i <= this.maxItemIndex){
			View view = findViewById(i);
			Map appItem = (Map) view.getTag();
			Map field = (Map) appItem.get("fld");
			Map relField = (Map) appItem.get("rfld");
			String fieldType = FieldUtil.getFieldType(appItem);
			String name = FieldUtil.getFieldName(appItem);
			// For a relation field whose back-fill arrived without a label, the label is taken
			// from the related record's desc before the value is stored and shown.
			if(name.equals(fieldName)){
				Map datas = (Map) formData.get("data");
				if (datas == null) {
					datas = new HashMap();
				}
				if (fieldDataLookupBack.get("lbl") == null || fieldDataLookupBack.get("lbl").equals("")) {
					if(fieldType.equals("3") || fieldType.equals("4") 
							|| fieldType.equals("U")) {
						//relationObject不为空
						String relationObject = (String) field.get("robj");
						if (relationObject != null && !relationObject.equals("")) {
						    //根据relationObject 获取关联表的数据
							DAOReturnObject relReturnObject = MServerDAO.getInstance().getFormData(relationObject, "",(fieldDataLookupBack.get("value") == null ? "" : (String)fieldDataLookupBack.get("value")) , "1");
							if(relReturnObject.getReturnCode()==0){
							   Map relObject  =  (Map) relReturnObject.getReturnObject();
							   fieldDataLookupBack.put("lbl",(String)relObject.get("desc"));
						    }
						}	
					}
				}
				datas.put(name, fieldDataLookupBack);
				//fieldName为主表字段
				FieldUI.setDataForEditForm(this, view, appItem, fieldDataLookupBack,(Map) formData.get("so"));
				break;
			}else{
				i = i + 1;
			}
		}
	}
	
	
	/**子表列表**/
	private List<ListView> listViewList;

	/**
	 * 读取数据，包含所有的子表
	 */
	private void reloadDataOfDetailView() {
		// Refreshes only sub-lists whose tab has already been built; a later-built tab picks up
		// the data itself because createDetailView reads formData directly.
		List listConfigs = new ArrayList();
		if (formLayout.get("slc") != null) {
			listConfigs = (List) formLayout.get("slc");
		}
		for (int i = 0; i < listConfigs.size(); i++) {
			ListView listView = listViewList.get(i);
			if (listView != null) {
				//获取子表配置信息
				Map<String, Object> listConfig = (HashMap<String, Object>) listConfigs.get(i);
				//获取子表对象名称
				String subDataObjectName = (String) listConfig.get("dto");
				//获取子表是否是高级列表
				String isAdvancedList = FieldUtil.isAdvancedList(listConfig);
				
				
				//对应子表数据记录
				Map listData = new HashMap();
				List recordList = new ArrayList();
				// Records come from formData.sdata[dto].rl; a missing level at any step leaves an
				// empty list.
				if ((formData != null) && (formData.get("sdata") != null)) {
					Map subData = (Map) formData.get("sdata");
					if (subData.get(subDataObjectName) != null) {
						listData = (Map) subData.get(subDataObjectName);
					}
					if (listData.containsKey("rl")) {
						recordList = (List) listData.get("rl");
					}
				}
				List<Map<String, Object>> listFields = (List<Map<String, Object>>) listConfig.get("item");
				// isAdvancedList "1" uses the advanced adapter with the form's column-label style;
				// any other value uses the plain adapter.
				if (isAdvancedList.equals("1")) {
					boolean column_Label = FieldUtil.getCstyForColumn_Label(formLayout);
					MClientAdvancedListAdapter adapter = new MClientAdvancedListAdapter(ActivityViewForm.this, recordList, listFields,
							column_Label);
					listView.setAdapter(adapter);
					adapter.notifyDataSetChanged();
				} else {// 普通列表
					MClientListAdapter adapter = new MClientListAdapter(ActivityViewForm.this, recordList, listFields, false);
					listView.setAdapter(adapter);
					adapter.notifyDataSetChanged();
				}
				
			}
		}
	}


	/**
	 * 创建子表列表
	 */
	private ListView createDetailView(int index) {
		// Final copy so the click listener can find this sub-list's config.
		final int position = index;
		ListView listView = new ListView(this);
		
		//子表配置信息
		List listConfigs = new ArrayList();
		if (formLayout.get("slc") != null) {
			listConfigs = (List) formLayout.get("slc");
		}
		Map<String, Object> listConfig = (HashMap<String, Object>) listConfigs.get(index);
		String subDataObjectName = (String) listConfig.get("dto");
		
		//对应子表数据记录
		Map listData = new HashMap();
		List recordList = new ArrayList();
		// Same lookup as in reloadDataOfDetailView; a tab built after the record arrived starts
		// with its rows.
		if ((formData != null) && (formData.get("sdata") != null)) {
			Map subData = (Map) formData.get("sdata");
			if (subData.get(subDataObjectName) != null) {
				listData = (Map) subData.get(subDataObjectName);
			}
			if (listData.containsKey("rl")) {
				recordList = (List) listData.get("rl");
			}
		}
		List<Map<String, Object>> listFields = (List<Map<String, Object>>) listConfig.get("item");
		
		final String isAdvancedList = FieldUtil.isAdvancedList(listConfig);
		//列表内容单击监听
		AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int itemIndex, long id) {
				// In a plain list, a tap on row 0 does nothing.
				if(isAdvancedList.equals("0") && itemIndex == 0) {//普通列表第一行
				}else {
					MClientFunction.notifyClicked(ActivityViewForm.this);
					Map record = (Map) parent.getItemAtPosition(itemIndex);
					List<Map> buttons = new ArrayList<Map>();
					List listConfigs = new ArrayList();
					if (formLayout.get("slc") != null) {
						listConfigs = (List) formLayout.get("slc");
					}
					Map listConfig = (Map) listConfigs.get(position);
					//布局配置中的按钮
					List<Map> cfgButtons = new ArrayList<Map>();
					if (listConfig.get("dbtn") != null) {
						cfgButtons = (List) listConfig.get("dbtn");
					}
					//数据中的按钮
					List<Map> dataButtons = new ArrayList<Map>();
					if (record.get("btn") != null) {
						dataButtons = (List) record.get("btn");
					}
					//对比后，找到相同id的按钮
					for (int i = 0; i < dataButtons.size(); i++) {
						Map dataButton = dataButtons.get(i);
						for (int j = 0; j < cfgButtons.size(); j++) {
							Map cfgButton = cfgButtons.get(j);
							if ((dataButton.get("id") != null) && (cfgButton.get("id") != null)
									&& !dataButton.get("id").equals("") && !cfgButton.get("id").equals("")
									&& (dataButton.get("id")).equals(cfgButton.get("id"))) {
								// Writes into the record's own button map, so the label and
								// confirmation text stay on the record.
								dataButton.put("lbl", cfgButton.get("lbl"));//布局名称
								dataButton.put("cfmi", cfgButton.get("cfmi"));//消息
								buttons.add(dataButton);
							}
						}
					}
					if (buttons.size() > 0) {
						CharSequence[] menus = new CharSequence[buttons.size()];
						for (int i = 0; i < buttons.size(); i++) {
							menus[i] = buttons.get(i).get("lbl") == null ? "" : (CharSequence) buttons.get(i).get("lbl");
						}
						//如果只要一个按钮，直接调用发布按钮的接口
						if (buttons.size() == 1) {
							Map button = buttons.get(0);
							String comfirmString = (String) button.get("cfmi");
							// The action receives the tapped record, the button id, the list_rec
							// type, the sub-list object name and the master record's key.
							Map parameters = new HashMap();
							parameters.put("formData", record);
							parameters.put("buttonId", button.get("id"));
							parameters.put("buttonType", "list_rec");
							parameters.put("dataObjectName", subDataObjectName);
							//主键值
							parameters.put("primaryKey", formData.get("key"));
							// A missing or empty cfmi runs the action directly; otherwise the text
							// goes along as the confirmation message.
							if (comfirmString == null || comfirmString.length() == 0) {
								UrlAction.doAction(ActivityViewForm.this, (Map) button.get("url"), parameters);
							} else {
								UrlAction.doAction(ActivityViewForm.this, (Map) button.get("url"), parameters, comfirmString);
							}
						} else {
							new AlertDialog.Builder(ActivityViewForm.this)
							.setTitle("请选择操作")
							.setItems(menus, new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,int which){
									Map button = buttons.get(which);
									String comfirmString = (String) button.get("cfmi");
									Map parameters = new HashMap();
									parameters.put("formData", record);
									parameters.put("buttonId", button.get("id"));
									parameters.put("buttonType", "list_rec");
									parameters.put("dataObjectName", subDataObjectName);
									parameters.put("primaryKey", formData.get("key"));
									if (comfirmString == null || comfirmString.length() == 0) {
										UrlAction.doAction(ActivityViewForm.this, (Map) button.get("url"), parameters);
									} else {
										UrlAction.doAction(ActivityViewForm.this, (Map) button.get("url"), parameters,comfirmString);
									}
								}
							})
							.setNegativeButton("取消", new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int which) {
									dialog.dismiss();
								}
							}).show();
						}
					}
				}
			}
		};
		if (isAdvancedList.equals("1")) {
			boolean column_Label = FieldUtil.getCstyForColumn_Label(formLayout);
			listView = UICreator.createAdListView(this, new MClientAdvancedListAdapter(this, recordList, listFields, column_Label),
					itemClickListener, null);
		} else {//普通列表
			listView = UICreator.createListView(this, new MClientListAdapter(this, recordList, listFields, false), itemClickListener);
		}
		return listView;
	}
	
	/* 对话框 */
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch (id) {
		// 102 (logout) and 103 (exit) both finish with ACTIVITY_RESULT_CODE_LOGOUT, leaving the
		// caller to act on it.
		case 102: {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setIcon(android.R.drawable.ic_dialog_alert);
			builder.setTitle("确定要注销吗？");
			builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					MClientFunction.notifyClicked(ActivityViewForm.this);
					setResult(ACTIVITY_RESULT_CODE_LOGOUT);
					finish();
				}
			});
			builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					MClientFunction.notifyClicked(ActivityViewForm.this);
				}
			});
			dialog = builder.create();
			break;
		}
		case 103: {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setIcon(android.R.drawable.ic_dialog_alert);
			builder.setTitle("确定要退出吗？");
			builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					MClientFunction.notifyClicked(ActivityViewForm.this);
					setResult(ACTIVITY_RESULT_CODE_LOGOUT);
					finish();
				}
			});
			builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					MClientFunction.notifyClicked(ActivityViewForm.this);
				}
			});
			dialog = builder.create();
			break;
		}
		// 105 asks for user and password and logs in again with the configured server url and the
		// current party id.
		case 105:
			LayoutInflater factory = LayoutInflater.from(this);
			RelativeLayout view = (RelativeLayout) factory.inflate(R.layout.login_dialog, null);
			final EditText userText = (EditText) view.findViewById(R.id.userId);
			final EditText pwdText = (EditText) view.findViewById(R.id.password);
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setIcon(android.R.drawable.ic_dialog_alert);
			builder.setTitle("需要登录");
			builder.setView(view);
			builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					MClientFunction.notifyClicked(ActivityViewForm.this);
					String url = MServerSettingInfoDAO.getInstance().getUrl();
					String partyId = MClientFunction.getCurrentPartyId();
					String userId = userText.getText().toString();
					String password = pwdText.getText().toString();

					doLogin(url, partyId, userId, password, "");
				}
			});
			builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					MClientFunction.notifyClicked(ActivityViewForm.this);
				}
			});
			dialog = builder.create();
			break;
		default:
			// Any other id is left to the superclass.
			dialog = super.onCreateDialog(id);
			break;
		}
		return dialog;
	}

	/**
	 * 初始化主表菜单,收集按钮
	 */
	private void initFormMenu() {
		// Before the form data is here there are no buttons.
		if (formData == null) {
			return;
		}
		//布局定义
		List<Map<String, Object>> configButtons = (List<Map<String, Object>>) formLayout.get("btn");
		//收集数据的按钮
		List<Map<String, Object>> dataButtons = (List<Map<String, Object>>) formData.get("btn");
		// The index of each merged button becomes its menu item id in onPrepareOptionsMenu.
		formButtons = UICreator.collateMenuButtons(configButtons, dataButtons);
	}
	
	/**
	 * 初始化子表菜单
	 * sListButtonsList
	 */
	private void initListMenu() {
		// Builds one button list per sub-list config, in slc order, so sListButtonsList.get(tab -
		// 1) belongs to that tab.
		Map<String,Object> sRecord = null;
		if (formData != null && formData.get("sdata") != null) {
			sRecord = (Map) formData.get("sdata");
		}
		if (formLayout.get("slc") != null) {
			List<Map> listConfigs = (List) formLayout.get("slc");
			for (Map listConfig : listConfigs) {
				String sDataObjectName = "";
				List<Map> buttons = new ArrayList<Map>();
				List<Map> configButtons = new ArrayList<Map>();
				List<Map> dataButtons = new ArrayList<Map>();
				if (listConfig.containsKey("dto")) {
					sDataObjectName = (String) listConfig.get("dto");
				}
				if (listConfig.containsKey("btn")) {
					configButtons =  (List<Map>) listConfig.get("btn");
				}
				// Data buttons come from formData.sdata[dto].btn; without the record or that entry
				// no buttons are kept.
				if (sRecord != null && sRecord.containsKey(sDataObjectName)) {
					Map<String,Object> listData = (Map) sRecord.get(sDataObjectName);
					if (listData.containsKey("btn")) {
						dataButtons = (List) listData.get("btn");
					}
				}
				for (int i = 0; i < configButtons.size(); i++) {
					Map configButton = configButtons.get(i);
					for (int j = 0; j < dataButtons.size(); j++) {
						Map dataButton = dataButtons.get(j);
						// A config button is kept only when a data button has the same non-empty
						// id; the data button is returned, carrying the config's label, the
						// confirmation text and the sub-list's dto.
						if ((dataButton.get("id") != null)	&& (configButton.get("id") != null)
								&& !dataButton.get("id").equals("") && !configButton.get("id").equals("")
								&& (dataButton.get("id")).equals(configButton.get("id"))) {
							dataButton.put("lbl", configButton.get("lbl"));
							dataButton.put("cfmi", configButton.get("cfmi"));
							dataButton.put("dto", sDataObjectName);
							buttons.add(dataButton);
						}
					}
				}
				sListButtonsList.add(buttons);
			}
		}
	}

	/**
	 * 完成初始化菜单
	 */
	public boolean onCreateOptionsMenu(Menu menu) {
		// Only collects buttons; items are added in onPrepareOptionsMenu, which runs each time the
		// menu opens. If the record has not arrived yet, formButtons is left as it was.
		initFormMenu();
		initListMenu();
		return true;
	}
	
	/* 菜单 */
	public boolean onPrepareOptionsMenu(Menu menu) {
		try {
			// Cleared and rebuilt on every open so the items follow the current tab.
			menu.clear();

			int tabIndex = tabHost.getCurrentTab();
			if (tabIndex == 0) {
				Map<String, Object> button;
				int i = 0;
				
				// Item id and order equal the button's index, which onOptionsItemSelected uses to
				// find it again; e.g. the third button gets id 2.
				for (Iterator<Map<String, Object>> iterator = formButtons.iterator(); iterator.hasNext(); i++) {
					button = iterator.next();
					menu.add(0, i, i, (String) button.get("lbl")).setIcon(DrawableContainer.getUrlIcon((Map) button .get("url")));
				}
			} else {
				// Tab n (n ≥ 1) shows the buttons of sub-list n-1.
				List<Map> listButtons = sListButtonsList.get(tabIndex - 1);
				Map button;
				int i = 0;
				for (Iterator iterator = listButtons.iterator(); iterator.hasNext(); i++) {
					button = (Map) iterator.next();
					menu.add(0, i, i, (String) button.get("lbl")).setIcon(
							DrawableContainer.getUrlIcon((Map) button
									.get("url")));
				}
			}

			// Ids 100 to 103 are used for the More submenu and its entries; button items use ids
			// from 0.
			SubMenu sub = menu.addSubMenu(100, 100, 100, "更多操作");
			sub.setIcon(android.R.drawable.ic_menu_more);

			sub.add(100, 101, 101, "首页");
			sub.add(100, 102, 102, "注销");
			sub.add(100, 103, 103, "退出");
		} catch (Exception e) {
			e.printStackTrace();
			new AlertDialog.Builder(this).setTitle(R.string.alert_info).setMessage(e.toString()).setNeutralButton("关闭",
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dlg, int which){
							finish();
						}
					}).show();
		}

		return true;
	}
	
	/* 点击菜单事件 */
	public boolean onOptionsItemSelected(MenuItem item) {
		MClientFunction.notifyClicked(this);

		try {
			// 100 is the submenu itself; opening it needs no action here.
			if (item.getItemId() == 100) {//更多操作
			} else if (item.getItemId() == 101) {//首页						
				MClientFunction.notifyClicked(this);
				
				// Tells the caller to go to the home screen, then closes.
				setResult(ACTIVITY_RESULT_CODE_GO_INDEX);
				finish();
				//返回首页
			} else if (item.getItemId() == 102) {//注销
				showDialog(102);				
			} else if (item.getItemId() == 103) {//退出
				showDialog(103);
			} else {
				// Any other id is a button index into the list for the current tab: formButtons on
				// tab 0, otherwise that sub-list's buttons.
				int tabIndex = tabHost.getCurrentTab();
				if (tabIndex == 0) {
					Map<String,Object> button = formButtons.get(item.getItemId());
					MClientFunction.buttonForwardAction(ActivityViewForm.this, button, "view_form", dataObjectName, formData);
				} else {
					List<Map> buttons = sListButtonsList.get(tabIndex - 1);
					Map button = buttons.get(item.getItemId());//布局的值
					MClientFunction.buttonForwardAction(ActivityViewForm.this, button, "list_form",
							(String) button.get("dto"), formData);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			new AlertDialog.Builder(this).setTitle(R.string.alert_info).setMessage(e.toString()).setNeutralButton("关闭",
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dlg, int which) {
							finish();
						}
					}).show();
		}
		return true;
	}
	
	/**
	 * 点击操作
	 */
	public void didSelectRowAtIndex(int index) {
		// index is a field view id (40000 upward), whose tag holds the item config.
		try {
			MClientFunction.notifyClicked(this);

			View view = findViewById(index);
			view.requestFocus();
			
			Map appItem = (Map) view.getTag();
			Map field = (Map) appItem.get("fld");
			Map relField = (Map) appItem.get("rfld");
			String name = FieldUtil.getFieldName(appItem);
			String fieldType = FieldUtil.getFieldType(appItem);
			// A missing data map is replaced by an empty one that is not put back into formData.
			Map datas = (Map)formData.get("data");
			
			if (datas == null) {
				datas = new HashMap();
			}
			Map fieldData;
			
			if (datas.get(name) == null) {
				fieldData = new HashMap();
				datas.put(name, fieldData);
			}else {
				fieldData = (Map) datas.get(name);
			}
			
			// Dispatch on the first character of the field type; types not listed here do nothing.
			switch (fieldType.charAt(0)) {
			//电话，可拨打或发短信
			case 'Q': {
				CharSequence[] items = new CharSequence[2];
				items[0] = "拨打电话";
				items[1] = "发送短信";

				final String phoneNum = (String) fieldData.get("value");
				if (phoneNum == null || phoneNum.length() == 0) {
					break; 
				}
				new AlertDialog.Builder(this)
					.setTitle("请选择操作")
					.setItems(items,new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog,int which) {
							MClientFunction.notifyClicked(ActivityViewForm.this);
							if (which == 0) {
								Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + phoneNum));
								startActivity(intent);
								CALL = true;
							} else {
								Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:" + phoneNum));
								startActivity(intent);
							}
						}
					})
					.setNegativeButton("取消", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							MClientFunction.notifyClicked(ActivityViewForm.this);
							dialog.dismiss();
						}
					}).show();
				break;
			}
			case 'J':
			// Types J and S open only the first attachment; with none, a placeholder with an empty
			// name is used and nothing opens.
			case 'S': {
				List<Map> files;
				if (fieldData.get("fi") != null) {
					files = (List<Map>) fieldData.get("fi");
				} else {
					files = new ArrayList<Map>();
				}
				String dataFrom;
				if (fieldData.get("df") != null) {
					dataFrom = (String) fieldData.get("df");
				}else {
					dataFrom = "";
				}
				if (files.size() == 0) {
					Map fileInfo = new HashMap();
					fileInfo.put("fname","");
					fileInfo.put("lcn","");
					files.add(fileInfo);
				}
				Map fileInfo = files.get(0);
				String fileName = (String) fileInfo.get("fname");
				if ((fileName != null) && !fileName.equals("")) {
					String location = (String) fileInfo.get("lcn");
					Log.i("qz", "ActivityViewForm------------>" + fileName);
					Log.i("qz", "ActivityViewForm---location--------->" + location);
					//从数据中获取duandian
					Map playerDatas = (Map) formData.get("data");
					String duandian = "";
					if(playerDatas.get("duandian") != null){
						duandian = playerDatas.get("duandian").toString();
					}
					Log.i("qz", "ActivityViewForm---duandian--------->" + duandian);
					// This takes the text after the last dot, or the whole location if there is no
					// dot. Only exact lowercase "mp4" plays in rtspActivity, with "duandian"
					// passed as the resume point.
					String extension = location.substring(location.lastIndexOf(".")+1);
					Log.i("qz", "ActivityViewForm---type--------->" + extension);
					if(extension.equals("mp4")){
						Intent intent = new Intent(this, rtspActivity.class);
						intent.putExtra("duandian", duandian);
						intent.putExtra("path", location);
						startActivity(intent);
					}else{
						FieldUtil.openAttatchFile(this, "download", dataFrom, fileName, location, false);
					}
					
				}
				break;
			}
			//多文件
			case 'Y': {
				List<Map> files;
				if (fieldData.get("fi") != null) {
					 files = (List<Map>) fieldData.get("fi");
				}else {
					 files = new ArrayList<Map>();
				}
				String dataFrom;
				if (fieldData.get("df") != null) {
					dataFrom = (String) fieldData.get("df");
				}else{
					dataFrom = "";
				}
				
				if (files.size() != 0) {
					Intent intent = new Intent(this,ActivityMultiAttachView.class);
					Bundle bundle = new Bundle();
					bundle.putString("dataFrom", dataFrom);
					bundle.putString("isRead", "1");
					//文件编号
					for (int fileIndex = 0; fileIndex < files.size(); fileIndex++) {
						ArrayList<String> fileInfo = new ArrayList<String>();
						fileInfo.add((String) files.get(fileIndex).get("fname"));
						fileInfo.add((String) files.get(fileIndex).get("lcn"));
						fileInfo.add("normal");
						fileInfo.add("");
						bundle.putStringArrayList(String.valueOf(fileIndex),fileInfo);
					}
					
					intent.putExtras(bundle);
					startActivity(intent);
				}
				break;
				
			}
			//电话
			case '9': {
				final String phoneNum = (String) fieldData.get("value");
				if ((phoneNum != null) && (phoneNum.length() != 0)) {
					Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + phoneNum));
					startActivity(intent);
					CALL = true;
				}
				break;
			}
			//邮箱
			case 'A': {
				final String email = (String) fieldData.get("value");
				if ((email != null) && (email.length() != 0)) {
					Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + email));
					startActivity(intent);
				}
				break;
			}
			}
		} catch (Exception e) {
			e.printStackTrace();
			new AlertDialog.Builder(this).setTitle(R.string.alert_info).setMessage(e.toString()).setNeutralButton("关闭",
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dlg, int which) {
							finish();
						}
					}).show();
		}

	}
	
	/**
	 * 获取图片预览
	 * @param actionType
	 * @param dataFrom
	 * @param fileName
	 * @param location
	 * @param pImageView
	 * @param imgWidth
	 */
	public void getImagePreView(String actionType, String dataFrom, final String fileName, String location,
			final ImageView pImageView, final int imgWidth) {

		// Created on the calling thread, so messages from the download thread are handled there:
		// what 0 carries the cached file, what 1 means failure.
		final Handler handler = new Handler() {
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				switch (msg.what) {
				case 0: {
						try {
							//获取文件
							File tempFile = (File) msg.obj;
							//创建输入流
							BufferedInputStream bufis = new BufferedInputStream(new FileInputStream(tempFile));
							//字节数组输出流
							ByteArrayOutputStream byteos = new ByteArrayOutputStream();
							// Reads the whole file into memory in 10 KB chunks before decoding.
							byte cache[] = new byte[10240];
							int nRead = 0;
							
							while ((nRead = bufis.read(cache)) != -1) {
								byteos.write(cache, 0, nRead);
							}
							//转换成字节数组
							byte[] b = byteos.toByteArray();
									
							bufis.close();
							byteos.flush();
							byteos.close();
							// An empty file leaves the image view as it was.
							if (b.length == 0) {
								return;
							}
							
							Bitmap bitMap=null; 
							//转换成图片
							try { 
								bitMap = BitmapFactory.decodeByteArray(b, 0, b.length); 
								} catch (OutOfMemoryError e) { 
									e.printStackTrace(); 
								} 
							// Shrinks only: an image at least imgWidth wide is scaled to imgWidth
							// with aspect kept, e.g. 1200x800 with imgWidth 300 gives 0.25 and
							// 300x200; narrower images stay at scale 1.
							float scale = 1;
							if (bitMap.getWidth() >= imgWidth) {
								scale = (float) imgWidth / bitMap.getWidth();
							}
							Matrix mat = new Matrix();
							mat.postScale(scale, scale);
							int width = bitMap.getWidth();
							int height = bitMap.getHeight();
							bitMap = Bitmap.createBitmap(bitMap, 0, 0, width, height, mat, true);
							pImageView.setImageBitmap(bitMap);
							// The preview view is shown only after a bitmap has been set.
							pImageView.setVisibility(View.VISIBLE);
						} catch (Exception e) {
							e.printStackTrace();
							new AlertDialog.Builder(ActivityViewForm.this).setTitle(R.string.alert_info).setMessage("加载图片预览失败！")
							.setNeutralButton("关闭", new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dlg, int which) {
								}
							}).show();
						}
						break;
				}
				case 1: {
						new AlertDialog.Builder(ActivityViewForm.this).setTitle(R.string.alert_info).setMessage("加载图片预览失败！")
						.setNeutralButton("关闭", new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dlg, int which) {
							}
						}).show();
						break;
					}
				}
			}
		};
		
		final DAOAsyncListener listener = new DAOAsyncListener() {
			public void onSuccess(DAOReturnObject returnObject) {
				Message msgSuccess = new Message();
				try {
					//取得系统的缓存目录
					File tempFile = new File(ActivityViewForm.this.getCacheDir(),fileName);
					msgSuccess.what = 0;
					msgSuccess.obj = tempFile;
					handler.sendMessage(msgSuccess);

				} catch (Exception e) {
					msgSuccess.what = 1;
					msgSuccess.obj = e.toString();
					handler.sendMessage(msgSuccess);
				}
			}
			
			public void onError(DAOReturnObject returnObject) {
				// Called on the download thread, so the dialog is shown through the handler.
				Message msgError = new Message();
				msgError.what = 1;
				handler.sendMessage(msgError);
			}
			
			public void setProgressMessage(String message) {
				MClientProgressDialog.setMessage(message);
			}
		};
		
		//创建线程，开启下载
		new Thread() {
			public void run() {
				try {
					//下载文件
					MServerDAO.getInstance().downloadFileAsync(actionType, dataFrom, location, fileName, ActivityViewForm.this.getCacheDir().toString(), "", listener);
					listener.onSuccess(new DAOReturnObject(0, ""));
				} catch (Exception e) {
					e.printStackTrace();
					listener.onError(new DAOReturnObject(1, e.getMessage()));
				}
			}
		}.start();
	}

	/**
	 * Lays out rows of page buttons in the layout with the given id. Each cell is screen width /
	 * maxBtnColms times its colspan wide; e.g. 720 px with 2 columns makes a colspan-1 button 360
	 * px and a colspan-2 button 720 px. Every button needs a style map with colspan, which
	 * mergePageButtons supplies.
	 */
	private void createPageButtons(List<List<Map<String, Object>>> tableBtnList,int maxBtnColms,int layoutId) {
		//按钮的id和按钮都加进去了
		final HashMap<Integer, Object> btnFields = new HashMap<Integer, Object>();
		//监听按钮事件
		final View.OnClickListener clickListener = new View.OnClickListener() {
			public void onClick(View v) {
				// The view id, handed out from 0 upward below, maps back to the button map; the
				// click forwards it as a view_form action with the current record.
				Map<String,Object> btnField = (Map<String,Object>)btnFields.get(v.getId());
				if(btnField.get("pck") != null){
					boolean isPack = (Boolean)btnField.get("pck");
				}
				MClientFunction.buttonForwardAction(ActivityViewForm.this, btnField, "view_form", dataObjectName, formData);
			}
		};
		LinearLayout btnView = (LinearLayout)findViewById(layoutId);
		btnView.setVisibility(View.VISIBLE);
		// Old buttons are removed first, so a refresh replaces them instead of adding more.
		btnView.removeAllViews();
		LinearLayout.LayoutParams linearLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		linearLayoutParams.setMargins(0, 3, 0, 0);
		
		int id = 0;
		for(int i=0; i<tableBtnList.size(); i++) {
			List<Map<String,Object>> rowBtn = tableBtnList.get(i);
			 int btnMinWidth = MClientFunction.getWidthPixels()/maxBtnColms;
			
			LinearLayout aRow = new LinearLayout(this);
			aRow.setOrientation(LinearLayout.HORIZONTAL);
			aRow.setLayoutParams(linearLayoutParams);
			aRow.setGravity(Gravity.CENTER_VERTICAL);
			btnView.addView(aRow);
			//添加按钮
			for(int j=0; j<rowBtn.size(); j++) {
				Map<String,Object> btnField = rowBtn.get(j);
				
				String label = (String) btnField.get("lbl");
				
				String columnTag = ((Map<String,String>)btnField.get("style")).get("colspan");
				int colspan = Integer.parseInt(columnTag);
				LinearLayout.LayoutParams rowParams = new LinearLayout.LayoutParams(btnMinWidth*colspan, LinearLayout.LayoutParams.WRAP_CONTENT);
				Button button = UICreator.createListPageButton(this, btnField, label+"", id);
				button.setOnClickListener(clickListener);
				aRow.addView(button, rowParams);
				btnFields.put(id, btnField);
				id++;
			}
		}
	}
	/**
	 * 对上个页面返回的数据进行处理 
	 * resultCode，返回上页面的结果 
	 */
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
	
		// Only request codes 0 and 1 are handled, and any other code returns here. For request 0,
		// result 101 reloads the data, 102 follows the returned url, and 103, 104, 105 and 1006 are
		// passed on to the caller.
		switch (requestCode) {			
		case 0:
			switch (resultCode) {
			case ACTIVITY_RESULT_CODE_REFRESH:
				refreshActivity();
				break;
			case ACTIVITY_RESULT_CODE_GO_URL: {  // 返回消息
				Bundle bundle = data.getExtras();
				Map url = (Map) bundle.get("__MCLIENT_GO_URL");
				UrlAction.doAction(ActivityViewForm.this, url, new HashMap());
				break;
			}
			default:
				passResultUp(resultCode, data);
				break;
			}
			break;
		case 1:
			break;
		default:
			return;
		}
		// Reached for request codes 0 and 1; a RESULT_OK reply carries the download details used
		// to save the attachment.
		if (resultCode == Activity.RESULT_OK) {
			Bundle bundle = data.getExtras();
			String downloadFlag = bundle.getString("downloadFlag");
			String dataFrom = bundle.getString("dataFrom");
			String fileName = bundle.getString("fileName");
			String location = bundle.getString("location");
			String saveLocation = bundle.getString("saveLocation");
			FieldUtil.saveAttatchFile(this, downloadFlag, dataFrom, fileName, location, saveLocation);
		}
	}

	@Override
	public void backAndRefreshActivity() {
		refreshActivity();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back closes the form without setting a result here.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			finish();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
	
	/**
	 * 按列数把主表按钮分行，并创建按钮
	 */
	private void mergePageButtons(int layoutId) {
		// Packs formPageButtons into rows whose colspans sum to at most maxBtnColms, which is 2 or
		// csty.button_col. With no buttons, the button area is left untouched.
		if(formPageButtons.size() == 0) {
			return;
		}
		//每行最大列数
		int maxBtnColms = 2;
		//判断布局配置里面有参数为button_col
		if(formLayout.get("csty") != null) {
			Map<String,String> csty = (Map<String,String>)formLayout.get("csty");
			if(csty.get("button_col") != null) {
				//从布局配置里获取每行列数
				maxBtnColms = Integer.parseInt(csty.get("button_col"));
			}
		}
		//收集同一行的数据
		List<List<Map<String,Object>>> tableBtnList = new ArrayList<List<Map<String,Object>>>();
		int totalSpan = 0;
		List<Map<String,Object>> aRowBtn = null;
		//循环获得里面样式
		for(int i=0; i<formPageButtons.size(); i++) {
			if (totalSpan == 0) {
				aRowBtn = new ArrayList<Map<String,Object>>();
			}
			Map<String,Object> btnField = formPageButtons.get(i);
			//按钮所占列数
			int colspan = 1;
			Map<String,String> style = (Map<String,String>)btnField.get("style");
			if (style.get("colspan") != null) {
				colspan = Integer.parseInt(style.get("colspan"));
			}
			
			// Over-wide buttons are clamped to the row width, and the clamped value is written
			// back for createPageButtons.
			if (colspan > maxBtnColms) {
				 colspan = maxBtnColms;
			}
			//重新设置colspan
			style.put("colspan", String.valueOf(colspan));
			
			// When a button does not fit, the current row is closed and i-- retries the same
			// button on a new row. E.g. with 2 columns and colspans 1, 2, 1 the rows are [1], [2],
			// [1].
			if(totalSpan + colspan > maxBtnColms) {
				if(aRowBtn != null) {//本行放不下，将行加入到列表中
					tableBtnList.add(aRowBtn);
				}
				totalSpan = 0;
				i--;
			} else {//如果小于等于
				totalSpan = totalSpan + colspan;
				aRowBtn.add(btnField);
			}
			// The last button's row is added here, since no later overflow will close it.
			if (i==(formPageButtons.size()-1)){
				if(aRowBtn != null) {//最后一个按钮，将行加入到列表中
					tableBtnList.add(aRowBtn);
				}
			}
		}
		//创建按钮
		createPageButtons(tableBtnList, maxBtnColms, layoutId);
    }
	
	/**
	 * 在线界面，获取后台数据
	 */
	public void refreshActivity() {
		// Shows a progress dialog and fetches the record. On success the steps run in order: store
		// formData, rebuild page buttons, fill master fields, fill built sub-lists.
		try {
			MClientProgressDialog.show(this, "数据初始化", false, null);
			MServerDAO.getInstance().getFormDataAsync(dataObjectName,layoutName,keyValue, "", new DAOAsyncListener() {
				public void onSuccess(DAOReturnObject returnObject) {
					MClientProgressDialog.dismiss();
					
					formData = (Map<String,Object>) returnObject.getReturnObject();
					
					// For object t_grbg whose record has a gwlx field, the title becomes that
					// field's value.
					if (dataObjectName.equalsIgnoreCase("t_grbg") && ( (Map<String,Object>) formData.get("data")).get("gwlx")!=null) {
						String  title ="";
						Map<String,Object> page    =  (Map<String,Object>) (  (Map<String,Object>)  formData.get("data")).get("gwlx");
						 title = page.get("value").toString();
						 UICreator.setTitleView(ActivityViewForm.this, title, true, null, null);
					}
					
					List<Map<String, Object>>	configButtons = (List<Map<String,Object>>) formLayout.get("btn");
					List<Map<String, Object>> dataButtons = (List<Map<String,Object>>) formData.get("btn");	
					List<Map<String,Object>> fbs = UICreator.collateMenuButtons(configButtons, dataButtons);
					
					int btnCount = fbs.size();
					formPageButtons.clear();
					for (Map<String,Object> btnField : fbs) {
						HashMap<String,String> style = new HashMap<String,String>();
						// A single button spans 2 columns and several span 1 each; with the
						// default 2 columns, one button fills its row and several sit two to a
						// row.
						style.put("colspan", (btnCount==1?2:1)+"");
						btnField.put("style", style);
						// 主表分页按钮
						formPageButtons.add(btnField);
					}
					mergePageButtons(R.id.form_qz);
					
					//对获得的主表数据进行处理
					reloadDataOfMasterView();
					//处理列表数据
					reloadDataOfDetailView();
				}
				
				public void onError(DAOReturnObject returnObject) {
					MClientProgressDialog.dismiss();
					
					final int returnCode = returnObject.getReturnCode();
					new AlertDialog.Builder(ActivityViewForm.this)
						.setTitle(R.string.alert_info)
						.setMessage(returnObject.getReturnMessage())
						.setNeutralButton("关闭",new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dlg, int which) {
								// Return code 3 ends the form with the logout result; any other
								// code just closes the dialog.
								if (returnCode == 3) {
									ActivityViewForm.this.setResult(ACTIVITY_RESULT_CODE_LOGOUT);
									ActivityViewForm.this.finish();
								}
							}
						}).show();
				}

				public void setProgressMessage(String message) {
					MClientProgressDialog.setMessage(message);
				}
			});
		} catch (Exception e) {
			e.printStackTrace();
			new AlertDialog.Builder(this).setTitle(R.string.alert_info).setMessage(e.toString()).setNeutralButton("关闭",
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dlg, int which) {
							finish();
						}
					}).show();
		}
	}
	
	
	@Override
	public void replaceAndGoActivity(Map url) {
		UrlAction.doAction(this, url, new HashMap());
	}

	/**
	 * 创建TabView 
	 */
	@Override
	public View createTabContent(String tag) {
		// TabHost calls this for each tab with the tag set in onCreate. Section style returns the
		// section's scroll view. Sub-list style returns the master form for tag 0. For tag n it
		// builds sub-list n-1 and stores it so later refreshes update it. Advanced lists are
		// wrapped in a padded LinearLayout and plain lists in a HorizontalScrollView.
		HorizontalScrollView scrollView =new HorizontalScrollView(this);
		LinearLayout layout = new LinearLayout(this);
		String isAdvancedList = "0";
		try {
			//获取序号
			int index = Integer.parseInt(tag);
			//判断样式
			if (!IS_STYLE_SUB_LIST) {
				//主表分节样式
				return createTabMasterView(index);
			}else {
				//如果index=0，主表
				if (index == 0) {
					return createMasterView();
				}else{
					//子表
					ListView listView = createDetailView(index - 1);
					// Stores the list in its slot so reloadDataOfDetailView refreshes it from now
					// on.
					listViewList.set(index - 1,listView);
					
					List listConfigs = new ArrayList();
					if (formLayout.get("slc") != null) {
						listConfigs = (List) formLayout.get("slc");
					}
					Map<String, Object> listConfig = (HashMap<String, Object>) listConfigs.get(index - 1);
					isAdvancedList = FieldUtil.isAdvancedList(listConfig);
					if (isAdvancedList.equals("1")) {
						LinearLayout.LayoutParams layoutParams = new android.widget.LinearLayout.LayoutParams(
								LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
						layoutParams.setMargins(10, 10, 10, 10);
						layout.addView(listView, layoutParams);
					} else {
						scrollView.addView(listView);
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			new AlertDialog.Builder(this).setTitle(R.string.alert_info).setMessage(e.toString()).setNeutralButton("关闭",
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dlg, int which) {
							finish();
						}
					}).show();
		}

		// After an error the empty wrapper is returned along with the dialog.
		return (isAdvancedList.equals("1")) ? layout : scrollView;
	}

	public void doPage(int pos) {
		// Takes the record at pos; the first of its buttons whose url actionType is forward_view
		// (any case) supplies dto, lytn and pkey. These replace the current object, layout name
		// and key before a refresh. formLayout and the tabs are not rebuilt, and a record without
		// such a button leaves the form as it was.
		currentList = displayDatas.get(pos);
		currentButtons = (List<Map<String, Object>>) currentList.get("btn");
		for (Map<String, Object> currentButton : currentButtons) {
			currentUrl = (Map) currentButton.get("url");
			if (((String) currentUrl.get("actionType")).equalsIgnoreCase("forward_view")) {
				currentUrl = (Map) currentButton.get("url");
				String dataObjectName = (String) currentUrl.get("dto");
				String layoutName = (String) currentUrl.get("lytn");
				String keyValue = (String) currentUrl.get("pkey");
				// A missing pkey becomes an empty key.
				if (keyValue == null) {
					keyValue = "";
				}
				this.dataObjectName = dataObjectName;
				this.layoutName = layoutName;
				this.keyValue = keyValue;
				this.refreshActivity();
				break;
			}
		}
	}

	/**
	 * 监听事件
	 */
	private View.OnClickListener getViewOnClickListener(boolean canPage) {
		// Builds the title-bar action menu: formButtons labels first, then fixed entries at
		// offsets after them. With paging there are home, logout, exit, then previous and/or next
		// depending on position. E.g. 2 buttons with a middle record give 7 entries, with previous
		// at 5 and next at 6.
		View.OnClickListener listener;
		if (canPage) {
			listener = new View.OnClickListener() {				
				public void onClick(View v) {
					String[] menus;
					if (position == 0) {
						// First record: no previous entry, so offset 3 is next.
						menus = new String[formButtons.size()+4];
						for (int i = 0; i < menus.length; i++) {
							if (i < formButtons.size()) {
								menus[i] = (String) formButtons.get(i).get("lbl");
							} else {
								menus[formButtons.size()] = "首条";
								menus[formButtons.size()+1] = "注销";
								menus[formButtons.size()+2] = "退出";
								menus[formButtons.size()+3] = "下一条";
							}
						}
					}else if (position == (displayDatas.size() - 1)) {
						menus = new String[formButtons.size()+4];
						for (int i = 0; i < menus.length; i++) {
							if (i < formButtons.size()) {
								menus[i] = (String) formButtons.get(i).get("lbl");
							} else {
								menus[formButtons.size()] = "首条";
								menus[formButtons.size()+1] = "注销";
								menus[formButtons.size()+2] = "退出";
								menus[formButtons.size()+3] = "上一条";
							}
						}
					}else{
						menus = new String[formButtons.size()+5];
						for (int i = 0; i < menus.length; i++) {
							if (i < formButtons.size()) {
								menus[i] = (String) formButtons.get(i).get("lbl");
							} else {
								menus[formButtons.size()] = "首条";
								menus[formButtons.size()+1] = "注销";
								menus[formButtons.size()+2] = "退出";
								menus[formButtons.size()+3] = "上一条";
								menus[formButtons.size()+4] = "下一条";
							}
						}
					}
					AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(ActivityViewForm.this);
					dialogBuilder.setTitle("请选择操作");
					
					ArrayAdapter<String> adapter = new ArrayAdapter<String>(ActivityViewForm.this, R.layout.moreaction_alertdialog_item, menus);
					dialogBuilder.setAdapter(adapter,new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog,int which) {
							if (which == formButtons.size()) { // 首页
								MClientFunction.notifyClicked(ActivityViewForm.this);
								setResult(ACTIVITY_RESULT_CODE_GO_INDEX);
								finish();
							} else if (which == (formButtons.size()+1)) { // 注销
								showDialog(102);
							} else if (which == (formButtons.size()+2)) { // 退出
								showDialog(103);
							} else if (which == (formButtons.size()+3)) { // 第一条时为下一条，否则为上一条
								if (position == 0) {
									position++;
									doPage(position);
								} else if (position == (displayDatas.size() - 1)) {
									position--;
									doPage(position);
								} else if ((position > 0) && (position < (displayDatas.size() - 1))) {
									position--;
									doPage(position);									
								}
								
							} else if (which == (formButtons.size()+4)) { // 下一条
								// Offset 4 exists only for a middle record and always moves
								// forward.
								position++;
								doPage(position);
								
							} else {
								// Indexes below formButtons.size() are buttons; on a sub-list tab
								// the same index is applied to that tab's button list.
								int tabIndex = tabHost.getCurrentTab();
								if (tabIndex == 0) {
									Map button =  formButtons.get(which);
									MClientFunction.buttonForwardAction(ActivityViewForm.this, button, "view_form",
											dataObjectName, formData);
								} else {
									List<Map> buttons = sListButtonsList.get(tabIndex - 1);
									Map button = buttons.get(which);
									MClientFunction.buttonForwardAction(ActivityViewForm.this, button, "list_form",
											(String) button.get("dto"), formData);
								}
							}
						}
					});
					
					dialogBuilder.setNegativeButton("关闭", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					});
					dialogBuilder.show();
				}
			};
		} else {
			listener = new View.OnClickListener() {
				public void onClick(View v) {
					// Without paging only home, logout and exit follow the buttons.
					final String[] menus = new String[formButtons.size()+3];
					for (int i = 0; i < menus.length; i++) {
						if (i < formButtons.size()) {
							menus[i] = (String) formButtons.get(i).get("lbl");
						} else {
							menus[formButtons.size()] = "首页";
							menus[formButtons.size()+1] = "注销";
							menus[formButtons.size()+2] = "退出";
						}
					}
					AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(ActivityViewForm.this);
					dialogBuilder.setTitle("请选择操作");
					ArrayAdapter adapter = new ArrayAdapter(ActivityViewForm.this, R.layout.moreaction_alertdialog_item,
							menus);
					dialogBuilder.setAdapter(adapter,new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog,int which) {
							if (which == formButtons.size()) { // 首页
								MClientFunction.notifyClicked(ActivityViewForm.this);
								setResult(ACTIVITY_RESULT_CODE_GO_INDEX);
								finish();
							} else if (which == (formButtons.size()+1)) { // 注销
								showDialog(102);
							} else if (which == (formButtons.size()+2)) { // 退出
								showDialog(103);
							} else {
								int tabIndex = tabHost.getCurrentTab();
								if (tabIndex == 0) {
									Map button =  formButtons.get(which);
									MClientFunction.buttonForwardAction(ActivityViewForm.this, button, "view_form",
											dataObjectName, formData);
								} else {
									List<Map> buttons = sListButtonsList.get(tabIndex - 1);
									Map button = buttons.get(which);
									MClientFunction.buttonForwardAction(ActivityViewForm.this, button, "list_form",
											(String) button.get("dto"), formData);
								}
							}
						}
					});
					dialogBuilder.setNegativeButton("关闭", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					});
					dialogBuilder.show();
				}
			};
		}

		return listener;
	}
}
