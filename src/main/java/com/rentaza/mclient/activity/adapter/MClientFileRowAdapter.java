package com.rentaza.mclient.activity.adapter;

import android.app.Activity;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.rentaza.mclient.common.MClientFunction;
import com.rentaza.mclient.common.SkinUtil;

/**
 * 附件列表和压缩文件内容列表共同的适配器：每行显示按扩展名选取的文件图标和文件名。
 * 每项的文件名由子类给出。
 */
abstract class MClientFileRowAdapter extends BaseAdapter {

	private Activity activity;

	MClientFileRowAdapter(Activity activity) {
		this.activity = activity;
	}

	/**
	 * 第position项的文件名
	 */
	protected abstract String getFileName(int position);

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		String fileName = getFileName(position);

		LinearLayout rowView = new LinearLayout(activity);
		rowView.setOrientation(LinearLayout.HORIZONTAL);
		rowView.setGravity(Gravity.CENTER_VERTICAL);
		int padding = MClientFunction.dip2px(activity, 5);
		rowView.setPadding(padding, padding, padding, padding);

		ImageView image = new ImageView(activity);
		MClientFunction.setImageViewDrawable(image, getExtension(fileName));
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

	/**
	 * 文件扩展名(小写，不含点)，没有扩展名时为空串
	 */
	static String getExtension(String fileName) {
		if (fileName == null || fileName.lastIndexOf(".") < 0) {
			return "";
		}
		return fileName.substring(fileName.lastIndexOf(".") + 1).toLowerCase();
	}
}
