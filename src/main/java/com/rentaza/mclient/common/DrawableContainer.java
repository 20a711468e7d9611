/*
 * On the first getInstance, builds a name-to-id table from every public field of R.drawable, then
 * resolves icon file names against it. getInstance is synchronized, so concurrent first calls
 * cannot build two tables. getUrlIcon stands apart: it picks a platform menu icon by a button's
 * action type.
 */
package com.rentaza.mclient.common;

import android.util.Log;

import com.quasaren.mclient.activity.R;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;

/**
 * 图标文件名到图片资源的对照，如 "menu_12.png" 对应 R.drawable.menu_12.
 */
public class DrawableContainer {
	private static DrawableContainer instance = null;
	private Map<String, Integer> drawables = new HashMap<String, Integer>();

	private DrawableContainer() {
		for (Field field : R.drawable.class.getFields()) {
			try {
				drawables.put(field.getName(), field.getInt(null));
			} catch (IllegalAccessException e) {
				Log.e("DrawableContainer", field.getName(), e);
			}
		}
	}

	public static synchronized DrawableContainer getInstance() {
		if (instance == null) {
			instance = new DrawableContainer();
		}
		return instance;
	}

	/**
	 * 按图标文件名取图片资源，找不到时（包括"menu.png"）用默认图标 menu_0
	 */
	public Integer getDrawable(String iconFileName) {
		Integer id = null;
		if (iconFileName != null) {
			// Example: "img/Menu_12.PNG" becomes "Menu_12.PNG", then "Menu_12", then "menu_12". A
			// name such as ".png" keeps its dot, because the dot must come after position 0 to be
			// stripped.
			String name = iconFileName.substring(iconFileName.lastIndexOf('/') + 1);
			if (name.lastIndexOf('.') > 0) {
				name = name.substring(0, name.lastIndexOf('.'));
			}
			id = drawables.get(name.toLowerCase());
		}
		// This never returns null: a null name or no match gives menu_0.
		return id == null ? Integer.valueOf(R.drawable.menu_0) : id;
	}

	/**
	 * 按按钮动作类型取菜单图标
	 */
	public static int getUrlIcon(Map url) {
		String actionType = url == null ? null : (String) url.get("actionType");
		// equalsIgnoreCase with a null argument is false, so a null map or a missing actionType
		// falls through to ic_menu_view.
		if ("forward_edit".equalsIgnoreCase(actionType)) {
			return android.R.drawable.ic_menu_edit;
		} else if ("delete".equalsIgnoreCase(actionType)) {
			return android.R.drawable.ic_menu_delete;
		} else if ("save".equalsIgnoreCase(actionType)) {
			return android.R.drawable.ic_menu_save;
		}
		return android.R.drawable.ic_menu_view;
	}
}
