/*
 * Dialog click handler that, only for return code 3, sets ACTIVITY_RESULT_CODE_LOGOUT on the
 * activity and finishes it; any other code leaves the activity open.
 */
package com.quasaren.mclient.activity;

import android.app.Activity;
import android.content.DialogInterface;

/**
 * 如果是AUTHENTICATE_FAIL系统直接退出
 *
 */
class FinishOnErrorListener implements android.content.DialogInterface.OnClickListener {
	private final Activity thisActivity;
	private final int returnCode;
	
	FinishOnErrorListener(Activity thisActivity, int returnCode) {
		this.thisActivity = thisActivity;
		this.returnCode = returnCode;
	}

	public void onClick(DialogInterface dialog, int which) {

		if ( returnCode == 3) {
			thisActivity.setResult(ActivityNavigationInterface.ACTIVITY_RESULT_CODE_LOGOUT);
			thisActivity.finish();
		}
		
	}
}
