/*
 * Shows one page of a server-defined list layout, with paging, record actions and list-level
 * buttons. onCreate reads the layout map, page and filter from the intent, splits the buttons
 * between the page and the menu, and builds the title, list, paging bar and shortcut bar. Paging,
 * the query form and child-activity results all change page or queryFilter and then call
 * refreshActivity, which replaces listInfo and pushes the new records into the existing adapter.
 * For advanced lists, each refresh also downloads image previews into previewBms and redraws the
 * list as each one arrives.
 */
package com.quasaren.mclient.activity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.HeaderViewListAdapter;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.rentaza.mclient.activity.adapter.MClientAdvancedListAdapter;
import com.rentaza.mclient.activity.adapter.MClientListAdapter;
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
import java.util.List;
import java.util.Map;

/**
 * An Activity for one list layout; all state lives in the fields below for the life of the
 * instance, since the class does not override onSaveInstanceState.
 */
public class ActivityCustomList extends ActivityBase implements ActivityNavigationInterface {

	/**
	 * Name of the server layout; sent with every getCustomListAsync call and passed to the query
	 * form.
	 */
	private String layoutName;
	/**
	 * Layout and data map from the server: "lbl" title, "btn" list buttons, "item" field
	 * definitions, "rl" records, "tp" total pages, "csty" style and "msel". It is replaced whole
	 * on each successful refresh, so "tp" always belongs to the last page fetched.
	 */
	private Map<String, Object> listInfo;
	/**
	 * Query conditions sent with each refresh; replaced by the query form's result, which also
	 * resets paging to page 1.
	 */
	private List queryFilter;
	/**
	 * Current page number, 1-based; changed only after a range check in the paging methods, or
	 * reset to 1 after a new query.
	 */
	private int page;

	/**
	 * Records of the page last fetched by refreshActivity; null until the first refresh, so
	 * getAdvancedListPreviews is only called after it is assigned.
	 */
	private List<Map<String,Object>> recordList;

	private int startFieldIndex = 0;	

	// 是否是Advanced List Layout
	private String isAdvancedList = "0";
	
	/**
	 * Replaced in createListView by the view UICreator returns; refreshActivity and the preview
	 * handler cast its adapter back to the adapter type chosen there.
	 */
	private ListView listView;
	
	// 列表页面按钮数据
	private List<Map<String, Object>> listPageButtons = new ArrayList<Map<String, Object>>();

	// 菜单按钮数据
	private List<Map<String, Object>> listMenuButtons = new ArrayList<Map<String, Object>>();

	// 预览图片文件
	private Map<String, Bitmap> previewBms = new HashMap<String, Bitmap>();
	
	/**
	 * Value of the listInfo "msel" entry read in onCreate; passed to MClientListAdapter for the
	 * normal list only.
	 */
	private boolean msel;
	/**
	 * Sent as "records" to list-level button actions whenever non-empty; this class only reads it,
	 * and the setter swaps in a different list instance.
	 */
	private List<Map> meslRecords = new ArrayList<Map>();

	public List<Map> getMeslRecords() {
		return meslRecords;
	}

	public void setMeslRecords(List<Map> meslRecords) {
		this.meslRecords = meslRecords;
	}

	public String getLayoutName() {
		return layoutName;
	}

	public void setLayoutName(String layoutName) {
		this.layoutName = layoutName;
	}

	/**
	 * Returns the live map held by the activity, not a copy.
	 */
	public Map<String, ?> getListLayout() {
		return listInfo;
	}

	public void setListLayout(Map<String, Object> listInfo) {
		this.listInfo = listInfo;
	}

	public List<?> getQueryFilter() {
		return queryFilter;
	}

	@SuppressWarnings("unchecked")
	public void setQueryFilter(List queryFilter) {
		this.queryFilter = queryFilter;
	}

	public int getPage() {
		return page;
	}

	public void setPage(int page) {
		this.page = page;
	}

	public int getStartFieldIndex() {
		return startFieldIndex;
	}

	public void setStartFieldIndex(int startFieldIndex) {
		this.startFieldIndex = startFieldIndex;
	}

	public Map<String, Bitmap> getPreviewBms() {
		return previewBms;
	}

	public void setPreviewBms(Map<String, Bitmap> previewBms) {
		this.previewBms = previewBms;
	}

	@SuppressWarnings("unchecked")
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		try{
			// Must come before setContentView, which is called further down.
			requestWindowFeature(Window.FEATURE_NO_TITLE);

			// 默认值相应的设置
			Bundle extras = getIntent().getExtras();
			// Without extras all four fields keep their defaults: page stays 0 and the others stay
			// null.
			if (extras != null) {
				layoutName = extras.getString("layoutName");
				listInfo = (Map<String, Object>) extras.get("listInfo");
				queryFilter = (List) extras.get("queryFilter");
				// getInt yields 0 when "page" is absent.
				page = extras.getInt("page");
			}
			
			String title = "";
			if(listInfo != null){
				title = (String) listInfo.get("lbl");
				
				// 是否是Advanced List Layout
				isAdvancedList = FieldUtil.isAdvancedList(listInfo);
				// Stays false when the layout has no "msel" entry.
				if(listInfo.get("msel")!=null)
					msel = (Boolean) listInfo.get("msel");
			}
			
			// 重新给按钮分类(莫菜单按钮和列表页面按钮)
			// 取得列表按钮
			List<Map<String, Object>> listButtons = UICreator
					.collateMenuButtons(
							(List<Map<String, Object>>) listInfo.get("btn"),
							null);
			// Buttons whose style has button_location "W" (any case) are drawn on the page; all
			// others, including buttons with no style, go to the menu and the action dialog. So
			// every on-page button has a style map, which createListFormButton relies on.
			for (Map<String, Object> btnField : listButtons) {
				if (btnField.get("style") != null) {
					HashMap<String, String> style = (HashMap<String, String>) (btnField
							.get("style"));
					if ("W".equalsIgnoreCase(style.get("button_location"))) {
						this.listPageButtons.add(btnField);
					} else {
						this.listMenuButtons.add(btnField);
					}
				} else {
					this.listMenuButtons.add(btnField);
				}
			}

			RelativeLayout relativeLayout = new RelativeLayout(this);

			RelativeLayout titleView = (RelativeLayout) ((LayoutInflater) 
					getSystemService(LAYOUT_INFLATER_SERVICE)).inflate(R.layout.title, null);
			RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
					LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
			// -1 is RelativeLayout.TRUE, so the title is pinned to the top.
			layoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP, -1);				
			relativeLayout.addView(titleView, layoutParams);
						
