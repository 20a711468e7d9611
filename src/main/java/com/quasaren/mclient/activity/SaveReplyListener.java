package com.quasaren.mclient.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.util.Log;

import com.rentaza.mclient.common.MClientProgressDialog;
import com.rentaza.mclient.dao.DAOAsyncListener;
import com.rentaza.mclient.dao.DAOReturnObject;

import java.util.Map;

/**
 * Handles an operation reply by showing the server's "msg". Where to go next is decided only when
 * OK is pressed, in SuccessOkListener.
 */
class SaveReplyListener extends DAOAsyncListener {

	private final Activity thisActivity;

	SaveReplyListener(Activity thisActivity) {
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
						new SuccessOkListener(
								returnObject, thisActivity)).show();
		
	}
	
	public void onError(DAOReturnObject returnObject) {
		Log.i("test", "UrlAction_onError-------------->5");
		MClientProgressDialog
				.dismiss();
		final int returnCode = returnObject.getReturnCode();
		// Code 4 shows dialog 105. Other codes show the server message, and ReturnCodeClickListener handles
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
							new ReturnCodeClickListener(
									returnCode, thisActivity)).show();
			
		}
	

	}

	public void setProgressMessage(String msg) {
		MClientProgressDialog
				.setMessage(msg);
	}

	/**
	 * OK action after a success. With no url or "empty_url" it always goes back and refreshes, never
	 * reloading in place; otherwise it opens the url target.
	 */
	private class SuccessOkListener implements
			DialogInterface.OnClickListener {

		private final DAOReturnObject returnObject;
		private final Activity thisActivity;


		SuccessOkListener(DAOReturnObject returnObject,Activity thisActivity) {
			this.returnObject = returnObject;
			this.thisActivity = thisActivity;
		}

		public void onClick(DialogInterface dialog, int which) {
			// The url is read from the reply only when the button is pressed.
			final Map successUrl = (Map) ((Map) returnObject.getReturnObject()).get("url");
			final ActivityNavigationInterface activityNavigationInterface = (ActivityNavigationInterface) thisActivity;
			if (successUrl==null||successUrl.get("actionType").equals("empty_url")) {
				// 退栈并刷新
				activityNavigationInterface.backAndRefreshActivity();
			} else {
				activityNavigationInterface.replaceAndGoActivity(successUrl);
			}
		}

	}
}
