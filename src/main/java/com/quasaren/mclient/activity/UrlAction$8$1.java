package com.quasaren.mclient.activity;

import android.app.Activity;
import android.content.DialogInterface;

/**
 * OK action after a success that has no target. List, view and custom-list screens reload in
 * place; every other screen goes back and refreshes the previous one.
 */
class UrlAction$8$1 implements
		DialogInterface.OnClickListener {

	private final Activity thisActivity;
	private final ActivityNavigationInterface activityNavigationInterface;

	UrlAction$8$1(UrlAction$8 outer, Activity thisActivity,ActivityNavigationInterface activityNavigationInterface) {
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
