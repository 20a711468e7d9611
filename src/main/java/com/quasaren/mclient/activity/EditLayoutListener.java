package com.quasaren.mclient.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.util.Log;

import com.rentaza.mclient.common.MClientProgressDialog;
import com.rentaza.mclient.dao.DAOAsyncListener;
import com.rentaza.mclient.dao.DAOReturnObject;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Handles the reply to a form-layout request and opens ActivityEditForm for the record named by
 * key.
 */
class EditLayoutListener extends DAOAsyncListener {

	private final Activity thisActivity;
	private final String dataObjectName;
	private final String layoutName;
	private final ArrayList initialValues;
	private final String key;

	EditLayoutListener(Activity thisActivity,String dataObjectName,
			String layoutName,ArrayList initialValues, String key) {
		this.thisActivity = thisActivity;
		this.dataObjectName = dataObjectName;
		this.layoutName = layoutName;
		this.initialValues = initialValues;
		this.key = key;
	}

	public void onSuccess(DAOReturnObject returnObject) {
		Log.i("test", "UrlAction_onScucess-------------->3");

		MClientProgressDialog
				.dismiss();

		// 跳转编辑页面
		Intent intent = new Intent(thisActivity,
				com.quasaren.mclient.activity.ActivityEditForm.class);
		intent.putExtra("dataObjectName", this.dataObjectName);
		intent.putExtra("layoutName", this.layoutName);
		// The reply body is the form layout and is passed on unchanged.
		HashMap formLayout = (HashMap) returnObject.getReturnObject();
		intent.putExtra("formLayout", formLayout);
		// A null list of initial values is sent as an empty list so the form always finds the
		// extra.
		if (this.initialValues == null) {
			intent.putExtra("initialValues", new ArrayList());
		} else {
			intent.putExtra("initialValues", this.initialValues);
		}
		// The key goes out under "keyValue", not "key".
		intent.putExtra("keyValue", this.key);
		// The form is started for a result, with request code 0.
		thisActivity.startActivityForResult(intent, 0);
	}
	
	public void onError(DAOReturnObject returnObject) {
		Log.i("test", "UrlAction_onError-------------->3");
		MClientProgressDialog
				.dismiss();
		final int returnCode = returnObject.getReturnCode();
		// Code 4 shows dialog 105. Other codes show the server message, and ReturnCodeClickListener handles
		// the close button.
		if (returnCode == 4) {
			thisActivity
					.showDialog(105);
		} else {
			new AlertDialog.Builder(
					thisActivity)
					.setTitle(R.string.alert_info)
					.setMessage(
							returnObject.getReturnMessage())
					.setNeutralButton("关闭",
							new ReturnCodeClickListener(
									returnCode, thisActivity)).show();
			
		}
		
	}
	
	public void setProgressMessage(String msg) {
		MClientProgressDialog
				.setMessage(msg);
	}
}
