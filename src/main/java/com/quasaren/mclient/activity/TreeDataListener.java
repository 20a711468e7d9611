/*
 * Turns a tree result from the DAO into a launch of ActivityTree. The returned map's "lbl" becomes
 * the top label, and its "ns" list becomes the nodes, each a map from string keys to values.
 * Missing pieces fall back to defaults, so a null result opens an empty tree with an empty label.
 * The tree is started for a result with request code 0. Any error shows the server message in an
 * alert that finishes the activity with the logout result for code 3.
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
import java.util.Map;

class TreeDataListener extends DAOAsyncListener {
	
	private final Activity thisActivity;
	
	TreeDataListener(Activity thisActivity) {
		this.thisActivity = thisActivity;
	}

	@Override
	public void onSuccess(DAOReturnObject daoReturnObject) {
		MClientProgressDialog.dismiss();
		
		
		HashMap treeData = (HashMap) daoReturnObject.getReturnObject();
		// Replacing null with an empty map lets the lookups below run without null checks.
		if (treeData == null) {
			treeData = new HashMap();
		}
		
		//树形顶层标签
		String label = (String) treeData.get("lbl");
		//树形节点列表
		ArrayList<Map<String, Object>> treeNodes;
		// Without an "ns" key, the tree receives an empty node list.
		if (treeData.containsKey("ns")) {
			treeNodes = (ArrayList) treeData.get("ns");
		} else {
			treeNodes = new ArrayList();
		}
		
		Intent i = new Intent(this.thisActivity, ActivityTree.class);
		// A null label becomes "", so the "label" extra is never null.
		if (label == null) {
			label = "";
		}
		i.putExtra("label", label);
		i.putExtra("treeNodes", treeNodes);
		
		
		this.thisActivity.startActivityForResult(i, 0);
		
		
	}

	@Override
	public void onError(DAOReturnObject daoReturnObject) {
		MClientProgressDialog.dismiss();
		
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
