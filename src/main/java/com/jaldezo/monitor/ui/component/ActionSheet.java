package com.jaldezo.monitor.ui.component;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;

// TODO(issue 7): write ActionSheet for real (a bottom sheet of choices); for now it shows nothing.
public class ActionSheet {

	public interface OnActionSheetSelected {
		void onClick(int whichButton);
	}

	public static Dialog showSheet(Context context, OnActionSheetSelected listener, DialogInterface.OnCancelListener cancelListener) {
		return null;
	}
}
