/*
 * Shows records as a table: a header row of field labels, then one row of fixed-width cells per
 * record, drawn with MClientRecordListAdapter's building blocks. The host activity supplies two
 * things, found by type checks. One is the index of the first field to show. The other, only for
 * ActivityList and ActivityCustomList, is the list of selected records that the row checkboxes
 * read and write. Header and record rows use the same start index and the same width rule, which
 * keeps the columns aligned.
 */
package com.rentaza.mclient.activity.adapter;

import android.app.Activity;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.quasaren.mclient.activity.ActivityCustomList;
import com.quasaren.mclient.activity.ActivityList;
import com.quasaren.mclient.activity.ActivityLookup;
import com.quasaren.mclient.activity.ActivityMultiLookup;
import com.rentaza.mclient.common.FieldUtil;
import com.rentaza.mclient.common.MClientFunction;
import com.rentaza.mclient.common.SkinUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * 普通列表的适配器。第0行是列名行，第p行(p>=1)是第p-1条记录，所以点击事件里 position-1 才是记录下标。
 * 多选(msel)时每行前面有一个CheckBox，勾选的记录放在宿主的 getMeslRecords() 里。
 */
public class MClientListAdapter extends MClientRecordListAdapter {

	/** 是否批量操作 */
	private boolean msel;

	/**
	 * recordList 可以为null(此时只有列名行)
	 */
	public MClientListAdapter(Activity activity, List<Map<String, Object>> recordList,
			List<Map<String, Object>> listFields, boolean msel) {
		super(activity, recordList, listFields);
		// Fixed for the adapter's life; it decides both the header spacer and the checkbox on
		// every record row.
		this.msel = msel;
	}

	@Override
	public void setRecordList(List<Map<String, Object>> recordList) {
		super.setRecordList(recordList);
		// 勾选只留下仍显示的记录：已删除或已改变的记录不能再随下一个批量操作发出
		List<Map> meslRecords = getMeslRecords();
		if (meslRecords != null) {
			meslRecords.retainAll(recordList == null ? new ArrayList<Map<String, Object>>() : recordList);
		}
	}

	@Override
	public int getCount() {
		// The extra row is the header. Example: 3 records give 4 rows; a null list gives 1 row,
		// the header only.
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
	public View getView(int position, View convertView, ViewGroup parent) {
		// Rows are built anew each time: a cell's view type follows its field, and the header row
		// differs from the record rows.
		if (position == 0) {
			return createHeaderView();
		}
		// Example: position 2 draws record 1. recordList is non-null here, because with a null
		// list the count is 1 and only position 0 is asked for.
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
		// The header uses the same start index and widths as createRecordView, so each label sits
		// above its column's values.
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

	private View createRecordView(int index, Map<String, Object> record) {
		LinearLayout rowView = new LinearLayout(activity);
		rowView.setOrientation(LinearLayout.HORIZONTAL);
		rowView.setGravity(Gravity.CENTER_VERTICAL);
		rowView.setMinimumHeight(MClientFunction.dip2px(activity, 40));
		// The record index is passed rather than the row position, so the first record gets the
		// even background.
		setRowBackground(rowView, index);
		if (msel) {
			addCheckBox(rowView, record);
		}
		// A record without "data" gets an empty map, so every cell draws with no value.
		Map<String, Map> dataList = getDataList(record);
		for (int i = getStartFieldIndex(); i < listFields.size(); i++) {
			Map<String, Object> listField = listFields.get(i);
			// false means the cell shows the value alone, because the header row already names the
			// column. list_item_txt is used only when the data sets no font colour.
			View fieldView = createFieldView(dataList, listField, "list_item_txt", false);
			rowView.addView(fieldView, new LinearLayout.LayoutParams(getColumnWidth(listField),
					LinearLayout.LayoutParams.WRAP_CONTENT));
		}
		return rowView;
	}

	/**
	 * 记录是否已勾选(批量操作的记录在宿主的 meslRecords 中)
	 */
	@Override
	protected boolean isRecordChecked(Map<String, Object> record) {
		List<Map> meslRecords = getMeslRecords();
		// List.contains compares with equals, so any record whose contents equal a selected one
		// also shows as checked.
		return meslRecords != null && meslRecords.contains(record);
	}

	/**
	 * 勾选或取消勾选一条记录
	 */
	@Override
	protected void setRecordChecked(Map<String, Object> record, boolean checked) {
		List<Map> meslRecords = getMeslRecords();
		if (meslRecords == null) {
			return;
		}
		if (checked) {
			// The contains guard keeps the shared list free of duplicates; remove drops the first
			// equal entry.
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
		// Other hosts return null, so checkboxes always start unchecked and toggling them is
		// ignored.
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
		// Example: a field length of 10 gives 80dp, which dip2px converts to pixels for the cell
		// width.
		return MClientFunction.dip2px(activity, FieldUtil.getFieldLength(listField) * 8);
	}
}
