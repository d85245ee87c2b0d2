package com.jaldezo.monitor.activity;

import android.app.Activity;
import android.os.Bundle;

// TODO(issue 5): write ChannelListActivity for real; for now an empty screen.
public class ChannelListActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
}
