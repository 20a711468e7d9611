/*
 * Login screen. It fills the fields from the last saved user, then from the intent's "partyId"
 * extra, then from the default party id; later sources overwrite earlier ones, and a default party
 * also hides its row. The login button checks that party and user are non-empty, then either runs
 * certificate authentication first or calls doLogin directly. The reply arrives through the
 * overridden onLoginSuccess and onLoginError. A request for a verification code shows the code row
 * and waits for another attempt. Success opens the main menu, saves the user, reports device info,
 * may start the message service, and finishes.
 */
package com.quasaren.mclient.activity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.Toast;

import com.rentaza.mclient.common.CCITUtil;
import com.rentaza.mclient.common.MClientFunction;
import com.rentaza.mclient.common.SkinUtil;
import com.rentaza.mclient.dao.DAOAsyncListener;
import com.rentaza.mclient.dao.DAOReturnObject;
import com.rentaza.mclient.dao.MServerDAO;
import com.rentaza.mclient.dao.MServerSettingInfoDAO;

import java.util.ArrayList;
import java.util.Map;

/**
 * 登录界面
 */
public class ActivityLogin extends ActivityBase {
	private EditText partyText;
	private EditText userText;
	private EditText pwdText;
	// 验证码（服务器要求时才显示）
	private ImageView authCodeImage;
	private EditText authCodeText;

	private String url;
	private String partyId;
	private String userId;
	private String password;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		SkinUtil.ChangeSkin(this);
		setContentView(R.layout.login);
		setSkin();

		partyText = (EditText) findViewById(R.id.partyId);
		userText = (EditText) findViewById(R.id.userId);
		pwdText = (EditText) findViewById(R.id.password);

		// 最后一次登录的用户
		Map lastUserInfo = MServerSettingInfoDAO.getInstance().getLastUserInfo(getFilesDir());
		// Each saved value is applied only when the map holds it, so fields with no saved value
		// keep their layout defaults.
		if (lastUserInfo.get("partyId") != null) {
			partyText.setText(lastUserInfo.get("partyId").toString());
		}
		if (lastUserInfo.get("userId") != null) {
			userText.setText(lastUserInfo.get("userId").toString());
		}
		if (lastUserInfo.get("password") != null) {
			pwdText.setText(lastUserInfo.get("password").toString());
		}
		if (getIntent().getStringExtra("partyId") != null) {
			partyText.setText(getIntent().getStringExtra("partyId"));
		}
		// 设置了默认企业号时不需输入
		String defPartyId = MServerSettingInfoDAO.getInstance().getDefPartyId();
		if (defPartyId != null) {
			partyText.setText(defPartyId);
			findViewById(R.id.party_row).setVisibility(View.GONE);
		}

		// 注销后回到登录界面：结束服务器会话
		if (!getIntent().getBooleanExtra("startFlag", true)) {
			// currentStatus is reset to 0 before logout is sent; the logout listener overrides
			// nothing, so its reply is not acted on here.
			currentStatus = 0;
			MServerDAO.getInstance().logout(new DAOAsyncListener() {
			});
		}
		// With the "getAuthCode" extra the verification row appears at once, before any login
		// attempt.
		if (getIntent().getBooleanExtra("getAuthCode", false)) {
			showAuthCode();
		}

