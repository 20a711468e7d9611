/*
 * Opens ActivityTree with the tree data returned by a DAO request. onSuccess turns a null result
 * into an empty map, a missing lbl label into an empty string and a missing ns node list into an
 * empty list. It then starts the tree for a result. onError always shows an alert, and return code
 * 3 ends the activity with the logout result when the alert is closed.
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
import java.util.Map;

class TreeOpenListener extends DAOAsyncListener {

	private final Activity thisActivity;

	TreeOpenListener(Activity thisActivity) {
		this.thisActivity = thisActivity;
	}

	public void onSuccess(DAOReturnObject returnObject) {
		MClientProgressDialog.dismiss();
		HashMap<String, Object> returnMap = (HashMap<String, Object>) returnObject
				.getReturnObject();
		// A null result is treated as an empty map, so the lookups below cannot throw; it yields
		// an empty label and no nodes.
		if (returnMap == null) {
			returnMap = new HashMap<String, Object>();
		}
		String label = (String) returnMap.get("lbl");
		ArrayList<Map<String, Object>> children;
		// Without an ns entry, the tree receives an empty node list instead of nothing.
		if (returnMap.containsKey("ns")) {
			children = (ArrayList<Map<String, Object>>) returnMap.get("ns");
		} else {
			children = new ArrayList<Map<String, Object>>();
		}
		Intent intent = new Intent(thisActivity, ActivityTree.class);
		// A missing label becomes an empty string, so the label extra is never null.
		if (label == null) {
			label = "";
		}
		intent.putExtra("label", label);
		intent.putExtra("treeNodes", children);
		thisActivity.startActivityForResult(intent, 0);
	}

	public void onError(DAOReturnObject returnObject) {
		MClientProgressDialog.dismiss();

		final int returnCode = returnObject.getReturnCode();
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
