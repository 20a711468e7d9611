/*
 * Uses the shared menu item binding unchanged and only chooses the grid_menu layout, so every cell
 * of ActivityGridMenu's grid shows an icon, a title and a badge.
 */
package com.rentaza.mclient.activity.adapter;

import com.quasaren.mclient.activity.ActivityGridMenu;
import com.quasaren.mclient.activity.R;

import java.util.List;
import java.util.Map;

/**
 * 九宫格菜单的适配器：每项按 grid_menu 布局显示图标、标题和角标(见 MClientMenuItemAdapter)。
 */
public class MClientGridMenuAdapter extends MClientMenuItemAdapter {

	public MClientGridMenuAdapter(ActivityGridMenu activity, List<Map<String, Object>> menuList) {
		super(activity, menuList, R.layout.grid_menu);
	}
}
