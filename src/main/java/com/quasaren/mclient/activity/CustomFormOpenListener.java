/*
 * Opens ActivityCustomForm once an asynchronous DAO request returns a form description, or reports
 * the failure. The constructor captures the launching activity and the id, initial values and key,
 * which onSuccess forwards as intent extras next to the returned map. Both callbacks first close
 * the shared MClientProgressDialog, and setProgressMessage updates that same dialog while the
 * request runs.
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

class CustomFormOpenListener extends DAOAsyncListener {
	private final Activity thisActivity;
	private final String id;
	private final ArrayList initialValues;
	private final String key;

	CustomFormOpenListener(Activity thisActivity, String id,
			ArrayList initialValues, String key) {
		this.thisActivity = thisActivity;
		this.id = id;
		this.initialValues = initialValues;
		this.key = key;
	}

	public void onSuccess(DAOReturnObject returnObject) {
		MClientProgressDialog.dismiss();

		Intent intent = new Intent(thisActivity, ActivityCustomForm.class);

		// The return object is cast to HashMap and stored under formInfo as a Serializable extra.
		HashMap formInfo = (HashMap) returnObject.getReturnObject();
		intent.putExtra("formInfo", formInfo);
		intent.putExtra("id", id);
		// A null list becomes an empty ArrayList, so the form always receives a non-null
		// initialValues extra.
		if (initialValues == null) {
			intent.putExtra("initialValues", new ArrayList());
		} else {
			intent.putExtra("initialValues", initialValues);
		}
		intent.putExtra("keyValue", key);

		thisActivity.startActivityForResult(intent, 0);
	}

	public void onError(DAOReturnObject returnObject) {
		MClientProgressDialog.dismiss();

		final int returnCode = returnObject.getReturnCode();
		// Return code 4 shows the activity's managed dialog 105 and no alert; every other code
		// shows the returned message in an alert.
		if (returnCode == 4) {
			thisActivity.showDialog(105);
		} else {
			new AlertDialog.Builder(thisActivity)
					.setTitle(R.string.alert_info)
					.setMessage(returnObject.getReturnMessage())
					.setNeutralButton("关闭",
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
									// Only return code 3 makes the neutral button end the activity
									// with the logout result code; for other codes the button just
									// closes the alert.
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
