/*
 * Shared constants for navigating between activities: authorisation key names, the guest user id
 * with member and guest status values, a go-URL string, the result codes one activity hands back
 * to another, and the shortcut bar's view id. It also declares three navigation callbacks for
 * refreshing, going back with a refresh, and replacing the current activity from a data map.
 */
package com.quasaren.mclient.activity;

import java.util.Map;

public interface ActivityNavigationInterface {

	public static final String AUTH_KEY_MENU = "menu";
	public static final String AUTH_KEY_LFORM = "lform";
	public static final String AUTH_KEY_LREC = "lrec";
	public static final String AUTH_KEY_APP = "app";
	public static final String AUTH_KEY_VIEW = "view";
	public static final String AUTH_KEY_EDIT = "edit";
	
	public static final String GUEST_USERID = "guest";
	public static final int STATUS_MEMBER = 1;
	public static final int STATUS_GUEST = 2;

	public static final String ACTIVITY_STRING_GO_URL = "__MCLIENT_GO_URL";
	
	/**
	 * Result codes are compared by value, so each must stay distinct from the others and from
	 * Activity.RESULT_OK; ActivityMultiLookup returns ACTIVITY_RESULT_CODE_LOGOUT after server
	 * return code 3.
	 */
	public static final int ACTIVITY_RESULT_CODE_REFRESH = 101;
	public static final int ACTIVITY_RESULT_CODE_GO_URL = 102;
	public static final int ACTIVITY_RESULT_CODE_LOGOUT = 103;
	public static final int ACTIVITY_RESULT_CODE_EXIT = 104;
	public static final int ACTIVITY_RESULT_CODE_GO_INDEX = 105;
	public static final int ACTIVITY_RESULT_CODE_USER_CHANGED = 1006;
	
	//快捷栏的ID
	public static final int SHORTCUT_BAR_ID = 100002;
	
	public void refreshActivity();
	public void backAndRefreshActivity();
	public void replaceAndGoActivity(Map activityData);
	
}
