/*
 * Screen that edits one record. onCreate reads the layout from the intent and builds every field
 * view in one scroll view, with consecutive ids from 40000. refreshActivity then loads the record,
 * and showFormData splits its buttons between the page bar and the options menu and fills the
 * views. Values live in formData's "data" map, one map per field name. Pickers, lookups and file
 * screens write there directly through callbacks or onActivityResult, while plain text boxes are
 * copied in by collectFieldValues only when a button, a lookup filter or a formula needs them.
 * currentItemIndex links a picker opened by didSelectRowAtIndex to the result that comes back from
 * it.
 */
package com.quasaren.mclient.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.DatePickerDialog.OnDateSetListener;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.app.TimePickerDialog.OnTimeSetListener;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TableLayout;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import com.rentaza.mclient.common.DrawableContainer;
import com.rentaza.mclient.common.FieldUtil;
import com.rentaza.mclient.common.MClientFunction;
import com.rentaza.mclient.common.MClientProgressDialog;
import com.rentaza.mclient.common.UICreator;
import com.rentaza.mclient.dao.DAOAsyncListener;
import com.rentaza.mclient.dao.DAOReturnObject;
import com.rentaza.mclient.dao.MServerDAO;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * 编辑界面
 * onActivityResult
 * 0  按钮打开的界面
 * 1  下拉框（单选/多选）
 * 2  参照选择 弹出窗
 * 3  多文件 (ActivityMultiAttachView)
 * 7  多选 参照选择
 * 8  树型弹出
 */
public class ActivityEditForm extends ActivityBase implements ActivityNavigationInterface, FieldOnFocusChangeInterface {
	/**
	 * Edits one record. The fields of every section are built by FieldUI in one scroll view, the
	 * record is read with getFormDataAsync(..., "1"), and the layout's buttons run UrlAction with
	 * the collected form data.
	 */
	private String TAG = getClass().toString();
	//主表主界面ID开始
	private static final int viewStartId = 40000;
	//页面按钮栏的ID
	private static final int pageButtonViewId = 998;
	//最大的字段ID
	private int maxItemIndex;
	//对象名称
	protected String dataObjectName;
	//布局名字
	protected String layoutName;
	//主键值
	protected String keyValue;
	//主表布局
	protected Map<String, Object> formLayout;
	/**主表数据**/
	protected Map<String, Object> formData;
	//编辑时，设置主表字段初始化值
	protected List initialValues;
	//打开选择界面的字段ID
	private int currentItemIndex;
	//页面按钮
	private List<Map<String, Object>> formPageButtons = new ArrayList<Map<String, Object>>();
	//菜单按钮
	private List<Map<String, Object>> formMenuButtons = new ArrayList<Map<String, Object>>();

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		try {
			// This must come before setContentView; the screen draws its own title bar from the
			// title layout instead.
			requestWindowFeature(Window.FEATURE_NO_TITLE);

			// 获得传递过来的参数
			Bundle extras = getIntent().getExtras();
			// With no extras, formLayout stays null and building the fields fails into the catch
			// below, so the screen shows the error and closes.
			if (extras != null) {
				readExtras(extras);
			}

			String title = "";
			if (formLayout != null) {
				// The title is the layout's "lbl"; without a layout it stays empty.
				title = (String) formLayout.get("lbl");
			}

			// 标题栏、字段、页面按钮自上而下
			LinearLayout ll = new LinearLayout(this);
			ll.setOrientation(LinearLayout.VERTICAL);

			LayoutInflater layoutInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			RelativeLayout titleView = (RelativeLayout) layoutInflater.inflate(R.layout.title, null);
			ll.addView(titleView, new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
			// The fields take the space left between the title and the buttons.
			ll.addView(createMasterView(), new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, 0, 1));

			LinearLayout btnView = new LinearLayout(this);
			// The fixed id lets mergePageButtons find and refill the bar on every showFormData;
			// the bar stays hidden until there are page buttons.
			btnView.setId(pageButtonViewId);
			btnView.setOrientation(LinearLayout.VERTICAL);
			btnView.setVisibility(View.GONE);
			ll.addView(btnView, new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
			setContentView(ll);

			//设置顶上标题栏里面的内容
			UICreator.setTitleView(this, title, true, null, null);

			//读取数据
			refreshActivity();
		} catch (Exception e) {
			// Any setup failure shows the error, and closing the dialog ends the screen.
			e.printStackTrace();
			showCloseDialog("错误信息", e.toString(), true);
		}
	}

	/**
	 * 读取传入的参数 (EditFormListener)
	 */
	protected void readExtras(Bundle extras) {
		dataObjectName = extras.getString("dataObjectName");
		layoutName = extras.getString("layoutName");
		formLayout = (Map<String, Object>) extras.get("formLayout");
		// initialValues must be present, because reloadDataOfMasterView iterates it on every
		// display.
		initialValues = (List) extras.get("initialValues");
		keyValue = extras.getString("keyValue");
	}

