/*
 * Runs the start-up splash. It writes the default server URL and party id into the stored settings
 * and shows a full-screen start image. A worker thread then initialises the certificate library
 * and decides between the login screen and automatic login. The worker thread never touches the
 * UI: it posts message 0 (open ActivityLogin) or 1 (auto-login) to a Handler created on the main
 * thread. Auto-login goes through doAuth when digital certificates are on, which calls login()
 * after successful authentication. login() sends the stored credentials to the server and opens
 * the grid or list menu, and every failure path ends on ActivityLogin.
 */
package com.quasaren.mclient.activity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.rentaza.mclient.common.CCITUtil;
import com.rentaza.mclient.common.MClientFunction;
import com.rentaza.mclient.common.SkinUtil;
import com.rentaza.mclient.dao.DAOAsyncListener;
import com.rentaza.mclient.dao.DAOReturnObject;
import com.rentaza.mclient.dao.MServerCacheDAO;
import com.rentaza.mclient.dao.MServerDAO;
import com.rentaza.mclient.dao.MServerJsonDAO;
import com.rentaza.mclient.dao.MServerSettingInfoDAO;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class ActivityMClient extends ActivityBase {
	private String url;
	/**
	 * Static, so values loaded by login() stay for the whole process and are read later by the
	 * asynchronous login callback; a key missing from the stored user info leaves the previous
	 * value in place.
	 */
	private static String partyId;
	private static String userId;
	private static String password;
	private String isSaveUserInfo;
	private String isSavepsd;
	private String isGridMenu;
	private String isVibrated;
	private String isAutoLogin;
	private String isDigitalCert;
	private String isHD;
	private String msgInterval;
	/**
	 * Action URL carried in from a notification; it starts as an empty HashMap so the HashMap cast
	 * and putSerializable below have a map to pass on even when no notification extras arrived.
	 */
	private Map<String,Object> actionUrl = new HashMap<String,Object>();
	/**
	 * True when started from a notification; forwarded unchanged to ActivityLogin or the menu
	 * together with actionUrl.
	 */
	private boolean isPush = false ;

	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {		
		try {
			// 从通知栏消息过来
			Intent intent = getIntent() ;
			Bundle mBundle = intent.getExtras();
			if (mBundle != null) {
				if(mBundle.containsKey("isPush")){
					isPush = mBundle.getBoolean("isPush") ;
				}
				if (mBundle.containsKey("url")) {
					actionUrl = (Map<String,Object>)mBundle.get("url");
				}
			}
		    
			// The defaults are written into the settings store before super.onCreate, so anything
			// read from the store afterwards already has a URL and party id; the URL goes in the
			// last argument of setInitInfo and the other arguments are passed null.
			String defUrl = MClientFunction.getStrResById(this, R.string.url) ;
			String defPartyId = MClientFunction.getStrResById(this, R.string.partyId) ;
			MServerSettingInfoDAO.getInstance().setDefPartyId(getFilesDir(), defPartyId) ;
			MServerSettingInfoDAO.getInstance().setInitInfo(getFilesDir(), null, null, null, null,null,null, null,null, null, null, defUrl) ;
			
			super.onCreate(savedInstanceState);
			DisplayMetrics dm = new DisplayMetrics();
			this.getWindowManager().getDefaultDisplay().getMetrics(dm);
			MClientFunction.setWidthPixels(dm.widthPixels);
			MClientFunction.setHeightPixels(dm.heightPixels);
			MClientFunction.setFileDir(this.getFilesDir());

			LinearLayout linearLayout = new LinearLayout(this);
			LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT);

			ImageView imageView = new ImageView(this);
			imageView.setBackgroundResource(R.drawable.mclient_start);

			linearLayout.addView(imageView, layoutParams);
			setContentView(linearLayout);

			// The settings are copied into fields here as "1"/"0" strings, and the handler and
			// worker thread read these copies rather than the store.
			isSaveUserInfo = MServerSettingInfoDAO.getInstance()
					.getSaveUserInfo();
			isSavepsd = MServerSettingInfoDAO.getInstance().getSavePsd();
			isGridMenu = MServerSettingInfoDAO.getInstance().getGridMenu();
			isHD = MServerSettingInfoDAO.getInstance().getHD() ;
			isVibrated = MServerSettingInfoDAO.getInstance().getVibrated();
			isAutoLogin = MServerSettingInfoDAO.getInstance().getAutoLogin();
			isDigitalCert = MServerSettingInfoDAO.getInstance().getDigitalCert();
			msgInterval = MServerSettingInfoDAO.getInstance().getMsgInterval();
			SkinUtil.ChangeSkin(this);
			// 加密传输: the setting that ActivitySetting saves
			MClientFunction.isCipher = getSharedPreferences("CIPHER_WAY", 0).getBoolean("CIPHER_WAY", false);

			/* 对应当前机构的公钥Key */
			MClientFunction.setPbSymmKey(null);
			// The party key and current party are cleared so nothing from an earlier session
			// carries into this start-up; the fixed cipher key is then loaded from resources.
			MClientFunction.setCurrentPartyId(null);
			// 公钥
			MClientFunction.setCipher_key(
					MClientFunction.getStrResById(this, R.string.cipher_key));

			// Created on the main thread, so handleMessage runs there and may start activities and
			// show dialogs. Message 0 opens ActivityLogin with the notification URL and push flag;
			// message 1 sets the vibrate time (40 when vibration is "1", else 0) and starts
			// auto-login.
			final Handler handler = new Handler() {
				public void handleMessage(Message msg) {
					switch (msg.what) {
					case 0:

						Intent intent = new Intent(ActivityMClient.this,
								ActivityLogin.class);
						Bundle bundle = new Bundle();
						bundle.putSerializable("url",
								(HashMap<String, Object>) actionUrl);
						bundle.putBoolean("isPush", isPush);
						intent.putExtras(bundle);
						intent.putExtra("startFlag", true);

						startActivity(intent);
						finish();
						break;
					case 1:
						if (isVibrated.equals("1")) {
							MClientFunction.setVibrateTime(40);
						}else {
							MClientFunction.setVibrateTime(0);
						}
						if (isDigitalCert.equals("1")) {// 数字证书
							doAuth();
						} else {
							login();
						}
						break;
					default:
						break;
					}
					super.handleMessage(msg);
				}
			};
			// Certificate initialisation and the splash delay run off the main thread so the start
			// image stays visible; every path through run() posts exactly one message to the
			// handler.
			new Thread() {
				public void run() {
					try {
						
						// If the certificate library fails to initialise, or certificate login
						// with the saved PIN fails, "0" is stored through the ninth argument of
						// setInitInfo.
						if (CCITUtil.Initialize(getPackageName())) {
							if (isDigitalCert.equals("1")) {
								String lastUserPin = MServerSettingInfoDAO
										.getInstance().getUserPIN(ActivityMClient.this);
								if (!CCITUtil.Login(lastUserPin)) {
									// 自动登录失败时，显示登录界面
									MServerSettingInfoDAO.getInstance()
											.setInitInfo(getFilesDir(), null,
													null, null, null,null,null,null,
													"0", null, null, null);
								}
							}
						} else {
							// 自动登录失败时，显示登录界面
							MServerSettingInfoDAO.getInstance().setInitInfo(
									getFilesDir(), null, null, null, null,null,null,
									null, "0", null, null, null);
						}
						
						MServerJsonDAO.setCookieStore(null);
						// Re-read so the handler acts on the stored value after the setInitInfo
						// calls above, not on the copy taken in onCreate.
						isDigitalCert = MServerSettingInfoDAO.getInstance().getDigitalCert();
						// With auto-login the handler is told at once; otherwise the thread sleeps
						// 2000 ms so the start image stays up about two seconds before the login
						// screen appears.
						if (isAutoLogin.equals("1")) {
							handler.sendEmptyMessage(1);
						} else {
							Thread.sleep(2000);
							handler.sendEmptyMessage(0);
						}
					} catch (Exception e) {
						e.printStackTrace();
						handler.sendEmptyMessage(0);
					}
				}
			}.start();

		} catch (Exception e) {
			// Failure during set-up goes straight to ActivityLogin, without the notification URL
			// or push flag.
			e.printStackTrace();
			Intent intent = new Intent(ActivityMClient.this, ActivityLogin.class);
			intent.putExtra("startFlag", true);
			startActivity(intent);
			finish();
		}

	}

	/**
	 * Loads the last saved user's url, partyId, userId and password, checks that party and user
	 * are present, then logs in asynchronously; each outcome starts another activity and finishes
	 * this one.
	 */
	private void login() {
		Map lastUserInfo = MServerSettingInfoDAO.getInstance()
				.getLastUserInfo(this.getFilesDir());
		if(lastUserInfo.containsKey("url")) {
			url = lastUserInfo.get("url").toString();
		}
		if(lastUserInfo.containsKey("partyId")) {
			partyId = lastUserInfo.get("partyId").toString();
		}
		if(lastUserInfo.containsKey("userId")) {
			userId = lastUserInfo.get("userId").toString();
		}
		if(lastUserInfo.containsKey("password")) {
			password = lastUserInfo.get("password").toString();
		}
		try {
			MClientFunction.notifyClicked(ActivityMClient.this);

			// An empty party id or user id shows a toast and falls back to ActivityLogin without
			// calling the server.
			if (partyId != null && !partyId.equals("")) {
				if (userId != null && !userId.equals("")) {
					Log.i("qz", "~~~~~~~~~~~~~~~~~~~~~~~~~~url:" + url);
					MServerSettingInfoDAO.getInstance().setInitInfo(
							getFilesDir(), null, null, null, null,null,null,null, null, null,
							null, url);
					TelephonyManager telMgr = (TelephonyManager) this
							.getSystemService(Context.TELEPHONY_SERVICE);
					String imei = telMgr.getDeviceId();
					String imsi = telMgr.getSimSerialNumber();

	        // A null device id or SIM serial is sent as an empty string. The callbacks run after
	        // login() has returned, so they read the static party and user fields.
	        MServerDAO.getInstance().loginAsync(partyId, userId, password,
	        	imei==null?"":imei,imsi==null?"":imsi,"",new DAOAsyncListener() {
							@SuppressWarnings("unchecked")
							@Override
							public void onSuccess(DAOReturnObject returnObject) {
								Map<String, Object> res = (Map<String, Object>) returnObject
										.getReturnObject();

								ActivityMClient.this.setLoginStatus(partyId, userId,
										res);
								// An nck of "1" sends the user to ActivityLogin with getAuthCode
								// set, skipping the cache and menu.
								if (res.get("nck") != null
										&& "1".equals(res.get("nck"))) {
									Intent intent = new Intent(
											ActivityMClient.this,
											ActivityLogin.class);
									intent.putExtra("getAuthCode", true);
									intent.putExtra("startFlag", true);
									intent.putExtra("partyId", partyId);
									startActivity(intent);
									finish();
								} else {

									/*
									 *****************************************************
									 * 缓存参数
									 *****************************************************
									 */
									MServerCacheDAO.getInstance()
											.loadCacheFromStore(
													getFilesDir(),
													(String) res.get("ldt"),
													url,
													partyId,
													userId);
									// Cached data for this url, party and user is loaded with the
									// response's ldt value before the menu opens; isGridMenu "1"
									// picks the grid menu, anything else the list menu.
									Intent intent ;
									if (isGridMenu.equals("1")) {
										intent = new Intent(
												ActivityMClient.this,
												ActivityGridMenu.class);
									} else {
										intent = new Intent(
												ActivityMClient.this,
												ActivityMenu.class);
									}
									ArrayList<Map<String, Object>> apps = (ArrayList<Map<String, Object>>) res
											.get("app");
									System.out.println("app == " + apps);
									ArrayList<Map<String, Object>> sct = (ArrayList<Map<String, Object>>)res.get("sct") ;
									// menuList gets the app list whenever a response object is
									// present; only a null or empty-string response makes it an
									// empty string.
									if (returnObject.getReturnObject() != null
											&& !returnObject.getReturnObject()
													.equals("")) {
										intent.putExtra("menuList", apps);
									} else {
										intent.putExtra("menuList", "");
									}
									// 快捷操作栏数据
									if (sct != null && sct.size() > 0) {										
										// The shortcut bar is shown only for a non-empty sct list,
										// and more than four entries set the overflow flag: 6
										// entries give bar plus overflow, 3 give bar only, and
										// null or empty clears all three fields.
										ActivityMClient.shortcutField = sct;
										ActivityMClient.hasShortcutBar = true;	
										if (sct.size() > 4) {
											ActivityMClient.hasMoreShortcutItem = true;
										}else {
											ActivityMClient.hasMoreShortcutItem = false;
										}
									}else {
										ActivityMClient.shortcutField = null;
										ActivityMClient.hasShortcutBar = false;
										ActivityMClient.hasMoreShortcutItem = false;							
									}
									intent.putExtra("isHD", isHD) ;
									intent.putExtra("isApp", true);
									intent.putExtra("title", "主菜单");
									intent.putExtra("startFlag", true);
									intent.putExtra("url", (HashMap<String, Object>) actionUrl);
									intent.putExtra("isPush", isPush);

									startActivity(intent);
									// 保存最后一次登录的信息
									if (isSaveUserInfo.equals("1")) {
										// Credentials are stored only when saving user info is
										// "1"; isSavepsd is passed as read and the last argument
										// is "0".
										MServerSettingInfoDAO
												.getInstance()
												.addUserInfo(getFilesDir(),
														url, partyId, userId,password,
														isSavepsd, "0");
									}
									// finish() only schedules destruction, so the code after it
									// still runs to report the login and start the message
									// service.
									finish();
									
			 	              TelephonyManager telMgr = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
			 	              String imei = telMgr.getDeviceId();
			 	              String imsi  = telMgr.getSimSerialNumber();
			 	              String version = getResources().getString(R.string.version) ;
			 	              // Takes the text after the last "Build" in the version string, so
			 	              // "2.1 Build345" gives "345"; if "Build" is absent, lastIndexOf
			 	              // returns -1 and the substring starts at index 4.
			 	              version = version.substring(version.lastIndexOf("Build") + 5,
			 	            		  version.length()) ;
			 	              // 发送用户登录信息
			 	              MServerDAO.getInstance()
			 	                      .sendLoginInfoAsync(partyId, userId, url, imei, imsi, version);
									
									// The message polling service starts only when msgInterval is
									// not "0"; the value must parse as an int, or parseInt throws.
									if(!"0".equals(msgInterval)) {
										Intent serviceIntent = new Intent(ActivityMClient.this, ServicePopMessage.class);
										serviceIntent.putExtra("interval", Integer.parseInt(msgInterval));
										startService(serviceIntent);
									}
								}
							}

							@Override
							public void onError(DAOReturnObject returnObject) {
								// A failed login shows the server's message, and the button then
								// goes to ActivityLogin.
								new AlertDialog.Builder(ActivityMClient.this)
										.setTitle("错误信息")
										.setMessage(
												returnObject.getReturnMessage())
										.setNeutralButton(
												"确定",
												new DialogInterface.OnClickListener() {
													@Override
													public void onClick(
															DialogInterface dlg,
															int which) {

														Intent intent = new Intent(
																ActivityMClient.this,
																ActivityLogin.class);
														intent.putExtra(
																"startFlag",
																true);
														startActivity(intent);
														finish();
													}
												}).show();
							}

							@Override
							public void setProgressMessage(String message) {
							}
						});
				} else {
					Toast toast = Toast.makeText(getApplicationContext(),
							"用户名不能为空!", Toast.LENGTH_SHORT);
					toast.show();
					Intent intent = new Intent(ActivityMClient.this,
							ActivityLogin.class);
					intent.putExtra("startFlag", true);
					startActivity(intent);
					finish();
				}
			} else {
				Toast toast = Toast.makeText(getApplicationContext(),
						"会员名不能为空!", Toast.LENGTH_SHORT);
				toast.show();

				Intent intent = new Intent(ActivityMClient.this, ActivityLogin.class);
				intent.putExtra("startFlag", true);
				startActivity(intent);

				finish();
			}
		} catch (Exception e) {
			e.printStackTrace();
			Intent intent = new Intent(ActivityMClient.this, ActivityLogin.class);
			intent.putExtra("startFlag", true);
			startActivity(intent);
			finish();
		}
	}

	/**
	 * Authenticates with the stored P12 PIN, telling the server call whether a certificate was
	 * already imported. On success the certificate is marked imported, and login() runs only when
	 * the return code is 0. On error the message is shown and the button goes to ActivityLogin.
	 */
	public void doAuth() {
		String p12CertPIN = MServerSettingInfoDAO.getInstance().getP12PIN(this);
		boolean hasImportCert = MServerSettingInfoDAO.getInstance()
				.hasImportCert(this);
		MServerDAO.getInstance().getAuthentication(hasImportCert, p12CertPIN,
				new DAOAsyncListener() {

					@Override
					public void onSuccess(DAOReturnObject returnObject) {
						MServerSettingInfoDAO.getInstance().setImportCert(
								ActivityMClient.this, true);
						if (returnObject.getReturnCode() == 0) {
							// 处理登录后的动作
							login();
						}
					}

					@Override
					public void onError(DAOReturnObject returnObject) {
						new AlertDialog.Builder(ActivityMClient.this)
								.setTitle(R.string.alert_info)
								.setMessage(returnObject.getReturnMessage())
								.setNeutralButton("确定",
										new DialogInterface.OnClickListener() {
											@Override
											public void onClick(
													DialogInterface dlg,
													int which) {
												Intent intent = new Intent(
														ActivityMClient.this,
														ActivityLogin.class);
												intent.putExtra("startFlag",
														true);
												startActivity(intent);
												finish();
											}
										}).show();
					}
				});
	}
}
