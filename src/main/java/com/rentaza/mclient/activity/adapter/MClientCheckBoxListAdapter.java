package com.rentaza.mclient.activity.adapter;

import com.quasaren.mclient.activity.ActivityMultiLookup;

import java.util.List;
import java.util.Map;

/**
 * 多选查找的普通列表：与普通列表相同(第0行是列名行)，每条记录前有一个CheckBox。
 * 勾选结果保存在 ActivityMultiLookup 的 idList(记录key) 和 labelList(记录desc) 中，
 * 列表没有行点击事件，由CheckBox自己切换。
 */
public class MClientCheckBoxListAdapter extends MClientListAdapter {

	private ActivityMultiLookup multiLookup;

	public MClientCheckBoxListAdapter(ActivityMultiLookup activity, List recordList, List listFields) {
		super(activity, recordList, listFields, true);
		this.multiLookup = activity;
	}

	@Override
	protected boolean isRecordChecked(Map<String, Object> record) {
		return multiLookup.getIdList().contains((String) record.get("key"));
	}

	@Override
	protected void setRecordChecked(Map<String, Object> record, boolean checked) {
		MClientAdvancedCheckBoxListAdapter.setSelected(multiLookup, record, checked);
	}
}
