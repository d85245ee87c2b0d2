package com.jaldezo.monitor.activity;

import android.app.Activity;
import android.os.Bundle;

// TODO(issue 3): write RegisterActivity for real; for now an empty screen.
public class RegisterActivity extends Activity {

	/** Posted on EventBus when an account has been registered. */
	public static class RegisterSucc {
		public String user;
		public String pwd;
		public boolean autoSave;

		public RegisterSucc(String user, String pwd, boolean autoSave) {
			this.user = user;
			this.pwd = pwd;
			this.autoSave = autoSave;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
}
