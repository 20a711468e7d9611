/*
 * Holds one shared progress dialog that must be shown before dismiss or setMessage is called.
 * Cancelling it aborts the pending server request through MServerJsonDAO.
 */
package com.rentaza.mclient.common;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;

import com.rentaza.mclient.dao.MServerJsonDAO;

public class MClientProgressDialog {
	static DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener() {
		
		@Override
		public void onCancel(DialogInterface dialog) {
			MServerJsonDAO.getInstance().mServerCancle();
		}
	};

	private static ProgressDialog progressDialog;
	public static void show(Context context,
			CharSequence title, boolean cancelable,
			DialogInterface.OnCancelListener cancelListener) {
		// The show arguments are always fixed: indeterminate, cancelable with back, and the shared
		// listener; a new call replaces the stored dialog reference.
		progressDialog = ProgressDialog.show(context, title, "处理中...", true, true,
				onCancelListener);
		progressDialog.setCanceledOnTouchOutside(false);
	}

	public static void dismiss() {
		progressDialog.dismiss();
	}
	
	public static void setMessage(String  msg){
		progressDialog.setMessage(msg);
	}
}
