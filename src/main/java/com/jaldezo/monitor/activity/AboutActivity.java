/*
 * Screen that shows the app name and the installed version name under a custom action bar whose
 * left button closes it, and that can open a mail chooser for feedback. The mail subject embeds
 * the version from getVersion. The body ends with a device report that collectClientInfo builds
 * from Build fields.
 */
package com.jaldezo.monitor.activity;

import android.app.ActionBar;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import com.jaldezo.avseye.R;

public class AboutActivity extends BaseActivity {
	TextView about_app_name;
	TextView about_version_text;
	public static final String LINE_SEPARATOR = "\r\n";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitle(R.string.kAbout);
		setContentView(R.layout.about_activity);
		about_app_name = (TextView)findViewById(R.id.about_app_name);
		about_version_text = (TextView)findViewById(R.id.about_version_text);
		about_app_name.setText(getResources().getString(R.string.App_Name));
		about_version_text.setText("Version "+getVersion());
		// The custom view must be set before initActionBar runs, because that method looks up its
		// buttons and title inside this view.
		getActionBar().setCustomView(R.layout.frame_action_bar);
		getActionBar().setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
		getActionBar().setDisplayShowCustomEnabled(true);
		initActionBar();
	}

	private void initActionBar() {
		ImageButton btn_action_left = (ImageButton) getActionBar()
				.getCustomView().findViewById(R.id.action_left_bto);
		btn_action_left.setImageResource(R.drawable.back_selector);
		btn_action_left.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		ImageButton btn_action_right = (ImageButton) getActionBar()
				.getCustomView().findViewById(R.id.action_right_bto);
		// This screen has no right-hand action, so that button is hidden.
		btn_action_right.setVisibility(View.GONE);
		TextView tv_title = (TextView) getActionBar().getCustomView()
				.findViewById(R.id.action_title_text);
		// Shows the title set with setTitle in onCreate.
		tv_title.setText(getTitle());
	}
	
	/**
	 * Reads versionName for this package; if the lookup throws, the error is printed and an empty
	 * string is returned.
	 */
	public String getVersion() {

        String versionName = "";

		try {
			PackageManager manager = getPackageManager();
			PackageInfo info = manager.getPackageInfo(getPackageName(), 0);
			versionName = info.versionName;
        } catch (Exception e) {
            e.printStackTrace();
        }
		
		return versionName;

    }
	
	public void sendMailByIntent(View v){
		String []reciver = new String[] { "feedback@mail.example" };
		// With version "1.2", the subject is the app name, a space, the feedback label, then "
		// (Android-V1.2)".
		String mySbuject = getResources().getString(R.string.App_Name)+" "+getResources().getString(R.string.kUserFeedback)+" (Android-V"+getVersion()+")";
		// Four line breaks come before the device report, which leaves empty lines at the top of
		// the body for the user's own text.
		String mybody = LINE_SEPARATOR+LINE_SEPARATOR+LINE_SEPARATOR+LINE_SEPARATOR+collectClientInfo();
		Intent myIntent = new Intent(android.content.Intent.ACTION_SEND);
		myIntent.setType("plain/text");
		myIntent.putExtra(android.content.Intent.EXTRA_EMAIL, reciver);
		myIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, mySbuject);
		myIntent.putExtra(android.content.Intent.EXTRA_TEXT, mybody);
		startActivity(Intent.createChooser(myIntent, getResources().getString(R.string.kMailFeedback)));		
	}
	
	/**
	 * Builds a CLIENT-INFO header followed by one "Label: value" line per Build field, each ending
	 * in CRLF. The method is static and uses no activity state.
	 */
	public static String collectClientInfo() {
		StringBuilder systemInfo = new StringBuilder();
		systemInfo.append("CLIENT-INFO");
		systemInfo.append(LINE_SEPARATOR);

		systemInfo.append("Id: ").append(Build.ID).append(LINE_SEPARATOR);
		systemInfo.append("Display: ").append(Build.DISPLAY)
				.append(LINE_SEPARATOR);
		systemInfo.append("Product: ").append(Build.PRODUCT)
				.append(LINE_SEPARATOR);
		systemInfo.append("Device: ").append(Build.DEVICE)
				.append(LINE_SEPARATOR);
		systemInfo.append("Board: ").append(Build.BOARD).append(LINE_SEPARATOR);
		systemInfo.append("CpuAbility: ").append(Build.CPU_ABI)
				.append(LINE_SEPARATOR);
		systemInfo.append("Manufacturer: ").append(Build.MANUFACTURER)
				.append(LINE_SEPARATOR);
		systemInfo.append("Brand: ").append(Build.BRAND)
				.append(LINE_SEPARATOR);
		systemInfo.append("Model: ").append(Build.MODEL)
				.append(LINE_SEPARATOR);
		systemInfo.append("Type: ").append(Build.TYPE).append(LINE_SEPARATOR);
		systemInfo.append("Tags: ").append(Build.TAGS).append(LINE_SEPARATOR);
		systemInfo.append("FingerPrint: ").append(Build.FINGERPRINT)
				.append(LINE_SEPARATOR);

		systemInfo.append("Version.Incremental: ")
				.append(Build.VERSION.INCREMENTAL).append(LINE_SEPARATOR);
		systemInfo.append("Version.Release: ")
				.append(Build.VERSION.RELEASE).append(LINE_SEPARATOR);
		systemInfo.append("SDKInt: ")
				.append(Build.VERSION.SDK_INT).append(LINE_SEPARATOR);
		systemInfo.append("Version.CodeName: ")
				.append(Build.VERSION.CODENAME).append(LINE_SEPARATOR);

		String str = systemInfo.toString();
		// Clearing the builder after toString does not change the string already returned.
		systemInfo.delete(0, systemInfo.length());

		return str;
	}


}
