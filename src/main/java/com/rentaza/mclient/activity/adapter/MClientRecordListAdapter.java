/*
 * Holds the record list and the visible fields, and gives subclasses the parts of a row: an
 * alternating background, an optional checkbox and field cells drawn from each record's "data"
 * map. Selection storage is left to subclasses through isRecordChecked and setRecordChecked; the
 * defaults report nothing checked and ignore changes. A cell's colour comes from its data before
 * the skin. Size and bold/italic from the data are applied after FieldUI has filled the view.
 */
package com.rentaza.mclient.activity.adapter;

import android.app.Activity;
import android.graphics.Typeface;
import android.util.TypedValue;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.quasaren.mclient.activity.FieldUI;
import com.rentaza.mclient.common.FieldUtil;
import com.rentaza.mclient.common.MClientFunction;
import com.rentaza.mclient.common.SkinUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 普通列表和高级列表共同的部分：记录列表、可见的列表字段、行背景、
 * 多选时行前的CheckBox，以及按列表数据(字体颜色、大小、样式)画出的字段。
 */
abstract class MClientRecordListAdapter extends BaseAdapter {

	protected Activity activity;

	/** 记录列表，可以为null */
	protected List<Map<String, Object>> recordList;

	/** 可见的列表字段 */
	protected List<Map<String, Object>> listFields;

	MClientRecordListAdapter(Activity activity, List<Map<String, Object>> recordList,
			List<Map<String, Object>> listFields) {
		this.activity = activity;
		// The record list is kept by reference, not copied.
		this.recordList = recordList;
		// getVisibleListFields removes hidden fields in place, so it works on a copy: the
		// layout's item list stays whole for the query form and the previews.
		this.listFields = FieldUtil.getVisibleListFields(new ArrayList<Map<String, Object>>(listFields));
	}

	public void setRecordList(List<Map<String, Object>> recordList) {
		// Only the reference changes; the list view redraws once notifyDataSetChanged is called on
		// the adapter.
		this.recordList = recordList;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	/**
	 * 第index条记录的行背景，奇偶行不同
	 */
	protected void setRowBackground(View rowView, int index) {
		// Example: records 0 and 2 get list_item_even_bg, record 1 gets list_item_odd_bg.
		rowView.setBackgroundResource(SkinUtil.getDrawableId(index % 2 == 0 ? "list_item_even_bg" : "list_item_odd_bg"));
	}

	/**
	 * 行前40dp宽的CheckBox，勾选状态由 isRecordChecked/setRecordChecked 读写
	 */
	protected void addCheckBox(LinearLayout rowView, final Map<String, Object> record) {
		CheckBox checkBox = new CheckBox(activity);
		// A focusable child would take the row's clicks away from the list.
		checkBox.setFocusable(false);
		// The state is set before the listener is attached, so showing the initial state does not
		// write back through setRecordChecked.
		checkBox.setChecked(isRecordChecked(record));
		checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// Each row's listener holds its own record, so a toggle writes straight into the
				// subclass's selection storage.
				setRecordChecked(record, isChecked);
			}
		});
		rowView.addView(checkBox, new LinearLayout.LayoutParams(
				MClientFunction.dip2px(activity, 40), LinearLayout.LayoutParams.WRAP_CONTENT));
	}

	/**
	 * 记录是否已勾选，有CheckBox的列表给出
	 */
	protected boolean isRecordChecked(Map<String, Object> record) {
		return false;
	}

	/**
	 * 勾选或取消勾选一条记录，有CheckBox的列表给出
	 */
	protected void setRecordChecked(Map<String, Object> record, boolean checked) {
	}

	/**
	 * 记录的列表数据(字段名 -> {value, style...})，没有时为空表
	 */
	protected static Map<String, Map> getDataList(Map<String, Object> record) {
		// A missing "data" gives a fresh empty map on every call; it is not stored back into the
		// record.
		Map<String, Map> dataList = (Map<String, Map>) record.get("data");
		if (dataList == null) {
			dataList = new HashMap<String, Map>();
		}
		return dataList;
	}

	/**
	 * 一个字段的视图：列表数据有字体颜色时用它，否则用皮肤颜色 colorName；再设字体大小和样式。
	 * columnLabel 为 true 时显示为 "列名:值"。
	 */
	protected View createFieldView(Map<String, Map> dataList, Map<String, Object> listField, String colorName,
			boolean columnLabel) {
		// A field with no entry gets an empty map, so FieldUI always receives non-null data.
		Map data = dataList.get(FieldUtil.getFieldName(listField));
		if (data == null) {
			data = new HashMap();
		}
		int fontColor = hasListFieldFontColor(dataList, listField)
				? FieldUtil.getListFieldFontColor(dataList, listField)
				: SkinUtil.getColor(activity, colorName);
		View fieldView = FieldUI.createFieldForList(activity, listField, fontColor);
		FieldUI.setFieldDataForList(fieldView, listField, data, columnLabel);
		// The font is applied last so that a size or style from the data replaces whatever FieldUI
		// set.
		setListFieldFont(fieldView, dataList, listField);
		return fieldView;
	}

	private static boolean hasListFieldFontColor(Map<String, Map> dataList, Map<String, Object> listField) {
		Map data = dataList.get(FieldUtil.getFieldName(listField));
		// A colour counts only when "style" is a map with a non-null font_color.
		return data != null && data.get("style") != null && ((Map) data.get("style")).get("font_color") != null;
	}

	/**
	 * 列表数据中的字体大小(像素)和字体样式(bold/italic)
	 */
	private static void setListFieldFont(View fieldView, Map<String, Map> dataList, Map<String, Object> listField) {
		if (!(fieldView instanceof TextView)) {
			return;
		}
		TextView textView = (TextView) fieldView;
		float fontSize = FieldUtil.getListFieldFontSize(dataList, listField);
		// -1 means no size was given; any other size is in raw pixels.
		if (fontSize != -1) {
			textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, fontSize);
		}
		String fontStyle = FieldUtil.getListFieldFontStyle(dataList, listField);
		if (fontStyle != null) {
			String s = fontStyle.toLowerCase();
			// Example: "Bold Italic" lower-cases to "bold italic" and gives BOLD | ITALIC, which
			// is Typeface.BOLD_ITALIC; "underline" gives 0, and the typeface is left as it is.
			int style = (s.contains("bold") ? Typeface.BOLD : 0) | (s.contains("italic") ? Typeface.ITALIC : 0);
			if (style != 0) {
				textView.setTypeface(Typeface.create(textView.getTypeface(), style));
			}
		}
	}
}
