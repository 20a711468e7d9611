/*
 * Opens ActivityViewForm once the DAO returns a form layout for the requested data object. The
 * constructor captures everything the view needs except the layout: the data object and layout
 * names, a position within displayDatas, initial values and a key. onSuccess forwards these,
 * together with the returned layout, as intent extras. onError closes the progress dialog and then
 * either opens managed dialog 105 for return code 4 or shows an alert; for code 3, closing the
 * alert ends the activity with the logout result.
 */
package com.quasaren.mclient.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;

import com.rentaza.mclient.common.MClientProgressDialog;
import com.rentaza.mclient.dao.DAOAsyncListener;
import com.rentaza.mclient.dao.DAOReturnObject;

import java.util.ArrayList;
import java.util.HashMap;

class ViewFormOpenListener extends DAOAsyncListener {
	
	private final String dataObjectName;
	private final String layoutName;
	/**
	 * Index of the viewed entry within displayDatas; it is passed on as given, with no bounds
	 * check here.
	 */
	private final int position;
	private final ArrayList displayDatas;
	private final ArrayList initialValues;
	private final String key;
	

	private final Activity thisActivity;

	ViewFormOpenListener(Activity thisActivity, String dataObjectName,
			String layoutName, int position, ArrayList displayDatas,
			ArrayList initialValues, String key) {
		this.thisActivity = thisActivity;

		this.dataObjectName = dataObjectName;
		this.layoutName = layoutName;
		this.position = position;
		this.displayDatas = displayDatas;
		this.initialValues = initialValues;
		this.key = key;
	}

	public void onSuccess(DAOReturnObject returnObject) {
		MClientProgressDialog.dismiss();

		Intent intent = new Intent(thisActivity, ActivityViewForm.class);
		intent.putExtra("dataObjectName", dataObjectName);
		intent.putExtra("layoutName", layoutName);
		HashMap formLayout = (HashMap) returnObject.getReturnObject();
		intent.putExtra("formLayout", formLayout);
		intent.putExtra("position", position);
		// displayDatas is forwarded as given, while a null initialValues is replaced with an empty
		// list below.
		intent.putExtra("displayDatas", displayDatas);

		if (initialValues == null) {
			intent.putExtra("initialValues", new ArrayList());
		} else {
			intent.putExtra("initialValues", initialValues);
		}
		intent.putExtra("keyValue", key);

		// Started for a result with request code 0, so the launching activity's onActivityResult
		// receives the form's outcome.
		thisActivity.startActivityForResult(intent, 0);

	}

	public void onError(DAOReturnObject returnObject) {
		MClientProgressDialog.dismiss();
		final int returnCode = returnObject.getReturnCode();
		if (returnCode == 4) {
			thisActivity.showDialog(105);
		} else {
			new AlertDialog.Builder(thisActivity)
					.setTitle("错误信息")
					.setMessage(returnObject.getReturnMessage())
					.setNeutralButton("关闭",
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
									if (returnCode == 3) {
										thisActivity
												.setResult(ActivityNavigationInterface.ACTIVITY_RESULT_CODE_LOGOUT);
										thisActivity.finish();
									}
								}
							}).show();
		}
	}

	public void setProgressMessage(String progressMessage) {
		MClientProgressDialog.setMessage(progressMessage);
	}
}
