package com.rentaza.mclient.activity.adapter;

import android.app.Activity;
import android.graphics.Typeface;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.quasaren.mclient.activity.ActivityCustomList;
import com.quasaren.mclient.activity.ActivityList;
import com.quasaren.mclient.activity.ActivityLookup;
import com.quasaren.mclient.activity.ActivityMultiLookup;
import com.quasaren.mclient.activity.FieldUI;
import com.rentaza.mclient.common.FieldUtil;
import com.rentaza.mclient.common.MClientFunction;
import com.rentaza.mclient.common.SkinUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 普通列表的适配器。第0行是列名行，第p行(p>=1)是第p-1条记录，所以点击事件里 position-1 才是记录下标。
 * 多选(msel)时每行前面有一个CheckBox，勾选的记录放在宿主的 getMeslRecords() 里。
 */
public class MClientListAdapter extends BaseAdapter {

	protected Activity activity;

	/** 记录列表，可以为null(此时只有列名行) */
	private List<Map<String, Object>> recordList;

	/** 可见的列表字段 */
	private List<Map<String, Object>> listFields;

	/** 是否批量操作 */
	private boolean msel;

	public MClientListAdapter(Activity activity, List<Map<String, Object>> recordList,
			List<Map<String, Object>> listFields, boolean msel) {
		this.activity = activity;
		this.recordList = recordList;
		// getVisibleListFields removes hidden fields in place, so it works on a copy: the
		// layout's item list stays whole for the query form and the previews.
		this.listFields = FieldUtil.getVisibleListFields(new ArrayList<Map<String, Object>>(listFields));
		this.msel = msel;
	}

	public void setRecordList(List<Map<String, Object>> recordList) {
		this.recordList = recordList;
		// 勾选只留下仍显示的记录：已删除或已改变的记录不能再随下一个批量操作发出
		List<Map> meslRecords = getMeslRecords();
		if (meslRecords != null) {
			meslRecords.retainAll(recordList == null ? new ArrayList<Map<String, Object>>() : recordList);
		}
	}

	@Override
	public int getCount() {
		return (recordList == null ? 0 : recordList.size()) + 1;
	}

	@Override
	public Object getItem(int position) {
		if (position == 0 || recordList == null) {
			return null;
		}
		return recordList.get(position - 1);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Rows are built anew each time: a cell's view type follows its field, and the header row
		// differs from the record rows.
		if (position == 0) {
			return createHeaderView();
		}
		return createRecordView(position - 1, recordList.get(position - 1));
	}

	private View createHeaderView() {
		LinearLayout rowView = new LinearLayout(activity);
		rowView.setOrientation(LinearLayout.HORIZONTAL);
		rowView.setGravity(Gravity.CENTER_VERTICAL);
		rowView.setMinimumHeight(MClientFunction.dip2px(activity, 35));
		rowView.setBackgroundResource(SkinUtil.getDrawableId("list_columns_head_bg"));
		if (msel) {
			// 与记录行的CheckBox同宽，保持列对齐
			rowView.addView(new View(activity), new LinearLayout.LayoutParams(
					MClientFunction.dip2px(activity, 40), LinearLayout.LayoutParams.WRAP_CONTENT));
		}
		int headColor = SkinUtil.getColor(activity, "list_columns_head_txt");
		for (int i = getStartFieldIndex(); i < listFields.size(); i++) {
			Map<String, Object> listField = listFields.get(i);
			TextView label = new TextView(activity);
			label.setText(FieldUtil.getFieldLabel(listField));
			label.setTextColor(headColor);
			label.setGravity(Gravity.CENTER);
			label.setSingleLine(true);
			rowView.addView(label, new LinearLayout.LayoutParams(getColumnWidth(listField),
					LinearLayout.LayoutParams.WRAP_CONTENT));
		}
		return rowView;
	}

