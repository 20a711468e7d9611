/*
 * Maps a base resource name to its skin variant. A static flag set by ChangeSkin picks the suffix,
 * and the field is found by reflection on the generated R classes. Resolved ids are cached by
 * class and full field name, so each lookup uses reflection once.
 */
package com.rentaza.mclient.common;

import android.app.Activity;
import android.content.Context;

import com.quasaren.mclient.activity.R;
import com.rentaza.mclient.dao.MServerSettingInfoDAO;

import java.util.HashMap;
import java.util.Map;

/**
 * 皮肤切换：皮肤设置"0"为默认皮肤，"1"为深色皮肤。
 * 资源按 名称_default / 名称_dark 成对提供.
 */
public class SkinUtil {
	private static boolean dark = false;
	// 已查到的资源id，按字段名
	private static final Map<String, Integer> ids = new HashMap<String, Integer>();

	/**
	 * 按设置的皮肤设置Activity的主题
	 */
	public static void ChangeSkin(Activity activity) {
		// The flag is global: ChangeSkin on one activity switches the lookups of every later
		// caller, in any activity.
		dark = "1".equals(MServerSettingInfoDAO.getInstance().getSkinStyle());
		activity.setTheme(dark ? R.style.MClientTheme_dark : R.style.MClientTheme);
	}

	/**
	 * 当前皮肤下的颜色值，如 getColor(c, "title_txt") 取 title_txt_dark 或 title_txt_default
	 */
	public static int getColor(Context context, String name) {
		return context.getResources().getColor(getResourceId(R.color.class, name));
	}

	/**
	 * 当前皮肤下的图片资源id，如 getDrawableId("title_bg") 取 title_bg_dark 或 title_bg_default
	 */
	public static int getDrawableId(String name) {
		return getResourceId(R.drawable.class, name);
	}

	private static int getResourceId(Class<?> cls, String name) {
		String fieldName;
		if (dark) {
			fieldName = name + "_dark";
		} else if ("list_page_btn_bg".equals(name)) {
			fieldName = name + "_dedault";
		} else {
			fieldName = name + "_default";
		}
		// Example key: "color.title_txt_dark". The suffix is part of the key, so both skins' ids
		// are cached side by side.
		String key = cls.getSimpleName() + "." + fieldName;
		Integer id = ids.get(key);
		if (id != null) {
			return id;
		}
		try {
			// getInt(null) reads the static field of the generated R class.
			id = cls.getField(fieldName).getInt(null);
			ids.put(key, id);
			return id;
		} catch (Exception e) {
			throw new MClientException("没有找到皮肤资源:" + fieldName, e);
		}
	}
}
