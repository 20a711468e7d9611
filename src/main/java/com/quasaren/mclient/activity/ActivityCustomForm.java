/*
 * Edit form whose layout and record arrive together in one map, either passed in by the opener or
 * fetched with getCustomFormAsync. readExtras points formLayout at that map, so the inherited code
 * builds the fields and buttons from it, and refreshActivity shows it through the shared
 * showFormData.
 */
package com.quasaren.mclient.activity;

import android.os.Bundle;

import com.rentaza.mclient.common.MClientProgressDialog;
import com.rentaza.mclient.dao.DAOReturnObject;
import com.rentaza.mclient.dao.MServerDAO;

import java.util.List;
import java.util.Map;

/**
 * 自定义表单
 * The edit form fed by getCustomForm: formInfo holds both the form config (lbl, stn, btn) and
 * the record (key, data), so only where the config and data come from differs.
 */
public class ActivityCustomForm extends ActivityEditForm {
	//自定义表单ID，CustomFormListener 不传
	private String id;
	//表单配置和数据
	private Map<String, Object> formInfo;
	//第一次显示传入的数据，之后刷新时重新读取
	private boolean loaded = false;

	/**
	 * 读取传入的参数 (CustomFormOpenListener / CustomFormListener)
	 */
	@Override
	protected void readExtras(Bundle extras) {
		id = extras.getString("id");
		formInfo = (Map<String, Object>) extras.get("formInfo");
		initialValues = (List) extras.get("initialValues");
		keyValue = extras.getString("keyValue");
		// This must be set here, because onCreate reads the title from formLayout and builds the
		// field views from it before any data is shown.
		formLayout = formInfo;
		// The object the buttons and formulas name, when the form gives one.
		dataObjectName = (String) formInfo.get("dto");
	}

	/**
	 * 第一次显示传入的 formInfo；有ID时刷新重新调用 getCustomForm
	 */
	@Override
	public void refreshActivity() {
		// The first refresh shows the passed map without a server call; with no id, every later
		// refresh does the same.
		if (!loaded || id == null) {
			loaded = true;
			showFormData(formInfo);
			return;
		}
		MClientProgressDialog.show(this, "数据初始化", false, null);
		MServerDAO.getInstance().getCustomFormAsync(keyValue, id, initialValues, null, null, new FormListener() {
			@Override
			public void onSuccess(DAOReturnObject returnObject) {
				MClientProgressDialog.dismiss();
				// The fetched map becomes formData, while formLayout still refers to the map read
				// in readExtras, so the field views are not rebuilt.
				formInfo = (Map<String, Object>) returnObject.getReturnObject();
				showFormData(formInfo);
			}
		});
	}
}
