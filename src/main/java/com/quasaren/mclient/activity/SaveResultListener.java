/*
 * Reacts to a successful save by closing the progress dialog and showing a success alert with the
 * returned "msg". The action of the alert's button depends on the returned "url" map. Without a
 * usable url, list, view-form and custom-list activities refresh in place, and any other activity
 * goes back and refreshes. With a url, the screen is replaced by that target. The returned object
 * must be a non-null map, because result.get is called without a check. On error, return code 4
 * shows managed dialog 105; other codes show an alert that logs out on code 3.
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
 *  操作成功后动作
 */

class SaveResultListener extends DAOAsyncListener {
	
	private final Activity thisActivity;
	
	SaveResultListener(Activity thisActivity) {
		this.thisActivity = thisActivity;
	}

	@Override
	public void onSuccess(DAOReturnObject daoReturnObject) {
		MClientProgressDialog.dismiss();
		
		Map result = (Map) daoReturnObject.getReturnObject();
		
		String msg = (String) result.get("msg");
		
		// The url map is read once and kept final, so the click listener navigates to the same map
		// tested here.
		final Map successUrl = (Map) result.get("url");
		
		final ActivityNavigationInterface activityNavigationInterface = (ActivityNavigationInterface) thisActivity;
		// No url map, or actionType "empty_url", takes the refresh branch; anything else takes the
		// navigate branch.
		if (successUrl == null || successUrl.get("actionType").equals("empty_url")) {
			//返回
			new AlertDialog.Builder(thisActivity)
				.setTitle("操作成功")
				.setMessage(msg)
				.setNeutralButton("确定",
					new DialogInterface.OnClickListener() {

						public void onClick(DialogInterface dialog, int which) {
							
							// ActivityList, ActivityViewForm and ActivityCustomList stay on screen
							// and reload. A save from any other activity, for example
							// ActivityEditForm, goes back instead.
							if (thisActivity instanceof ActivityList || thisActivity instanceof ActivityViewForm
									|| thisActivity instanceof ActivityCustomList) {
								activityNavigationInterface.refreshActivity();
							} else {
								activityNavigationInterface.backAndRefreshActivity();
							}
						}
					})
				.show();
					
		} else {
			//转向其它URL地址
			new AlertDialog.Builder(thisActivity)
				.setTitle("操作成功")
				.setMessage(msg)
				.setNeutralButton("确定",
					new DialogInterface.OnClickListener() {

						public void onClick(DialogInterface dialog, int which) {
							
							activityNavigationInterface.replaceAndGoActivity(successUrl);
							
						}
					})
				.show();
			
		}
		

	}

	@Override
	public void onError(DAOReturnObject daoReturnObject) {

		MClientProgressDialog.dismiss();
		
		final int returnCode = daoReturnObject.getReturnCode();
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
