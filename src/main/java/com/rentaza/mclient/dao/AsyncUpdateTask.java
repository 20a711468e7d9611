/*
 * Posts the series and version form string to the checkUpdate path and returns the parsed map with
 * code 0, whatever its update field says. Only request or parse errors give code 99.
 */
package com.rentaza.mclient.dao;

import android.util.Log;

import java.util.Map;

/**
 * 检查客户端更新：提交 series=&version=，应答 {"update":"0"有新版本|"1","url":下载地址,"version":版本号}.
 */
public class AsyncUpdateTask extends AsyncDAOTask<String> {

	@Override
	protected DAOReturnObject doInBackground(String... params) {
		DAOReturnObject object = null;
		try {
			Map<String, Object> map = MServerHttp.postForJson("/beapp/checkUpdate", params[0], false);
			// 版本号按Long返回
			if (map.get("version") instanceof Number) {
				map.put("version", ((Number) map.get("version")).longValue());
			}
			object = new DAOReturnObject(0, "", map);
		} catch (Exception ex) {
			Log.e("M-Client", "检查更新出错!", ex);
			object = new DAOReturnObject(99, ex.getMessage(), null);
		}
		return object;
	}
}
