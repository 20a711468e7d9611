/*
 * Base screen for the client. It keeps the login state in static fields that every screen reads,
 * runs the asynchronous login, and handles an expired session by showing dialog 105, whose confirm
 * button calls doLogin again. doLogin stores the password, calls MServerDAO.loginAsync and hands
 * the reply to onLoginSuccess. onLoginSuccess either asks for an auth code and logs in again, or
 * calls setLoginStatus and loads the user's cache. Subclasses pass PageDAOListener to their DAO
 * calls as the error handler, passResultUp forwards child screen results up the chain, and the
 * shortcut bar methods turn a tapped item into a UrlAction.
 */
package com.quasaren.mclient.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.rentaza.mclient.activity.adapter.MClientShortcutBarAdapter;
import com.rentaza.mclient.common.MClientFunction;
import com.rentaza.mclient.common.MClientProgressDialog;
import com.rentaza.mclient.common.SkinUtil;
import com.rentaza.mclient.dao.DAOAsyncListener;
import com.rentaza.mclient.dao.DAOReturnObject;
import com.rentaza.mclient.dao.MServerCacheDAO;
import com.rentaza.mclient.dao.MServerDAO;
import com.rentaza.mclient.dao.MServerSettingInfoDAO;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * 所有页面的基类：登录状态、快捷栏和会话过期后的重新登录
 */
public class ActivityBase extends Activity {

	// 快捷操作栏数据（登录返回的sct）
	public static ArrayList<Map<String, Object>> shortcutField;
	/**
	 * True only while shortcutField holds at least one item; setLoginStatus always sets all three
	 * shortcut fields together.
	 */
	public static boolean hasShortcutBar = false;
	// 快捷项超过4个时显示“更多”
	public static boolean hasMoreShortcutItem = false;

