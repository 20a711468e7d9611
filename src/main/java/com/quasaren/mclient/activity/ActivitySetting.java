/*
 * Shows and edits the client's advanced settings screen. onCreate builds a title bar over a
 * scrolling form, loads stored values from MServerSettingInfoDAO and two SharedPreferences files
 * into the widgets, and wires listeners that keep dependent check boxes consistent. Most values
 * are written back only when the title bar's save button runs onClickListener, which stores them,
 * applies the skin, returns RESULT_OK and finishes. The GPS interval spinner and the PIN dialogs
 * act at once instead. The update entry chains CheckUpdate, updateRemind and downloadApk through
 * asynchronous MServerDAO callbacks, and the digital-certificate box goes through
 * createOptionBuilder to the PIN dialogs, which share confirmBuilder for their result messages.
 */
package com.quasaren.mclient.activity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.Settings;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.Toast;

import com.ccit.phone.CCITPSM;
import com.rentaza.mclient.common.CCITUtil;
import com.rentaza.mclient.common.MClientFunction;
import com.rentaza.mclient.common.MClientProgressDialog;
import com.rentaza.mclient.common.MemoryStatus;
import com.rentaza.mclient.common.SkinUtil;
import com.rentaza.mclient.common.UICreator;
import com.rentaza.mclient.dao.DAOAsyncListener;
import com.rentaza.mclient.dao.DAOReturnObject;
import com.rentaza.mclient.dao.MServerDAO;
import com.rentaza.mclient.dao.MServerSettingInfoDAO;

import java.io.File;
import java.util.Map;



public class ActivitySetting extends ActivityBase {
	public EditText urlText;
	public CheckBox isSaveUserInfoText;
	public CheckBox isSavepsdText;
	public CheckBox isAutoLoginText;
	public CheckBox isHDText;
	public CheckBox isVibratedText;
	public CheckBox isLbsText;
	public CheckBox isGridMenuText;
	public CheckBox isDigitalCertText;
	public Spinner skinPick;
	public Spinner msgIntervalPick;
	public View updateView;

	/**
	 * Builders are rebuilt each time their dialog is opened; confirmBuilder is made once in
	 * onCreate and reused, with a new title and message set before every show.
	 */
	private AlertDialog.Builder inputUserPINBuilder;
	private AlertDialog.Builder changeUserPINBuilder;
	private AlertDialog.Builder confirmBuilder;
	private AlertDialog.Builder optionBuilder;
	public Spinner gpsIntervalPick;
	public CheckBox isCipherWay;

	private ProgressBar progressBar;

	/**
	 * Flags are held as the strings "1" or "0". skinStyle and msgInterval hold spinner positions
	 * as decimal strings, and url holds the text of urlText.
	 */
	private String isSaveUserInfo;
	private String isSavepsd;
	private String isAutoLogin;
	private String isHD;
	private String isVibrated;
	private String isLbs;
	private String isGridMenu;
	private String isDigitalCert;
	private String skinStyle;
	private String msgInterval;
	private String url;
	private boolean cipherWay;

	View.OnClickListener onClickListener = null;

	/**
	 * True while an update check is in flight. CheckUpdate sets it and both callbacks clear it, so
	 * taps on updateView are ignored until the answer or error arrives.
	 */
	private boolean checked = false;

	/**
	 * GPS_UPLOAD names the preferences file that keeps the spinner position under the key
	 * GPS_POSITION. CIPHER_WAY serves as both file name and boolean key.
	 */
	final String GPS_UPLOAD = "GPS_UPLOAD";
	final String GPS_POSITION = "position";
	final String CIPHER_WAY = "CIPHER_WAY";

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		LinearLayout linealayout = new LinearLayout(this);
		linealayout.setOrientation(LinearLayout.VERTICAL);

