package com.quasaren.mclient.activity;

import android.content.Intent;
import android.util.Log;

import com.rentaza.mclient.common.JsonUtil;
import com.rentaza.mclient.dao.DAOAsyncListener;
import com.rentaza.mclient.dao.DAOReturnObject;
import com.rentaza.mclient.dao.MServerDAO;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;
import java.util.Map;

/**
 * 按设置的间隔从服务器取推送消息，每条消息存成文件并弹出消息提示
 */
public class ServicePopMessage extends ServiceRepeating {

	private static final String TAG = "ServicePopMessage";
	// 与msgInterval_array对应："关闭","1分钟","5分钟","10分钟","30分钟","1小时"（秒）
	private static final int[] INTERVAL_SECONDS = { 0, 60, 300, 600, 1800, 3600 };

	private int messageCount = 0;

	/**
	 * interval 是 msgInterval_array 中的位置
	 */
	@Override
	protected long getIntervalMillis(int interval) {
		return INTERVAL_SECONDS[interval] * 1000L;
	}

	@Override
	protected void runOnce() {
		MServerDAO.getInstance().getPushMessageAsync(new DAOAsyncListener() {
			@SuppressWarnings("unchecked")
			@Override
			public void onSuccess(DAOReturnObject returnObject) {
				List<Map<String, Object>> messages = (List<Map<String, Object>>) returnObject.getReturnObject();
				if (messages != null) {
					for (Map<String, Object> message : messages) {
						showMessage(message);
					}
				}
			}

			@Override
			public void onError(DAOReturnObject returnObject) {
				Log.e(TAG, "获取推送消息失败:" + returnObject.getReturnMessage());
			}
		});
	}

	/**
	 * 消息写入文件（{"url":{...},"msg":...}），由ActivityReceivePushMessage读取
	 */
	private void showMessage(Map<String, Object> message) {
		try {
			File file = new File(getFilesDir(), "push_" + System.currentTimeMillis() + "_" + (messageCount++) + ".json");
			FileOutputStream out = new FileOutputStream(file);
			out.write(JsonUtil.object2Json(message).toString().getBytes("UTF-8"));
			out.close();

			Intent intent = new Intent(this, ActivityReceivePushMessage.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			intent.putExtra("fileName", file.getAbsolutePath());
			startActivity(intent);
		} catch (Exception e) {
			Log.e(TAG, "保存推送消息失败", e);
		}
	}
}
