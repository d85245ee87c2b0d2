package com.jaldezo.monitor.util;

import android.app.ProgressDialog;
import android.content.Context;

/** The wait dialog. dismiss() is safe when it is not showing. */
public class DialogUtil {
	private final ProgressDialog dialog;

	public DialogUtil(Context context) {
		dialog = new ProgressDialog(context);
		dialog.setCancelable(false);
	}

	public void showDialog() {
		if (!dialog.isShowing())
			dialog.show();
	}

	public void dismiss() {
		if (dialog.isShowing())
			dialog.dismiss();
	}
}
