/*
 * Reads the account on the main thread, then runs one of four ProtocolInteractive recovery calls
 * on a new thread, picked by the id of the tapped button. The result and any text the call filled
 * are posted back through mHandler to showResult, which acts on both. A security question that
 * comes back fills the question frame, where the answer button starts the fourth call.
 */
package com.jaldezo.monitor.activity;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.jaldezo.avseye.R;
import com.jaldezo.monitor.MonitorApp;
import com.jaldezo.monitor.interactive.BeanCollections;
import com.jaldezo.monitor.interactive.ProtocolInteractive;

import de.greenrobot.event.EventBus;

/**
 * Password recovery: by phone, by e-mail or by the account's security question. A password that
 * comes back is posted as BeanCollections.EventBus(password, 1) for the cloud page to show.
 */
public class FindPwdActivity extends Activity implements View.OnClickListener {
	private EditText account, answer;
	private TextView question;
	private View questionFrame;
	/**
	 * Created with the activity on the main thread, so posts to it run UI code there.
	 */
	private final Handler mHandler = new Handler();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitle(R.string.forget_pwd);
		setContentView(R.layout.find_pwd);
		account = (EditText) findViewById(R.id.find_pwd_account);
		answer = (EditText) findViewById(R.id.find_pwd_answer);
		question = (TextView) findViewById(R.id.find_pwd_question);
		questionFrame = findViewById(R.id.find_pwd_question_frame);
		findViewById(R.id.find_pwd_by_phone).setOnClickListener(this);
		findViewById(R.id.find_pwd_by_email).setOnClickListener(this);
		findViewById(R.id.find_pwd_by_question).setOnClickListener(this);
		findViewById(R.id.find_pwd_answer_ok).setOnClickListener(this);
	}

	@Override
	public void onClick(final View v) {
		// All four buttons need the account, including the answer button.
		final String ua = account.getText().toString().trim();
		if (ua.length() == 0) {
			Toast.makeText(this, R.string.NewLoginInputUserName, Toast.LENGTH_SHORT).show();
			return;
		}
		// Read here on the main thread for every button, though only the answer call uses it.
		final String an = answer.getText().toString().trim();
		new Thread() {
			public void run() {
				// Filled by the protocol calls that return text: the password for the phone and
				// answer calls, the question for the question call.
				final StringBuilder text = new StringBuilder();
				ProtocolInteractive pi = ProtocolInteractive.getInstance();
				int r;
				switch (v.getId()) {
				case R.id.find_pwd_by_phone:
					r = pi.fetchPwdByPhone(ua, text);
					break;
				case R.id.find_pwd_by_email:
					r = pi.fetchPwdByEmail(ua);
					break;
				case R.id.find_pwd_by_question:
					r = pi.fetchPwdByQuestion(ua, text);
					break;
				// The answer-confirm button falls here, like any other clicked view id.
				default:
					r = pi.fetchAnswerByQuestion(ua, an, text);
				}
				final int result = r;
				mHandler.post(new Runnable() {
					public void run() {
						showResult(v.getId(), result, text.toString());
					}
				});
			}
		}.start();
	}

	/**
	 * Any result other than 1 shows the cloud_result entry for that code. With success, e-mail
	 * only toasts, the question call reveals the answer frame, and the phone and answer calls post
	 * the password and close.
	 */
	private void showResult(int id, int result, String text) {
		if (result != 1) {
			MonitorApp.showMessage(R.array.cloud_result, result);
		} else if (id == R.id.find_pwd_by_email) {
			Toast.makeText(this, R.string.kMailSent, Toast.LENGTH_LONG).show();
		} else if (id == R.id.find_pwd_by_question) {
			question.setText(text);
			questionFrame.setVisibility(View.VISIBLE);
		} else {
			EventBus.getDefault().post(new BeanCollections.EventBus(text, 1));
			finish();
		}
	}
}
