/*
 * Dialog button handler that sets the logout result code on the captured activity and finishes it
 * when the captured return code is 3, and does nothing for any other code.
 */
package com.quasaren.mclient.activity;

import android.app.Activity;
import android.content.DialogInterface;

class ReturnCodeClickListener implements DialogInterface.OnClickListener {

	private final int returnCode;

	private final Activity thisActivity;

	ReturnCodeClickListener(int returnCode, Activity thisActivity) {
		this.returnCode = returnCode;

		this.thisActivity = thisActivity;
	}

	public void onClick(DialogInterface dialog, int which) {
		if (returnCode == 3) {
			thisActivity.setResult(ActivityNavigationInterface.ACTIVITY_RESULT_CODE_LOGOUT);
			thisActivity.finish();
		}
	}
}
