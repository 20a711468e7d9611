/*
 * Posts the login form string to the loginInfo path without an Accept header and without taking a
 * session. Only the status line is logged, and any error is logged and dropped.
 */
package com.rentaza.mclient.dao;

import android.os.AsyncTask;
import android.util.Log;

import org.apache.http.HttpResponse;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

/**
 * 发送用户登录信息（表单串 partyId=&userId=&serverAddress=&imei=&imsi=&series=&version=），不关心结果.
 */
public class AsyncLoginInfoTask extends AsyncTask<String, String, Void> {

	@Override
	protected Void doInBackground(String... params) {
		try {
			HttpResponse response = MServerHttp.post(new DefaultHttpClient(), "/beapp/loginInfo", params[0], false);
			// Reads the body to its end so the connection is released; the content itself is
			// ignored.
			EntityUtils.consume(response.getEntity());
			Log.i("AsyncLoginInfoTask", response.getStatusLine().toString());
		} catch (Exception ex) {
			Log.e("AsyncLoginInfoTask", "发送登录信息出错!", ex);
		}
		return null;
	}
}
