package com.jaldezo.monitor.activity;

import android.app.Activity;
import android.os.Bundle;

// TODO(issue 3): write FindPwdActivity for real; for now an empty screen.
public class FindPwdActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
}
