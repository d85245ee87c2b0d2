/*
 * Settings screen in which five rows each open one of the app's settings or information
 * activities, and a text link opens a store page through the system's ACTION_VIEW handler.
 * initView binds every clickable row to this fragment before the view is returned, and onClick
 * routes each tap by view id.
 */
package com.jaldezo.monitor.fragment;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.jaldezo.avseye.R;
import com.jaldezo.monitor.activity.AboutActivity;
import com.jaldezo.monitor.activity.DataStatisticsActivity;
import com.jaldezo.monitor.activity.HelpActivity;
import com.jaldezo.monitor.activity.PasswordConfigActivity;
import com.jaldezo.monitor.activity.WifiConfigActivity;

public class FragmentSet extends FragmentWithListener {
	LinearLayout password_config_layout;
	LinearLayout data_statistics_layout;
	LinearLayout wifi_qr_generate_layout;
	LinearLayout help_layout;
	LinearLayout about_layout;
	TextView txt_get_free_version;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_set, container,
                false);
		initView(rootView);
		return rootView;
	}

	/**
	 * Each id must exist in fragment_set with the matching widget type, or the casts and listener
	 * calls below fail.
	 */
	private void initView(View rootView) {
		password_config_layout = (LinearLayout) rootView
				.findViewById(R.id.password_config_layout);
		data_statistics_layout = (LinearLayout) rootView
				.findViewById(R.id.data_statistics_layout);
		wifi_qr_generate_layout = (LinearLayout) rootView
				.findViewById(R.id.wifi_qr_generate_layout);
		help_layout = (LinearLayout) rootView
				.findViewById(R.id.help_layout);
		about_layout = (LinearLayout) rootView
				.findViewById(R.id.about_layout);
		txt_get_free_version = (TextView) rootView.findViewById(R.id.txt_get_free_version);

		password_config_layout.setOnClickListener(this);
		data_statistics_layout.setOnClickListener(this);
		wifi_qr_generate_layout.setOnClickListener(this);
		help_layout.setOnClickListener(this);
		about_layout.setOnClickListener(this);
		txt_get_free_version.setOnClickListener(this);
	}

	/**
	 * Each case builds an explicit intent for one activity and starts it; ids not listed fall to
	 * default and do nothing.
	 */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.password_config_layout: {
			Intent intent = new Intent(getActivity(),
					PasswordConfigActivity.class);
			startActivity(intent);
			break;
		}
		case R.id.data_statistics_layout: {
			Intent intent = new Intent(getActivity(),
					DataStatisticsActivity.class);
			startActivity(intent);
			break;
		}
		case R.id.wifi_qr_generate_layout: {
			Intent intent = new Intent(getActivity(), WifiConfigActivity.class);
			startActivity(intent);
			break;
		}
		case R.id.help_layout: {
			Intent intent = new Intent(getActivity(), HelpActivity.class);
			startActivity(intent);
			break;
		}
		case R.id.about_layout: {
			Intent intent = new Intent(getActivity(), AboutActivity.class);
			startActivity(intent);
			break;
		}

		// Unlike the other rows this leaves the app: an implicit ACTION_VIEW intent lets the
		// system pick an app able to show the web address.
		case R.id.txt_get_free_version: {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=com.common.gopro"));
            startActivity(intent);
            break;
		}

		default:
			break;
		}
	}

}
