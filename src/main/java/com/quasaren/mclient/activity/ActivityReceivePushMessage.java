/*
 * Shows a push-message prompt and, when the user confirms, reads a JSON file named by the
 * "fileName" extra, takes its "url" map and routes to that page. A logged-in user goes straight
 * there through UrlAction.doAction. Otherwise the map is passed to ActivityMClient with isPush
 * set. Without a fileName extra the layout is still shown, but no button listeners are attached.
 */
package com.quasaren.mclient.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.rentaza.mclient.common.JsonUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class ActivityReceivePushMessage extends Activity {

	private static final String TAG = "ActivityReceivePushMessage";
	private String message = "你有新的消息";
	/**
	 * Only the value "1" triggers navigation for a logged-in user, and no code here changes it.
	 */
	private String actionType = "1";
	private String fileName;
	private TextView messageText;
	private Button sureButton;
	private Button cancleButton;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.push_message_dialog);

		Bundle b = this.getIntent().getExtras();
		if (b != null)
			fileName = b.getString("fileName");

		// Returning here leaves the buttons without listeners, so only the back key closes the
		// screen.
		if (fileName == null || fileName.equals(""))
			return;
		messageText = (TextView) this.findViewById(R.id.push_message);
		sureButton = (Button) this.findViewById(R.id.push_sure);
		cancleButton = (Button) this.findViewById(R.id.push_cancle);
		messageText.setText(message);
		sureButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// A missing or empty file yields "", and the tap then only logs.
				String json = getUrl(fileName);
				if (json == null || json.equals("")) {
					Log.i(TAG, "url is null");
					return;
				} else {
					// If parsing fails or the JSON has no "url" key, an empty map is passed on.
					Map<String, Object> mapUrl = new HashMap<String, Object>();
					Map<String,Object> mapJson;
					try {
						// String转json
						JSONObject jsonObject = new JSONObject(json);
						Log.i(TAG, "jsonArray2map:" + jsonObject);
						// Json转map
						mapJson = (Map<String, Object>) JsonUtil
								.json2Object(jsonObject);
						// 取出map中封装的Url
						if (mapJson.containsKey("url")) {
							mapUrl = (Map<String, Object>) mapJson.get("url");
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
					// Login state is read from the static ActivityBase.currentStatus.
					if (ActivityReceivePushMessage.this.isLogin()) {
						if (actionType.equals("1")) {
							// 形成从主页面到指定页面的路径
							Log.i(TAG, "to assigned page");
							UrlAction.doAction(ActivityReceivePushMessage.this, mapUrl,new HashMap<String, Object>());
						}
					} else {
						Log.i(TAG, "no Login");
						// 转向登录页面，并选择登录方式
						forwardToLogin(mapUrl);
					}
				}
			}

		});
		cancleButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ActivityReceivePushMessage.this.finish();
			}
		});
	}
	
	private boolean isLogin() {
		return ActivityBase.currentStatus == ActivityNavigationInterface.STATUS_MEMBER;
	}
	
	/**
	 * 方法描述：直接登录跳转
	 */
	private void forwardToLogin(Map<String, Object> mapUrl) {
		Intent intent = new Intent();
		Bundle b = new Bundle();
		// The map travels as a Serializable extra, and isPush marks the launch as coming from this
		// prompt.
		b.putSerializable("url", (HashMap<String, Object>) mapUrl);
		b.putBoolean("isPush", true);
		intent.putExtras(b);
		intent.setClass(ActivityReceivePushMessage.this, ActivityMClient.class);
		startActivity(intent);
		// Finishing here means the back key does not return to the prompt.
		ActivityReceivePushMessage.this.finish();
	}
	
	/**
	 * 方法描述：读取Json文件
	 */
	private String getUrl(String fileName) {
		// Returns "" when the file does not exist or cannot be read.
		String data = "";
		File urlFile = new File(fileName);
		if (urlFile.exists()) {
			try {

				FileInputStream mFileInputStream = new FileInputStream(urlFile);
				Long len = urlFile.length();
				// The whole file is read with one read call into a buffer sized from length().
				byte[] urlByte = new byte[len.intValue()];
				mFileInputStream.read(urlByte);
				mFileInputStream.close();
				data = new String(urlByte, "UTF-8");
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return data;
	}
}
