package com.quasaren.mclient.activity;

import android.app.Activity;
import android.content.DialogInterface;

/**
 * Close action for the error box. Only return code 3 ends the screen, with result 103.
 */
class UrlAction$5$1 implements DialogInterface.OnClickListener {

	private final int returnCode;
	private final Activity thisActivity;

	UrlAction$5$1(UrlAction$5 outer, int returnCode,
			Activity thisActivity) {
		this.returnCode = returnCode;
		this.thisActivity = thisActivity;
	}

	public void onClick(DialogInterface dialog, int which) {
		if (returnCode == 3) {
			thisActivity
					.setResult(103);
			thisActivity.finish();
		}
	}
}
