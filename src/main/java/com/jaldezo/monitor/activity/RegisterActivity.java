/*
 * Collects the form into a RegisterBean and checks it locally: the account form first, then the
 * password length, the repeated password and the question and answer. When all checks pass it adds
 * the phone language, phone type and push token, then registers on a background thread. The result
 * comes back through mHandler on the main thread: on 1 a RegisterSucc is posted and the screen
 * closes, otherwise the cloud_result message for the code is shown.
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
import com.jaldezo.monitor.interactive.BeanCollections;
import com.jaldezo.monitor.interactive.ProtocolInteractive;
import com.jaldezo.monitor.util.ClassPathResource;

import de.greenrobot.event.EventBus;

/** A new cloud account: mobile number or e-mail, password twice, security question and answer. */
public class RegisterActivity extends Activity implements View.OnClickListener {

	/** Posted on EventBus when an account has been registered. */
	public static class RegisterSucc {
		/**
		 * Carried to whatever subscribes, so it can log in or save with the new account.
		 */
		public String user;
		public String pwd;
		public boolean autoSave;

		public RegisterSucc(String user, String pwd, boolean autoSave) {
			this.user = user;
			this.pwd = pwd;
			this.autoSave = autoSave;
		}
	}

	private EditText account, pwd, pwdAgain, question, answer;
	private final Handler mHandler = new Handler();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitle(R.string.register);
		setContentView(R.layout.register);
		account = (EditText) findViewById(R.id.register_account);
		pwd = (EditText) findViewById(R.id.register_pwd);
		pwdAgain = (EditText) findViewById(R.id.register_pwd_again);
		question = (EditText) findViewById(R.id.register_question);
		answer = (EditText) findViewById(R.id.register_answer);
		findViewById(R.id.register_ok).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		final BeanCollections.RegisterBean bean = new BeanCollections.RegisterBean();
		bean.ua = account.getText().toString().trim();
		bean.up = pwd.getText().toString().trim();
		bean.securityQu = question.getText().toString().trim();
		bean.securityAn = answer.getText().toString().trim();
		// An account must pass at least one of the two checks; otherwise cloud_result entry 6 is
		// shown and nothing else is checked.
		if (!ClassPathResource.isMobileNO(bean.ua) && !ClassPathResource.isEmail(bean.ua)) {
			MonitorApp.showMessage(R.array.cloud_result, 6);
			return;
		}
		// Only the first failing check is reported: a 3-character password that also differs from
		// the repeat shows only the length message.
		int error = 0;
		// Limits are inclusive: 6 and 12 characters pass, 5 and 13 fail.
		if (bean.up.length() < 6 || bean.up.length() > 12)
			error = R.string.kSP7PasswordLengthLimit;
		else if (!bean.up.equals(pwdAgain.getText().toString().trim()))
			error = R.string.kErrorApplicationPasswordNotMatch;
		else if (bean.securityQu.length() == 0 || bean.securityAn.length() == 0)
			error = R.string.kQuestionIsNull;
		if (error != 0) {
			Toast.makeText(this, error, Toast.LENGTH_SHORT).show();
			return;
		}
		// Filled only after validation, just before the call.
		bean.plang = MonitorApp.getLanguage();
		bean.ptype = MonitorApp.getPhoneType();
		bean.token = MonitorApp.getPushToken();
		new Thread() {
			public void run() {
				int r;
				try {
					r = ProtocolInteractive.getInstance().register(bean);
				} catch (Exception e) {
					r = -1; // register(RegisterBean) has no catch of its own
				}
				final int result = r;
				mHandler.post(new Runnable() {
					public void run() {
						if (result == 1) {
							// autoSave is always true from this screen; the password sent is the
							// trimmed one.
							EventBus.getDefault().post(new RegisterSucc(bean.ua, bean.up, true));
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
