/*
 * Decides how to open a report once the DAO returns its query layout. A non-empty layout means
 * criteria are needed first, so ActivityQueryForm gets the layout, the report definition id and
 * the filter. A null or empty result opens ActivityReport directly, with only the id. Every error
 * produces an alert, with no separate handling for return code 4, and return code 3 ends the
 * activity with the logout result when the alert is closed.
 */
package com.quasaren.mclient.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.util.Log;

import com.rentaza.mclient.common.MClientProgressDialog;
import com.rentaza.mclient.dao.DAOAsyncListener;
import com.rentaza.mclient.dao.DAOReturnObject;

import java.util.ArrayList;
import java.util.HashMap;

class ReportOpenListener extends DAOAsyncListener {

	private final Activity thisActivity;

	private final String reportDefId;

	private final ArrayList queryFilter;

	ReportOpenListener(Activity thisActivity, String reportDefId,
			ArrayList queryFilter) {
		this.thisActivity = thisActivity;
		this.reportDefId = reportDefId;
		this.queryFilter = queryFilter;
	}

	public void onSuccess(DAOReturnObject returnObject) {

		Log.i("test", "UrlAction_onSuccess-------------->7");

		MClientProgressDialog.dismiss();

		HashMap reportQueryLayout = (HashMap) returnObject.getReturnObject();
		// A null map and an empty map both mean no query form is needed; a returned map of size 0,
		// for example, goes straight to ActivityReport.
		if (reportQueryLayout != null && reportQueryLayout.size() != 0) {
			Intent intent = new Intent(thisActivity, ActivityQueryForm.class);
			intent.putExtra("listLayout", reportQueryLayout);
			intent.putExtra("reportDefId", reportDefId);
			// A null filter is replaced with an empty list, so the query form never receives a
			// null queryFilter.
			if (queryFilter == null) {
				intent.putExtra("queryFilter", new ArrayList());
			} else {
				intent.putExtra("queryFilter", queryFilter);
			}
			thisActivity.startActivity(intent);
		} else {
			Intent intent = new Intent(thisActivity, ActivityReport.class);
			intent.putExtra("reportDefId", reportDefId);
			// The report is started for a result with request code 0, while the query form path
			// does not wait for one.
			thisActivity.startActivityForResult(intent, 0);
		}
	}

	public void onError(DAOReturnObject returnObject) {
		Log.i("test", "UrlAction_onError-------------->7");
		MClientProgressDialog.dismiss();

		final int returnCode = returnObject.getReturnCode();
		// Unlike most of the other open listeners, return code 4 gets the same alert as any other
		// code here.
		new AlertDialog.Builder(thisActivity)
				.setTitle(R.string.alert_info)
				.setMessage(returnObject.getReturnMessage())
				.setNeutralButton("关闭", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						if (returnCode == 3) {
							thisActivity
									.setResult(ActivityNavigationInterface.ACTIVITY_RESULT_CODE_LOGOUT);
							thisActivity.finish();
						}
					}
				}).show();
	}

	public void setProgressMessage(String progressMessage) {
		MClientProgressDialog.setMessage(progressMessage);
	}

}
