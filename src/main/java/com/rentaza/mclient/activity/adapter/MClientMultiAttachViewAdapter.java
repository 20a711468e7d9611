package com.rentaza.mclient.activity.adapter;

import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.quasaren.mclient.activity.ActivityMultiAttachView;
import com.rentaza.mclient.common.MClientFunction;
import com.rentaza.mclient.common.SkinUtil;

import java.util.List;

/**
 * 附件列表的适配器。每项是 String[]{文件名, 文件位置}，显示按扩展名选取的文件图标和文件名。
 */
public class MClientMultiAttachViewAdapter extends BaseAdapter {

	private ActivityMultiAttachView activity;

	private List<String[]> fileNameList;

	public MClientMultiAttachViewAdapter(ActivityMultiAttachView activity, List<String[]> fileNameList) {
		this.activity = activity;
		this.fileNameList = fileNameList;
	}

	@Override
	public int getCount() {
		return fileNameList.size();
	}

	@Override
	public Object getItem(int position) {
		return fileNameList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		String fileName = fileNameList.get(position)[0];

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
		text.setText(fileName);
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