		ScrollView scrollPane = new ScrollView(this);
		scrollPane.setLayoutParams(new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.FILL_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT));

		LayoutInflater inflate = (LayoutInflater) this
				.getSystemService(LAYOUT_INFLATER_SERVICE);

		RelativeLayout titleView = (RelativeLayout) inflate.inflate(
				R.layout.title, null);
		linealayout.addView(titleView);

		LinearLayout settingView = (LinearLayout) inflate.inflate(
				R.layout.setting, null);
		scrollPane.addView(settingView);
		linealayout.addView(scrollPane);

		setContentView(linealayout);

		urlText = (EditText) findViewById(R.id.url);
		isSaveUserInfoText = (CheckBox) findViewById(R.id.isSaveUserInfo);
		isSavepsdText = (CheckBox) findViewById(R.id.isSavepsd);
		isAutoLoginText = (CheckBox) findViewById(R.id.isAutoLogin);
		isHDText = (CheckBox) findViewById(R.id.isHD);
		isVibratedText = (CheckBox) findViewById(R.id.isVibrated);
		isLbsText = (CheckBox) findViewById(R.id.isLbs);
		isGridMenuText = (CheckBox) findViewById(R.id.isGridMenu);
		isDigitalCertText = (CheckBox) findViewById(R.id.isDigitalCert);
		skinPick = (Spinner) findViewById(R.id.skin_pick);
		msgIntervalPick = (Spinner) findViewById(R.id.msg_pick);
		updateView = findViewById(R.id.updateView);
		progressBar = (ProgressBar) findViewById(R.id.loadProgress);
		gpsIntervalPick = (Spinner) findViewById(R.id.gps_pick);
		isCipherWay = (CheckBox) findViewById(R.id.isCipherWay);

		// The cipher flag lives in its own preferences file, not in MServerSettingInfoDAO. It
		// defaults to false and is pushed to MClientFunction.isCipher as soon as the screen opens,
		// not only on save.
		SharedPreferences sharPreferencesCipherWay = getSharedPreferences(
				CIPHER_WAY, 0);
		if (sharPreferencesCipherWay != null) {
			cipherWay = sharPreferencesCipherWay.getBoolean(CIPHER_WAY, false);
		} else {
			cipherWay = false;
		}
		isCipherWay.setChecked(cipherWay);
		MClientFunction.isCipher = cipherWay;

		// A missing file or key restores position 0.
		SharedPreferences sharPreferences = getSharedPreferences(GPS_UPLOAD, 0);
		int gps_position = 0;
		if (sharPreferences != null) {
			gps_position = sharPreferences.getInt(GPS_POSITION, 0);
		}
		gpsIntervalPick.setSelection(gps_position);

		gpsIntervalPick
				.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

					public void onItemSelected(AdapterView<?> parent, View view,
							int position, long id) {

						// A non-zero position asks for uploads. It is accepted only while the GPS
						// provider is on; otherwise the spinner returns to 0 and the location
						// settings screen opens, so the user can enable GPS and choose again.
						int pos = gpsIntervalPick.getSelectedItemPosition();
						Intent sIntent = new Intent(ActivitySetting.this,
								ServiceGps.class);

						if (pos != 0) {

							if (!openGPSSettions()) {
								gpsIntervalPick.setSelection(0);
								Toast.makeText(ActivitySetting.this,
										"麻烦把GPS开一下", Toast.LENGTH_SHORT).show();
								Intent intent = new Intent(
										Settings.ACTION_LOCATION_SOURCE_SETTINGS);
								startActivity(intent);

							} else {
								// The position is persisted here at once and does not wait for the
								// save button.
								SharedPreferences.Editor editor = getSharedPreferences(
										GPS_UPLOAD, 0).edit();
								editor.putInt(GPS_POSITION, pos);
								editor.commit();
								Toast.makeText(ActivitySetting.this,
										"么啥问题，继续执行", Toast.LENGTH_SHORT).show();
								int interval = 0;

								// The position sets the interval extra. Position 1 gives 600000
								// and each later position a larger value, up to 28800000 at 7; for
								// example, position 4 sends 3600000. A position above 7 reaches
								// default and sends 0.
								switch (pos) {
								case 1:
									interval = 600000;
									break;

								case 2:
									interval = 1200000;
									break;

								case 3:
									interval = 1800000;
									break;

								case 4:
									interval = 3600000;
									break;

								case 5:
									interval = 7200000;
									break;

								case 6:
									interval = 14400000;
									break;

								case 7:
									interval = 28800000;
									break;

								default:
									break;
								}
								sIntent.putExtra("interval", interval);
								startService(sIntent);

							}
						} else {
							// Position 0 stores 0 and stops ServiceGps. The Intent only names the
							// service class, so stopService targets it whether or not it was
							// started.
							getSharedPreferences(GPS_UPLOAD, 0).edit().putInt(GPS_POSITION, 0).commit();
							if (sIntent != null) {
								stopService(sIntent);
							}

						}

					}

					public void onNothingSelected(AdapterView<?> parent) {

					}
				});

		confirmBuilder = new AlertDialog.Builder(ActivitySetting.this);
		confirmBuilder.setNegativeButton("确定",
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {

					}
				}).create();

		// The three login boxes form a chain: auto login needs a saved password, which needs saved
		// user info. Unchecking save-user-info clears both later boxes.
		isSaveUserInfoText.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (!isSaveUserInfoText.isChecked()) {
					isSavepsdText.setChecked(false);
					isAutoLoginText.setChecked(false);
				}

			}
		});

		// Checking save-password also checks save-user-info; unchecking it clears auto login.
		isSavepsdText.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (isSavepsdText.isChecked()) {
					isSaveUserInfoText.setChecked(true);
				} else {
					isAutoLoginText.setChecked(false);
				}
			}
		});

		// Any click checks save-user-info, and a checked auto login also checks save-password.
		isAutoLoginText.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (isAutoLoginText.isChecked()) {
					isSavepsdText.setChecked(true);
				}
				isSaveUserInfoText.setChecked(true);
			}
		});

		// A tick does not enable the certificate directly. The tick is undone and the option
		// dialog opens, and only a successful PIN login or PIN change sets it again. Unchecking
		// logs out through CCITPSM.CMW_Logout at once, before any save.
		isDigitalCertText.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (isDigitalCertText.isChecked()) {
					isDigitalCertText.setChecked(false);
					createOptionBuilder();
				} else {
					CCITPSM.CMW_Logout();
				}
			}
		});

		skinPick.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View v,
					int position, long id) {
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});

		updateView.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (!checked) {
					CheckUpdate();
				}
			}
		});

		// Each getter must return non-null, because every flag is compared with equals below.
		// skinStyle and msgInterval must parse as integers, or parseInt throws
		// NumberFormatException.
		isSaveUserInfo = MServerSettingInfoDAO.getInstance().getSaveUserInfo();
		isSavepsd = MServerSettingInfoDAO.getInstance().getSavePsd();
		isAutoLogin = MServerSettingInfoDAO.getInstance().getAutoLogin();
		isHD = MServerSettingInfoDAO.getInstance().getHD();
		isVibrated = MServerSettingInfoDAO.getInstance().getVibrated();
		isLbs = MServerSettingInfoDAO.getInstance().getLbs();
		isGridMenu = MServerSettingInfoDAO.getInstance().getGridMenu();
		Log.i("test", "Test------->" + isGridMenu);
		isDigitalCert = MServerSettingInfoDAO.getInstance().getDigitalCert();
		skinStyle = MServerSettingInfoDAO.getInstance().getSkinStyle();
		msgInterval = MServerSettingInfoDAO.getInstance().getMsgInterval();
		url = MServerSettingInfoDAO.getInstance().getUrl();

		urlText.setText(url);
		skinPick.setSelection(Integer.parseInt(skinStyle));
		msgIntervalPick.setSelection(Integer.parseInt(msgInterval));

		// Only the exact string "1" checks a box; any other value, including an empty one, leaves
		// it unchecked.
		if (isSaveUserInfo.equals("1")) {
			isSaveUserInfoText.setChecked(true);
		} else {
			isSaveUserInfoText.setChecked(false);
		}

		if (isSavepsd.equals("1")) {
			isSavepsdText.setChecked(true);
		} else {
			isSavepsdText.setChecked(false);
		}

		if (isAutoLogin.equals("1")) {
			isAutoLoginText.setChecked(true);
		} else {
			isAutoLoginText.setChecked(false);
		}

		if (isHD.equals("1")) {
			isHDText.setChecked(true);
		} else {
			isHDText.setChecked(false);
		}

		if (isVibrated.equals("1")) {
			isVibratedText.setChecked(true);
		} else {
			isVibratedText.setChecked(false);
		}

		if (isLbs.equals("1")) {
			isLbsText.setChecked(true);
		} else {
			isLbsText.setChecked(false);
		}

		if (isGridMenu.equals("1")) {
			isGridMenuText.setChecked(true);
		} else {
			isGridMenuText.setChecked(false);
		}

		if (isDigitalCert.equals("1")) {
			isDigitalCertText.setChecked(true);
		} else {
			isDigitalCertText.setChecked(false);
		}

		// Runs on the title bar's save button. It turns every box back into "1" or "0", and each
		// spinner into its position string, before writing them all together.
		onClickListener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent();

				url = urlText.getText().toString();
				isSavepsd = isSavepsdText.isChecked() ? "1" : "0";
				isAutoLogin = isAutoLoginText.isChecked() ? "1" : "0";
				isHD = isHDText.isChecked() ? "1" : "0";
				isVibrated = isVibratedText.isChecked() ? "1" : "0";
				isLbs = isLbsText.isChecked() ? "1" : "0";
				isSaveUserInfo = isSaveUserInfoText.isChecked() ? "1" : "0";
				isGridMenu = isGridMenuText.isChecked() ? "1" : "0";
				isDigitalCert = isDigitalCertText.isChecked() ? "1" : "0";

				skinStyle = skinPick.getSelectedItemPosition() + "";
				msgInterval = msgIntervalPick.getSelectedItemPosition() + "";

				// setInitInfo takes the app's files directory and the values in a fixed order that
				// must match its parameter list.
				MServerSettingInfoDAO.getInstance().setInitInfo(getFilesDir(),
						isSaveUserInfo, isSavepsd, isAutoLogin, isHD,
						isVibrated, isLbs, isGridMenu, isDigitalCert,
						skinStyle, msgInterval, url);

				// The skin change is applied before finishing, so the new skin takes effect right
				// after saving.
				SkinUtil.ChangeSkin(ActivitySetting.this);

				setResult(RESULT_OK, intent);

				// The cipher flag is saved to its own preferences file and mirrored into
				// MClientFunction, then the cipher key is reloaded from the cipher_key string
				// resource.
				cipherWay = isCipherWay.isChecked();
				SharedPreferences.Editor editor = getSharedPreferences(
						CIPHER_WAY, 0).edit();
				editor.putBoolean(CIPHER_WAY, cipherWay);
				editor.commit();
				MClientFunction.isCipher = cipherWay;
				MClientFunction.setCipher_key(MClientFunction.getStrResById(
						ActivitySetting.this, R.string.cipher_key));

				MClientFunction.notifyClicked(ActivitySetting.this);
				finish();
			}
		};

		UICreator.setTitleView(this, "高级设置", true, "保存", onClickListener);
	}

	/**
	 * Needs external storage, because downloadApk later opens the package from there. With no card
	 * it only shows a toast and leaves checked false, so the user can retry.
	 */
	public void CheckUpdate() {
		if (!MemoryStatus.externalMemoryAvailable()) {
			Toast.makeText(this, "SD卡不可用！", Toast.LENGTH_SHORT).show();
			return;
		}

		checked = true;
		progressBar.setVisibility(View.VISIBLE);

		MServerDAO.getInstance().checkUpdateAsync(
				getString(R.string.update_version), new DAOAsyncListener() {

					@Override
					public void onSuccess(DAOReturnObject returnObject) {
						progressBar.setVisibility(View.INVISIBLE);
						checked = false;

						// A null return object counts as a failed update and shows the failure
						// toast.
						if (returnObject.getReturnObject() != null) {
							Map<String, Object> map = (Map<String, Object>) returnObject
									.getReturnObject();
							String update = (String) map.get("update");

							// Any value of "update" other than "0", including a missing key, shows
							// the up-to-date message. Only "0" reads "url" and "version", and
							// version must be a Long or the cast throws.
							if (!"0".equals(update)) {

								Toast.makeText(ActivitySetting.this,
										"已是最新版本! 不需要更新", Toast.LENGTH_SHORT).show();
							} else {
								String url = (String) map.get("url");
								long version = (Long) map.get("version");
								updateRemind(url, version);
							}
						} else {
							Toast.makeText(ActivitySetting.this, "更新失败!", Toast.LENGTH_SHORT)
									.show();
						}
					}

					@Override
					public void onError(DAOReturnObject returnObject) {
						progressBar.setVisibility(View.INVISIBLE);
						checked = false;

					}
				});
	}

	/**
	 * Asks the user before downloading. Only the positive button continues to downloadApk; cancel
	 * does nothing.
	 */
	public void updateRemind(final String url, final long version) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("更新确认");
		builder.setMessage("是否下载并安装客户端?");
		builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {

			public void onClick(DialogInterface dialog, int which) {
				downloadApk(url, version);
			}
		});
		builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {

			public void onClick(DialogInterface dialog, int which) {

			}
		});

		builder.show();
	}

	/**
	 * The progress dialog stays up until either callback dismisses it. The file handed to the
	 * package installer is a fixed name under the external storage root and is not derived from
	 * url.
	 */
	public void downloadApk(String url, long version) {
		MClientProgressDialog.show(this, "正在下载...", false, null);

		MServerDAO.getInstance().downloadApk(url, new DAOAsyncListener() {

			@Override
			public void onSuccess(DAOReturnObject returnObject) {
				MClientProgressDialog.dismiss();
				String fileName = Environment.getExternalStorageDirectory()
						+ "/MClientV4.1.apk";
				Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.setDataAndType(Uri.fromFile(new File(fileName)),
						"application/vnd.android.package-archive");
				startActivity(intent);
			}

			@Override
			public void onError(DAOReturnObject returnObject) {
				MClientProgressDialog.dismiss();

			}
		});

	}

	/**
	 * Reads the PIN from the view with id 1000 in UICreator's layout. CCITUtil.Initialize must
	 * succeed before Login. On success the box is checked and the PIN is stored through
	 * setUserPIN. An initialize failure and a wrong PIN show the same failure message.
	 */
	private void createInputUserPINBuilder() {
		LinearLayout builderLayout = UICreator.createUserPinDialogView(this);
		final EditText pinText = (EditText) builderLayout
				.findViewById(1000);
		inputUserPINBuilder = new AlertDialog.Builder(ActivitySetting.this);
		inputUserPINBuilder.setTitle("      PIN码验证").setView(builderLayout)
				.setNegativeButton("取消", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
					}
				})
				.setPositiveButton("确定", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						if (CCITUtil.Initialize(getPackageName())) {
							if (CCITUtil.Login(pinText.getText().toString())) {
								isDigitalCertText.setChecked(true);
								MServerSettingInfoDAO.getInstance().setUserPIN(
										ActivitySetting.this,
										pinText.getText().toString());
								confirmBuilder.setTitle("     验证成功")
										.setMessage("PIN码验证成功").show();
							} else {
								confirmBuilder.setTitle("     验证失败")
										.setMessage("PIN码输入错误").show();
							}
						} else {
							confirmBuilder.setTitle("     验证失败")
									.setMessage("PIN码输入错误").show();
						}
					}
				}).create().show();
	}

	/**
	 * The old PIN comes from view id 1000 and the new one from 1001. The change is tried only
	 * after logging in with the old PIN; success stores the new PIN and checks the box. If
	 * Initialize fails, no message is shown.
	 */
	private void createChangeUserPINBuilder() {
		LinearLayout builderLayout2 = UICreator
				.createChangePinDialogView(this);
		final EditText oldPinExt = (EditText) builderLayout2
				.findViewById(1000);
		final EditText newPinExt = (EditText) builderLayout2
				.findViewById(1001);
		changeUserPINBuilder = new AlertDialog.Builder(ActivitySetting.this);
		changeUserPINBuilder.setTitle("PIN码修改").setView(builderLayout2)
				.setNegativeButton("取消", new DialogInterface.OnClickListener() {

					public void onClick(DialogInterface dialog, int which) {
					}
				})
				.setPositiveButton("确定", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						String oldPinStr = oldPinExt.getText().toString();
						String newPinStr = newPinExt.getText().toString();

						if (CCITUtil.Initialize(getPackageName())) {
							if (CCITUtil.Login(oldPinStr)) {
								if (CCITUtil.ChangeUserPin(oldPinStr.getBytes(),
										newPinStr.getBytes())) {
									confirmBuilder.setTitle("     修改成功")
											.setMessage("PIN码修改成功").show();
									MServerSettingInfoDAO.getInstance()
											.setUserPIN(ActivitySetting.this,
													newPinStr);
									isDigitalCertText.setChecked(true);
								} else {
									confirmBuilder.setTitle("     修改失败")
											.setMessage("PIN码修改失败").show();
								}
							} else {
								confirmBuilder.setTitle("     修改失败")
										.setMessage("PIN码修改失败").show();
							}
						}
					}
				}).create().show();
	}

	/**
	 * Item 0 leads to PIN entry and item 1 to PIN change. Cancel leaves the box unchecked, as the
	 * click handler left it.
	 */
	private void createOptionBuilder() {
		optionBuilder = new AlertDialog.Builder(ActivitySetting.this);
		optionBuilder
				.setTitle("请选择操作")
				.setItems(
						new String[] { "启用数字证书", "修改用户PIN码" },
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								switch (which) {
								case 0:
									createInputUserPINBuilder();
									break;
								case 1:
									createChangeUserPINBuilder();
									break;
								default:
									break;
								}
							}
						}).setNegativeButton("取消", new DialogInterface.OnClickListener() {

					public void onClick(DialogInterface dialog, int which) {

					}
				}).create().show();
	}

	/**
	 * Reports only whether the GPS provider is enabled and opens nothing itself. When it returns
	 * false, the spinner listener opens the location settings.
	 */
	private boolean openGPSSettions() {

		LocationManager alm = (LocationManager) this
				.getSystemService(Context.LOCATION_SERVICE);
		if (alm.isProviderEnabled(android.location.LocationManager.GPS_PROVIDER)) {

			return true;
		}

		return false;
	}

}