	// 当前登录状态：1 会员，2 游客，0 未登录
	public static int currentStatus = 0;
	public static int lastStatus = 0;
	// 会员和游客登录返回的数据（app为应用列表）
	public static Map<String, Object> memberAppField;
	/**
	 * Static, so a member reply and a guest reply are kept side by side; setLoginStatus replaces
	 * only the one that matches the user id.
	 */
	public static Map<String, Object> guestAppField;
	// 最近一次登录用的密码，需要验证码时再次登录用
	private String loginPassword;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The file directory is set by the first screen created; later screens see it non-null and
		// leave it as it is.
		if (MClientFunction.getFileDir() == null) {
			MClientFunction.setFileDir(getFilesDir());
		}
	}

	/**
	 * 登录成功后记录当前机构、用户身份、应用列表和快捷栏
	 */
	@SuppressWarnings("unchecked")
	public void setLoginStatus(String partyId, String userId, Map<String, Object> res) {
		MClientFunction.setCurrentPartyId(partyId);
		// Only the guest user id selects the guest state; any other id counts as a member.
		if (ActivityNavigationInterface.GUEST_USERID.equals(userId)) {
			currentStatus = ActivityNavigationInterface.STATUS_GUEST;
			guestAppField = res;
		} else {
			currentStatus = ActivityNavigationInterface.STATUS_MEMBER;
			memberAppField = res;
		}
		// A missing or empty "sct" clears all three shortcut fields, so a user with no shortcuts
		// does not keep the previous user's bar.
		ArrayList<Map<String, Object>> sct = (ArrayList<Map<String, Object>>) res.get("sct");
		if (sct != null && sct.size() > 0) {
			shortcutField = sct;
			hasShortcutBar = true;
			hasMoreShortcutItem = sct.size() > 4;
		} else {
			shortcutField = null;
			hasShortcutBar = false;
			hasMoreShortcutItem = false;
		}
	}

	/**
	 * 登录(会话失效后重新登录，登录页面也用它)：成功时交给 onLoginSuccess，
	 * 失败时显示错误信息后交给 onLoginError
	 */
	public void doLogin(final String url, final String partyId, final String userId,
			String password, String authCode) {
		// Kept so showLoginAuthCode can log in again with the same password once the server asks
		// for a code.
		loginPassword = password;
		TelephonyManager telMgr = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		// The device and SIM ids are sent with the login; a null id is sent as an empty string.
		String imei = telMgr.getDeviceId();
		String imsi = telMgr.getSimSerialNumber();

		// Both callbacks close this progress dialog before they show anything else.
		MClientProgressDialog.show(this, "用户登录", false, null);
		MServerDAO.getInstance().loginAsync(partyId, userId, password,
				imei == null ? "" : imei, imsi == null ? "" : imsi, authCode,
				new DAOAsyncListener() {
					@SuppressWarnings("unchecked")
					@Override
					public void onSuccess(DAOReturnObject returnObject) {
						MClientProgressDialog.dismiss();
						onLoginSuccess(url, partyId, userId, (Map<String, Object>) returnObject.getReturnObject());
					}

					@Override
					public void onError(DAOReturnObject returnObject) {
						MClientProgressDialog.dismiss();
						new AlertDialog.Builder(ActivityBase.this).setTitle("错误信息")
								.setMessage(returnObject.getReturnMessage())
								.setNeutralButton("确定", null).show();
						// onLoginError runs after the error dialog is already up; subclasses
						// override it to react to the failure.
						onLoginError();
					}

					@Override
					public void setProgressMessage(String msg) {
						MClientProgressDialog.setMessage(msg);
					}
				});
	}

	/**
	 * 登录成功：记录登录状态，载入该用户的缓存；用户身份改变时通知上级页面刷新。
	 * 需要验证码(nck为"1")时先显示验证码，输入后带验证码再次登录
	 */
	protected void onLoginSuccess(String url, String partyId, String userId, Map<String, Object> res) {
		// In this case the login status, the stored replies and the cache are left untouched until
		// the retry with the code succeeds.
		if ("1".equals(res.get("nck"))) {
			showLoginAuthCode(url, partyId, userId);
			return;
		}
		// The status is captured before setLoginStatus so that a change between logged out, guest
		// and member can be detected.
		int oldStatus = currentStatus;
		setLoginStatus(partyId, userId, res);
		MServerCacheDAO.getInstance().loadCacheFromStore(getFilesDir(),
				(String) res.get("ldt"), url, partyId, userId);
		// Only a screen that was started for a result closes itself with USER_CHANGED, and its
		// caller passes the code on through passResultUp. A root screen, or a login that keeps the
		// same status, stays open.
		if (currentStatus != oldStatus && getCallingActivity() != null) {
			setResult(ActivityNavigationInterface.ACTIVITY_RESULT_CODE_USER_CHANGED);
			finish();
		}
	}

	/**
	 * 验证码框：显示一张新的验证码图片，确定后用刚才的用户名、密码和输入的验证码再次登录
	 */
	private void showLoginAuthCode(final String url, final String partyId, final String userId) {
		// Captured into a final local so that the click listener retries with the password used
		// for this login.
		final String password = loginPassword;
		final EditText codeText = new EditText(this);
		codeText.setHint("验证码");
		codeText.setSingleLine(true);
		ImageView codeImage = new ImageView(this);
		LinearLayout layout = new LinearLayout(this);
		// Zero width with weight 1 lets the text box take the row's free width, while the image
		// keeps its own size.
		layout.addView(codeText, new LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
		layout.addView(codeImage);
		new AlertDialog.Builder(this).setTitle("请输入验证码").setView(layout)
				.setPositiveButton("确定", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						MClientFunction.notifyClicked(ActivityBase.this);
						doLogin(url, partyId, userId, password, codeText.getText().toString());
					}
				}).setNegativeButton("取消", null).show();
		// The image is requested after the dialog is shown; it stays empty until the download
		// succeeds, and a failure only shows a toast.
		loadLoginAuthCode(partyId, codeImage);
	}

	/**
	 * 取一张新的登录验证码，显示在 image 里
	 */
	protected void loadLoginAuthCode(String partyId, final ImageView image) {
		MServerDAO.getInstance().getLoginAuthCodeAsync(partyId, new DAOAsyncListener() {
			@Override
			public void onSuccess(final DAOReturnObject returnObject) {
				// Both callbacks post to the UI thread because the image view and the toast must
				// be touched there.
				runOnUiThread(new Runnable() {
					public void run() {
						byte[] code = (byte[]) returnObject.getReturnObject();
						// The reply object is the raw image bytes, decoded whole.
						image.setImageBitmap(BitmapFactory.decodeByteArray(code, 0, code.length));
					}
				});
			}

			@Override
			public void onError(final DAOReturnObject returnObject) {
				runOnUiThread(new Runnable() {
					public void run() {
						Toast.makeText(getApplicationContext(), returnObject.getReturnMessage(), Toast.LENGTH_SHORT).show();
					}
				});
			}
		});
	}

	/**
	 * 登录失败，错误信息已显示
	 */
	protected void onLoginError() {
	}

	/**
	 * 信息框(标题 title)，点"关闭"后 finish 为 true 时结束本页面
	 */
	protected void showCloseDialog(CharSequence title, String message, final boolean finish) {
		new AlertDialog.Builder(this).setTitle(title).setMessage(message)
				.setNeutralButton("关闭", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dlg, int which) {
						if (finish) {
							finish();
						}
					}
				}).show();
	}

	/**
	 * 本页面打开的页面返回时：102 转向它返回的url；103/104/105/1006 结束本页面，把结果传给上一页面
	 */
	protected void passResultUp(int resultCode, Intent data) {
		// Result codes not listed here are ignored, and this screen stays open.
		switch (resultCode) {
		case ActivityNavigationInterface.ACTIVITY_RESULT_CODE_GO_URL: {
			// The url map returned by the child screen is run from this screen with no extra
			// parameters.
			Map url = (Map) data.getExtras().get(ActivityNavigationInterface.ACTIVITY_STRING_GO_URL);
			UrlAction.doAction(this, url, new HashMap());
			break;
		}
		case ActivityNavigationInterface.ACTIVITY_RESULT_CODE_LOGOUT:
		case ActivityNavigationInterface.ACTIVITY_RESULT_CODE_EXIT:
		case ActivityNavigationInterface.ACTIVITY_RESULT_CODE_GO_INDEX:
		case ActivityNavigationInterface.ACTIVITY_RESULT_CODE_USER_CHANGED:
			// The same code is set as this screen's result, so the chain of screens unwinds until
			// one of them handles it.
			setResult(resultCode);
			finish();
			break;
		}
	}

	/**
	 * 本页面DAO调用的出错处理：关闭进度框；会话失效(返回码4)时弹出登录框105，
	 * 其他错误显示信息，返回码3时关闭信息后以103结束本页面。进度信息显示在进度框里
	 */
	protected class PageDAOListener extends DAOAsyncListener {
		/**
		 * Title of the error dialog; the no-argument constructor uses 错误信息.
		 */
		private CharSequence errorTitle;

		public PageDAOListener() {
			this("错误信息");
		}

		public PageDAOListener(CharSequence errorTitle) {
			this.errorTitle = errorTitle;
		}

		@Override
		public void onError(DAOReturnObject returnObject) {
			MClientProgressDialog.dismiss();
			int returnCode = returnObject.getReturnCode();
			// No message is shown for code 4; the login dialog's confirm button calls doLogin with
			// the current party and the server url.
			if (returnCode == 4) {
				// 会话失效时弹出登录框
				showDialog(105);
				return;
			}
			// ReturnCodeClickListener receives the code, so what happens on close depends on it,
			// as with code 3.
			new AlertDialog.Builder(ActivityBase.this).setTitle(errorTitle)
					.setMessage(returnObject.getReturnMessage())
					.setNeutralButton("关闭", new ReturnCodeClickListener(returnCode, ActivityBase.this)).show();
		}

		@Override
		public void setProgressMessage(String msg) {
			MClientProgressDialog.setMessage(msg);
		}
	}

	/**
	 * 页面内容：上面是标题栏(title布局)，下面是 content，宽度占满，高度为 height
	 */
	protected void setTitledContentView(View content, int height) {
		LinearLayout layout = new LinearLayout(this);
		layout.setOrientation(LinearLayout.VERTICAL);
		// The title layout keeps its own height, and the content gets the full width and the
		// caller's height.
		layout.addView(getLayoutInflater().inflate(R.layout.title, null), new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		layout.addView(content, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, height));
		setContentView(layout);
	}

	/**
	 * 刷新页面数据，由子类实现
	 */
	public void refreshActivity() {
	}

	/**
	 * 快捷栏点击：执行快捷项的操作，“更多”弹出全部快捷项
	 */
	public AdapterView.OnItemClickListener getShortcutBarListener(final Activity a, final View parent) {
		return new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
				MClientFunction.notifyClicked(a);
				// A null item stands for the "more" cell, which opens the full shortcut list
				// instead of running an action.
				Map item = (Map) adapterView.getItemAtPosition(position);
				if (item == null) {
					showShortcutDialog(a, parent);
				} else {
					doShortcutAction(a, item);
				}
			}
		};
	}

	private void showShortcutDialog(final Activity a, View parent) {
		View dialogView = LayoutInflater.from(a).inflate(R.layout.shortcut_dialog, null);
		dialogView.setBackgroundResource(SkinUtil.getDrawableId("shortcut_dialog_bg"));
		// The last argument makes the popup focusable so that it takes the taps meant for its grid
		// and cancel button.
		final PopupWindow popup = new PopupWindow(dialogView, LayoutParams.FILL_PARENT,
				LayoutParams.WRAP_CONTENT, true);

		GridView shortcutBar = (GridView) dialogView.findViewById(R.id.shortcutBar);
		// The popup's grid is built from all of shortcutField, not only the items that fit in the
		// bar.
		shortcutBar.setAdapter(new MClientShortcutBarAdapter(a, shortcutField, false));
		shortcutBar.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
				MClientFunction.notifyClicked(a);
				// The popup is dismissed before the action runs, so it is already gone if the
				// action opens another screen.
				popup.dismiss();
				doShortcutAction(a, (Map) adapterView.getItemAtPosition(position));
			}
		});
		dialogView.findViewById(R.id.shortcut_cancle).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				MClientFunction.notifyClicked(a);
				popup.dismiss();
			}
		});
		popup.showAtLocation(parent, Gravity.BOTTOM, 0, 0);
	}

	private void doShortcutAction(Activity a, Map item) {
		Map<String, String> params = new HashMap<String, String>();
		// The item's id is sent as the menu auth id, together with the menu auth key, next to the
		// item's url.
		params.put("authKey", ActivityNavigationInterface.AUTH_KEY_MENU);
		params.put("authId", (String) item.get("id"));
		UrlAction.doAction(a, (Map) item.get("url"), params);
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		// session过期后弹出登陆框
		if (id == 105) {
			// The platform creates dialog 105 once and reuses it, so the user and password boxes
			// keep whatever was typed the last time.
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			final RelativeLayout dialogView = (RelativeLayout) LayoutInflater.from(this)
					.inflate(R.layout.login_dialog, null);
			final EditText userText = (EditText) dialogView.findViewById(R.id.userId);
			final EditText pwdText = (EditText) dialogView.findViewById(R.id.password);
			builder.setIcon(android.R.drawable.ic_dialog_alert);
			builder.setTitle("需要登录");
			builder.setView(dialogView);
			builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					MClientFunction.notifyClicked(ActivityBase.this);
					// The server url and the party are read when the button is pressed, not when
					// the dialog is built.
					String url = MServerSettingInfoDAO.getInstance().getUrl();
					String partyId = MClientFunction.getCurrentPartyId();
					// An empty auth code is sent; if the server then asks for a code,
					// onLoginSuccess shows the code dialog and the login is retried.
					doLogin(url, partyId, userText.getText().toString(),
							pwdText.getText().toString(), "");
				}
			});
			builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					MClientFunction.notifyClicked(ActivityBase.this);
				}
			});
			return builder.create();
		}
		// Any other id is left to the platform default.
		return super.onCreateDialog(id);
	}
}
