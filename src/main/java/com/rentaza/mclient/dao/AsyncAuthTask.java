/*
 * Sends the request map as JSON to the auth path and keeps the response's cookies as the session
 * if none is held yet. On code 0 it decodes the Base64 key in res and hands the bytes to
 * MClientFunction as the symmetric key. Any failure becomes a code-99 result carrying the
 * exception message, and AsyncDAOTask passes that result to the listener.
 */
package com.rentaza.mclient.dao;

import android.util.Log;

import com.rentaza.mclient.common.JsonUtil;
import com.rentaza.mclient.common.MClientFunction;

import java.util.Map;

import org.apache.commons.codec.binary.Base64;

/**
 * 数字证书认证：提交证书PIN码，成功后保存服务器下发的对称密钥.
 * 请求 {"pin","hasImportCert"}，应答 {"code","msg","res":{"key":Base64密钥}}.
 */
public class AsyncAuthTask extends AsyncDAOTask<Map<String, Object>> {
	private static String DEFAULT_ENCODING = "UTF-8";

	@Override
	protected DAOReturnObject doInBackground(Map<String, Object>... params) {
		DAOReturnObject object = null;
		try {
			publishProgress("处理中...");
			Map<String, Object> valMap = MServerHttp.postForJson("/beapp/auth",
					JsonUtil.object2Json(params[0]).toString(), true);
			// The code arrives as a JSON string, so it is parsed here; an absent or non-numeric
			// code throws and ends in the 99 branch.
			object = new DAOReturnObject(Integer.parseInt((String) valMap.get("code")), (String) valMap.get("msg"), valMap.get("res"));
			if (object.getReturnCode() == 0) {
				Map<String, Object> res = (Map<String, Object>) object.getReturnObject();
				MClientFunction.setPbSymmKey(Base64.decodeBase64(((String) res.get("key")).getBytes(DEFAULT_ENCODING)));
			}
		} catch (Exception ex) {
			Log.e("M-Client", "证书认证出错!", ex);
			object = new DAOReturnObject(99, ex.getMessage(), null);
		}
		return object;
	}

	@Override
	protected void onProgressUpdate(String... p) {
		listener.setProgressMessage(p[0]);
	}
}
