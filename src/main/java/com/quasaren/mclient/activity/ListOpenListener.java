/*
 * Opens a list of a data object once the DAO returns its list layout, or a query form first when
 * the layout asks for one. The data object name, layout name and optional filter captured at
 * construction are copied into the intent. The intent also carries the returned layout, page 1 and
 * the queryFirst flag, so the receiving screen can tell which path it is on. Failures close the
 * progress dialog and then show either managed dialog 105 or an alert with the returned message.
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

class ListOpenListener extends DAOAsyncListener {

	private final String dataObjectName;
	private final String layoutName;
	private final ArrayList queryFilter;
	private final Activity thisActivity;
	ListOpenListener(String dataObjectName, String layoutName,
			ArrayList queryFilter, Activity thisActivity) {
		this.dataObjectName = dataObjectName;
		this.layoutName = layoutName;
		this.queryFilter = queryFilter;
		this.thisActivity = thisActivity;
	}
	public void onSuccess(DAOReturnObject returnObject) {
		MClientProgressDialog.dismiss();

		HashMap listLayout = (HashMap) returnObject.getReturnObject();
		// Stays false when the layout has no qft entry.
		boolean queryFirst = false;
		if (listLayout.containsKey("qft")) {
			queryFirst = (Boolean) listLayout.get("qft");
		}

		// 转向列表，填入数据
		Intent intent = new Intent();
		intent.putExtra("dataObjectName", dataObjectName);
		intent.putExtra("layoutName", layoutName);
		intent.putExtra("listLayout", listLayout);
		intent
				.putExtra("queryFilter", queryFilter != null ? queryFilter
						: new ArrayList());
		intent.putExtra("page", 1);
		// The flag itself travels with the intent as well, so the query form and ActivityList can
		// both read it.
		intent.putExtra("queryFirst", queryFirst);
		// The query form is started without waiting for a result; ActivityList is started for a
		// result with request code 0.
		if (queryFirst) {
			intent.setClass(thisActivity, ActivityQueryForm.class);
			thisActivity.startActivity(intent);
		} else {
			intent.setClass(thisActivity, ActivityList.class);
			thisActivity.startActivityForResult(intent, 0);
		}

	}

	public void onError(DAOReturnObject returnObject) {
		MClientProgressDialog.dismiss();
		final int returnCode = returnObject.getReturnCode();
		if (returnCode == 4) {
			thisActivity.showDialog(105);
		} else {

			// This alert has a literal title rather than the alert_info resource; return code 3
			// still ends the activity with the logout result when the button is pressed.
			new AlertDialog.Builder(thisActivity)
					.setTitle("错误信息")
					.setMessage(returnObject.getReturnMessage())
					.setNeutralButton("关闭",
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {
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