	private View createRecordView(int index, final Map<String, Object> record) {
		LinearLayout rowView = new LinearLayout(activity);
		rowView.setOrientation(LinearLayout.HORIZONTAL);
		rowView.setGravity(Gravity.CENTER_VERTICAL);
		rowView.setMinimumHeight(MClientFunction.dip2px(activity, 40));
		rowView.setBackgroundResource(SkinUtil.getDrawableId(index % 2 == 0 ? "list_item_even_bg" : "list_item_odd_bg"));
		if (msel) {
			CheckBox checkBox = new CheckBox(activity);
			// A focusable child would take the row's clicks away from the list.
			checkBox.setFocusable(false);
			checkBox.setChecked(isRecordChecked(record));
			checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					setRecordChecked(record, isChecked);
				}
			});
			rowView.addView(checkBox, new LinearLayout.LayoutParams(
					MClientFunction.dip2px(activity, 40), LinearLayout.LayoutParams.WRAP_CONTENT));
		}
		Map<String, Map> dataList = (Map<String, Map>) record.get("data");
		if (dataList == null) {
			dataList = new HashMap<String, Map>();
		}
		for (int i = getStartFieldIndex(); i < listFields.size(); i++) {
			Map<String, Object> listField = listFields.get(i);
			Map data = dataList.get(FieldUtil.getFieldName(listField));
			if (data == null) {
				data = new HashMap();
			}
			int fontColor = hasListFieldFontColor(dataList, listField)
					? FieldUtil.getListFieldFontColor(dataList, listField)
					: SkinUtil.getColor(activity, "list_item_txt");
			View fieldView = FieldUI.createFieldForList(activity, listField, fontColor);
			FieldUI.setFieldDataForList(fieldView, listField, data);
			setListFieldFont(fieldView, dataList, listField);
			rowView.addView(fieldView, new LinearLayout.LayoutParams(getColumnWidth(listField),
					LinearLayout.LayoutParams.WRAP_CONTENT));
		}
		return rowView;
	}

	/**
	 * 记录是否已勾选(批量操作的记录在宿主的 meslRecords 中)
	 */
	protected boolean isRecordChecked(Map<String, Object> record) {
		List<Map> meslRecords = getMeslRecords();
		return meslRecords != null && meslRecords.contains(record);
	}

	/**
	 * 勾选或取消勾选一条记录
	 */
	protected void setRecordChecked(Map<String, Object> record, boolean checked) {
		List<Map> meslRecords = getMeslRecords();
		if (meslRecords == null) {
			return;
		}
		if (checked) {
			if (!meslRecords.contains(record)) {
				meslRecords.add(record);
			}
		} else {
			meslRecords.remove(record);
		}
	}

	private List<Map> getMeslRecords() {
		if (activity instanceof ActivityList) {
			return ((ActivityList) activity).getMeslRecords();
		} else if (activity instanceof ActivityCustomList) {
			return ((ActivityCustomList) activity).getMeslRecords();
		}
		return null;
	}

	/**
	 * 起始字段的位置，由宿主界面给出；没有的界面(如查看表单的子表)从第一个字段开始
	 */
	private int getStartFieldIndex() {
		int startFieldIndex = 0;
		if (activity instanceof ActivityList) {
			startFieldIndex = ((ActivityList) activity).getStartFieldIndex();
		} else if (activity instanceof ActivityCustomList) {
			startFieldIndex = ((ActivityCustomList) activity).getStartFieldIndex();
		} else if (activity instanceof ActivityLookup) {
			startFieldIndex = ((ActivityLookup) activity).getStartFieldIndex();
		} else if (activity instanceof ActivityMultiLookup) {
			startFieldIndex = ((ActivityMultiLookup) activity).getStartFieldIndex();
		}
		return startFieldIndex;
	}

	/**
	 * 列宽：字段长度(字符数，最多20)每个字符8dp
	 */
	private int getColumnWidth(Map<String, Object> listField) {
		return MClientFunction.dip2px(activity, FieldUtil.getFieldLength(listField) * 8);
	}

	private static boolean hasListFieldFontColor(Map<String, Map> dataList, Map<String, Object> listField) {
		Map data = dataList.get(FieldUtil.getFieldName(listField));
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
		if (fontSize != -1) {
			textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, fontSize);
		}
		String fontStyle = FieldUtil.getListFieldFontStyle(dataList, listField);
		if (fontStyle != null) {
			String s = fontStyle.toLowerCase();
			int style = (s.contains("bold") ? Typeface.BOLD : 0) | (s.contains("italic") ? Typeface.ITALIC : 0);
			if (style != 0) {
				textView.setTypeface(Typeface.create(textView.getTypeface(), style));
			}
		}
	}
}
