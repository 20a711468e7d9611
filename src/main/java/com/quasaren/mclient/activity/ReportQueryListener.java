/*
 * Decides which screen follows a report request. When the DAO returns no query layout, the report
 * itself opens in ActivityReport with only the report id. Otherwise ActivityQueryForm opens with
 * the layout, the report id and a filter list, so the user can pick query conditions. Only the
 * report is started for a result, with request code 0; the query form is started without one.
 * Every error code shows the server message in an alert whose close button finishes the activity
 * with the logout result for code 3.
 */
package com.quasaren.mclient.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;

import com.rentaza.mclient.common.MClientProgressDialog;
import com.rentaza.mclient.dao.DAOAsyncListener;
import com.rentaza.mclient.dao.DAOReturnObject;

import java.util.ArrayList;
import java.util.HashMap;

class ReportQueryListener extends DAOAsyncListener {
	
	private final Activity thisActivity;
	private final String reportDefId;
	private final ArrayList queryFilter;
	ReportQueryListener(Activity thisActivity, String reportDefId, ArrayList queryFilter) {
		this.thisActivity = thisActivity;
		this.reportDefId = reportDefId;
		this.queryFilter = queryFilter;
	}

	@Override
	public void onSuccess(DAOReturnObject daoReturnObject) {
		
		MClientProgressDialog.dismiss();
		
		//如果返回的Map集合不为空，则弹出查询界面，让用户选择查询条件
		HashMap listLayout = (HashMap) daoReturnObject.getReturnObject();
		// A null map and an empty map both count as no query conditions, so for example {} goes
		// straight to the report.
		if (listLayout == null || listLayout.size() == 0) {
			//没有可用的查询条件
			
			Intent i = new Intent(this.thisActivity, ActivityReport.class);
			i.putExtra("reportDefId", reportDefId);
			
			this.thisActivity.startActivityForResult(i, 0);

			
			
		} else {
			//弹出查询选择界面
			
			
			Intent i = new Intent(this.thisActivity, ActivityQueryForm.class);
			i.putExtra("listLayout", listLayout);
			i.putExtra("reportDefId", reportDefId);
			// A null filter is replaced by an empty ArrayList, so the query form always gets a
			// "queryFilter" extra.
			if (queryFilter == null) {
				i.putExtra("queryFilter", new ArrayList());
			} else {
				i.putExtra("queryFilter", queryFilter);
			}
			this.thisActivity.startActivity(i);
			
		}
		
	}

	@Override
	public void onError(DAOReturnObject daoReturnObject) {
		MClientProgressDialog.dismiss();
		
		// Declared final because the anonymous click listener reads it after the alert is shown.
		final int returnCode = daoReturnObject.getReturnCode();
		
			
			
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

	@Override
	public void setProgressMessage(String msg) {
		MClientProgressDialog.setMessage(msg);
		
	}

}