	/**
	 * 创建主表视图的scrollView
	 */
	private ScrollView createMasterView() {
		// For each section the table gets a line, the section label and another line, then each
		// field's views, each followed by a separator line.
		ScrollView scrollPane = new ScrollView(this);
		TableLayout tableLayout = new TableLayout(this);

		// Field views get ids from 40000 upward, one per item, across all sections in layout
		// order. Every later loop finds the views by walking the same ids.
		int i = viewStartId;
		List<Map> sections = (List<Map>) formLayout.get("stn");
		// Each section must carry an "item" list; a section with no items still gets its header.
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
				// FieldUI receives tableLayout to place the field; the view it returns is tagged
				// with the item map, which every later id loop reads back.
				View valueView = FieldUI.createFieldForEditForm(this, tableLayout, appItem);
				valueView.setId(i);
				valueView.setTag(appItem);

				//插入横线
				View tableLineView = UICreator.createItemLineView(this);
				tableLayout.addView(tableLineView);
				i++;
			}
		}
		// maxItemIndex is the last id used. For example, sections with 3 and 2 items use ids 40000
		// to 40004, giving 40004; with no items it is 39999 and every id loop runs zero times.
		this.maxItemIndex = i - 1;

		scrollPane.addView(tableLayout);
		return scrollPane;
	}

	/**
	 * 在线界面，获取后台数据
	 */
	public void refreshActivity() {
		// Failures reported by the server go to FormListener; only exceptions thrown while
		// starting the call reach the catch, and those close the screen.
		try {
			MClientProgressDialog.show(this, "数据初始化", false, null);
			MServerDAO.getInstance().getFormDataAsync(dataObjectName, layoutName, keyValue, "1", new FormListener() {
				public void onSuccess(DAOReturnObject returnObject) {
					MClientProgressDialog.dismiss();
					showFormData((Map<String, Object>) returnObject.getReturnObject());
				}
			});
		} catch (Exception e) {
			e.printStackTrace();
			showInfo(e.toString(), true);
		}
	}

	/**
	 * 显示记录：按钮和字段值
	 */
	protected void showFormData(Map<String, Object> data) {
		try {
			// formData must be set before the button and field code below, since both read it.
			formData = data;

			// Layout buttons are merged with the buttons the data allows. Buttons whose style has
			// button_location "W" go on the page, the others to the options menu.
			List<Map<String, Object>> configButtons = (List<Map<String, Object>>) formLayout.get("btn");
			List<Map<String, Object>> dataButtons = (List<Map<String, Object>>) formData.get("btn");
			List<Map<String, Object>> fbs = UICreator.collateMenuButtons(configButtons, dataButtons);
			// Both lists are cleared so that a refresh does not keep the buttons of the previous
			// record.
			formPageButtons.clear();
			formMenuButtons.clear();
			for (Map<String, Object> btnField : fbs) {
				Map<String, String> style = (Map<String, String>) btnField.get("style");
				// Case is ignored, so "w" also puts a button on the page; a button without a style
				// goes to the menu.
				if (style != null && "W".equalsIgnoreCase(style.get("button_location"))) {
					formPageButtons.add(btnField);
				} else {
					formMenuButtons.add(btnField);
				}
			}
			// The page bar is rebuilt before the field values are set.
			mergePageButtons();

			//对获得的主表数据进行处理
			reloadDataOfMasterView();
		} catch (Exception e) {
			e.printStackTrace();
			showInfo(e.toString(), true);
		}
	}

	/**
	 * 读取数据初始化主表
	 */
	private void reloadDataOfMasterView() {
		// Creating the data map up front lets getFieldData below and the unmatched values at the
		// end share one map.
		Map datas = getDatas();
		// Initial values that match no field on the screen are put into the data directly.
		List matchedValues = new ArrayList();
		// The field views are visited in id order, which is layout order.
		for (int i = viewStartId; i <= maxItemIndex; i++) {
			View view = findViewById(i);
			Map appItem = (Map) view.getTag();
			String fieldName = FieldUtil.getFieldName(appItem);
			String fieldType = FieldUtil.getFieldType(appItem);
			Map fieldData = getFieldData(fieldName);

			//编辑时，修改主表，初始化数据
			for (int j = 0; j < initialValues.size(); j++) {
				// Only the first initial value that names this field is applied here.
				Map initialValue = (Map) initialValues.get(j);
				if (fieldName.equals(initialValue.get("fld"))) {
					matchedValues.add(initialValue);
					// A null initial value still counts as matched, but it leaves the stored value
					// as it was.
					if (initialValue.get("value") != null) {
						fieldData.put("value", initialValue.get("value"));
						//主表字段类型是否是关联字段
						if (fieldType.equals("3") || fieldType.equals("4") || fieldType.equals("U")) {
							// For lookup types 3, 4 and U, the label is fetched when the data has
							// none, and always when the field back-fills other fields through
							// "lpbf".
							if (fieldData.get("lbl") == null || appItem.get("lpbf") != null) {
								loadRelationData(appItem, (String) initialValue.get("value"));
							}
						}
					}
					break;
				}
			}
			//设置值 行控件，字段，数据，选项
			FieldUI.setDataForEditForm(this, view, appItem, fieldData, (Map) formData.get("so"));
		}
		//未对应到界面字段的初始化值直接放入数据
		for (int k = 0; k < initialValues.size(); k++) {
			Map initialValue = (Map) initialValues.get(k);
			// Matching uses the list's equals, so a map with the same contents as a matched one
			// also counts as matched.
			if (!matchedValues.contains(initialValue)) {
				Map fieldData = new HashMap();
				fieldData.put("value", initialValue.get("value"));
				// The unmatched value replaces any map already stored under that name with a new
				// map that holds only "value".
				datas.put(initialValue.get("fld"), fieldData);
			}
		}
	}

	/**
	 * 根据关联对象取得关联字段的显示值，并回填
	 */
	private void loadRelationData(final Map appItem, String value) {
		// The related object comes from the field definition's "robj"; without one there is
		// nothing to fetch, and the field shows no label.
		String relationObject = (String) ((Map) appItem.get("fld")).get("robj");
		if (relationObject == null || relationObject.equals("")) {
			return;
		}
		// Errors leave the field showing no label, as the view form does.
		MServerDAO.getInstance().getFormDataAsync(relationObject, "", value, "1", new DAOAsyncListener() {
			public void onSuccess(DAOReturnObject returnObject) {
				Map relObject = (Map) returnObject.getReturnObject();
				String fieldName = FieldUtil.getFieldName(appItem);
				Map fieldData = getFieldData(fieldName);
				// The label is written only if none has been set since the request started.
				if (fieldData.get("lbl") == null) {
					Map fieldDataLookup = new HashMap();
					// The related record's "desc" is the label shown for the stored key.
					fieldDataLookup.put("lbl", (String) relObject.get("desc"));
					setDataByFieldName(fieldName, fieldDataLookup);
				}
				// Back-fill runs even when a label was already present, so the "lpbf" target
				// fields are always refreshed from the related record.
				backFill(appItem, (Map) relObject.get("data"));
			}
		});
	}

	/**
	 * 参照回填：lpbf 中每项把关联记录的字段 bf 写入本表字段 fld
	 */
	private void backFill(Map appItem, Map relDatas) {
		List<Map> lookupBackFills = (List<Map>) appItem.get("lpbf");
		if (lookupBackFills == null) {
			return;
		}
		// With no related data every entry still runs, so each target field is set to the value
		// "".
		if (relDatas == null) {
			relDatas = new HashMap();
		}
		for (Map lookupBackFill : lookupBackFills) {
			Map fieldDataLookup = (Map) relDatas.get(lookupBackFill.get("bf"));
			if (fieldDataLookup == null) {
				fieldDataLookup = new HashMap();
			}
			// Missing values become "", and the label is copied only when the record has one.
			Map fieldDataLookupBack = new HashMap();
			fieldDataLookupBack.put("value", (fieldDataLookup.get("value") == null ? "" : fieldDataLookup.get("value")));
			if (fieldDataLookup.get("lbl") != null) {
				fieldDataLookupBack.put("lbl", fieldDataLookup.get("lbl"));
			}
			// Merging through setDataByFieldName keeps the target field's other keys, so an old
			// "lbl" stays when the related record has none, and the view is redrawn if it is on
			// screen.
			setDataByFieldName((String) lookupBackFill.get("fld"), fieldDataLookupBack);
		}
	}

	/**
	 * 主表回填：把值并入字段数据，并刷新对应的控件
	 */
	private void setDataByFieldName(String fieldName, Map values) {
		// getFieldData creates the map when it is absent, so writing to a field that is not yet in
		// data still stores the value.
		Map fieldData = getFieldData(fieldName);
		fieldData.putAll(values);
		// A field that is not on the screen keeps the value in the data only.
		for (int i = viewStartId; i <= maxItemIndex; i++) {
			View view = findViewById(i);
			Map appItem = (Map) view.getTag();
			if (FieldUtil.getFieldName(appItem).equals(fieldName)) {
				FieldUI.setDataForEditForm(this, view, appItem, fieldData, (Map) formData.get("so"));
				break;
			}
		}
	}

	/**
	 * 主表数据 data，没有时创建
	 */
	private Map getDatas() {
		// This is the same map that formData holds, so every write goes straight into the record
		// that is sent on save.
		Map datas = (Map) formData.get("data");
		if (datas == null) {
			datas = new HashMap();
			formData.put("data", datas);
		}
		return datas;
	}

	/**
	 * 字段数据，没有时创建并放入 data
	 */
	private Map getFieldData(String fieldName) {
		Map datas = getDatas();
		Map fieldData = (Map) datas.get(fieldName);
		if (fieldData == null) {
			fieldData = new HashMap();
			datas.put(fieldName, fieldData);
		}
		return fieldData;
	}

	/**
	 * 把界面上输入的值收集到字段数据
	 */
	private void collectFieldValues() {
		for (int i = viewStartId; i <= maxItemIndex; i++) {
			View view = findViewById(i);
			Map appItem = (Map) view.getTag();
			// The switch keys on the first character of the type, so every field type must be
			// non-empty.
			switch (FieldUtil.getFieldType(appItem).charAt(0)) {
			// Selector fields hold their value in the data already: lookups, dates, options and
			// files are written when picked, and the check box writes on each toggle.
			case '3':
			case '4':
			case 'U':
			case 'C':
			case 'D':
			case 'H':
			case 'I':
			case 'K':
			case 'L':
			case 'J':
			case 'Y':
			case 'S':
			case 'B':
				break;
			default:
				// Views of other types that are not text boxes keep whatever their data already
				// holds.
				if (view instanceof EditText) {
					getFieldData(FieldUtil.getFieldName(appItem)).put("value", ((EditText) view).getText().toString());
				}
				break;
			}
		}
	}

	/**
	 * 提交的表单数据：主键和字段数据
	 */
	private Map<String, Object> getFormDataForSave() {
		Map<String, Object> saveData = new HashMap<String, Object>();
		// A key in the loaded record wins; keyValue from the intent is used only when the record
		// has none.
		saveData.put("key", formData.get("key") != null ? formData.get("key") : keyValue);
		// The live data map is sent, not a copy.
		saveData.put("data", getDatas());
		return saveData;
	}

	/**
	 * 必填字段为空时返回字段名称，否则返回null
	 */
	private String getEmptyRequiredField() {
		for (int i = viewStartId; i <= maxItemIndex; i++) {
			Map appItem = (Map) findViewById(i).getTag();
			// Each item's "rqd" must be a Boolean; true marks the field as required.
			if ((Boolean) appItem.get("rqd")) {
				Map fieldData = getFieldData(FieldUtil.getFieldName(appItem));
				boolean empty;
				switch (FieldUtil.getFieldType(appItem).charAt(0)) {
				case 'J':
				case 'Y':
				case 'S': {
					// File fields are filled when they hold at least one file.
					List fileInfos = (List) fieldData.get("fi");
					empty = (fileInfos == null || fileInfos.size() == 0);
					break;
				}
				default: {
					Object value = fieldData.get("value");
					// Only a null or zero-length text counts as empty; a single space " " passes
					// the check.
					empty = (value == null || value.toString().length() == 0);
					break;
				}
				}
				if (empty) {
					// Only the first empty required field, in id order, is reported, and the save
					// stops there.
					return FieldUtil.getFieldLabel(appItem);
				}
			}
		}
		return null;
	}

	/**
	 * 按钮事件：收集数据，保存前检查必填字段，再交给UrlAction
	 */
	private void doButtonAction(Map<String, Object> button) {
		// Text boxes are copied into data first, so both the required check and the record that is
		// sent see what was typed.
		collectFieldValues();
		Map url = (Map) button.get("url");
		// Only a url whose actionType is "save" (in any case) is checked; other buttons send
		// whatever is filled in.
		if (url != null && "save".equalsIgnoreCase((String) url.get("actionType"))) {
			String label = getEmptyRequiredField();
			if (label != null) {
				Toast.makeText(this, label + "不能为空!", Toast.LENGTH_LONG).show();
				return;
			}
		}
		MClientFunction.buttonForwardAction(this, button, "edit_form", dataObjectName, getFormDataForSave());
	}

	/**
	 * 按列数把页面按钮分行，并创建按钮
	 */
	private void mergePageButtons() {
		LinearLayout btnView = (LinearLayout) findViewById(pageButtonViewId);
		// Old buttons are removed first, because this runs on every showFormData.
		btnView.removeAllViews();
		if (formPageButtons.size() == 0) {
			btnView.setVisibility(View.GONE);
			return;
		}
		//每行最大列数
		int maxBtnColms = 2;
		// The layout's "csty" "button_col" sets the columns per row, default 2; it must be a
		// positive number, since the screen width is divided by it below.
		if (formLayout.get("csty") != null) {
			Map<String, String> csty = (Map<String, String>) formLayout.get("csty");
			if (csty.get("button_col") != null) {
				maxBtnColms = Integer.parseInt(csty.get("button_col"));
			}
		}
		//收集同一行的数据
		List<List<Map<String, Object>>> tableBtnList = new ArrayList<List<Map<String, Object>>>();
		int totalSpan = 0;
		List<Map<String, Object>> aRowBtn = null;
		// Rows are filled greedily. With 2 columns and spans 1, 2, 1: the first button goes in
		// with span 1; the second would make 3, so the row is closed and i-- retries it on a new
		// row, which it fills; the third then starts a third row.
		for (int i = 0; i < formPageButtons.size(); i++) {
			if (totalSpan == 0) {
				aRowBtn = new ArrayList<Map<String, Object>>();
			}
			Map<String, Object> btnField = formPageButtons.get(i);
			//按钮所占列数
			int colspan = 1;
			Map<String, String> style = (Map<String, String>) btnField.get("style");
			// Every page button has a style map, because showFormData puts only styled buttons on
			// the page.
			if (style.get("colspan") != null) {
				colspan = Integer.parseInt(style.get("colspan"));
			}
			// A span wider than a whole row is cut to the row width, so every button fits an
			// empty row and the retry below ends.
			if (colspan > maxBtnColms) {
				colspan = maxBtnColms;
			}
			// The clamped span is written back into the style so that the creation loop below
			// reads the same value.
			style.put("colspan", String.valueOf(colspan));

			if (totalSpan + colspan > maxBtnColms) {
				tableBtnList.add(aRowBtn);
				totalSpan = 0;
				i--;
			} else {
				totalSpan = totalSpan + colspan;
				aRowBtn.add(btnField);
				// The last button closes its own row here; a row closed by overflow was already
				// added in the branch above.
				if (i == (formPageButtons.size() - 1)) {
					tableBtnList.add(aRowBtn);
				}
			}
		}

		//创建按钮
		final HashMap<Integer, Map<String, Object>> btnFields = new HashMap<Integer, Map<String, Object>>();
		View.OnClickListener clickListener = new View.OnClickListener() {
			public void onClick(View v) {
				MClientFunction.notifyClicked(ActivityEditForm.this);
				// The clicked view's id is the key into btnFields.
				doButtonAction(btnFields.get(v.getId()));
			}
		};
		btnView.setVisibility(View.VISIBLE);
		LinearLayout.LayoutParams linearLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		linearLayoutParams.setMargins(0, 3, 0, 0);
		// Button ids run from 0 across all rows and index btnFields.
		int id = 0;
		// Each column gets an equal share of the screen width. For example, 720 pixels and 2
		// columns give 360 per span, so a span-2 button is 720 wide.
		int btnMinWidth = MClientFunction.getWidthPixels() / maxBtnColms;
		for (List<Map<String, Object>> rowBtn : tableBtnList) {
			LinearLayout aRow = new LinearLayout(this);
			aRow.setOrientation(LinearLayout.HORIZONTAL);
			aRow.setLayoutParams(linearLayoutParams);
			aRow.setGravity(Gravity.CENTER_VERTICAL);
			btnView.addView(aRow);
			for (Map<String, Object> btnField : rowBtn) {
				String label = (String) btnField.get("lbl");
				int colspan = Integer.parseInt(((Map<String, String>) btnField.get("style")).get("colspan"));
				LinearLayout.LayoutParams rowParams = new LinearLayout.LayoutParams(btnMinWidth * colspan, LinearLayout.LayoutParams.WRAP_CONTENT);
				Button button = UICreator.createListPageButton(this, btnField, label + "", id);
				button.setOnClickListener(clickListener);
				aRow.addView(button, rowParams);
				btnFields.put(id, btnField);
				id++;
			}
		}
	}

	/**
	 * 完成初始化菜单
	 */
	public boolean onCreateOptionsMenu(Menu menu) {
		return true;
	}

	/* 菜单 */
	public boolean onPrepareOptionsMenu(Menu menu) {
		// The menu is rebuilt each time it opens, so it always matches the buttons of the latest
		// showFormData.
		menu.clear();
		// Menu item ids 0 to n-1 index formMenuButtons. Ids 100 to 103 are the "more" submenu.
		int i = 0;
		for (Iterator<Map<String, Object>> iterator = formMenuButtons.iterator(); iterator.hasNext(); i++) {
			Map<String, Object> button = iterator.next();
			menu.add(0, i, i, (String) button.get("lbl")).setIcon(DrawableContainer.getUrlIcon((Map) button.get("url")));
		}
		SubMenu sub = menu.addSubMenu(100, 100, 100, "更多操作");
		sub.setIcon(android.R.drawable.ic_menu_more);
		sub.add(100, 101, 101, "首页");
		sub.add(100, 102, 102, "注销");
		sub.add(100, 103, 103, "退出");
		return true;
	}

	/* 点击菜单事件 */
	public boolean onOptionsItemSelected(MenuItem item) {
		MClientFunction.notifyClicked(this);
		try {
			// 100 only opens the submenu and needs no action.
			if (item.getItemId() == 100) {//更多操作
			} else if (item.getItemId() == 101) {//首页
				setResult(ACTIVITY_RESULT_CODE_GO_INDEX);
				finish();
			} else if (item.getItemId() == 102) {//注销
				showDialog(102);
			} else if (item.getItemId() == 103) {//退出
				showDialog(103);
			} else {
				// Any other id is an index into formMenuButtons, as added in onPrepareOptionsMenu.
				doButtonAction(formMenuButtons.get(item.getItemId()));
			}
		} catch (Exception e) {
			e.printStackTrace();
			showInfo(e.toString(), true);
		}
		return true;
	}

	/* 对话框 */
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch (id) {
		case 102:
		case 103: {
			// 注销和退出都以103结束本界面
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setIcon(android.R.drawable.ic_dialog_alert);
			builder.setTitle(id == 102 ? "确定要注销吗？" : "确定要退出吗？");
			builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					MClientFunction.notifyClicked(ActivityEditForm.this);
					setResult(ACTIVITY_RESULT_CODE_LOGOUT);
					finish();
				}
			});
			builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					MClientFunction.notifyClicked(ActivityEditForm.this);
				}
			});
			dialog = builder.create();
			break;
		}
		default:
			// 105, the login dialog, comes from ActivityBase.
			dialog = super.onCreateDialog(id);
			break;
		}
		return dialog;
	}

	/**
	 * 单击字段对应的按钮触发。
	 * 日期选择、日期时间选择、单选/多选下拉、参照弹出、多选参照、树状弹出、电话、邮件
	 */
	public void didSelectRowAtIndex(int index, boolean isRead) {
		try {
			MClientFunction.notifyClicked(this);
			// The index is the view id; onActivityResult writes the picked value to this field.
			currentItemIndex = index;
			final View view = findViewById(index);
			view.requestFocus();

			final Map appItem = (Map) view.getTag();
			Map field = (Map) appItem.get("fld");
			final String name = FieldUtil.getFieldName(appItem);
			String fieldType = FieldUtil.getFieldType(appItem);
			final Map fieldData = getFieldData(name);
			Log.i(TAG, "didSelectRowAtIndex:" + index + ",fieldType:" + fieldType);

			switch (fieldType.charAt(0)) {
			case 'C': {//日历
				// The current value is parsed with the date pattern to preset the picker, and the
				// new date is formatted back with the same pattern.
				final Calendar c = MClientFunction.getFormatCalendar((String) fieldData.get("value"), MClientFunction.getFormatPatternByType("date"));
				DatePickerDialog dpd = new DatePickerDialog(this, new OnDateSetListener() {
					@Override
					public void onDateSet(DatePicker datePicker, int year, int monthOfYear, int dayOfMonth) {
						c.set(Calendar.YEAR, year);
						c.set(Calendar.MONTH, monthOfYear);
						c.set(Calendar.DAY_OF_MONTH, dayOfMonth);
						// Only the date parts change; the other fields of c keep what was parsed.
						fieldData.put("value", MClientFunction.getFormatPatternByType("date").format(c.getTime()));
						FieldUI.setDataForEditForm(ActivityEditForm.this, view, appItem, fieldData, (Map) formData.get("so"));
					}
				}, c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));
				dpd.show();
				break;
			}
			case 'D': {//日期时间
				final Calendar c = MClientFunction.getFormatCalendar((String) fieldData.get("value"), MClientFunction.getFormatPatternByType("date_time"));
				DatePickerDialog dpd = new DatePickerDialog(this, new OnDateSetListener() {
					@Override
					public void onDateSet(DatePicker datePicker, final int year, final int monthOfYear, final int dayOfMonth) {
						// The time picker opens after the date; both are written in onTimeSet,
						// so cancelling the time picker leaves the field unchanged.
						TimePickerDialog tpd = new TimePickerDialog(ActivityEditForm.this, new OnTimeSetListener() {
							@Override
							public void onTimeSet(TimePicker timePicker, int hourOfDay, int minute) {
								c.set(Calendar.YEAR, year);
								c.set(Calendar.MONTH, monthOfYear);
								c.set(Calendar.DAY_OF_MONTH, dayOfMonth);
								c.set(Calendar.HOUR_OF_DAY, hourOfDay);
								c.set(Calendar.MINUTE, minute);
								fieldData.put("value", MClientFunction.getFormatPatternByType("date_time").format(c.getTime()));
								FieldUI.setDataForEditForm(ActivityEditForm.this, view, appItem, fieldData, (Map) formData.get("so"));
							}
						}, c.get(Calendar.HOUR_OF_DAY), c.get(Calendar.MINUTE), true);
						tpd.show();
					}
				}, c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));
				dpd.show();
				break;
			}
			case 'H':
			case 'I':
			case 'K':
			case 'L': {//多选下拉、下拉
				// Options given for this record under "so" win over the field's own.
				Map optionManMap = FieldUtil.getFieldSelectOption(appItem);
				Map selectOptions = (Map) formData.get("so");
				if (selectOptions != null && selectOptions.get(name) != null) {
					optionManMap = (Map) selectOptions.get(name);
				}
				List<Map<String, String>> tempList = new ArrayList<Map<String, String>>();
				// A missing option list gives the spinner an empty list.
				if (optionManMap != null && optionManMap.get("list") != null) {
					tempList = (List<Map<String, String>>) optionManMap.get("list");
				}
				String strValue = "";
				if (fieldData.get("value") != null) {
					strValue = (String) fieldData.get("value");
				}
				// The stored value is comma-separated; empty pieces are dropped.
				List<String> tempList2 = new ArrayList<String>();
				// For example, "a,,b" gives a and b as the selected items, and a null value gives
				// none.
				for (String value : strValue.split(",")) {
					if (value.length() == 0) continue;
					tempList2.add(value);
				}

				Intent intent = new Intent(this, ActivitySpinner.class);
				intent.putExtra("itemList", (ArrayList<Map<String, String>>) tempList);
				intent.putExtra("selectedItems", (ArrayList<String>) tempList2);
				// Only "H" and "K" select one option.
				if (fieldType.equals("H") || fieldType.equals("K")) {
					intent.putExtra("isMultiSelect", false);
				} else {
					intent.putExtra("isMultiSelect", true);
				}
				// fieldIndex goes along with the intent, but the result is applied to
				// currentItemIndex.
				intent.putExtra("fieldIndex", index);
				startActivityForResult(intent, 1);
				break;
			}
			case '3':
			case '4':
			case 'U': {//LOOKUP参照
				// Type "U" is the multi-select lookup; "3" and "4" each pick one record.
				final boolean isMulti = fieldType.equals("U");
				final String isTree;
				// A missing "lptype" counts as "1", the list lookup. Only "2" opens the tree.
				if (appItem.containsKey("lptype"))
					isTree = (String) appItem.get("lptype");
				else
					isTree = "1";
				final String selectedId = fieldData.get("value") == null ? "" : (String) fieldData.get("value");
				final String selectedLabel = fieldData.get("lbl") == null ? "" : (String) fieldData.get("lbl");
				// The filter is built now, from the values on screen, so the fields it refers to
				// use what the user has typed.
				final List<Map> queryFilter = getLookupFilter(appItem);
				String lp = (String) appItem.get("lplyt");
				if (isTree.equals("2")) {
					//树型弹出
					MClientProgressDialog.show(this, "数据初始化", false, null);
					// The tree screen gets the current value and label so it can mark them; its
					// result comes back as request 8.
					MServerDAO.getInstance().getTreeAsync(lp, queryFilter, null, null, new FormListener() {
						@Override
						public void onSuccess(DAOReturnObject returnObject) {
							MClientProgressDialog.dismiss();

							Intent intent = new Intent(ActivityEditForm.this, ActivityTreeLookup.class);
							HashMap<String, Object> treeData = (HashMap<String, Object>) returnObject.getReturnObject();
							intent.putExtra("treeData", treeData);
							intent.putExtra("selectedId", selectedId);
							intent.putExtra("selectedLabel", selectedLabel);
							startActivityForResult(intent, 8);
						}
					});
				} else {
					//参照弹出
					final String relationObject = (String) field.get("robj");
					MClientProgressDialog.show(this, "数据初始化", false, null);
					MServerDAO.getInstance().getListConfigAsync(relationObject, lp, null, null, new FormListener() {
						@Override
						public void onSuccess(DAOReturnObject returnObject) {
							MClientProgressDialog.dismiss();

							HashMap<String, Object> listLayout = (HashMap<String, Object>) returnObject.getReturnObject();
							Intent intent;
							if (isMulti) {
								intent = new Intent(ActivityEditForm.this, ActivityMultiLookup.class);
								intent.putExtra("selectedId", selectedId);
								intent.putExtra("selectedLabel", selectedLabel);
							} else {
								intent = new Intent(ActivityEditForm.this, ActivityLookup.class);
							}
							intent.putExtra("dataObjectName", relationObject);
							intent.putExtra("listLayout", listLayout);
							intent.putExtra("queryFilter", (ArrayList<Map>) queryFilter);
							intent.putExtra("page", 1);
							// Request 7 is the multi lookup and 2 the single one; onActivityResult
							// handles both together with 8.
							startActivityForResult(intent, isMulti ? 7 : 2);
						}
					});
				}
				break;
			}
			//电话
			case '9': {
				// A missing or empty number does nothing.
				final String phoneNum = (String) fieldData.get("value");
				if ((phoneNum != null) && (phoneNum.length() != 0)) {
					// ACTION_CALL places the call directly, without a dialer confirm screen.
					Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + phoneNum));
					startActivity(intent);
				}
				break;
			}
			//电话，可拨打或发短信
			case 'Q': {
				final String phoneNum = (String) fieldData.get("value");
				if (phoneNum == null || phoneNum.length() == 0) {
					break;
				}
				CharSequence[] items = new CharSequence[2];
				items[0] = "拨打电话";
				items[1] = "发送短信";
				new AlertDialog.Builder(this)
					.setTitle("请选择操作")
					.setItems(items, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							MClientFunction.notifyClicked(ActivityEditForm.this);
							if (which == 0) {
								startActivity(new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + phoneNum)));
							} else {
								startActivity(new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:" + phoneNum)));
							}
						}
					})
					.setNegativeButton("取消", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							MClientFunction.notifyClicked(ActivityEditForm.this);
							dialog.dismiss();
						}
					}).show();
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
			//当前位置: 取最近一次定位的纬度,经度
			case 'T': {
				// The last location known to ServiceGps is used, and no new location is requested
				// here.
				Location location = ServiceGps.getLastKnownLocation(this);
				if (location == null) {
					Toast.makeText(this, "无法获取当前位置!", Toast.LENGTH_SHORT).show();
					break;
				}
				// Stored as "latitude,longitude", for example "31.2,121.5".
				fieldData.put("value", location.getLatitude() + "," + location.getLongitude());
				FieldUI.setDataForEditForm(this, view, appItem, fieldData, (Map) formData.get("so"));
				break;
			}
			//单文件、图片、多文件: 查看、下载、添加(拍照/文件库)
			case 'J':
			case 'S':
			case 'Y': {
				// Each file is put into the intent as a four-string list under its index "0", "1"
				// and so on: name, location, "normal" and "". onActivityResult reads the returned
				// lists in the same layout.
				List<Map> files = fieldData.get("fi") != null ? (List<Map>) fieldData.get("fi") : new ArrayList<Map>();
				Intent intent = new Intent(this, ActivityMultiAttachView.class);
				intent.putExtra("dataFrom", fieldData.get("df") != null ? (String) fieldData.get("df") : "");
				// isRead is passed as the string "1" or "0".
				intent.putExtra("isRead", isRead ? "1" : "0");
				for (int fileIndex = 0; fileIndex < files.size(); fileIndex++) {
					ArrayList<String> fileInfo = new ArrayList<String>();
					fileInfo.add((String) files.get(fileIndex).get("fname"));
					fileInfo.add((String) files.get(fileIndex).get("lcn"));
					fileInfo.add("normal");
					fileInfo.add("");
					intent.putExtra(String.valueOf(fileIndex), fileInfo);
				}
				startActivityForResult(intent, 3);
				break;
			}
			}
		} catch (Exception e) {
			e.printStackTrace();
			showInfo(e.toString(), true);
		}
	}

	/**
	 * 提示信息框，点"关闭"后 finish 为 true 时结束本界面
	 */
	private void showInfo(String message, boolean finish) {
		showCloseDialog(getText(R.string.alert_info), message, finish);
	}

	/**
	 * 参照的过滤条件：带 rfld 的条件取本表该字段的当前值
	 */
	private List<Map> getLookupFilter(Map appItem) {
		List<Map> tempFilter;
		// A field without "lpft" gets an empty filter.
		if (appItem.containsKey("lpft")) {
			tempFilter = (List<Map>) appItem.get("lpft");
		} else {
			tempFilter = new ArrayList<Map>();
		}
		// A copy is changed, so the layout keeps its "rfld" entries for the next lookup.
		Object copy = MClientFunction.copyListOrMap(tempFilter);
		List<Map> queryFilter = copy != null ? (List<Map>) copy : new ArrayList<Map>();
		// Text boxes are collected first, so an "rfld" that points at a typed field gets its
		// current text.
		collectFieldValues();
		for (Map map : queryFilter) {
			if (map.get("rfld") != null) {
				Map rfieldData = (Map) getDatas().get(map.get("rfld"));
				String rfldvalue = "";
				if (rfieldData != null && rfieldData.get("value") != null) {
					rfldvalue = (String) rfieldData.get("value");
				}
				// For example, {rfld: "dept"} with dept holding "D01" becomes {value: "D01"}; a
				// field with no value gives "".
				map.put("value", rfldvalue);
				map.remove("rfld");
			}
		}
		return queryFilter;
	}

	/**
	 * Text values are collected from the views when a button runs, so focus changes need no
	 * handling.
	 */
	@Override
	public void onFocusChange(View view, boolean hasFocus) {

	}

	/**
	 * 公式：保存字段的当前值 {name, value}
	 */
	public void setDataForFormula(Map map) {
		// Only the stored value changes; the view is not redrawn here.
		getFieldData((String) map.get("name")).put("value", map.get("value"));
	}

	/**
	 * 公式：字段样式 action 指定的公式服务计算后，回填返回的字段值
	 */
	public void updateFormulaData(Map appItem) {
		// The field style's action names the formula service.
		String sid = FieldUtil.getFormFieldActionStyle(appItem);
		// Fields without an action have no formula.
		if (sid == null || sid.length() == 0) {
			return;
		}
		try {
			collectFieldValues();
			List<Map> recordList = new ArrayList<Map>();
			// The whole current record, with text boxes already collected, is sent as a one-item
			// list.
			recordList.add(getFormDataForSave());
			MClientProgressDialog.show(this, "公式计算", false, null);
			MServerDAO.getInstance().getFormulaBackfillAsync(sid, dataObjectName, FieldUtil.getFieldName(appItem), recordList, new FormListener() {
				@Override
				public void onSuccess(DAOReturnObject returnObject) {
					MClientProgressDialog.dismiss();
					// The reply is a record: its "data" maps field names to {value[, lbl]}.
					Map result = (Map) returnObject.getReturnObject();
					Map datas = (Map) result.get("data");
					if (datas != null) {
						for (Iterator iterator = datas.keySet().iterator(); iterator.hasNext();) {
							String fieldName = (String) iterator.next();
							// Each returned field is merged and its view refreshed; fields that
							// are not on screen are only stored.
							setDataByFieldName(fieldName, (Map) datas.get(fieldName));
						}
					}
				}
			});
		} catch (Exception e) {
			e.printStackTrace();
			showInfo(e.toString(), false);
		}
	}

	/**
	 * 获取图片预览
	 */
	public void getImagePreView(String actionType, String dataFrom, final String fileName, String location,
			final ImageView pImageView, final int imgWidth) {

		// The Handler is bound to the calling thread's looper, so the image view is updated there
		// rather than on the download thread.
		final Handler handler = new Handler() {
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				switch (msg.what) {
				// Message 0 carries the downloaded file in obj; message 1 means the download
				// failed.
				case 0: {
					try {
						//获取文件
						File tempFile = (File) msg.obj;
						BufferedInputStream bufis = new BufferedInputStream(new FileInputStream(tempFile));
						ByteArrayOutputStream byteis = new ByteArrayOutputStream();
						// The file is read into memory in 10 KB chunks before it is decoded.
						byte cache[] = new byte[10240];
						int nRead = 0;
						while ((nRead = bufis.read(cache)) != -1) {
							byteis.write(cache, 0, nRead);
						}
						byte[] b = byteis.toByteArray();
						bufis.close();
						byteis.flush();
						byteis.close();
						// An empty downloaded file ends the preview without showing anything.
						if (b.length == 0) {
							return;
						}
						Bitmap bitMap = null;
						try {
							bitMap = BitmapFactory.decodeByteArray(b, 0, b.length);
						} catch (OutOfMemoryError e) {
							e.printStackTrace();
						}
						// The image is only scaled down to imgWidth, never up.
						float scale = 1;
						// For example, a 1000-pixel-wide image with imgWidth 250 gives scale 0.25,
						// so it is shown 250 wide; a 200-pixel-wide image keeps scale 1.
						if (bitMap.getWidth() >= imgWidth) {
							scale = (float) imgWidth / bitMap.getWidth();
						}
						Matrix mat = new Matrix();
						mat.postScale(scale, scale);
						bitMap = Bitmap.createBitmap(bitMap, 0, 0, bitMap.getWidth(), bitMap.getHeight(), mat, true);
						pImageView.setImageBitmap(bitMap);
						// The view is made visible only after a bitmap has been set.
						pImageView.setVisibility(View.VISIBLE);
					} catch (Exception e) {
						e.printStackTrace();
						showInfo("加载图片预览失败！", false);
					}
					break;
				}
				case 1: {
					showInfo("加载图片预览失败！", false);
					break;
				}
				}
			}
		};

		final DAOAsyncListener listener = new DAOAsyncListener() {
			public void onSuccess(DAOReturnObject returnObject) {
				Message msgSuccess = new Message();
				msgSuccess.what = 0;
				// The file is expected in the cache directory under fileName, which is where the
				// download was told to write it.
				msgSuccess.obj = new File(ActivityEditForm.this.getCacheDir(), fileName);
				handler.sendMessage(msgSuccess);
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
					// The download runs on its own thread so the caller's thread is not blocked;
					// the same listener is also passed to downloadFileAsync.
					MServerDAO.getInstance().downloadFileAsync(actionType, dataFrom, location, fileName, ActivityEditForm.this.getCacheDir().toString(), "", listener);
					// Success is reported as soon as downloadFileAsync returns; the handler then
					// reads the file from the cache directory under fileName.
					listener.onSuccess(new DAOReturnObject(0, ""));
				} catch (Exception e) {
					e.printStackTrace();
					// Any exception becomes message 1, which shows the failure dialog.
					listener.onError(new DAOReturnObject(1, e.getMessage()));
				}
			}
		}.start();
	}

	/**
	 * 对上个页面返回的数据进行处理
	 */
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		try {
			switch (requestCode) {
			case 0:
				// Screens opened by the buttons: 101 reloads, 102 follows the returned url, the
				// others are passed up.
				if (resultCode == ACTIVITY_RESULT_CODE_REFRESH) {
					refreshActivity();
				} else {
					passResultUp(resultCode, data);
				}
				break;
			case 1: {//选择下拉框返回值
				// currentItemIndex was set by didSelectRowAtIndex when the picker opened.
				View view = findViewById(currentItemIndex);
				Map appItem = (Map) view.getTag();
				Map fieldData = getFieldData(FieldUtil.getFieldName(appItem));
				// RESULT_FIRST_USER (1) is a single pick whose item "v" is the value, and result 2
				// is a multi pick; any other code, such as a cancel, leaves the field as it was.
				if (resultCode == Activity.RESULT_FIRST_USER) {// 单选
					Map map = (Map) data.getExtras().get("item");
					fieldData.put("value", map.get("v") == null ? "" : (String) map.get("v"));
				} else if (resultCode == 2) {// 多选
					List selectItems = (List) data.getExtras().get("items");
					String value = "";
					for (Object item : selectItems) {
						// For example, items a and b give "a,b" once the trailing comma is cut; no
						// items give "".
						value += item + ",";
					}
					if (value.length() > 0) {
						value = value.substring(0, value.length() - 1);//去掉最后一个","
					}
					fieldData.put("value", value);
				} else {
					break;
				}
				FieldUI.setDataForEditForm(this, view, appItem, fieldData, (Map) formData.get("so"));
				break;
			}
			case 3: {//多文件返回: 新添加的文件在服务器上的位置是上传时取得的名称
				if (resultCode != Activity.RESULT_OK) {
					break;
				}
				HashMap<String, ArrayList<String>> fileInfoList = (HashMap<String, ArrayList<String>>) data.getExtras().get("fileInfoList");
				List<Map> fileInfos = new ArrayList<Map>();
				// Entries are read under the keys "0" to size-1. For a file marked "add" the
				// location is the fourth string; otherwise it is the second.
				for (int i = 0; i < fileInfoList.size(); i++) {
					ArrayList<String> fileInfo = fileInfoList.get(String.valueOf(i));
					Map fi = new HashMap();
					fi.put("fname", fileInfo.get(0));
					fi.put("lcn", fileInfo.get(2).equals("add") ? fileInfo.get(3) : fileInfo.get(1));
					fileInfos.add(fi);
				}
				Map fieldDataFile = new HashMap();
				// The new "fi" list replaces the old one for the field that opened the file
				// screen.
				fieldDataFile.put("fi", fileInfos);
				setDataByFieldName(FieldUtil.getFieldName((Map) findViewById(currentItemIndex).getTag()), fieldDataFile);
				// 离线提交时排队的文件交给后台上传服务
				HashMap uploadFiles = (HashMap) data.getExtras().get("uploadFiles");
				if (uploadFiles != null && uploadFiles.size() > 0) {
					startService(new Intent(this, AsyncUploadServer.class).putExtra("uploadFiles", uploadFiles));
				}
				break;
			}
			case 2://'lookup'返回值
			case 7://多选lookup返回值
			case 8: {//树型弹出
				// A cancelled picker leaves the field as it was.
				if (resultCode != Activity.RESULT_OK) {
					break;
				}
				Bundle bundle = data.getExtras();
				View view = findViewById(currentItemIndex);
				Map appItem = (Map) view.getTag();
				// The key is the value and the description the label the field shows.
				Map fieldDataLookup = new HashMap();
				fieldDataLookup.put("value", bundle.getString("key"));
				fieldDataLookup.put("lbl", bundle.getString("description"));
				setDataByFieldName(FieldUtil.getFieldName(appItem), fieldDataLookup);
				// Only the single lookup returns the picked record's data for the back-fill.
				if (bundle.get("recordData") != null) {
					backFill(appItem, (Map) bundle.get("recordData"));
				}
				break;
			}
			}
		} catch (Exception e) {
			e.printStackTrace();
			showInfo(e.toString(), true);
		}
	}

	/**
	 * 保存成功后返回并刷新上一界面
	 */
	@Override
	public void backAndRefreshActivity() {
		// A caller that receives REFRESH reloads its data, as this screen does for request 0.
		setResult(ACTIVITY_RESULT_CODE_REFRESH);
		finish();
	}

	/**
	 * 保存成功后返回，由上一界面转向url
	 */
	@Override
	public void replaceAndGoActivity(Map url) {
		Intent intent = new Intent();
		intent.putExtra(ACTIVITY_STRING_GO_URL, (Serializable) url);
		// The caller's passResultUp runs this url from its own screen.
		setResult(ACTIVITY_RESULT_CODE_GO_URL, intent);
		finish();
	}

	/**
	 * Listener for this screen's DAO calls: code 4 opens the login dialog 105, other codes show
	 * the message under 提示信息, and code 3 then closes the screen with result 103.
	 */
	protected class FormListener extends PageDAOListener {
		public FormListener() {
			// Only the title of the error dialog differs from the base listener.
			super(getText(R.string.alert_info));
		}
	}
}
