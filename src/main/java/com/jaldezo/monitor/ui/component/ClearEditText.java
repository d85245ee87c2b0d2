package com.jaldezo.monitor.ui.component;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.EditText;

/** The text field of the password screens. */
public class ClearEditText extends EditText {

	public ClearEditText(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
