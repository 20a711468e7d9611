/*
 * Handles the result of an asynchronous DAO call made for an action, and always closes the shared
 * progress dialog first. The activity must implement ActivityNavigationInterface, because every
 * success path calls it to refresh or navigate. The returned map may carry a "msg" text and a
 * "url" map. When unVisiable is set, navigation happens at once. Otherwise it happens only after
 * the user confirms a success alert. On error, return code 4 shows managed dialog 105, and any
 * other code shows the server message in an alert whose close button finishes the activity with
 * the logout result only for code 3.
 */
package com.quasaren.mclient.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

import com.rentaza.mclient.common.MClientProgressDialog;
import com.rentaza.mclient.dao.DAOAsyncListener;
import com.rentaza.mclient.dao.DAOReturnObject;

import java.util.Map;

/**
 * 执行一个action后的动作
 */

class ActionResultListener extends DAOAsyncListener {
	
	private final Activity thisActivity;
	private final boolean unVisiable;
	
	ActionResultListener(Activity thisActivity, boolean unVisiable) {
		this.thisActivity = thisActivity;
		this.unVisiable = unVisiable;
	}

	@Override
	public void onSuccess(DAOReturnObject daoReturnObject) {
		MClientProgressDialog.dismiss();
		
		final Map result = (Map) daoReturnObject.getReturnObject();
		
		// The cast throws ClassCastException if the activity does not implement
		// ActivityNavigationInterface.
		final ActivityNavigationInterface activityNavigationInterface = (ActivityNavigationInterface) thisActivity;
		// A null result skips both the message and the alert and goes straight back with a
		// refresh.
		if (result == null) {
			activityNavigationInterface.backAndRefreshActivity();
			return;
		}
		
		String msg = (String) result.get("msg");
		
		if (unVisiable) {
			Map successUrl = (Map) result.get("url");
			// A missing url map, or one whose actionType is "empty_url", means refresh; any other
			// url map is passed to replaceAndGoActivity.
			if (successUrl == null || successUrl.get("actionType").equals("empty_url")) {
				//刷新
				activityNavigationInterface.backAndRefreshActivity();
			} else {
				//转向其它URL地址
				activityNavigationInterface.replaceAndGoActivity(successUrl);
			}
		} else {
			new AlertDialog.Builder(thisActivity)
			.setTitle("操作成功")
			.setMessage(msg)
			.setNeutralButton("确定",
				new DialogInterface.OnClickListener() {

					public void onClick(DialogInterface dialog, int which) {
						
						Map successUrl = (Map) result.get("url");
						if (successUrl == null || successUrl.get("actionType").equals("empty_url")) {
							//刷新
							activityNavigationInterface.backAndRefreshActivity();
						} else {
							//转向其它url地址
							activityNavigationInterface.replaceAndGoActivity(successUrl);
						}
						
					}
				})
			.show();
		}
		
	}

	@Override
	public void onError(DAOReturnObject daoReturnObject) {
	
		MClientProgressDialog.dismiss();
		
		final int returnCode = daoReturnObject.getReturnCode();
		// Any code other than 4 reaches the alert; for example code 3 logs out when the alert is
		// closed, while code 5 only closes the alert.
		if (returnCode == 4) {
		
			this.thisActivity.showDialog(105);
			
		} else {
			
			new AlertDialog.Builder(thisActivity)
				.setTitle("错误信息")
				.setMessage(daoReturnObject.getReturnMessage())
				.setNeutralButton("关闭",
					new DialogInterface.OnClickListener() {

						public void onClick(DialogInterface dialog, int which) {

							if ( returnCode == 3) {
								thisActivity.setResult(ActivityNavigationInterface.ACTIVITY_RESULT_CODE_LOGOUT);
								thisActivity.finish();
							}
							
						}
					})

				.show();
			
		}

	}

	@Override
	public void setProgressMessage(String msg) {
		MClientProgressDialog.setMessage(msg);
		
	}

}
