package com.jaldezo.monitor.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

// TODO(issue 6): write FragmentPlayback for real; for now an empty page that plays nothing.
public class FragmentPlayback extends FragmentWithListener {

	public FragmentPlayback() {
	}

	public static void closePlayingDevice() {
	}

	public static boolean isDevicePlaying(String gid) {
		return false;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return new FrameLayout(getActivity());
	}

	@Override
	public void onClick(View v) {
	}
}
