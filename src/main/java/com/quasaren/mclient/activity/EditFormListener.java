/*
 * Turns a successful asynchronous DAO result into a launch of ActivityEditForm. The returned map
 * becomes the "formLayout" extra, and the data object name, layout name, initial values and key
 * given at construction are passed along with it. The form is started for a result with request
 * code 0. On error the progress dialog is closed. Return code 4 shows managed dialog 105; any
 * other code shows the server message in an alert whose close button finishes the activity with
 * the logout result only for code 3.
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

/**
 *  显示编辑界面
 *
 */
class EditFormListener extends DAOAsyncListener {
	
	private final Activity thisActivity;
	private final String dataObjectName;
	private final String layoutName;
	private final ArrayList initialValues;
	private final String key;
	
	/**
	 * All five values are stored unchanged and are read only when onSuccess builds the intent.
	 */
	EditFormListener(Activity thisActivity, String dataObjectName, String layoutName, ArrayList initialValues, String key) {
		this.thisActivity = thisActivity;
		this.dataObjectName = dataObjectName;
		this.layoutName = layoutName;
		this.initialValues = initialValues;
		this.key = key;
	}

	@SuppressWarnings("unchecked")
	@Override
	public void onSuccess(DAOReturnObject daoReturnObject) {
	
		
		
		MClientProgressDialog.dismiss();
		
		Intent i = new Intent(this.thisActivity, ActivityEditForm.class);
		i.putExtra("dataObjectName", this.dataObjectName);
		i.putExtra("layoutName", this.layoutName);
		
		
		
		// The cast expects a HashMap or null; because HashMap is Serializable, putExtra can store
		// it.
		HashMap editLayout = (HashMap) daoReturnObject.getReturnObject();

		i.putExtra("formLayout", editLayout);
		
		// A null list becomes an empty ArrayList, so "initialValues" is always present on the
		// intent.
		if (this.initialValues == null) {
			i.putExtra("initialValues", new ArrayList());
		} else {
			i.putExtra("initialValues", initialValues);
		}
		i.putExtra("keyValue", key);
		
		
		
		
		
		this.thisActivity.startActivityForResult(i, 0);
		
		
	}
	
	
	@SuppressWarnings("unchecked")
	@Override
	public void onError(DAOReturnObject daoReturnObject) {

		MClientProgressDialog.dismiss();
		
		final int returnCode = daoReturnObject.getReturnCode();
		if (returnCode == 4) {
		
			this.thisActivity.showDialog(105);
			
		} else {
			
			new AlertDialog.Builder(thisActivity)
				.setTitle("错误信息")
				.setMessage(daoReturnObject.getReturnMessage())
				.setNeutralButton("关闭",
					new DialogInterface.OnClickListener() {

						public void onClick(DialogInterface dialog, int which) {

							if ( returnCode == 3) {
								thisActivity.setResult(ActivityNavigationInterface.ACTIVITY_RESULT_CODE_LOGOUT);
								thisActivity.finish();
							}
							
						}
					})

				.show();
			
		}

	}

	@Override
	public void setProgressMessage(String msg) {
		MClientProgressDialog.setMessage(msg);
		
	}

}
