package com.rentaza.mclient.activity.adapter;

import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.quasaren.mclient.activity.ActivityRarAttachList;
import com.rentaza.mclient.common.MClientFunction;
import com.rentaza.mclient.common.SkinUtil;

import java.util.List;
import java.util.Map;

/**
 * 压缩文件内容列表的适配器。每项是 {fname: 文件名, lcn: 文件在压缩包中的位置}，
 * 显示按扩展名选取的文件图标和文件名。
 */
public class MClientRarAttachListAdapter extends BaseAdapter {

	private ActivityRarAttachList activity;

	/** 压缩包中的文件，服务器没有返回时为 null */
	private List<Map<String, Object>> fileList;

	public MClientRarAttachListAdapter(ActivityRarAttachList activity, List<Map<String, Object>> fileList) {
		this.activity = activity;
		this.fileList = fileList;
	}

	@Override
	public int getCount() {
		return fileList == null ? 0 : fileList.size();
	}

	@Override
	public Object getItem(int position) {
		return fileList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		String fileName = (String) fileList.get(position).get("fname");

		LinearLayout rowView = new LinearLayout(activity);
		rowView.setOrientation(LinearLayout.HORIZONTAL);
		rowView.setGravity(Gravity.CENTER_VERTICAL);
		int padding = MClientFunction.dip2px(activity, 5);
		rowView.setPadding(padding, padding, padding, padding);

		ImageView image = new ImageView(activity);
		MClientFunction.setImageViewDrawable(image, MClientMultiAttachViewAdapter.getExtension(fileName));
		int size = MClientFunction.dip2px(activity, 40);
		rowView.addView(image, new LinearLayout.LayoutParams(size, size));

		TextView text = new TextView(activity);
		text.setText(fileName == null ? "" : fileName);
		text.setTextColor(SkinUtil.getColor(activity, "list_item_txt"));
		text.setPadding(padding, 0, 0, 0);
		rowView.addView(text, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT));
		return rowView;
	}
}
