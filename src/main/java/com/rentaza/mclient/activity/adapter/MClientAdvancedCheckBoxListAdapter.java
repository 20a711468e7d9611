package com.rentaza.mclient.activity.adapter;

import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.quasaren.mclient.activity.ActivityMultiLookup;

import java.util.List;
import java.util.Map;

/**
 * 多选查找的高级列表：与高级列表相同(一条记录一行)，每条记录前有一个CheckBox。
 * 勾选结果保存在 ActivityMultiLookup 的 idList(记录key) 和 labelList(记录desc) 中，
 * 列表没有行点击事件，由CheckBox自己切换。
 */
public class MClientAdvancedCheckBoxListAdapter extends MClientAdvancedListAdapter {

	private ActivityMultiLookup multiLookup;

	public MClientAdvancedCheckBoxListAdapter(ActivityMultiLookup activity, List<Map<String, Object>> recordList,
			List listFields, boolean isSubTitle) {
		super(activity, recordList, listFields, isSubTitle);
		this.multiLookup = activity;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		Map<String, Object> record = (Map<String, Object>) getItem(position);
		LinearLayout rowView = new LinearLayout(activity);
		rowView.setOrientation(LinearLayout.HORIZONTAL);
		rowView.setGravity(Gravity.CENTER_VERTICAL);

		addCheckBox(rowView, record);
		rowView.addView(createRecordView(record), new LinearLayout.LayoutParams(0,
				LinearLayout.LayoutParams.WRAP_CONTENT, 1));
		setRowBackground(rowView, position);
		return rowView;
	}

	@Override
	protected boolean isRecordChecked(Map<String, Object> record) {
		return multiLookup.getIdList().contains((String) record.get("key"));
	}

	@Override
	protected void setRecordChecked(Map<String, Object> record, boolean checked) {
		setSelected(multiLookup, record, checked);
	}

	/**
	 * 选中时把记录的key和desc加入 idList/labelList，取消时按key的位置一并移除
	 */
	static void setSelected(ActivityMultiLookup multiLookup, Map<String, Object> record, boolean selected) {
		String key = (String) record.get("key");
		String desc = (String) record.get("desc");
		List<String> idList = multiLookup.getIdList();
		List<String> labelList = multiLookup.getLabelList();
		int index = idList.indexOf(key);
		if (selected) {
			if (index < 0) {
				idList.add(key);
				labelList.add(desc == null ? "" : desc);
			}
		} else if (index >= 0) {
			idList.remove(index);
			// The preselected labels come from a separate string and may be fewer than the ids.
			if (index < labelList.size()) {
				labelList.remove(index);
			}
		}
	}
}
