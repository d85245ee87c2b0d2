package com.jaldezo.monitor.scan;

import android.app.Activity;
import android.os.Bundle;

// TODO(issue 4): write ScanQRCodeActivity for real; for now an empty screen that returns no result.
public class ScanQRCodeActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
}
