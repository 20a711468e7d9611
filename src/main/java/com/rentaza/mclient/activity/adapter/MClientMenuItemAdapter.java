/*
 * Binds each menu item map to a layout inflated from the id the subclass gives; that layout must
 * contain MenuImage, MenuTitle, MenuBadge and BadgeText. The list is kept by reference, so a
 * listSize put into a map later appears the next time getView runs for it. Each item's position
 * also serves as its id.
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
import com.rentaza.mclient.common.SkinUtil;

import java.util.List;
import java.util.Map;

/**
 * 列表菜单和九宫格菜单共同的适配器。每项的键：icon(图标资源Integer)、itemTitle(标题)、
 * listSize(记录数，异步取得后才有，不为空时显示在角标里)。每项的布局由子类给出。
 */
abstract class MClientMenuItemAdapter extends BaseAdapter {

	private Activity activity;

	private List<Map<String, Object>> menuList;

	private LayoutInflater inflater;

	private int layoutId;

	MClientMenuItemAdapter(Activity activity, List<Map<String, Object>> menuList, int layoutId) {
		this.activity = activity;
		this.menuList = menuList;
		this.inflater = LayoutInflater.from(activity);
		this.layoutId = layoutId;
	}

	@Override
	public int getCount() {
		return menuList.size();
	}

	@Override
	public Object getItem(int position) {
		return menuList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = convertView;
		if (view == null) {
			// attachToRoot is false: the parent only supplies layout params, and the list view
			// adds the row itself.
			view = inflater.inflate(layoutId, parent, false);
		}
		Map<String, Object> item = menuList.get(position);

		ImageView menuImage = (ImageView) view.findViewById(R.id.MenuImage);
		// The icon key must hold an Integer resource id; it is cast and then unboxed for
		// setImageResource.
		menuImage.setImageResource((Integer) item.get("icon"));

		TextView menuTitle = (TextView) view.findViewById(R.id.MenuTitle);
		menuTitle.setText((String) item.get("itemTitle"));
		menuTitle.setTextColor(SkinUtil.getColor(activity, "menu_title_txt"));

		// 角标：有记录数时显示
		String listSize = (String) item.get("listSize");
		View menuBadge = view.findViewById(R.id.MenuBadge);
		if (listSize != null && !listSize.equals("")) {
			((TextView) view.findViewById(R.id.BadgeText)).setText(listSize);
			menuBadge.setVisibility(View.VISIBLE);
		} else {
			// Hiding the badge explicitly matters because a recycled view may still show an
			// earlier item's badge.
			menuBadge.setVisibility(View.GONE);
		}
		return view;
	}
}
