package com.jaldezo.monitor.activity;

import android.app.Activity;
import android.os.Bundle;

// TODO(issue 9): write DataStatisticsActivity for real; for now an empty screen.
public class DataStatisticsActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
}
