/*
 * Builds one list row per channel of every device, with a parallel list of the channel records. It
 * pre-checks the rows whose device number and channel match the preview's channels unless the
 * preview is stopped. On confirm it gathers the checked rows by index, posts them on EventBus and
 * finishes. The row index is the only link between a label and its channel record, so the two
 * lists must be filled together.
 */
package com.jaldezo.monitor.activity;

import android.app.Activity;
import android.os.Bundle;
import android.util.SparseBooleanArray;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.jaldezo.avseye.R;
import com.jaldezo.monitor.BaseApp;
import com.jaldezo.monitor.MonitorApp;
import com.jaldezo.monitor.interactive.BeanCollections;
import com.jaldezo.monitor.pagerdraggrid.example.DeviceInfo;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;

/**
 * Lists every channel of the user's devices (the account's when logged in, the phone's
 * otherwise), the ones playing checked. Confirming posts the checked channels, in list order, as
 * an ArrayList of DeviceInfo for the live preview, and closes.
 * Extras: "beans" (ArrayList of DeviceInfo, may be null), the preview's channels; "isStop", true
 * when the preview is stopped, so that none of them is playing.
 */
public class ChannelListActivity extends Activity implements View.OnClickListener {

	/**
	 * Same order and length as the adapter's labels, so a checked row position is also an index
	 * here.
	 */
	private final ArrayList<DeviceInfo> channels = new ArrayList<DeviceInfo>();
	private ListView listView;

	@SuppressWarnings("unchecked")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.channel_list_activity);
		setTitle(R.string.channel_list_title);

		// The same choice FragmentEquipment makes, so this list shows the same devices as the
		// device page.
		ArrayList<BeanCollections.DeviceBean> devices = MonitorApp.loginInstance != null
				? BaseApp.mBeanCollections.dlist : BaseApp.mBeanCollections.nativeDeviceList;
		ArrayList<String> labels = new ArrayList<String>();
		if (devices != null) {
			for (BeanCollections.DeviceBean dev : devices) {
				// chanums is parsed on every pass; a count of "0" adds no rows, and a non-numeric
				// value throws NumberFormatException out of onCreate.
				for (int ch = 0; ch < Integer.parseInt(dev.chanums); ch++) {
					channels.add(new DeviceInfo(dev.devno, dev.devname, dev.devuser, dev.devpwd, ch, dev.chaname, dev.gidtype));
					labels.add(dev.devname + " - " + getString(R.string.kchannelname) + (ch + 1));
				}
			}
		}

		listView = (ListView) findViewById(R.id.channel_list);
		listView.setEmptyView(findViewById(R.id.channel_list_empty));
		listView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
		listView.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_multiple_choice, labels));
		// Checks are set after the adapter is attached, since setItemChecked works on adapter
		// positions.
		ArrayList<DeviceInfo> playing = (ArrayList<DeviceInfo>) getIntent().getSerializableExtra("beans");
		if (playing != null && !getIntent().getBooleanExtra("isStop", false)) {
			for (DeviceInfo bean : playing) {
				for (int i = 0; i < channels.size(); i++) {
					DeviceInfo c = channels.get(i);
					// A channel is matched by device number and channel index, so a device listed
					// twice has every matching row checked.
					if (c.getDevno().equals(bean.getDevno()) && c.getChannel() == bean.getChannel()) {
						listView.setItemChecked(i, true);
					}
				}
			}
		}
		findViewById(R.id.channel_list_confirm).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		ArrayList<DeviceInfo> chosen = new ArrayList<DeviceInfo>();
		// Positions never checked read false from the SparseBooleanArray, so only ticked rows are
		// copied, in list order.
		SparseBooleanArray checked = listView.getCheckedItemPositions();
		for (int i = 0; i < channels.size(); i++) {
			if (checked.get(i)) {
				chosen.add(channels.get(i));
			}
		}
		// An empty list is posted too when nothing is checked.
		EventBus.getDefault().post(chosen);
		finish();
	}
}
