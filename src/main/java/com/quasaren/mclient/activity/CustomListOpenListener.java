/*
 * Routes the user to a custom list, or to a query form before it, once the DAO returns the list
 * description. onSuccess reads an optional qft flag from the returned map to pick
 * ActivityQueryForm or ActivityCustomList. Both targets receive the layout name, the description,
 * a starting page of 1 and the query filter. onError and setProgressMessage drive the shared
 * progress dialog and the failure alert.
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

class CustomListOpenListener extends DAOAsyncListener {

	private final String layoutName;
	private final ArrayList queryFilter;
	private final Activity thisActivity;

	CustomListOpenListener(String layoutName, ArrayList queryFilter,
			Activity thisActivity) {
		this.layoutName = layoutName;
		this.queryFilter = queryFilter;
		this.thisActivity = thisActivity;
	}

	public void onSuccess(DAOReturnObject returnObject) {
		MClientProgressDialog.dismiss();

		HashMap listInfo = (HashMap) returnObject.getReturnObject();

		// With no qft key, queryFirst stays false and the list opens directly; when the key is
		// present, its value is unboxed as a Boolean.
		boolean queryFirst = false;
		if (listInfo.containsKey("qft")) {
			queryFirst = (Boolean) listInfo.get("qft");
		}

		Intent intent = new Intent();
		intent.putExtra("layoutName", layoutName);
		intent.putExtra("listInfo", listInfo);
		intent.putExtra("page", 1);
		// A null filter is replaced with an empty list, so the target never gets a null
		// queryFilter.
		intent.putExtra("queryFilter",
				queryFilter != null ? queryFilter : new ArrayList());
		// The query form is started with startActivity, so no result comes back from it; the list
		// path uses startActivityForResult with request code 0.
		if (queryFirst) {
			intent.setClass(thisActivity, ActivityQueryForm.class);
			thisActivity.startActivity(intent);
		} else {
			intent.setClass(thisActivity, ActivityCustomList.class);
			thisActivity.startActivityForResult(intent, 0);
		}
	}

	public void onError(DAOReturnObject returnObject) {
		MClientProgressDialog.dismiss();
		final int returnCode = returnObject.getReturnCode();
		// Code 4 goes to managed dialog 105; other codes show an alert whose neutral button ends
		// the activity with the logout result only for code 3.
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
									if (returnCode == 3) {
										thisActivity
												.setResult(ActivityNavigationInterface.ACTIVITY_RESULT_CODE_LOGOUT);
										thisActivity.finish();
									}
								}
							}).show();
		}

	}

	public void setProgressMessage(String msg) {
		MClientProgressDialog.setMessage(msg);
	}

}
