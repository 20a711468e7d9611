package com.quasaren.mclient.activity;

import android.content.DialogInterface;

import java.util.Map;

/**
 * OK action after a success that names a target. It replaces the current screen with the one
 * described by successUrl.
 */
class UrlAction$8$2 implements  DialogInterface.OnClickListener {

	private final ActivityNavigationInterface activityNavigationInterface;
	private final Map successUrl;


	UrlAction$8$2(UrlAction$8 outer,ActivityNavigationInterface activityNavigationInterface,Map successUrl) {
		this.activityNavigationInterface = activityNavigationInterface;
		this.successUrl = successUrl;
	}

	public void onClick(DialogInterface dialog, int which) {
		activityNavigationInterface.replaceAndGoActivity(successUrl);
	}

}
