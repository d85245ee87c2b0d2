package com.jaldezo.monitor.fragment;

import android.support.v4.app.Fragment;
import android.view.View;

/** A page of MainActivity; it also takes the clicks of the action bar's right button. */
public abstract class FragmentWithListener extends Fragment implements View.OnClickListener {
}
