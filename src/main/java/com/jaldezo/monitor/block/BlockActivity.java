/*
 * Checks the typed password against the stored app-lock password: a match closes the lock screen,
 * a miss clears the field and shows an error.
 */
package com.jaldezo.monitor.block;

import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import com.jaldezo.avseye.R;
import com.jaldezo.monitor.activity.BaseActivity;
import com.jaldezo.monitor.ui.component.ClearEditText;

/** The lock screen BlockService shows: only the app-lock password lets the user in. */
public class BlockActivity extends BaseActivity implements View.OnClickListener {
	ClearEditText block_password_edittext;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.block_activity);
		block_password_edittext = (ClearEditText) findViewById(R.id.block_password_edittext);
		findViewById(R.id.block_ok_button).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		// A new BlockPreference is made on every tap, so a password changed elsewhere takes effect
		// at once.
		if (new BlockPreference(this).isPasswordRight(block_password_edittext.getText().toString())) {
			finish();
		} else {
			block_password_edittext.setText("");
			Toast.makeText(this, R.string.kErrorApplicationPasswordWrong, Toast.LENGTH_SHORT).show();
		}
	}

	@Override
	public void onBackPressed() {
		// Back leaves the app rather than the lock screen.
		moveTaskToBack(true);
	}
}
