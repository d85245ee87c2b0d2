/*
 * Lets the user enable, change or disable the app lock password, depending on the "mode" extra.
 * onCreate hides the input rows that the mode does not need. The save button in the action bar
 * runs onClick, which checks the visible fields with valid and updates BlockPreference. The screen
 * finishes only when the change is stored; otherwise a toast explains the problem.
 */
package com.jaldezo.monitor.activity;

import android.app.ActionBar;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import com.jaldezo.avseye.R;
import com.jaldezo.monitor.block.BlockPreference;
import com.jaldezo.monitor.ui.component.ClearEditText;

public class PasswordEditActivity extends BaseActivity implements View.OnClickListener{
	
	/**
	 * The values passed in the "mode" extra; PasswordConfigActivity chooses one from the current
	 * lock state.
	 */
	public static final int MODE_ENABLE = 1;
	public static final int MODE_EDIT = 2;
	public static final int MODE_DISABLE = 3;

	int mode;
	TableRow password_tablerow, old_password_tablerow, new_password_tablerow, confirm_password_tablerow;
	View password_underline;
	ClearEditText password_edittext, old_password_edittext, new_password_edittext, confirm_password_edittext;
	BlockPreference blockPreference;
	TextView tv_title;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitle(R.string.kTurnPasswordOn);
		setContentView(R.layout.password_edit_layout);
		
		getActionBar().setCustomView(R.layout.frame_action_bar);
		getActionBar().setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
		getActionBar().setDisplayShowCustomEnabled(true);
		// Must run before the mode switch below, because tv_title is assigned here and the switch
		// sets its text.
		initActionBar();
		
		// With no extra, the screen defaults to enabling the lock.
		mode = getIntent().getIntExtra("mode", MODE_ENABLE);
		
		blockPreference = new BlockPreference(this);
		
		password_edittext = $(R.id.password_edittext);
		old_password_edittext = $(R.id.old_password_edittext);
		new_password_edittext = $(R.id.new_password_edittext);
		confirm_password_edittext = $(R.id.confirm_password_edittext);
		password_tablerow = $(R.id.password_tablerow);
		password_underline = $(R.id.password_underline);
		old_password_tablerow = $(R.id.old_password_tablerow);
		new_password_tablerow = $(R.id.new_password_tablerow);
		confirm_password_tablerow = $(R.id.confirm_password_tablerow);
		
		// Enable shows the password and confirm rows. Edit shows old, new and confirm. Disable
		// shows only the password row.
		switch(mode){
		case MODE_ENABLE:
			old_password_tablerow.setVisibility(View.GONE);
			new_password_tablerow.setVisibility(View.GONE);
			tv_title.setText(R.string.kTurnPasswordOn);
			break;
		case MODE_EDIT:
			password_tablerow.setVisibility(View.GONE);
			tv_title.setText(R.string.kModifyPassword);
			break;
		case MODE_DISABLE:
			old_password_tablerow.setVisibility(View.GONE);
			new_password_tablerow.setVisibility(View.GONE);
			confirm_password_tablerow.setVisibility(View.GONE);
			password_underline.setVisibility(View.GONE);
			tv_title.setText(R.string.kTurnPasswordOff);
			break;
		}
		
	}
	
	@SuppressWarnings("unchecked")
	public <T extends View> T $(int id){
		return (T) findViewById(id);
	}
	
	private void initActionBar() {
		ImageButton btn_action_left = (ImageButton)getActionBar().getCustomView().findViewById(R.id.action_left_bto);
		btn_action_left.setImageResource(R.drawable.back_selector);
		btn_action_left.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});
		
		ImageButton btn_action_right = (ImageButton)getActionBar().getCustomView().findViewById(R.id.action_right_bto);
		btn_action_right.setImageResource(R.drawable.device_save_s);
		// The right action-bar button is the save action, and it is the only view that calls
		// onClick.
		btn_action_right.setOnClickListener(this);
		
		tv_title = (TextView)getActionBar().getCustomView().findViewById(R.id.action_title_text);
		tv_title.setText(getTitle());
	}

	@Override
	public void onClick(View v) {
		
		String password = password_edittext.getText().toString();
		String password_old = old_password_edittext.getText().toString();
		String password_new = new_password_edittext.getText().toString();
		String password_confirm = confirm_password_edittext.getText().toString();
		switch (mode) {
		case MODE_ENABLE:
			// valid short-circuits, so at most one length toast appears, and a mismatch is
			// reported only after both fields pass the check.
			if(valid(password) && valid(password_confirm)){
				if(password.equals(password_confirm)){
					blockPreference.setBlock(true);
					blockPreference.setBlockPassword(password);
					finish();
				}else{
					Toast.makeText(this, R.string.kErrorApplicationPasswordNotMatch, Toast.LENGTH_SHORT).show();
				}
			}
			break;
		case MODE_EDIT:
			// The old password is checked against BlockPreference before the new pair is
			// validated. A wrong old password stops the change even when the new fields are fine.
			if(valid(password_old)){
				if(blockPreference.isPasswordRight(password_old)){
					if(valid(password_new) && valid(password_confirm)){
						if(password_new.equals(password_confirm)){
							blockPreference.setBlock(true);
							blockPreference.setBlockPassword(password_new);
							finish();
						}else{
							Toast.makeText(this, R.string.kErrorApplicationPasswordNotMatch, Toast.LENGTH_SHORT).show();
						}
					}
				}else{
					Toast.makeText(this, R.string.kErrorApplicationPasswordWrong, Toast.LENGTH_SHORT).show();
				}
			}
			break;
		case MODE_DISABLE:
			// Disabling requires the current password. It then clears the stored password to an
			// empty string along with turning the block off.
			if(valid(password)){
				if(blockPreference.isPasswordRight(password)){
					blockPreference.setBlock(false);
					blockPreference.setBlockPassword("");
					finish();
				}else{
					Toast.makeText(this, R.string.kErrorApplicationPasswordWrong, Toast.LENGTH_SHORT).show();
				}
			}
			break;
		}
		
	}
	
	/**
	 * Accepts 1 to 10 characters with no trimming, showing a toast on rejection: "" gives the
	 * null-password message, and an 11-character entry gives the placeholder message.
	 */
	private boolean valid(String text){
		if(text == null || text.length() < 1){
			Toast.makeText(this, R.string.kErrorApplicationPasswordNull, Toast.LENGTH_SHORT).show();
			return false;
		}else if(text.length() > 10){
			Toast.makeText(this, R.string.kApplicationPasswordPlaceHolder, Toast.LENGTH_SHORT).show();
			return false;
		}
		return true;
	}

}
