package com.jaldezo.monitor.util;

import android.app.Activity;
import android.view.WindowManager;

public class ActivityUtil {

	public static void hideStatusBar(Activity activity, boolean hide) {
		if (hide)
			activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		else
			activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
	}
}
