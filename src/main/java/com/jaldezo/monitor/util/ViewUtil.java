package com.jaldezo.monitor.util;

import android.app.Activity;
import android.content.Context;
import android.widget.ImageButton;

public class ViewUtil {

	public static int dip2px(Context context, float dp) {
		return (int) (dp * context.getResources().getDisplayMetrics().density + 0.5f);
	}

	public static ImageButton getImageButtonById(Activity activity, int id) {
		return (ImageButton) activity.findViewById(id);
	}
}
