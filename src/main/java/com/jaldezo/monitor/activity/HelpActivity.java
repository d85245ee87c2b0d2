package com.jaldezo.monitor.activity;

import android.os.Bundle;

import com.jaldezo.avseye.R;

/** Shows the help text. */
public class HelpActivity extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitle(R.string.help);
		setContentView(R.layout.help_activity);
	}
}
