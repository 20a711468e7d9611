/*
 * Runs on the UI thread. A cancelled task only logs; otherwise the code alone picks the callback.
 * listener is used without a check, so it must be set before the task finishes.
 */
package com.rentaza.mclient.dao;

import android.os.AsyncTask;
import android.util.Log;

/**
 * 认证、检查更新、下载安装包这几个异步任务共同的结束处理：
 * 返回码为0时调用 listener.onSuccess，否则调用 listener.onError.
 */
abstract class AsyncDAOTask<Params> extends AsyncTask<Params, String, DAOReturnObject> {

	DAOAsyncListener listener = null;

	@Override
	protected void onPostExecute(DAOReturnObject result) {
		if (isCancelled()) {
			Log.i(getClass().getSimpleName(), "has cancle");
		} else if (result.getReturnCode() == 0) {
			listener.onSuccess(result);
		} else {
			listener.onError(result);
		}
	}
}
