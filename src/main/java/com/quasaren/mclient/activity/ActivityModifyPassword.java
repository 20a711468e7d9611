/*
 * Lets the user change their password. The Save button in the title bar validates the three
 * fields, then sends the old and new password to the server while a progress dialog is shown.
 * Success returns result code 10000 to the caller. Failure shows the server message and clears the
 * fields, and return code 3 finishes with ACTIVITY_RESULT_CODE_LOGOUT.
 */
package com.quasaren.mclient.activity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.Toast;

import com.rentaza.mclient.common.MClientFunction;
import com.rentaza.mclient.common.MClientProgressDialog;
import com.rentaza.mclient.common.UICreator;
import com.rentaza.mclient.dao.DAOAsyncListener;
import com.rentaza.mclient.dao.DAOReturnObject;
import com.rentaza.mclient.dao.MServerDAO;

public class ActivityModifyPassword extends ActivityBase {
	public EditText opwdText;
	public EditText pwdText;
	public EditText cpwdText;
	View.OnClickListener onClickListener = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Window features must be requested before setContentView, which is why this comes first.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.modify_password);

		opwdText = (EditText) findViewById(R.id.opwd);
		pwdText = (EditText) findViewById(R.id.pwd);
		cpwdText = (EditText) findViewById(R.id.cpwd);


		// Built here and handed to UICreator.setTitleView below, so it runs when the title bar's
		// Save button is pressed.
		onClickListener = new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				MClientFunction.notifyClicked(ActivityModifyPassword.this);

				// 隐藏输入法
				InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
				// Any view's window token can be used to hide the keyboard for the whole window.
				imm.hideSoftInputFromWindow(cpwdText.getWindowToken(), 0);

				// Checks run in order: empty new password, then empty confirmation, then a
				// mismatch, which also clears the confirmation field; the old password is not
				// checked here and goes to the server as typed.
				if (pwdText.getText().toString().equals("")) {
					Toast toast = Toast.makeText(getApplicationContext(),
							"新密码不能为空!", Toast.LENGTH_SHORT);
					toast.show();
				} else if (cpwdText.getText().toString().equals("")) {
					Toast toast = Toast.makeText(getApplicationContext(),
							"确认密码不能为空!", Toast.LENGTH_SHORT);
					toast.show();
				} else if (!pwdText.getText().toString()
						.equals(cpwdText.getText().toString())) {
					Toast toast = Toast.makeText(getApplicationContext(),
							"两次输入密码不一致，请重新输入!", Toast.LENGTH_SHORT);
					toast.show();
					cpwdText.setText("");
				} else {
					MClientProgressDialog.show(ActivityModifyPassword.this,
							"数据处理中", false, null);

					MServerDAO.getInstance().modifyPasswordAsync(
							opwdText.getText().toString(),
							pwdText.getText().toString(),
							new DAOAsyncListener() {
								@Override
								public void onSuccess(
										DAOReturnObject returnObject) {
									MClientProgressDialog.dismiss();
									setResult(10000);
									finish();
								}

								@Override
								public void onError(
										DAOReturnObject returnObject) {
									MClientProgressDialog.dismiss();
									final int returnCode = returnObject
											.getReturnCode();
									new AlertDialog.Builder(
											ActivityModifyPassword.this)
											.setTitle("错误信息")
											.setMessage(
													returnObject
															.getReturnMessage())
											.setNeutralButton(
													"关闭",
													new DialogInterface.OnClickListener() {
														@Override
														public void onClick(
																DialogInterface dlg,
																int which) {
															opwdText.setText("");
															pwdText.setText("");
															cpwdText.setText("");
															// All three fields are cleared on any error, but
															// only return code 3 also finishes with the logout
															// result.
															if (returnCode == 3) {
																setResult(ActivityNavigationInterface.ACTIVITY_RESULT_CODE_LOGOUT);
																finish();
															}
														}
													}).show();
								}

								@Override
								public void setProgressMessage(String message) {
									MClientProgressDialog.setMessage(message);
								}
							});
				}
			}
		};

		UICreator.setTitleView(this, "修改密码", true, "保存", onClickListener);
	}
	

}
