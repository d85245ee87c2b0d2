/*
 * Checks the new password locally, then calls editAccount on a background thread with the account,
 * the old password and the new one. The outcome is handled on the main thread through mHandler.
 */
package com.jaldezo.monitor.activity;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.jaldezo.avseye.R;
import com.jaldezo.monitor.MonitorApp;
import com.jaldezo.monitor.interactive.ProtocolInteractive;

import de.greenrobot.event.EventBus;

/**
 * Changes the cloud account's password (extra "savedName", else the logged-in account). On success
 * it posts Integer 101, on which the cloud page logs out.
 */
public class UpdatePasswordActivity extends Activity implements View.OnClickListener {
	private EditText oldPwd, newPwd, again;
	private String user;
	private final Handler mHandler = new Handler();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitle(R.string.kModifyPassword);
		setContentView(R.layout.update_password);
		// With no extra and no login, user stays null and is passed on as it is.
		user = getIntent().getStringExtra("savedName");
		if ((user == null || user.length() == 0) && MonitorApp.loginInstance != null)
			user = MonitorApp.loginInstance.ua;
		oldPwd = (EditText) findViewById(R.id.update_pwd_old);
		newPwd = (EditText) findViewById(R.id.update_pwd_new);
		again = (EditText) findViewById(R.id.update_pwd_again);
		findViewById(R.id.update_pwd_ok).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		// The old password gets no local check and goes to the server as typed, trimmed.
		final String old = oldPwd.getText().toString().trim();
		final String pwd = newPwd.getText().toString().trim();
		// 6 to 12 characters inclusive, the same rule as registration.
		if (pwd.length() < 6 || pwd.length() > 12) {
			Toast.makeText(this, R.string.kSP7PasswordLengthLimit, Toast.LENGTH_SHORT).show();
		} else if (!pwd.equals(again.getText().toString().trim())) {
			Toast.makeText(this, R.string.kErrorApplicationPasswordNotMatch, Toast.LENGTH_SHORT).show();
		} else {
			new Thread() {
				public void run() {
					final int result = ProtocolInteractive.getInstance().editAccount(user, old, pwd);
					mHandler.post(new Runnable() {
						public void run() {
							if (result == 1) {
								// The bare Integer is the whole message; subscribers tell it apart
								// from other Integer events only by its value.
								EventBus.getDefault().post(Integer.valueOf(101));
								finish();
							} else {
								MonitorApp.showMessage(R.array.cloud_result, result);
							}
						}
					});
				}
			}.start();
		}
	}
}
