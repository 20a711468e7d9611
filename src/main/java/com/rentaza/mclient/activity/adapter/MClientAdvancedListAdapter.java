package com.rentaza.mclient.activity.adapter;

import android.app.Activity;
import android.graphics.Bitmap;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.quasaren.mclient.activity.ActivityCustomList;
import com.quasaren.mclient.activity.ActivityList;
import com.rentaza.mclient.common.FieldUtil;
import com.rentaza.mclient.common.MClientFunction;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * 高级列表的适配器：一条记录一行(没有列名行)，getItem(p) 就是第p条记录。
 * 记录的字段按数据样式里的 row 分行排列(同一 row 的字段在同一行，width 为所占比例)，
 * 没有 row 的字段各占一行。第一行用标题颜色，其余用正文颜色。
 * columnLabel 为 true 时每个字段显示为 "列名:值"。
 * 图片字段(S)在宿主(ActivityList/ActivityCustomList)已下载好预览图时显示预览图。
 */
public class MClientAdvancedListAdapter extends MClientRecordListAdapter {

	/** 是否显示列名 */
	private boolean columnLabel;

	public MClientAdvancedListAdapter(Activity activity, List<Map<String, Object>> recordList,
			List<Map<String, Object>> listFields, boolean columnLabel) {
		super(activity, recordList, listFields);
		this.columnLabel = columnLabel;
	}

	@Override
	public int getCount() {
		return recordList == null ? 0 : recordList.size();
	}

	@Override
	public Object getItem(int position) {
		return recordList.get(position);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View recordView = createRecordView(recordList.get(position));
		setRowBackground(recordView, position);
		return recordView;
	}

	/**
	 * 一条记录的内容：纵向排列的若干行
	 */
	protected View createRecordView(Map<String, Object> record) {
		LinearLayout recordView = new LinearLayout(activity);
		recordView.setOrientation(LinearLayout.VERTICAL);
		int padding = MClientFunction.dip2px(activity, 5);
		recordView.setPadding(padding, padding, padding, padding);

		Map<String, Map> dataList = getDataList(record);
		Bitmap preview = getPreview((String) record.get("key"));

		// 按 row 分组，保持字段出现的顺序
		Map<String, LinearLayout> lines = new LinkedHashMap<String, LinearLayout>();
		LinearLayout headLine = null;
		for (int i = 0; i < listFields.size(); i++) {
			Map<String, Object> listField = listFields.get(i);
			int row = FieldUtil.getListFieldRow(dataList, listField);
			String lineKey = row >= 0 ? "row" + row : "field" + i;
			LinearLayout line = lines.get(lineKey);
			if (line == null) {
				line = new LinearLayout(activity);
				line.setOrientation(LinearLayout.HORIZONTAL);
				line.setGravity(Gravity.CENTER_VERTICAL);
				lines.put(lineKey, line);
				recordView.addView(line, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT,
						LinearLayout.LayoutParams.WRAP_CONTENT));
				if (headLine == null) {
					headLine = line;
				}
			}
			boolean isHead = line == headLine;

			String fieldType = FieldUtil.getFieldType(listField);
			if (preview != null && fieldType != null && fieldType.startsWith("S")) {
				// 图片字段显示预览图：预览图已按数据样式的 width/height 缩放，所以按原大小显示
				ImageView imageView = new ImageView(activity);
				imageView.setImageBitmap(preview);
				line.addView(imageView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
						LinearLayout.LayoutParams.WRAP_CONTENT));
				continue;
			}
			// 同一行的字段按 width 分配宽度，没有 width 时平分
			int width = FieldUtil.getListFieldWidth(dataList, listField);
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0,
					LinearLayout.LayoutParams.WRAP_CONTENT, width > 0 ? width : 1);
			View fieldView = createFieldView(dataList, listField,
					isHead ? "advanced_list_head_txt" : "advanced_list_body_txt", columnLabel);
			line.addView(fieldView, params);
		}
		return recordView;
	}

	/**
	 * 记录的预览图，只有 ActivityList 和 ActivityCustomList 会下载预览图(以记录key保存)
	 */
	private Bitmap getPreview(String key) {
		Map<String, Bitmap> previewBms = null;
		if (activity instanceof ActivityList) {
			previewBms = ((ActivityList) activity).getPreviewBms();
		} else if (activity instanceof ActivityCustomList) {
			previewBms = ((ActivityCustomList) activity).getPreviewBms();
		}
		if (previewBms == null || key == null) {
			return null;
		}
		return previewBms.get(key);
	}
}
