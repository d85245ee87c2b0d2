/*
 * Lists the public cameras and opens a tapped one in the live preview. Each time the view is
 * built, a worker thread asks ProtocolInteractive for the list. The answer is posted back to the
 * main thread, where show fills the rows and keeps cameras in the same order. A tap rebuilds that
 * camera's channels as DeviceInfo items, brings the live page up and posts them on the EventBus.
 */
package com.jaldezo.monitor.fragment;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.jaldezo.avseye.R;
import com.jaldezo.monitor.BaseApp;
import com.jaldezo.monitor.MainActivity;
import com.jaldezo.monitor.interactive.BeanCollections;
import com.jaldezo.monitor.interactive.ProtocolInteractive;
import com.jaldezo.monitor.pagerdraggrid.example.DeviceInfo;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;

/**
 * The public cameras (menu entry 0), fetched from the cloud each time the page is shown. A tap
 * plays every channel of that camera in the live preview; a failed fetch says so.
 */
public class FragmentGlobal extends FragmentWithListener implements AdapterView.OnItemClickListener {

	/**
	 * Main-thread handler: show touches views, so the worker's result is handed over here.
	 */
	private final Handler handler = new Handler(Looper.getMainLooper());
	/**
	 * Kept in the same order as the list rows, so a row position indexes the camera it shows.
	 */
	private final ArrayList<BeanCollections.GlobalShowBean> cameras = new ArrayList<BeanCollections.GlobalShowBean>();
	private TextView status;
	private ListView list;

	public FragmentGlobal() {
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View root = inflater.inflate(R.layout.fragment_global, container, false);
		status = (TextView) root.findViewById(R.id.global_status);
		list = (ListView) root.findViewById(R.id.global_list);
		list.setOnItemClickListener(this);
		// Captured so the posted result can tell whether status still belongs to this view; a
		// newer onCreateView replaces the field.
		final TextView shownStatus = status;
		new Thread(new Runnable() {
			@Override
			public void run() {
				final int result = ProtocolInteractive.getInstance().getGlobalShow();
				handler.post(new Runnable() {
					@Override
					public void run() {
						// Dropped when the page has gone or been built again meanwhile.
						if (isAdded() && shownStatus == status) {
							// A result of 1 is taken as success; anything else shows the failure
							// message with an empty list.
							show(result == 1 ? BaseApp.mBeanCollections.globalShowList : null);
						}
					}
				});
			}
		}).start();
		return root;
	}

	/** The list of cameras, or the failure when there is none (null). */
	private void show(ArrayList<BeanCollections.GlobalShowBean> shows) {
		cameras.clear();
		ArrayList<String> labels = new ArrayList<String>();
		if (shows != null) {
			for (BeanCollections.GlobalShowBean bean : shows) {
				cameras.add(bean);
				labels.add(bean.devname);
			}
		}
		// An empty but non-null list hides the message and shows no rows.
		status.setVisibility(shows == null ? View.VISIBLE : View.GONE);
		status.setText(R.string.global_failed);
		list.setAdapter(new ArrayAdapter<String>(getActivity(), android.R.layout.simple_list_item_1, labels));
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		BeanCollections.GlobalShowBean bean = cameras.get(position);
		ArrayList<DeviceInfo> channels = new ArrayList<DeviceInfo>();
		// With chanums "4" the items carry channels 0 to 3, all with the same chaname.
		for (int ch = 0; ch < Integer.parseInt(bean.chanums); ch++) {
			channels.add(new DeviceInfo(bean.devno, bean.devname, bean.devuser, bean.devpwd, ch, bean.chaname, bean.gidtype));
		}
		// The preview takes the channels only while its view exists (it registers then): show it
		// first, then hand them over.
		MainActivity main = (MainActivity) getActivity();
		main.switchLiveShow();
		main.getSupportFragmentManager().executePendingTransactions();
		EventBus.getDefault().post(channels);
	}

	/**
	 * The action bar's right button does nothing on this page.
	 */
	@Override
	public void onClick(View v) {
	}
}
