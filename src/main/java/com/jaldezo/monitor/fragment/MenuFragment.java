/*
 * Builds the menu list from the nav_drawer_items titles and reports each tap, with its position
 * and title, to the hosting activity. That activity must implement SLMenuListOnItemClickListener.
 * The checked row is remembered in selected so it survives the list being rebuilt.
 */
package com.jaldezo.monitor.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.jaldezo.avseye.R;

/** The sliding menu: the eight pages by position, titled from nav_drawer_items. */
public class MenuFragment extends Fragment {

	public interface SLMenuListOnItemClickListener {
		void selectItem(int position, String title);
	}

	private ListView listView;
	/**
	 * -1 means no row checked; selectPos may set it before the list exists, and onCreateView
	 * applies it.
	 */
	private int selected = -1;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		final String[] titles = getResources().getStringArray(R.array.nav_drawer_items);
		listView = new ListView(getActivity());
		listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		listView.setAdapter(new ArrayAdapter<String>(getActivity(),
				android.R.layout.simple_list_item_activated_1, titles));
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				selectPos(position);
				((SLMenuListOnItemClickListener) getActivity()).selectItem(position, titles[position]);
			}
		});
		selectPos(selected);
		return listView;
	}

	public void selectPos(int position) {
		selected = position;
		// Negative positions are only stored; no row is checked.
		if (listView != null && position >= 0)
			listView.setItemChecked(position, true);
	}
}
