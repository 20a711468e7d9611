/*
 * Opens ActivityCustomForm when an asynchronous DAO call for form information succeeds. The
 * returned map is passed as "formInfo", together with the initial values and key given at
 * construction. The form is started for a result with request code 0, so the calling activity
 * receives the outcome in onActivityResult. On error the progress dialog is closed. Return code 4
 * then shows managed dialog 105; any other code shows the server message in an alert whose close
 * button ends the activity with the logout result for code 3.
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

class CustomFormListener extends DAOAsyncListener {
	
	private final Activity thisActivity;
	private final ArrayList initialValues;
	private final String key;
	
	CustomFormListener(Activity thisActivity, ArrayList initialValues, String key) {
		this.thisActivity = thisActivity;
		this.initialValues = initialValues;
		this.key = key;
	}

	@SuppressWarnings("unchecked")
	@Override
	public void onSuccess(DAOReturnObject daoReturnObject) {
	
		
		
		MClientProgressDialog.dismiss();
		
		Intent i = new Intent(this.thisActivity, ActivityCustomForm.class);
		
		
		
		
		// The cast expects a HashMap or null; because HashMap is Serializable, putExtra can store
		// it.
		HashMap formInfo = (HashMap) daoReturnObject.getReturnObject();

		i.putExtra("formInfo", formInfo);
		
		// A null list is replaced by an empty ArrayList, so the form always receives an
		// "initialValues" extra.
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