			RelativeLayout.LayoutParams layoutParams2 = 
				new RelativeLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
			layoutParams2.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
			relativeLayout.addView(UICreator.createShortcutBar(this,
					SHORTCUT_BAR_ID, hasShortcutBar,
					hasMoreShortcutItem, shortcutField,
					getShortcutBarListener(this, relativeLayout)), layoutParams2);

			RelativeLayout.LayoutParams layoutParams3 = 
				new RelativeLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
			// title_background comes from the inflated title layout; with the ABOVE rule the list
			// fills the space between the title and the shortcut bar.
			layoutParams3.addRule(RelativeLayout.BELOW, R.id.title_background);
			layoutParams3.addRule(RelativeLayout.ABOVE, SHORTCUT_BAR_ID);
			relativeLayout.addView(createListView(), layoutParams3);
			
			// createListFormButton must run after this, since it finds the button container with
			// findViewById(998).
			setContentView(relativeLayout);

			// 动态创建列表页面的按钮
			createListFormButton();
			
			// The title gets an action button only when some field is a query field; otherwise it
			// has none.
			if (FieldUtil.hasQueryField((List<Map<String, Object>>) listInfo.get("item"))) {

				View.OnClickListener doingOnClickListener = new View.OnClickListener() {

					public void onClick(View v) {

						// Entries are the n menu-button labels followed by four fixed entries at
						// n..n+3; e.g. with 2 menu buttons the array has 6 entries, index 2 opens
						// the query form and index 5 asks to exit.
						String[] items = new String[listMenuButtons.size() + 4];

						for (int i = 0; i < items.length; i++) {
							if (i < listMenuButtons.size()) {
								items[i] = (String) listMenuButtons.get(i).get(
										"lbl");
							} else {
								items[listMenuButtons.size()] = "查询";
								items[listMenuButtons.size() + 1] = "首页";
								items[listMenuButtons.size() + 2] = "注销";
								items[listMenuButtons.size() + 3] = "退出";
							}
						}

						AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(ActivityCustomList.this);
						dialogBuilder.setTitle("请选择操作");
						dialogBuilder.setAdapter(new ArrayAdapter<String>(ActivityCustomList.this,
								R.layout.moreaction_alertdialog_item, items),
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
											int which) {
										// which indexes the array built above, so the fixed
										// entries are matched by offset from
										// listMenuButtons.size() and any lower index is a menu
										// button.
										if (which == listMenuButtons.size()) {
											// “查询”
											Intent intent = new Intent(
													ActivityCustomList.this,
													ActivityQueryForm.class);
											// The query form receives the layout under
											// "listLayout"; request code 9 is handled in
											// onActivityResult, which takes the new filter and
											// restarts at page 1.
											intent.putExtra("listLayout",
													(HashMap<String, Object>) listInfo);
											intent.putExtra("queryFilter",
													(ArrayList<?>) queryFilter);
											intent.putExtra("layoutName",
													layoutName);
											intent.putExtra("page", 1);
											startActivityForResult(intent, 9);
										} else if (which == listMenuButtons.size() + 1) {
											// “首页”
											MClientFunction.notifyClicked(ActivityCustomList.this);
											// The caller receives GO_INDEX; activities further up
											// pass the same result on in their onActivityResult.
											setResult(ACTIVITY_RESULT_CODE_GO_INDEX);
											finish();
										} else if (which == listMenuButtons.size() + 2) {
											// “注销”
											showDialog(102);
										} else if (which == listMenuButtons.size() + 3) {
											// “退出”
											showDialog(103);
										} else {
											// “列表Action”
											Map<String, Object> button = listMenuButtons
													.get(which);
											// The "records" entry is added only when meslRecords
											// is non-empty; otherwise null is passed as data.
											Map<String,Object> data = new HashMap<String, Object>();
											if(meslRecords.size()>0){
												data.put("records", meslRecords);
											}
											MClientFunction.buttonForwardAction(
													ActivityCustomList.this, button,
													"list_form", "",meslRecords.size() > 0 ? data : null);
										}
									}
								});
						dialogBuilder.setNegativeButton("关闭",
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
											int which) {
										dialog.dismiss();
									}
								});
						dialogBuilder.show();
					}

				};

				// The title shows the layout's "lbl", with the "操作" button opening the chooser
				// built above.
				UICreator.setTitleView(this, title, true, "操作",doingOnClickListener);
			} else {
				UICreator.setTitleView(this, title, true, null,null);
			}

		} catch (Exception e) {
			// Any failure while building the screen shows the exception text and closes the
			// activity when the dialog button is pressed.
			e.printStackTrace();

            // 提示异常的信息，并关闭该Activity
			new AlertDialog.Builder(this)
			.setTitle(R.string.alert_info)
			.setMessage(e.toString())
			.setNeutralButton("关闭",
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dlg,
								int sumthin) {
							finish();
						}
					}).show();
		}
	}

	/**
	 * Builds the list area: a paging bar pinned to the bottom (id 999), the on-page button
	 * container above it (998), and the list filling the rest (1000). The adapter kind is chosen
	 * once here from isAdvancedList, and refreshActivity relies on that choice.
	 */
	@SuppressWarnings("unchecked")
	private RelativeLayout createListView() {
		listView = new ListView(this);

		// 列表记录点击事件
		AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {

			public void onItemClick(AdapterView<?> parent, View view,int position, long id) {
				// 普通列表中，首行不提供点击事件
				if ( !(isAdvancedList.equals("0") && (position == 0)) ) {
					MClientFunction.notifyClicked(ActivityCustomList.this);
					
					Map record = (Map) parent.getItemAtPosition(position);
					
					// Record-level buttons come from the record's own "btn" entry; when it yields
					// none, the click does nothing more.
					final List<Map<String, Object>> buttons = UICreator.collateMenuButtons((List<Map<String, Object>>) record.get("btn"), null);
					if(buttons.size() > 0){
						// 取得所有按钮数组
						final CharSequence[] menus = new CharSequence[buttons.size()];
						for(int i=0; i < buttons.size(); i++){
							menus[i] = (CharSequence) buttons.get(i).get("lbl");
						}
						
						// 如果只有一个按钮，直接按照这个按钮设定
						if(buttons.size() == 1){
							// A single button runs at once without a chooser; with several, the
							// user picks from a dialog whose indices match the buttons list.
							MClientFunction.notifyClicked(ActivityCustomList.this);
							final Map<String, Object> button = buttons.get(0); 
							// Uses the "list_rec" context with the whole record as data, whereas
							// list-level actions use "list_form".
							MClientFunction.buttonForwardAction(ActivityCustomList.this, button, "list_rec", "", record);
						}else{
							new AlertDialog.Builder(ActivityCustomList.this)
								.setTitle("请选择操作")
								.setItems(menus, new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int which) {
										MClientFunction.notifyClicked(ActivityCustomList.this);
										final Map<String,Object> button = buttons.get(which); 
										MClientFunction.buttonForwardAction(ActivityCustomList.this, button, "list_rec", "", record);
									}
								})
								.setNegativeButton("取消", new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int which) {
										MClientFunction.notifyClicked(ActivityCustomList.this);
										dialog.dismiss();
									}
								}).show();
						}
					}

				}
			}
		};

		// 翻页栏显示在最底部
		RelativeLayout turnPageLayout = new RelativeLayout(this);
		RelativeLayout.LayoutParams lp2 = new RelativeLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
		lp2.addRule(RelativeLayout.CENTER_VERTICAL, -1);
		// Ids 999 and 1001–1004 are referenced by the layout rules below and by findViewById
		// elsewhere, so changing one means changing its references too.
		turnPageLayout.setId(999);
		turnPageLayout.setLayoutParams(lp2);

		LinearLayout uselessView = new LinearLayout(this);
		uselessView.setFocusable(true);
		uselessView.setFocusableInTouchMode(true);
		new RelativeLayout.LayoutParams(0, 0);
		turnPageLayout.addView(uselessView);
		// 上一页按钮
		Button previousButton = UICreator.createPageTurningButton(this, 1001, "上页");
		// LayoutParams sizes are in raw pixels.
		RelativeLayout.LayoutParams lp21 = new RelativeLayout.LayoutParams(60,35);
		lp21.setMargins(10, 5, 5, 5);
		lp21.addRule(RelativeLayout.ALIGN_PARENT_LEFT, -1);
		turnPageLayout.addView(previousButton, lp21);

		View.OnClickListener previousButtonClickListener = new View.OnClickListener() {
			public void onClick(View v) {
				MClientFunction.notifyClicked(ActivityCustomList.this);
				goPreviousPage();
			}
		};
		previousButton.setOnClickListener(previousButtonClickListener);

		// 下一页按钮
		Button nextButton = UICreator.createPageTurningButton(this, 1002, "下页");
		RelativeLayout.LayoutParams lp22 = new RelativeLayout.LayoutParams(60, 35);
		lp22.setMargins(5, 5, 5, 5);
		// Next sits right of previous (1001); jump is pinned right, the total-page text sits left
		// of jump (1003), and the page input sits left of that text (1004).
		lp22.addRule(RelativeLayout.RIGHT_OF, 1001);
		turnPageLayout.addView(nextButton, lp22);
		View.OnClickListener nextButtonClickListener = new View.OnClickListener() {
			public void onClick(View v) {
				MClientFunction.notifyClicked(ActivityCustomList.this);
				goNextPage();
			}
		};
		nextButton.setOnClickListener(nextButtonClickListener);

		// 跳转按钮
		Button jumpButton = UICreator.createPageTurningButton(this, 1003, "跳转");
		RelativeLayout.LayoutParams lp23 = new RelativeLayout.LayoutParams(60,35);
		lp23.setMargins(0, 5, 10, 5);
		lp23.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, -1);
		turnPageLayout.addView(jumpButton, lp23);
		View.OnClickListener jumpButtonClickListener = new View.OnClickListener() {
			public void onClick(View v) {
				MClientFunction.notifyClicked(ActivityCustomList.this);
				// The page input is found by id 1005; the keyboard is hidden before the typed text
				// is checked.
				EditText editText = (EditText) findViewById(1005);
				InputMethodManager imm = (InputMethodManager) getSystemService(android.content.Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);
				String jumpPageText = editText.getText().toString();
				goJumpPage(jumpPageText);
			}
		};
		jumpButton.setOnClickListener(jumpButtonClickListener);

		// 总页数提示文本 + 当前页数输入框
		TextView textView = UICreator.createTotalPageText(this, 1004);

		RelativeLayout.LayoutParams lp24 = new RelativeLayout.LayoutParams(50,35);
		lp24.setMargins(0, 5, 0, 5);
		lp24.addRule(RelativeLayout.LEFT_OF, 1003);
		turnPageLayout.addView(textView, lp24);

		EditText editText = UICreator.createCurrentPageText(this);
		RelativeLayout.LayoutParams lp25 = new RelativeLayout.LayoutParams(40,40);
		lp25.setMargins(5, 5, 0, 5);
		lp25.addRule(RelativeLayout.LEFT_OF, 1004);
		turnPageLayout.addView(editText, lp25);

		RelativeLayout relativeLayout = new RelativeLayout(this);
		RelativeLayout.LayoutParams lp26 = new RelativeLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
		relativeLayout.setLayoutParams(lp26);
		RelativeLayout.LayoutParams lp27 = new RelativeLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
		lp27.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, -1);
		relativeLayout.addView(turnPageLayout, lp27);

		// 列表页面放置按钮的容器
		LinearLayout list_btn_container = UICreator.createListPageBtnView(this);
		// createListFormButton finds this container by id 998 and makes it visible.
		list_btn_container.setId(998);
		RelativeLayout.LayoutParams lp28 = new RelativeLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
		// Stacking order: the buttons sit above the paging bar, and the list sits above the
		// buttons.
		lp28.addRule(RelativeLayout.ABOVE, 999);
		relativeLayout.addView(list_btn_container, lp28);

		RelativeLayout.LayoutParams lp29 = new RelativeLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
		lp29.addRule(RelativeLayout.ABOVE, 998);
		lp29.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		lp29.addRule(RelativeLayout.CENTER_HORIZONTAL, -1);

		// 根据列表类型建立列表
		if (isAdvancedList.equals("1")) {

			// 调用适配器，创建列表体
			@SuppressWarnings("rawtypes")
			List<Map<String, Object>> recordList = new ArrayList<Map<String, Object>>();
			
			// Falls back to an empty record list when "rl" is absent.
			if((List<Map<String, Object>>) listInfo.get("rl")!=null)
				recordList =  (List<Map<String, Object>>) listInfo.get("rl");
			boolean column_Label = FieldUtil.getCstyForColumn_Label(listInfo);
			listView = UICreator.createAdListView(this,
					new MClientAdvancedListAdapter(this, recordList, (List<Map<String, Object>>) listInfo.get("item"), column_Label),
					itemClickListener,null);

			LinearLayout linearLayout = new LinearLayout(this);
			LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
			linearLayout.addView(listView,layoutParams);
			// Still applies after addView, because the child holds this same params object.
			layoutParams.setMargins(10, 10, 10, 0);
			linearLayout.setId(1000);
			relativeLayout.addView(linearLayout, lp29);

		} else {
			listView = UICreator.createListView(this,
					new MClientListAdapter(this, (List<Map<String, Object>>) listInfo.get("rl"), (List<Map<String, Object>>) listInfo.get("item"), msel),
					itemClickListener);

			// The horizontal scroll view lets rows wider than the screen scroll sideways.
			HorizontalScrollView scrollView = new HorizontalScrollView(this);
			scrollView.addView(listView);
			
			scrollView.setId(1000);
			relativeLayout.addView(scrollView, lp29);
		}

		return relativeLayout;

	}

	/**
	 * Lays out on-page buttons in rows of at most csty "button_col" columns (default 1), each
	 * button spanning its style colspan clamped to that maximum. A button that would overflow
	 * closes the current row and is retried on a fresh row; the clamping guarantees it fits there.
	 * E.g. with 3 columns and colspans 2, 2, 1 the rows are [2] and [2, 1]. Each button's view id
	 * is its position in layout order, starting at 0.
	 */
	@SuppressWarnings("unchecked")
	private void createListFormButton() {

		if (listPageButtons.size() == 0) {
			return;
		}

		int maxBtnColms = 1;
		if (listInfo.get("csty") != null) {
			Map<String, String> csty = (Map<String, String>) listInfo.get("csty");
			if (csty.get("button_col") != null) {
				// Read as a string and parsed, so the value must be numeric.
				maxBtnColms = Integer.parseInt(csty.get("button_col"));
			}

		}

		List<List<Map<String, Object>>> tableBtnList = new ArrayList<List<Map<String, Object>>>();
		List<Map<String, Object>> aRowBtn = null;
		int total_colspan = 0;

		for (int i = 0; i < listPageButtons.size(); i++) {

			if (total_colspan == 0) {
				aRowBtn = new ArrayList<Map<String, Object>>();
			}

			Map<String, Object> btnField = listPageButtons.get(i);

			Map<String, String> style = null;
			int colspan = 1;
			style = (Map<String, String>) btnField.get("style");
			if (style.get("colspan") != null) {
				colspan = Integer.parseInt(style.get("colspan"));
			}
			if (colspan > maxBtnColms) {
				colspan = maxBtnColms;
			}
			// The clamped value is written back into the button's own style map, and the drawing
			// loop below parses it again.
			style.put("colspan", String.valueOf(colspan));

			if (total_colspan + colspan > maxBtnColms) {

				if (aRowBtn != null) {
					tableBtnList.add(aRowBtn);
				}
				total_colspan = 0;
				// Steps back so the same button is tried again; since total_colspan is now 0, the
				// next pass starts a new row list.
				i--;

			} else {

				total_colspan += colspan;
				aRowBtn.add(btnField);

			}

			// Adds the last row once the final button is placed; after an i-- step, i is below the
			// last index, so the row cannot be added twice.
			if (i == listPageButtons.size() - 1) {
				if (aRowBtn != null) {
					tableBtnList.add(aRowBtn);
				}
			}

		}

		LinearLayout list_btn_container = (LinearLayout) findViewById(998);
		// 0 is View.VISIBLE.
		list_btn_container.setVisibility(0);

		LayoutParams rowParams = new LayoutParams(LayoutParams.FILL_PARENT, 40);
		rowParams.setMargins(0, 3, 0, 0);// (left, top, right, bottom)

		final HashMap<Integer, Object> btnFields = new HashMap<Integer, Object>();

		View.OnClickListener clickListener = new View.OnClickListener() {
			public void onClick(View v) {
				// Button ids start at 0 and are assigned in order below, so the clicked view's id
				// maps back to its field.
				Map<String, Object> btnField = (Map<String, Object>) btnFields.get(v.getId());

				Map<String,Object> data = new HashMap<String, Object>();
				if(meslRecords.size()>0){
					data.put("records", meslRecords);
				}
				MClientFunction.buttonForwardAction(ActivityCustomList.this, btnField,"list_form","" ,meslRecords.size() > 0 ? data : null);
			}
		};
		int id = 0;
		for (int i = 0; i < tableBtnList.size(); i++) {

			List<Map<String, Object>> arowbtn = tableBtnList.get(i);

			// Cell width is an equal share of the screen width per column, times colspan; e.g. 480
			// px over 3 columns gives 160 px, so a colspan-2 button is 320 px wide.
			int btn_min_width = MClientFunction.getWidthPixels() / maxBtnColms;

			LinearLayout btn_row = new LinearLayout(this);
			btn_row.setOrientation(LinearLayout.HORIZONTAL);
			btn_row.setLayoutParams(rowParams);
			btn_row.setGravity(Gravity.CENTER_VERTICAL);
			list_btn_container.addView(btn_row);

			for (int j = 0; j < arowbtn.size(); j++) {
				Map<String, Object> btnField = arowbtn.get(j);
				String lbl = (String) btnField.get("lbl");
				Map<String, Object> style = (Map<String, Object>) btnField.get("style");

				int colspan = Integer.parseInt((String) style.get("colspan"));
				LayoutParams cellParams = new LayoutParams(btn_min_width * colspan, 40);

				Button button = UICreator.createListPageButton(this, btnField,
						lbl+"", id);

				button.setOnClickListener(clickListener);
				
				
				btn_row.addView(button, cellParams);
				
				btnFields.put(id, btnField);
				id++;
			}
		}
	}
	
	/**
	 * On page 1 or below this only shows a toast; otherwise it steps back one page and refetches.
	 */
	protected void goPreviousPage() {
		if (page <= 1) {
			Toast toast = Toast.makeText(getApplicationContext(), "已到第一页,不能前翻!", Toast.LENGTH_LONG);
			toast.show();
		} else {
			page = page - 1;
			refreshActivity();
		}
	}

	protected void goNextPage() {
		int totalPage = 0;
		if (listInfo != null) {
			// "tp" must be an Integer whenever listInfo is set; with no listInfo the total is 0
			// and every next-page request is refused.
			totalPage = (Integer) listInfo.get("tp");
		}
		if (page >= totalPage) {
			Toast toast = Toast.makeText(getApplicationContext(), "已到最后一页,不能后翻!", Toast.LENGTH_LONG);
			toast.show();
		} else {
			page = page + 1;
			refreshActivity();
		}
	}

	protected void goJumpPage(String jumpPageText) {

		// Blank input falls back to the current page, which is then simply fetched again.
		String s = jumpPageText.trim();
		if (s.equals("") || s == null) {
			s = String.valueOf(page);
		}

		// Only digit characters pass, so signs, spaces and decimal points are refused before
		// parsing; e.g. "-2" is a format error rather than an out-of-range page.
		for (int i = 0; i < s.length(); i++) {
			if (!Character.isDigit(s.charAt(i))) {
				Toast toast = Toast.makeText(getApplicationContext(), "页码格式错误!", Toast.LENGTH_LONG);
				toast.show();
				return;
			}
		}

		int jumpPage = 0;
		try {
			jumpPage = Integer.parseInt(s);
		} catch (NumberFormatException e) {
			// Too many digits for an int: left at 0, the page does not exist.
		}
		int totalPage = 0;
		if (listInfo != null) {
			totalPage = (Integer) listInfo.get("tp");
		}

		// Valid pages are 1..tp; e.g. with tp 5, "0" and "6" are refused and "3" loads page 3.
		if (jumpPage > totalPage || jumpPage < 1) {
			Toast toast = Toast.makeText(getApplicationContext(), "指定页不存在!", Toast.LENGTH_LONG);
			toast.show();
		} else {
			page = jumpPage;
			refreshActivity();
		}
	}

	/**
	 * Builds the dialogs shown through showDialog: 103 (exit) and 102 (logout) from the action
	 * dialog and the menu, and 105, a login prompt. Other ids go to the base class. Activity keeps
	 * each created dialog, so each builder runs once per id.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		
		AlertDialog.Builder builder = null;
		
		switch (id) {
		case 103:
			builder = new AlertDialog.Builder(this);
			builder.setIcon(android.R.drawable.ic_dialog_alert);
			builder.setTitle("确定要退出吗？");
			builder.setPositiveButton("确定",
					new DialogInterface.OnClickListener() {

						public void onClick(DialogInterface dialog,
								int whichButton) {
							MClientFunction.notifyClicked(ActivityCustomList.this);
							// Confirming sets ACTIVITY_RESULT_CODE_LOGOUT and finishes, leaving
							// the caller to act on that result.
							setResult(ACTIVITY_RESULT_CODE_LOGOUT);
							finish();
						}
					});

			builder.setNegativeButton("取消",
					new DialogInterface.OnClickListener() {

						public void onClick(DialogInterface dialog,
								int whichButton) {
							MClientFunction.notifyClicked(ActivityCustomList.this);
						}
					});
			dialog = builder.create();
			break;
		case 102:
			builder = new AlertDialog.Builder(this);
			builder.setIcon(android.R.drawable.ic_dialog_alert);
			builder.setTitle("确定要注销吗？");
			builder.setPositiveButton("确定",
					new DialogInterface.OnClickListener() {

						public void onClick(DialogInterface dialog,
								int whichButton) {
							MClientFunction.notifyClicked(ActivityCustomList.this);
							// Confirming sets ACTIVITY_RESULT_CODE_LOGOUT and finishes.
							setResult(ACTIVITY_RESULT_CODE_LOGOUT);
							finish();
						}
					});

			builder.setNegativeButton("取消",
					new DialogInterface.OnClickListener() {

						public void onClick(DialogInterface dialog,
								int whichButton) {
							MClientFunction.notifyClicked(ActivityCustomList.this);
						}
					});
			dialog = builder.create();
			break;
		case 105:
			// 取得登陆对话框
			RelativeLayout view = (RelativeLayout) LayoutInflater.from(this)
					.inflate(R.layout.login_dialog, null);

			final EditText userText = (EditText) view
					.findViewById(R.id.userId);
			final EditText pwdText = (EditText) view
					.findViewById(R.id.password);

			builder = new AlertDialog.Builder(this);
			builder.setIcon(android.R.drawable.ic_dialog_alert);
			builder.setTitle("需要登录");
			builder.setView(view);
			builder.setPositiveButton("确定",
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog,
								int whichButton) {
							MClientFunction.notifyClicked(ActivityCustomList.this);

							// Combines the stored server URL and the current party id with the
							// typed credentials; doLogin is inherited.
							String url = MServerSettingInfoDAO.getInstance()
									.getUrl();
							String partyId = MClientFunction.getCurrentPartyId();
							String userId = userText.getText().toString();
							String password = pwdText.getText().toString();
							// Login is sent with an empty auth code.
							String authCode = "";

							doLogin(url, partyId, userId, password, authCode);
						}
					});
			builder.setNegativeButton("取消",
					new DialogInterface.OnClickListener() {

						public void onClick(DialogInterface dialog,
								int whichButton) {
							MClientFunction.notifyClicked(ActivityCustomList.this);
						}
					});
			dialog = builder.create();
			break;
		
		default:
			dialog = super.onCreateDialog(id);
			break;
		}
		return dialog;
	}

	public boolean onCreateOptionsMenu(Menu menu) {
		// Returning true lets the menu show; its items are built each time in
		// onPrepareOptionsMenu.
		return true;
	}

	public boolean onPrepareOptionsMenu(Menu menu) {
		// 先清除现有的按钮
		menu.clear();
		// 增加“列表按钮”
		int i = 0;
		for (Map<String, Object> button : listMenuButtons) {
			// Each item's id and order equal the button's index in listMenuButtons, which
			// onOptionsItemSelected uses to find the button again.
			menu.add(Menu.NONE, i, i, (String) button.get("lbl"))
					.setIcon(DrawableContainer.getUrlIcon((Map<String, Object>) button.get("url")));
			i++;
		}

		// 增加“更多操作”的下级菜单按钮并设置相应的图标（和系统主界面共用）
		SubMenu sub = menu.addSubMenu(100, 100, 100, "更多操作")
		.setIcon(android.R.drawable.ic_menu_more);
		sub.add(100, 101, 101, "首页");
		sub.add(100, 102, 102, "注销");
		sub.add(100, 103, 103, "退出");

		return true;
	}

	@SuppressWarnings("unchecked")
	public boolean onOptionsItemSelected(MenuItem item) {
		try {		
			MClientFunction.notifyClicked(this);
			// The submenu header needs no action here; the system opens the submenu itself.
			if (item.getItemId() == 100) {

				// 如果是“更多操作”菜单
			} else if (item.getItemId() == 101) {

				// 如果是“首页”菜单
				MClientFunction.notifyClicked(this);
				setResult(ACTIVITY_RESULT_CODE_GO_INDEX);
				finish();

			} else if (item.getItemId() == 102) {
				// 如果是“注销”菜单
				showDialog(102);

			} else if (item.getItemId() == 103) {
				// 如果是“退出”菜单
				showDialog(103);

			} else {
				// 如果是“列表Action”
				Map<String, Object> button = listMenuButtons.get(item.getItemId());
				Map<String,Object> data = new HashMap<String, Object>();
				if(meslRecords.size()>0){
					data.put("records", meslRecords);
				}
				MClientFunction.buttonForwardAction(ActivityCustomList.this, button,
						"list_form", "",meslRecords.size() > 0 ? data : null);
			}

		} catch (Exception e) {
			// Failures show the exception text and close the activity when the dialog button is
			// pressed.
			e.printStackTrace();

            // 提示异常的信息，并关闭该Activity
			new AlertDialog.Builder(this)
			.setTitle(R.string.alert_info)
			.setMessage(e.toString())
			.setNeutralButton("关闭",
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dlg,
								int sumthin) {
							finish();
						}
					}).show();
		}

		return true;
	}

	/**
	 * Downloads one preview file into the cache directory on a worker thread, scales it to
	 * imageWidth × imageHeight, stores it in previewBms under key, and redraws the advanced list.
	 * The Handler is bound to the looper of the thread that calls this method, so decoding and the
	 * adapter update run there.
	 */
	public void getImagePreView(final String actionType, final String dataFrom, final String fileName,
			final String location, final int imageWidth, final int imageHeight, final String key) {

		final Handler handler = new Handler() {

			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				switch (msg.what) {
				case 0:
					// 获取ImageResponse成功
					try {

						File tempFile = null;

						byte[] data;

						// 取得图片的二进制数据
						tempFile = (File) msg.obj;
						// Reads the whole file into memory in 10 KB chunks; an empty file leaves
						// previewBms unchanged.
						BufferedInputStream in = new BufferedInputStream(new FileInputStream(tempFile));
						ByteArrayOutputStream out = new ByteArrayOutputStream();
						byte[] cache = new byte[10240];
						int nRead = 0;
						while ((nRead = in.read(cache)) != -1) {
							out.write(cache, 0, nRead);
							out.flush();
						}
						data = out.toByteArray();
						in.close();
						out.flush();
						out.close();
						out = null;
						if(data.length==0){
							break;
						}
						// 创建Bitmap图片并以此为源来创建新的Bitmap图片以达到缩放显示的目的
						Bitmap bitmap = null;

						try {
							bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
						} catch (OutOfMemoryError e) {
							e.printStackTrace();
						}

						int width = bitmap.getWidth();
						int height = bitmap.getHeight();
						// Each axis is scaled on its own, so the aspect ratio is not kept; e.g. a
						// 110×220 image scaled to 55×55 gives factors 0.5 and 0.25.
						float scaleWidth = (float) imageWidth / (float) width;
						float scaleHeight = (float) imageHeight / (float) height;

						Matrix mat = new Matrix();
						mat.postScale(scaleWidth, scaleHeight);

						bitmap = Bitmap.createBitmap(bitmap, 0, 0, width, height, mat, true);

						// 显示图片
						previewBms.put(key, bitmap);
						//更新UI
						if(listView.getFooterViewsCount() > 0){
							// When footer views exist, the ListView wraps its adapter in a
							// HeaderViewListAdapter, so the advanced adapter must be unwrapped
							// before it is notified.
							HeaderViewListAdapter headerViewListAdapter = (HeaderViewListAdapter) listView.getAdapter();
							MClientAdvancedListAdapter adapter =  (MClientAdvancedListAdapter) headerViewListAdapter.getWrappedAdapter();
							adapter.notifyDataSetChanged();
						}else{
							MClientAdvancedListAdapter adapter =  (MClientAdvancedListAdapter) listView.getAdapter();
							adapter.notifyDataSetChanged();
						}

					} catch (Exception e) {
						e.printStackTrace();
						new AlertDialog.Builder(ActivityCustomList.this)
						.setTitle(R.string.alert_info)
						.setMessage("加载图片预览失败！")
						.setNeutralButton("关闭",
								new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dlg,
									int sumthin) {

							}
						}).show();
					}
					break;
				case 1:
					// 获取ImageResponse失败
					new AlertDialog.Builder(ActivityCustomList.this)
					.setTitle(R.string.alert_info)
					.setMessage("加载图片预览失败！")
					.setNeutralButton("关闭",
							new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dlg,
								int sumthin) {

						}
					}).show();
					break;
				}
			}
		};

		final DAOAsyncListener listener = new DAOAsyncListener() {

			// Posts the cached file to the Handler as message 0; if building that message throws,
			// the error text is sent as message 1.
			public void onSuccess(DAOReturnObject returnObject) {
				Message msgSuccess = new Message();
				try {
					File tempFile = new File(getCacheDir(), fileName);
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
				// Called on the download thread: the alert is built and shown on the UI thread.
				runOnUiThread(new Runnable() {
					public void run() {
				new AlertDialog.Builder(ActivityCustomList.this)
				.setTitle(R.string.alert_info)
				.setMessage("加载图片预览失败！")
				.setNeutralButton("关闭",
						new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dlg,
							int sumthin) {

					}
				}).show();
					}
				});
			}

			public void setProgressMessage(String message) {
				MClientProgressDialog.setMessage(message);
			}

		};

		// The worker calls onSuccess itself once downloadFileAsync returns without throwing; a
		// thrown exception goes to onError instead. The same listener object is also handed to the
		// DAO.
		new Thread() {
			public void run() {
				try {

					MServerDAO.getInstance().downloadFileAsync(actionType,
							dataFrom, location, fileName,
							getCacheDir().toString(), "", listener);

					listener.onSuccess(new DAOReturnObject(0, ""));

				} catch (Exception e) {
					e.printStackTrace();
					listener.onError(new DAOReturnObject(1, e.getMessage()));
				}
			}
		}.start();

	}

	/**
	 * Request 9 is the query form. Request 0 receives the navigation result codes, and several of
	 * these are passed on by setting the same result and finishing, so each list screen in a chain
	 * hands them back to its own caller.
	 */
	@SuppressWarnings("unchecked")
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		case 9:
			// 查询画面返回处理
			switch (resultCode) {
			// Result 1 brings a new filter; paging restarts at page 1 before the refetch.
			case 1:
				queryFilter = (ArrayList<Object>) data.getExtras().get(
						"queryFilter");
				page = 1;
				refreshActivity();
				break;
			}
			break;

		case 0:

			switch (resultCode) {
			case ACTIVITY_RESULT_CODE_REFRESH:
				refreshActivity();
				break;
			case ACTIVITY_RESULT_CODE_GO_URL:
				// The target map arrives under "__MCLIENT_GO_URL" and is run with an empty
				// parameter map.
				Map<String, Object> url = (Map<String, Object>) data
				.getExtras().get("__MCLIENT_GO_URL");
				UrlAction.doAction(this, url,new HashMap<String, Object>());
				break;
			case ACTIVITY_RESULT_CODE_LOGOUT:
				setResult(ACTIVITY_RESULT_CODE_LOGOUT);
				finish();
				break;
			case ACTIVITY_RESULT_CODE_EXIT:
				setResult(ACTIVITY_RESULT_CODE_EXIT);
				finish();
				break;
			case ACTIVITY_RESULT_CODE_GO_INDEX:
				// “首页”回首页结果值
				setResult(ACTIVITY_RESULT_CODE_GO_INDEX);
				finish();
				break;
			case ACTIVITY_RESULT_CODE_USER_CHANGED:
				setResult(ACTIVITY_RESULT_CODE_USER_CHANGED);
				finish();
				break;
			}
			break;
		}

	}

	/**
	 * Required by ActivityNavigationInterface; refetches the current page with the current filter.
	 */
	@Override
	public void backAndRefreshActivity() {
		// 如果递归链中新发生了列表页面刷新的情况，实现回退到本列表页面
		refreshActivity();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean result;

		// 退回键关闭本画面
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// Finishes without setting a result here, so the caller gets whatever result was last
			// set (RESULT_CANCELED by default).
			finish();

			result = true;
		} else {
			result = super.onKeyDown(keyCode, event);
		}

		return result;
	}

	/**
	 * 取得高级列表中图片字段的预览图片
	 */
	@SuppressWarnings("unchecked")
	private void getAdvancedListPreviews() {

		// For each record, and for each field whose type starts with 'S', requests a preview of
		// the first entry in the field data's "fi" list. The size comes from the data's style
		// width and height, or is 55×55 by default. One download thread starts per preview, and
		// each is keyed by the record's "key". recordList must already be set, which
		// refreshActivity does before calling this.
		List<Map<String, Object>> listFields = (List<Map<String, Object>>) listInfo.get("item");

		for (int i = 0; i < recordList.size(); i++) {

			Map<String, Object> record = recordList.get(i);
			String key = (String) record.get("key");
			Map<String, Map> dataList = (Map<String, Map>) record.get("data");

			for (int j = 0; j < listFields.size(); j++) {

				Map<String, Object> listField = listFields.get(j);
				String fieldType = FieldUtil.getFieldType(listField);
				String fieldName = FieldUtil.getFieldName(listField);

				// Records with no data for this field are skipped.
				if (dataList.containsKey(fieldName)) {

					Map<String, Object> data = (Map<String, Object>) dataList.get(fieldName);
					if (fieldType.charAt(0) == 'S') {
						if (data.get("fi") != null) {
							Map<String, String> fileInfo = (Map<String, String>) (((List<?>) data.get("fi")).get(0));
							String lcn = fileInfo.get("lcn");
							String fname = fileInfo.get("fname");

							int imgW = 55;
							int imgH = 55;

							if (data.get("style") != null) {
								Map<String, String> style = (Map<String, String>) data.get("style");
								// Once a style map is present, both "width" and "height" must be
								// present and numeric.
								imgW = Integer.parseInt(style.get("width"));
								imgH = Integer.parseInt(style.get("height"));
							}

							// 设置预览图片
							getImagePreView("download", "", fname, lcn, imgW, imgH, key);

						}
					}
				}
			}
		}
	}
	
	/**
	 * Fetches the current page using layoutName, queryFilter and page, then redraws in place. The
	 * list type chosen in onCreate is kept; only the adapter's records change. The progress dialog
	 * stays up until one of the callbacks dismisses it.
	 */
	@Override
	public void refreshActivity() {
		try {
			MClientProgressDialog.show(this, "数据初始化", false, null);
			
			MServerDAO.getInstance().getCustomListAsync(layoutName, queryFilter,
					page, null, null, new DAOAsyncListener() {
				
				public void onSuccess(DAOReturnObject returnObject) {
					
					// 清空预览图片（对于高级列表 布局)
					previewBms.clear();
					
					// Previews are cleared first so images from the previous page are not shown;
					// the new listInfo also supplies the "tp" used by the paging checks.
					listInfo = (Map<String, Object>) returnObject.getReturnObject();
					recordList = new ArrayList<Map<String, Object>>();
					// A missing "rl" entry means an empty page.
					if((List<Map<String, Object>>) listInfo.get("rl")!=null)
						recordList =  (List<Map<String, Object>>) listInfo.get("rl");
					
					// 刷新显示列表
					if (isAdvancedList.equals("1")) {
						
						// 获取预览图片
						getAdvancedListPreviews();
						
						// Previews are requested before the adapter gets the new records; each
						// arrives later and triggers its own redraw.
						MClientAdvancedListAdapter adapter = (MClientAdvancedListAdapter)listView.getAdapter();
						adapter.setRecordList(recordList);
						adapter.notifyDataSetChanged();
						
					} else {
						
						MClientListAdapter adapter = (MClientListAdapter)listView.getAdapter();
						adapter.setRecordList(recordList);
						adapter.notifyDataSetChanged();
						
					}

					// 刷新当前页
					EditText editText = (EditText) findViewById(1005);
					// 清除焦点，防止弹出软键盘
					editText.setText(String.valueOf(page));
					editText.clearFocus();

					// 刷新总页数
					TextView textView = (TextView) findViewById(1004);
					// The total is shown as "/tp" beside the page input, e.g. "/5".
					textView.setText("/" + String.valueOf(listInfo.get("tp")));
					
					MClientProgressDialog.dismiss();

				}

				public void onError(DAOReturnObject returnObject) {
					
					MClientProgressDialog.dismiss();
					
					final int returnCode = returnObject.getReturnCode();
					// 错误提示对话框
					new AlertDialog.Builder(ActivityCustomList.this)
					.setTitle(R.string.alert_info)
					.setMessage(returnObject.getReturnMessage())
					.setNeutralButton("关闭",
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dlg,
										int sumthin) {
									// Return code 3 passes the logout result back when the dialog
									// is closed; any other code just closes the dialog.
									if (returnCode == 3) {
										// 跳转至登录画面
										setResult(ACTIVITY_RESULT_CODE_LOGOUT);
										finish();
									}
								}
							}).show();

				}

				public void setProgressMessage(String message) {
					MClientProgressDialog.setMessage(message);
				}
				
			});
		} catch (Exception e) {
			// A failure while starting the request shows the exception text and closes the
			// activity.
			e.printStackTrace();
			
			// 提示异常的信息，并关闭该Activity
			new AlertDialog.Builder(this)
			.setTitle(R.string.alert_info)
			.setMessage(e.toString())
			.setNeutralButton("关闭",
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dlg,
								int sumthin) {
							finish();
						}
					}).show();
		}
	}
	
	public void replaceAndGoActivity(Map url){
		// Runs the URL action with an empty parameter map, in the same way as the GO_URL result.
		UrlAction.doAction(this, url,new HashMap<String, Object>());
	}

}
