/*
 * Provides the settings page for the app lock password: a switch that turns the lock on or off,
 * and a row for changing the password. Both start PasswordEditActivity in a mode chosen from the
 * current BlockPreference state. onResume rereads that state each time, so the screen reflects
 * whatever PasswordEditActivity saved.
 */
package com.jaldezo.monitor.activity;

import android.app.ActionBar;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.jaldezo.avseye.R;
import com.jaldezo.monitor.block.BlockPreference;

public class PasswordConfigActivity extends BaseActivity implements View.OnClickListener{
	
	CheckBox password_switch;
	LinearLayout password_modify_layout;
	BlockPreference blockPreference;
	/**
	 * A snapshot of BlockPreference.isBlock taken in onResume; onClick uses it to pick the edit
	 * mode.
	 */
	boolean blockEnable;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitle(R.string.kModifyPassword);
		setContentView(R.layout.password_config_layout);
		
		getActionBar().setCustomView(R.layout.frame_action_bar);
		getActionBar().setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
		getActionBar().setDisplayShowCustomEnabled(true);
		initActionBar();
		
		blockPreference = new BlockPreference(this);
		
		password_switch = (CheckBox) findViewById(R.id.password_switch);
		password_switch.setOnClickListener(this);
		
		password_modify_layout = (LinearLayout) findViewById(R.id.password_modify_layout);
		password_modify_layout.setOnClickListener(this);
	}
	
	@Override
	protected void onResume() {
		// Runs on every return to this screen. This also resets the checkbox, which toggles itself
		// on a tap, back to the stored state if the edit screen was cancelled.
		blockEnable = blockPreference.isBlock();
		password_modify_layout.setEnabled(blockEnable);
		password_switch.setChecked(blockEnable);
		super.onResume();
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
		btn_action_right.setVisibility(View.GONE);
		TextView tv_title = (TextView)getActionBar().getCustomView().findViewById(R.id.action_title_text);
		tv_title.setText(getTitle());
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		// When the lock is on, the switch opens the disable flow; when it is off, it opens the
		// enable flow.
		case R.id.password_switch:
			Intent intent = new Intent(this, PasswordEditActivity.class);
			if(blockEnable){
				intent.putExtra("mode", PasswordEditActivity.MODE_DISABLE);
			}else{
				intent.putExtra("mode", PasswordEditActivity.MODE_ENABLE);
			}
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(intent);
			break;
		// The modify row is enabled only while the lock is on, so this branch runs only for an
		// existing password.
		case R.id.password_modify_layout:
			Intent intent2 = new Intent(this, PasswordEditActivity.class);
			intent2.putExtra("mode", PasswordEditActivity.MODE_EDIT);
			intent2.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(intent2);
			break;

		default:
			break;
		}
	}

}
