package com.quasaren.mclient.activity;

import android.app.Activity;
import android.content.DialogInterface;

import com.rentaza.mclient.dao.DAOReturnObject;

import java.util.Map;

/**
 * OK action after a success. With no url or "empty_url" it always goes back and refreshes, never
 * reloading in place; otherwise it opens the url target.
 */
class UrlAction$9$1 implements
		DialogInterface.OnClickListener {

	private final DAOReturnObject returnObject;
	private final Activity thisActivity;


	UrlAction$9$1(UrlAction$9 outer, DAOReturnObject returnObject,Activity thisActivity) {
		this.returnObject = returnObject;
		this.thisActivity = thisActivity;
	}

	public void onClick(DialogInterface dialog, int which) {
		// The url is read from the reply only when the button is pressed.
		final Map successUrl = (Map) ((Map) returnObject.getReturnObject()).get("url");
		final ActivityNavigationInterface activityNavigationInterface = (ActivityNavigationInterface) thisActivity;
		if (successUrl==null||successUrl.get("actionType").equals("empty_url")) {
			// 退栈并刷新
			activityNavigationInterface.backAndRefreshActivity();
		} else {
			activityNavigationInterface.replaceAndGoActivity(successUrl);
		}
	}

}
