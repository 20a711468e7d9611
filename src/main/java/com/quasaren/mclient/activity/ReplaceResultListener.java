/*
 * When an asynchronous DAO call succeeds, closes the progress dialog and shows a success alert
 * with the returned map's "msg". Pressing the alert's button goes back and refreshes, or replaces
 * the screen with the returned "url" target, through ActivityNavigationInterface. The returned
 * object must be a map, because it is cast both when the alert is built and again on click. On
 * error, return code 4 shows managed dialog 105; otherwise an alert finishes the activity with the
 * logout result for code 3.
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
 *   操作成功后跳转
 */
class ReplaceResultListener extends DAOAsyncListener {
	
	private final Activity thisActivity;
	
	ReplaceResultListener(Activity thisActivity) {
		this.thisActivity = thisActivity;
	}

	@Override
	public void onSuccess(final DAOReturnObject daoReturnObject) {
		MClientProgressDialog.dismiss();
		
		
		new AlertDialog.Builder(thisActivity)
			.setTitle("操作成功")
			.setMessage((String) ((Map) daoReturnObject.getReturnObject()).get("msg"))
			.setNeutralButton("确定",
				new DialogInterface.OnClickListener() {

					public void onClick(DialogInterface dialog, int which) {
						
					
						Map successUrl = (Map) ((Map) daoReturnObject.getReturnObject()).get("url");
						// This cast runs only on click, so an activity that does not implement the
						// interface fails then, not when the result arrives.
						final ActivityNavigationInterface activityNavigationInterface = (ActivityNavigationInterface) thisActivity;
						// A missing url map, or actionType "empty_url", refreshes; any other url
						// map is navigated to.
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
