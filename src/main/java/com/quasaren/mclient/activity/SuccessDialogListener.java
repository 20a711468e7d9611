/*
 * Completes an action request by navigating according to the result map the DAO returns. onSuccess
 * casts the activity to ActivityNavigationInterface and calls either backAndRefreshActivity or
 * replaceAndGoActivity. A null result goes straight back. Otherwise the url entry of the map picks
 * the destination, immediately when unVisiable is true, or after the user confirms an alert
 * showing the msg entry. onError shows managed dialog 105 for return code 4; any other code shows
 * the message, and code 3 ends the activity with the logout result when the alert is closed.
 */
package com.quasaren.mclient.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.util.Log;

import com.rentaza.mclient.common.MClientProgressDialog;
import com.rentaza.mclient.dao.DAOAsyncListener;
import com.rentaza.mclient.dao.DAOReturnObject;

import java.util.Map;

class SuccessDialogListener extends DAOAsyncListener {

	private final Activity thisActivity;

	/**
	 * When true, onSuccess navigates at once without showing the msg alert.
	 */
	private final boolean unVisiable;

	SuccessDialogListener(Activity thisActivity, boolean unVisiable) {
		this.thisActivity = thisActivity;
		this.unVisiable = unVisiable;
	}

	@Override
	public void onSuccess(DAOReturnObject returnObject) {
		 
		Log.i("test", "UrlAction_onScucess-------------->6");

		MClientProgressDialog.dismiss();
		Log.i("test", "UrlAction_onScucess-------------->6.1");
		final Map result = (Map) returnObject.getReturnObject();
		Log.i("test", "UrlAction_onScucess-------------->6.2");
		// The cast requires the launching activity to implement ActivityNavigationInterface;
		// otherwise a ClassCastException is thrown before any navigation.
		final ActivityNavigationInterface activityNavigationInterface = (ActivityNavigationInterface) thisActivity;
		Log.i("test", "UrlAction_onScucess-------------->6.3");
		// A null result carries no message or target, so the user is simply taken back and the
		// previous screen refreshed.
		if (result == null) {
			Log.i("test", "UrlAction_onScucess-------------->6.4");
			activityNavigationInterface.backAndRefreshActivity();
			Log.i("test", "UrlAction_onScucess-------------->6.5");
			return;
		}

		String msg = (String) result.get("msg");
		Log.i("test", "UrlAction_onScucess-------------->6.6");
		if (unVisiable) {
			Log.i("test", "UrlAction_onScucess-------------->6.7");

			Map url = (Map) result.get("url");

			// A missing url, or one whose actionType is empty_url, means go back and refresh; any
			// other url map is passed whole to replaceAndGoActivity.
			if (url == null || url.get("actionType").equals("empty_url")) {
				Log.i("test", "UrlAction_onScucess-------------->6.8");
				activityNavigationInterface.backAndRefreshActivity();
			} else {
				Log.i("test", "UrlAction_onScucess-------------->6.9");
				activityNavigationInterface.replaceAndGoActivity(url);
			}

		} else {
			Log.i("test", "UrlAction_onScucess-------------->6.10");
			// Navigation waits until the button is pressed; result is final so the click handler can
			// read it.
			new AlertDialog.Builder(thisActivity).setTitle("操作成功")
					.setMessage(msg)
					.setNeutralButton("确定",
							new DialogInterface.OnClickListener() {

								public void onClick(DialogInterface dialog,
										int which) {

									Log.i("test",
											"UrlAction_onScucess-------------->6.11");

									// The url is read only when the button is pressed, and the
									// same empty_url rule decides between going back and replacing
									// the activity.
									Map url = (Map) result.get("url");
									Log.i("test",
											"UrlAction_onScucess-------------->6.12");
									if (url == null
											|| url.get("actionType")
													.equals("empty_url")) {
										Log.i("test",
												"UrlAction_onScucess-------------->6.13");
										activityNavigationInterface
												.backAndRefreshActivity();

										Log.i("test",
												"UrlAction_onScucess-------------->6.14");
									} else {
										Log.i("test",
												"UrlAction_onScucess-------------->6.15");
										activityNavigationInterface
												.replaceAndGoActivity(url);

										Log.i("test",
												"UrlAction_onScucess-------------->6.16");
									}
								}
							}).show();
			Log.i("test", "UrlAction_onScucess-------------->6.17");
		}
	}

	@Override
	public void onError(DAOReturnObject returnObject) {

		Log.i("test", "UrlAction_onError-------------->6");
		MClientProgressDialog.dismiss();

		final int returnCode = returnObject.getReturnCode();
		// Code 4 shows managed dialog 105 and no alert.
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

	@Override
	public void setProgressMessage(String progressMessage) {
		MClientProgressDialog.setMessage(progressMessage);
	}

}
