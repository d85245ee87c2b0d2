package com.jaldezo.monitor.activity;

import android.app.Activity;
import android.os.Bundle;

// TODO(issue 7): write ViewPagerActivity for real; for now an empty screen.
public class ViewPagerActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
}
