/*
 * The devices are copied from the chosen source into a local list that the adapter draws from.
 * refresh repeats that copy on resume, after the phone list changes and after a delete. EventBus
 * is registered while the view exists, so Integer and DeviceStatus events reach the
 * onEventMainThread methods on the main thread. A delete runs delDevice on a background thread and
 * posts the result back to the main looper.
 */
package com.jaldezo.monitor.fragment;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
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
import com.jaldezo.monitor.MonitorApp;
import com.jaldezo.monitor.activity.EquipmentInfoActivity;
import com.jaldezo.monitor.interactive.BeanCollections;
import com.jaldezo.monitor.interactive.ProtocolInteractive;

import common.device.EyeDeviceManager;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;

/**
 * The device list: the account's devices (dlist) when logged in, else the devices kept on the phone
 * (nativeDeviceList, filled from EyeDeviceManager). A tap opens the device, the action bar's right
 * button adds one, and a long press deletes an account device after a confirmation.
 */
public class FragmentEquipment extends FragmentWithListener implements AdapterView.OnItemClickListener,
		AdapterView.OnItemLongClickListener {
	/**
	 * A copy, not the shared list, so the adapter changes only when refresh runs.
	 */
	private final ArrayList<BeanCollections.DeviceBean> devices = new ArrayList<BeanCollections.DeviceBean>();
	private DeviceAdapter adapter;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_equipment, container, false);
		ListView list = (ListView) rootView.findViewById(R.id.equipment_list);
		list.setEmptyView(rootView.findViewById(R.id.equipment_empty));
		adapter = new DeviceAdapter();
		list.setAdapter(adapter);
		list.setOnItemClickListener(this);
		list.setOnItemLongClickListener(this);
		// Paired with unregister in onDestroyView; registering twice without it would make
		// EventBus throw.
		EventBus.getDefault().register(this);
		return rootView;
	}

	@Override
	public void onResume() {
		super.onResume();
		refresh();
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		EventBus.getDefault().unregister(this);
	}

	/** The list is read again: the phone's store is loaded on first use, so that adding can check it. */
	private void refresh() {
		// Guards calls after the fragment has left its activity, such as a delete that finishes
		// late.
		if (getActivity() == null) {
			return;
		}
		EyeDeviceManager deviceMgr = EyeDeviceManager.getInstance();
		// The phone's store is loaded whenever the list is missing or the manager reports it is
		// not loaded, even when the account list is shown.
		if (BaseApp.mBeanCollections.nativeDeviceList == null || !deviceMgr.isLoaded()) {
			deviceMgr.setContext(getActivity().getApplicationContext());
			deviceMgr.loadStoreAll();
			deviceMgr.updataDeviceList();
		}
		ArrayList<BeanCollections.DeviceBean> source = MonitorApp.loginInstance != null
				? BaseApp.mBeanCollections.dlist : BaseApp.mBeanCollections.nativeDeviceList;
		// Cleared first, so devices removed from the source leave the list; a null source leaves
		// it empty.
		devices.clear();
		if (source != null) {
			devices.addAll(source);
		}
		adapter.notifyDataSetChanged();
	}

	/** EquipmentInfoActivity posts 1 when the phone's list changed. */
	public void onEventMainThread(Integer changed) {
		if (changed.intValue() == 1) {
			refresh();
		}
	}

	/** ProtocolInteractive has set the device's status in dlist before posting this. */
	public void onEventMainThread(ProtocolInteractive.DeviceStatus status) {
		// Only the rows are redrawn; the status values are read from the shared beans the local
		// list points to.
		adapter.notifyDataSetChanged();
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.action_right_bto) {
			// No "dev" extra, so EquipmentInfoActivity opens without a device, to add one.
			startActivity(new Intent(getActivity(), EquipmentInfoActivity.class));
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		Intent intent = new Intent(getActivity(), EquipmentInfoActivity.class);
		// The bean at the tapped position goes along as the extra, so position and list must still
		// agree when the tap arrives.
		intent.putExtra("dev", devices.get(position));
		startActivity(intent);
	}

	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
		// Returning false leaves the long press unhandled, so phone devices get no delete dialog.
		if (MonitorApp.loginInstance == null) {
			return false;
		}
		// The account and device are captured now, so the dialog deletes what was pressed even if
		// the list is refreshed meanwhile.
		final String ua = MonitorApp.loginInstance.ua;
		final BeanCollections.DeviceBean device = devices.get(position);
		new AlertDialog.Builder(getActivity())
				.setTitle(getString(R.string.kPrompt))
				.setMessage(getString(R.string.device_delete_confirm, device.devname))
				.setPositiveButton(getString(R.string.kConfirm), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						delete(ua, device.devno);
					}
				})
				.setNegativeButton(getString(R.string.kCancel), null)
				.show();
		return true;
	}

	private void delete(final String ua, final String devno) {
		// Bound to the main looper, so the result can be shown and the list refreshed from there.
		final Handler handler = new Handler(Looper.getMainLooper());
		new Thread() {
			@Override
			public void run() {
				final int result = ProtocolInteractive.getInstance().delDevice(ua, devno);
				handler.post(new Runnable() {
					@Override
					public void run() {
						// The app context is used because the fragment may have left its activity
						// by the time the call returns.
						MonitorApp.showMessage(MonitorApp.context.getString(result == 1 ? R.string.device_deleted : R.string.device_delete_failed));
						refresh();
					}
				});
			}
		}.start();
	}

	private class DeviceAdapter extends ArrayAdapter<BeanCollections.DeviceBean> {
		DeviceAdapter() {
			super(getActivity(), R.layout.item_equipment, devices);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// A recycled row is reused and every field is set again, so nothing from its last
			// device is left.
			View row = convertView != null ? convertView
					: LayoutInflater.from(getContext()).inflate(R.layout.item_equipment, parent, false);
			BeanCollections.DeviceBean device = devices.get(position);
			((TextView) row.findViewById(R.id.equipment_name)).setText(device.devname);
			((TextView) row.findViewById(R.id.equipment_number)).setText(device.devno);
			TextView status = (TextView) row.findViewById(R.id.equipment_status);
			// Status is shown only for account devices; the text is still set when hidden.
			status.setVisibility(MonitorApp.loginInstance != null ? View.VISIBLE : View.GONE);
			// Any status above 0 counts as online; 0 or less shows offline.
			status.setText(device.status > 0 ? R.string.device_online : R.string.device_offline);
			return row;
		}
	}
}
