/*
 * Fills the shortcut grid from maps holding an icon file name and a label. With hasMore the grid
 * always has four cells. The first three come from the list and the fourth is a fixed "more" cell
 * whose getItem is null, so a click handler can tell it apart. Views are recycled, and every
 * branch of getView sets both the image and the text again.
 */
package com.rentaza.mclient.activity.adapter;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.quasaren.mclient.activity.R;
import com.rentaza.mclient.common.DrawableContainer;
import com.rentaza.mclient.common.SkinUtil;

import java.util.List;
import java.util.Map;

/**
 * 快捷栏的适配器。每项显示图标(icon)和名称(label)。
 * hasMore 时只显示前三项，第四格为“更多”(getItem 返回 null)，点击它的处理在 ActivityBase.getShortcutBarListener。
 */
public class MClientShortcutBarAdapter extends BaseAdapter {

	/** 快捷栏最多显示的格数 */
	private static final int MAX_CELLS = 4;

	private Activity activity;

	private List<Map<String, Object>> shortcutField;

	private boolean hasMore;

	private LayoutInflater inflater;

	public MClientShortcutBarAdapter(Activity activity, List<Map<String, Object>> shortcutField, boolean hasMore) {
		this.activity = activity;
		this.shortcutField = shortcutField;
		this.hasMore = hasMore;
		this.inflater = LayoutInflater.from(activity);
	}

	@Override
	public int getCount() {
		// With hasMore the list must hold at least three items, because positions 0 to 2 read from
		// it.
		return hasMore ? MAX_CELLS : shortcutField.size();
	}

	@Override
	public Object getItem(int position) {
		if (isMoreCell(position)) {
			return null;
		}
		return shortcutField.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	private boolean isMoreCell(int position) {
		// Example: with hasMore, position 3 is the more cell; without it, no position is.
		return hasMore && position == MAX_CELLS - 1;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = convertView;
		if (view == null) {
			view = inflater.inflate(R.layout.shortcut_item, parent, false);
		}
		ImageView image = (ImageView) view.findViewById(R.id.shorcut_image);
		TextView text = (TextView) view.findViewById(R.id.shortcut_text);
		text.setTextColor(SkinUtil.getColor(activity, "shortcut_txt"));
		if (isMoreCell(position)) {
			image.setImageResource(R.drawable.menu_gear_default);
			text.setText("更多");
		} else {
			Map<String, Object> item = shortcutField.get(position);
			// The icon value is a file name that DrawableContainer turns into a resource id,
			// dropping any path and extension.
			Integer icon = DrawableContainer.getInstance().getDrawable((String) item.get("icon"));
			if (icon == null) {
				icon = DrawableContainer.getInstance().getDrawable("menu.png");
			}
			image.setImageResource(icon);
			text.setText((String) item.get("label"));
		}
		return view;
	}
}
