package com.quasaren.mclient.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.util.Log;

import com.rentaza.mclient.common.MClientProgressDialog;
import com.rentaza.mclient.dao.DAOAsyncListener;
import com.rentaza.mclient.dao.DAOReturnObject;

import java.util.Map;

/**
 * Handles an operation reply. It shows the server's "msg", then either stays on this screen or
 * moves to the "url" target.
 */
class UrlAction$8 extends DAOAsyncListener {

	private final Activity thisActivity;

	UrlAction$8(Activity thisActivity) {
		this.thisActivity = thisActivity;
		
	}

	public void onSuccess(DAOReturnObject returnObject) {
		Log.i("test", "UrlAction_onScucess-------------->4");

		MClientProgressDialog
				.dismiss();

		Map obj = (Map) returnObject.getReturnObject();
		String message = (String) obj.get("msg");
		// 跳转指定Activity
		final Map successUrl = (Map) obj.get("url");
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
					new UrlAction$8$1(this,
							thisActivity, activityNavigationInterface)).show();
		} else {
			new AlertDialog.Builder(
					thisActivity).setTitle(
					"操作成功").setMessage(
					message).setNeutralButton(
					"确定",
					new UrlAction$8$2(this,
							activityNavigationInterface, successUrl)).show();
		}
	}
	
	public void onError(DAOReturnObject returnObject) {
		Log.i("test", "UrlAction_onError-------------->4");
		MClientProgressDialog
				.dismiss();
		final int returnCode = returnObject.getReturnCode();
		// Code 4 shows dialog 105. Other codes show the server message, and UrlAction$8$3 handles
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
							new UrlAction$8$3(this,
									returnCode, thisActivity)).show();
			
		}
		
	}
	
	public void setProgressMessage(String msg) {
		MClientProgressDialog
				.setMessage(msg);
	}

}
