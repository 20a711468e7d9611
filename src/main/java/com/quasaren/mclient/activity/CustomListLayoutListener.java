/*
 * Callback for one list-layout request, holding the layout name, the query filter and the activity
 * that sent it. On success it builds a single intent with the layout name, the reply, page 1 and
 * the filter, and routes it by the reply's "qft" flag. On error it dismisses the dialog and shows
 * either dialog 105 or a message box whose close button passes the return code to
 * ReturnCodeClickListener. setProgressMessage forwards text to the shared progress dialog.
 */
package com.quasaren.mclient.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;

import com.rentaza.mclient.common.MClientProgressDialog;
import com.rentaza.mclient.dao.DAOAsyncListener;
import com.rentaza.mclient.dao.DAOReturnObject;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Handles the reply to a list-layout request. It opens the query form first when the reply asks
 * for it, and otherwise opens the custom list.
 */
class CustomListLayoutListener extends DAOAsyncListener {

	private final String layoutName;
	private final ArrayList queryFilter;
	private final Activity thisActivity;

	CustomListLayoutListener(String layoutName,ArrayList queryFilter,Activity thisActivity) {
		this.layoutName = layoutName;
		this.queryFilter = queryFilter;
		this.thisActivity = thisActivity;
	}

	/**
	 * The progress dialog is dismissed first so it never stays on top of the next screen.
	 */
	public void onSuccess(DAOReturnObject returnObject) {
		MClientProgressDialog
				.dismiss();
		HashMap listInfo = (HashMap) returnObject.getReturnObject();
		boolean queryFirst = false;
		// A reply without "qft" keeps queryFirst false and opens the list directly.
		if (listInfo.containsKey("qft")) {
			// The value is cast to Boolean and unboxed directly.
			queryFirst = (Boolean) listInfo.get("qft");
		}
		Intent intent = new Intent();
		intent.putExtra("layoutName", this.layoutName);
		intent.putExtra("listInfo", listInfo);
		// Both target screens start on page 1.
		intent.putExtra("page", 1);
		// A null filter is sent as an empty list so the receiving screen always finds the extra.
		intent.putExtra("queryFilter", queryFilter != null ? queryFilter : new ArrayList());
		if(queryFirst){
			intent.setClass(thisActivity,
					com.quasaren.mclient.activity.ActivityQueryForm.class);
			thisActivity.startActivity(intent);			
		}else{
			intent.setClass(thisActivity,
					com.quasaren.mclient.activity.ActivityCustomList.class);
			// Only the list is started for a result; the query form is started without one.
			thisActivity.startActivityForResult(intent, 0);
		}
	}

	public void onError(DAOReturnObject returnObject) {
		MClientProgressDialog
				.dismiss();
		final int returnCode = returnObject.getReturnCode();
		// Code 4 shows managed dialog 105 instead of the message box.
		if (returnCode == 4) {
			// The dialog is created by the activity's own dialog handling under id 105.
			thisActivity
					.showDialog(105);
		} else {
			new AlertDialog.Builder(
					thisActivity)
					.setTitle("错误信息")
					.setMessage(
							returnObject.getReturnMessage())
					.setNeutralButton("关闭",
							new ReturnCodeClickListener(
									returnCode, thisActivity)).show();

		}
	}

	/**
	 * Replaces the text of the shared progress dialog.
	 */
	public void setProgressMessage(String msg) {
		MClientProgressDialog
				.setMessage(msg);

	}
}
