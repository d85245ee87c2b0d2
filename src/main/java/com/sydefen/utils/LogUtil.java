package com.sydefen.utils;

import android.content.Context;
import android.util.Log;

/** The push SDK's log; each message comes in Chinese and English, and the English one is logged. */
public class LogUtil {

	public static void print(Context ctx, String tag, String zhMsg, String enMsg) {
		Log.d(tag, enMsg);
	}
}
