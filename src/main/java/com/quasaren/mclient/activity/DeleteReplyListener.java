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
 * Handles an operation reply. It shows the server's "msg", then either stays on this screen or
 * moves to the "url" target.
 */
class DeleteReplyListener extends DAOAsyncListener {

	private final Activity thisActivity;

	DeleteReplyListener(Activity thisActivity) {
		this.thisActivity = thisActivity;
		
	}

	public void onSuccess(DAOReturnObject returnObject) {
		Log.i("test", "UrlAction_onScucess-------------->4");

		MClientProgressDialog
				.dismiss();

		Map result = (Map) returnObject.getReturnObject();
		String message = (String) result.get("msg");
		// 跳转指定Activity
		final Map successUrl = (Map) result.get("url");
		// The calling activity must implement ActivityNavigationInterface, or this cast throws.
		final ActivityNavigationInterface activityNavigationInterface = (ActivityNavigationInterface) thisActivity;
		// A missing url or an actionType of "empty_url" means stay on this screen. The null test
		// must come first so get is never called on null.
		if (successUrl==null||successUrl.get("actionType").equals("empty_url")) {
			// 停留当前页面，刷新或退栈
			new AlertDialog.Builder(
					thisActivity).setTitle(
					"操作成功").setMessage(
					message).setNeutralButton(
					"确定",
					new RefreshOkListener(
							thisActivity, activityNavigationInterface)).show();
		} else {
			new AlertDialog.Builder(
					thisActivity).setTitle(
					"操作成功").setMessage(
					message).setNeutralButton(
					"确定",
					new GoUrlOkListener(
							activityNavigationInterface, successUrl)).show();
		}
	}
	
	public void onError(DAOReturnObject returnObject) {
		Log.i("test", "UrlAction_onError-------------->4");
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
	 * OK action after a success that has no target. List, view and custom-list screens reload in
	 * place; every other screen goes back and refreshes the previous one.
	 */
	private class RefreshOkListener implements
			DialogInterface.OnClickListener {

		private final Activity thisActivity;
		private final ActivityNavigationInterface activityNavigationInterface;

		RefreshOkListener(Activity thisActivity,ActivityNavigationInterface activityNavigationInterface) {
			this.thisActivity = thisActivity;
			this.activityNavigationInterface = activityNavigationInterface;
		}

		public void onClick(DialogInterface dialog, int which) {
			if (thisActivity instanceof com.quasaren.mclient.activity.ActivityList
					|| thisActivity instanceof com.quasaren.mclient.activity.ActivityViewForm
					|| thisActivity instanceof com.quasaren.mclient.activity.ActivityCustomList) {
				activityNavigationInterface.refreshActivity();
			} else {
				activityNavigationInterface.backAndRefreshActivity();
			}
		}

	}

	/**
	 * OK action after a success that names a target. It replaces the current screen with the one
	 * described by successUrl.
	 */
	private class GoUrlOkListener implements  DialogInterface.OnClickListener {

		private final ActivityNavigationInterface activityNavigationInterface;
		private final Map successUrl;


		GoUrlOkListener(ActivityNavigationInterface activityNavigationInterface,Map successUrl) {
			this.activityNavigationInterface = activityNavigationInterface;
			this.successUrl = successUrl;
		}

		public void onClick(DialogInterface dialog, int which) {
			activityNavigationInterface.replaceAndGoActivity(successUrl);
		}

	}
}