		findViewById(R.id.menuButton).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				MClientFunction.notifyClicked(ActivityLogin.this);
				// The settings screen is started for a result so onActivityResult can reapply the
				// skin after changes are saved.
				startActivityForResult(new Intent(ActivityLogin.this, ActivitySetting.class), 0);
			}
		});

		findViewById(R.id.loginButton).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				MClientFunction.notifyClicked(ActivityLogin.this);
				// The values are copied into fields at click time because login() reads those
				// fields later, including from the certificate callback.
				partyId = partyText.getText().toString();
				userId = userText.getText().toString();
				password = pwdText.getText().toString();
				url = MServerSettingInfoDAO.getInstance().getUrl();
				if (partyId.equals("")) {
					Toast.makeText(getApplicationContext(), "会员名不能为空!", Toast.LENGTH_SHORT).show();
				} else if (userId.equals("")) {
					Toast.makeText(getApplicationContext(), "用户名不能为空!", Toast.LENGTH_SHORT).show();
				} else if (MServerSettingInfoDAO.getInstance().getDigitalCert().equals("1")) {// 数字证书
					doAuth();
				} else {
					login();
				}
			}
		});
	}

	/**
	 * Called after setContentView and again after settings return, so the background and both
	 * buttons take the drawables and color named by the current skin.
	 */
	private void setSkin() {
		findViewById(R.id.login_bg).setBackgroundResource(SkinUtil.getDrawableId("login_body_bg"));
		int[] buttons = { R.id.menuButton, R.id.loginButton };
		for (int id : buttons) {
			Button button = (Button) findViewById(id);
			button.setBackgroundResource(SkinUtil.getDrawableId("login_btn_bg"));
			button.setTextColor(SkinUtil.getColor(this, "login_btn_txt"));
		}
	}

	/**
	 * 显示登录验证码图片和输入框，并取一张新的验证码
	 */
	private void showAuthCode() {
		// The row is built once and added to the table that holds party_row; later calls only
		// reload the image.
		if (authCodeText == null) {
			authCodeText = new EditText(this);
			authCodeText.setHint("验证码");
			authCodeText.setSingleLine(true);
			authCodeImage = new ImageView(this);
			TableRow row = new TableRow(this);
			row.addView(authCodeText);
			row.addView(authCodeImage);
			((TableLayout) findViewById(R.id.party_row).getParent()).addView(row);
		}
		// The code is fetched for whatever party id is typed at that moment.
		loadLoginAuthCode(partyText.getText().toString(), authCodeImage);
	}

	/**
	 * Initialize and Login short-circuit, so a failed Initialize skips Login. Either failure saves
	 * "0" through setInitInfo and logs in normally. Otherwise the server authentication runs
	 * asynchronously and login() is called only from its success path.
	 */
	public void doAuth() {
		MServerSettingInfoDAO settingDAO = MServerSettingInfoDAO.getInstance();
		if (!CCITUtil.Initialize(getPackageName()) || !CCITUtil.Login(settingDAO.getUserPIN(this))) {
			// 证书不可用时关闭数字证书，按普通方式登录
			settingDAO.setInitInfo(getFilesDir(), null, null, null, null, null, null, null, "0",
					null, null, null);
			login();
			return;
		}
		MServerDAO.getInstance().getAuthentication(settingDAO.hasImportCert(this),
				settingDAO.getP12PIN(this), new DAOAsyncListener() {

					@Override
					public void onSuccess(DAOReturnObject returnObject) {
						// The certificate is marked imported before the return code is checked, so
						// this flag is set even when the code is not 0 and login does not follow.
						MServerSettingInfoDAO.getInstance().setImportCert(ActivityLogin.this, true);
						if (returnObject.getReturnCode() == 0) {
							// 处理登录后的动作
							login();
						}
					}

					@Override
					public void onError(DAOReturnObject returnObject) {
						new AlertDialog.Builder(ActivityLogin.this).setTitle(R.string.alert_info)
								.setMessage(returnObject.getReturnMessage())
								.setNeutralButton("确定", null).show();
					}
				});
	}

	private void login() {
		// The verification code is sent as an empty string when the row was never created.
		doLogin(url, partyId, userId, password, authCodeText == null ? "" : authCodeText.getText().toString());
	}

	/**
	 * 登录成功后进入主菜单。登录页面不是为结果启动的，所以不会通知上级页面刷新
	 */
	@SuppressWarnings("unchecked")
	@Override
	protected void onLoginSuccess(String url, String partyId, String userId, Map<String, Object> res) {
		// 需要验证码时显示验证码，重新登录
		if ("1".equals(res.get("nck"))) {
			// Returning before super.onLoginSuccess means no menu opens; the user submits again
			// with the code.
			showAuthCode();
			return;
		}
		MServerSettingInfoDAO settingDAO = MServerSettingInfoDAO.getInstance();
		super.onLoginSuccess(url, partyId, userId, res);

		Intent intent;
		// getGridMenu "1" opens the grid menu, and any other value opens the list menu; both
		// receive the same extras.
		if (settingDAO.getGridMenu().equals("1")) {
			intent = new Intent(ActivityLogin.this, ActivityGridMenu.class);
		} else {
			intent = new Intent(ActivityLogin.this, ActivityMenu.class);
		}
		intent.putExtra("menuList", (ArrayList<Map<String, Object>>) res.get("app"));
		intent.putExtra("isHD", settingDAO.getHD());
		intent.putExtra("isApp", true);
		intent.putExtra("title", "主菜单");
		intent.putExtra("startFlag", true);
		// 从通知栏消息过来时，登录后直接执行消息的操作
		intent.putExtra("url", getIntent().getSerializableExtra("url"));
		intent.putExtra("isPush", getIntent().getBooleanExtra("isPush", false));
		startActivity(intent);

		// 保存最后一次登录的信息
		if (settingDAO.getSaveUserInfo().equals("1")) {
			settingDAO.addUserInfo(getFilesDir(), url, partyId, userId, password,
					settingDAO.getSavePsd(), "0");
		}
		// Vibration is 40 when the setting is "1", otherwise 0.
		MClientFunction.setVibrateTime(settingDAO.getVibrated().equals("1") ? 40 : 0);

		TelephonyManager telMgr = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		// Null device or SIM ids are sent as empty strings.
		String imei = telMgr.getDeviceId() == null ? "" : telMgr.getDeviceId();
		String imsi = telMgr.getSimSerialNumber() == null ? "" : telMgr.getSimSerialNumber();
		String version = getResources().getString(R.string.version);
		// Keeps the text after the last "Build". For example, "1.0 Build123" gives index 4 + 5 = 9
		// and "123". If "Build" is absent, -1 + 5 drops the first four characters.
		version = version.substring(version.lastIndexOf("Build") + 5, version.length());
		// 发送用户登录信息
		MServerDAO.getInstance().sendLoginInfoAsync(partyId, userId, url, imei, imsi, version);

		String msgInterval = settingDAO.getMsgInterval();
		// An interval of "0" leaves the message service unstarted; any other value is parsed as an
		// integer.
		if (!"0".equals(msgInterval)) {
			Intent serviceIntent = new Intent(ActivityLogin.this, ServicePopMessage.class);
			serviceIntent.putExtra("interval", Integer.parseInt(msgInterval));
			startService(serviceIntent);
		}
		// Finishing removes the login screen, so back from the menu does not return here.
		finish();
	}

	@Override
	protected void onLoginError() {
		// 验证码只能用一次，出错后换一张
		if (authCodeText != null) {
			// The typed code is cleared before a new image is fetched, so the old code is not sent
			// again.
			authCodeText.setText("");
			showAuthCode();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// 设置保存后按新的设置和皮肤显示
		if (resultCode == RESULT_OK) {
			// Only RESULT_OK reapplies the skin; a cancelled settings screen changes nothing.
			SkinUtil.ChangeSkin(this);
			setSkin();
		}
	}
}
