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
 * Handles the reply to a list-layout request for a data object. It opens either the query form or
 * the standard list.
 */
class ListLayoutListener extends DAOAsyncListener {

	private final String dataObjectName;
	private final String layoutName;
	private final ArrayList queryFilter;
	private final Activity thisActivity;

	ListLayoutListener(String dataObjectName,String layoutName,
			ArrayList queryFilter,Activity thisActivity) {
		this.dataObjectName = dataObjectName;
		this.layoutName = layoutName;
		this.queryFilter = queryFilter;
		this.thisActivity = thisActivity;		
	}

	public void onSuccess(DAOReturnObject returnObject) {
		Log.i("test", "UrlAction_onScucess-------------->1");
		MClientProgressDialog
				.dismiss();
		HashMap listLayout = (HashMap) returnObject.getReturnObject();
		boolean queryFirst = false;
		// Without "qft" the list opens directly and queryFirst stays false.
		if (listLayout.containsKey("qft")) {
			queryFirst = (Boolean) listLayout.get("qft");
		}
		Intent intent = new Intent();
		intent.putExtra("dataObjectName", dataObjectName);
		intent.putExtra("layoutName", layoutName);
		intent.putExtra("listLayout", listLayout);
		// A null filter is sent as an empty list so receivers always get the extra.
		intent.putExtra("queryFilter", queryFilter != null ? queryFilter : new ArrayList());
		intent.putExtra("page", 1);
		// The flag travels in the intent as well as choosing the target screen.
		intent.putExtra("queryFirst", queryFirst);
		if(queryFirst){
			intent.setClass(thisActivity,
					com.quasaren.mclient.activity.ActivityQueryForm.class);
			thisActivity.startActivity(intent);
		}else{
			intent
					.setClass(thisActivity,
							com.quasaren.mclient.activity.ActivityList.class);
			// Only the list is started for a result, with request code 0; the query form is
			// started without one.
			thisActivity.startActivityForResult(intent, 0);
		}

	}

	public void onError(DAOReturnObject returnObject) {
		Log.i("test", "UrlAction_onError-------------->1");
		MClientProgressDialog
				.dismiss();
		final int returnCode = returnObject.getReturnCode();
		// Code 4 shows managed dialog 105. Every other code shows the server message in a box
		// whose close button is handled by ReturnCodeClickListener.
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
