/*
 * A list-style menu that reuses MClientMenuItemAdapter's binding with the menu layout and also
 * applies the skin's row background to each item.
 */
package com.rentaza.mclient.activity.adapter;

import android.view.View;
import android.view.ViewGroup;

import com.quasaren.mclient.activity.ActivityMenu;
import com.quasaren.mclient.activity.R;
import com.rentaza.mclient.common.SkinUtil;

import java.util.List;
import java.util.Map;

/**
 * 列表菜单的适配器：每项按 menu 布局显示图标、标题和角标(见 MClientMenuItemAdapter)，
 * 行背景随皮肤。
 */
public class MClientMenuAdapter extends MClientMenuItemAdapter {

	public MClientMenuAdapter(ActivityMenu activity, List<Map<String, Object>> menuList) {
		super(activity, menuList, R.layout.menu);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = super.getView(position, convertView, parent);
		// The background is set on every call, recycled views included, so each row uses the
		// current skin's menu_item_bg.
		view.findViewById(R.id.RelativeLayoutMenu).setBackgroundResource(SkinUtil.getDrawableId("menu_item_bg"));
		return view;
	}
}
