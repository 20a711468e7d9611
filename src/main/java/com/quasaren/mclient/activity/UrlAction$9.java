package com.quasaren.mclient.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.util.Log;

import com.rentaza.mclient.common.MClientProgressDialog;
import com.rentaza.mclient.dao.DAOAsyncListener;
import com.rentaza.mclient.dao.DAOReturnObject;

import java.util.Map;

/**
 * Handles an operation reply by showing the server's "msg". Where to go next is decided only when
 * OK is pressed, in UrlAction$9$1.
 */
class UrlAction$9 extends DAOAsyncListener {

	private final Activity thisActivity;

	UrlAction$9(Activity thisActivity) {
		this.thisActivity = thisActivity;
	}

	public void onSuccess(DAOReturnObject returnObject) {
		Log.i("test", "UrlAction_onScucess-------------->5");
		MClientProgressDialog
				.dismiss();

		// The reply body must be a Map, or this cast throws.
		new AlertDialog.Builder(
				thisActivity).setTitle(
				"操作成功").setMessage(
				(String) ((Map) returnObject
						.getReturnObject()).get("msg"))
				.setNeutralButton(
						"确定",
						new UrlAction$9$1(this,
								returnObject, thisActivity)).show();
		
	}
	
	public void onError(DAOReturnObject returnObject) {
		Log.i("test", "UrlAction_onError-------------->5");
		MClientProgressDialog
				.dismiss();
		final int returnCode = returnObject.getReturnCode();
		// Code 4 shows dialog 105. Other codes show the server message, and UrlAction$9$2 handles
		// the close button.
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
							new UrlAction$9$2(this,
									returnCode, thisActivity)).show();
			
		}
	

	}

	public void setProgressMessage(String msg) {
		MClientProgressDialog
				.setMessage(msg);
	}
}
