package com.jaldezo.monitor.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

// TODO(issue 4): write FragmentEquipment for real; for now an empty page.
public class FragmentEquipment extends FragmentWithListener {

	public FragmentEquipment() {
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return new FrameLayout(getActivity());
	}

	@Override
	public void onClick(View v) {
	}
}
