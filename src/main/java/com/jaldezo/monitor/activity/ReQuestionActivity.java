/*
 * Fills the account name and password from the extras, or from loginInstance when an extra is
 * missing or empty. It checks that both fields are non-empty, then calls editSecurityQuestion on a
 * background thread and reports back through mHandler on the main thread.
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

/**
 * Sets a new security question and answer for the cloud account (extras "savedName" and "savedPwd",
 * else the logged-in account).
 */
public class ReQuestionActivity extends Activity implements View.OnClickListener {
	private EditText question, answer;
	private String user, pwd;
	private final Handler mHandler = new Handler();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitle(R.string.security_question);
		setContentView(R.layout.requestion);
		user = getIntent().getStringExtra("savedName");
		pwd = getIntent().getStringExtra("savedPwd");
		// Each value falls back on its own, so an extra name can pair with the logged-in password;
		// with no login and no extras both stay null and go to the call as they are.
		if (MonitorApp.loginInstance != null) {
			if (user == null || user.length() == 0)
				user = MonitorApp.loginInstance.ua;
			if (pwd == null || pwd.length() == 0)
				pwd = MonitorApp.loginInstance.up;
		}
		question = (EditText) findViewById(R.id.requestion_question);
		answer = (EditText) findViewById(R.id.requestion_answer);
		findViewById(R.id.requestion_ok).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		final String qu = question.getText().toString().trim();
		final String an = answer.getText().toString().trim();
		// Both fields are trimmed first, so whitespace alone counts as empty.
		if (qu.length() == 0 || an.length() == 0) {
			Toast.makeText(this, R.string.kQuestionIsNull, Toast.LENGTH_SHORT).show();
			return;
		}
		new Thread() {
			public void run() {
				final int result = ProtocolInteractive.getInstance().editSecurityQuestion(user, pwd, qu, an);
				mHandler.post(new Runnable() {
					public void run() {
						// 1 is success; any other code is shown from the cloud_result array and
						// the screen stays open for another try.
						if (result == 1) {
							Toast.makeText(ReQuestionActivity.this, R.string.kQuestionChanged, Toast.LENGTH_SHORT).show();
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
