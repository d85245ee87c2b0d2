/*
 * Shows one device's settings and lets the user add a new device or edit an existing one, saving
 * either to the local device store or through the server protocol. onCreate picks the mode from
 * the "dev" extra: with a DeviceBean it fills the fields read-only and the right action button
 * switches to editing; without one it opens in edit mode with defaults. When editing, the right
 * button validates the form and routes to one of four save paths, chosen by login state and
 * add-versus-edit. The save paths report their outcome as InnerBean events on EventBus, handled in
 * onEventMainThread while the screen is resumed. Channel auto-detection opens a GlnkChannel whose
 * listener fills in the count, while a wait thread polls a shared flag for up to fifteen seconds
 * and then posts a type-2 event.
 */
package com.jaldezo.monitor.activity;

import android.app.ActionBar;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.SystemClock;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TableRow;
import android.widget.TextView;

import com.jaldezo.avseye.R;
import com.jaldezo.monitor.Configure;
import com.jaldezo.monitor.MainActivity;
import com.jaldezo.monitor.MonitorApp;
import com.jaldezo.monitor.fragment.FragmentPlayback;
import com.jaldezo.monitor.fragment.FragmentPreview;
import com.jaldezo.monitor.interactive.BeanCollections;
import com.jaldezo.monitor.interactive.ProtocolInteractive;
import com.jaldezo.monitor.pagerdraggrid.example.DeviceInfo;
import com.jaldezo.monitor.scan.ScanQRCodeActivity;
import com.jaldezo.monitor.util.DialogUtil;
import com.jaldezo.monitor.util.LogUtil;
import com.jaldezo.monitor.util.PhoneUtil;
import com.jaldezo.monitor.util.ToastUtil;

import common.device.EyeDeviceInfo;
import common.device.EyeDeviceManager;
import common.file.FileValues;
import common.utils.DButils;

import de.greenrobot.event.EventBus;

import glnk.client.DataSourceListener2;
import glnk.client.GlnkChannel;

import java.util.ArrayList;
import java.util.LinkedList;

public class EquipmentInfoActivity extends BaseActivity implements View.OnClickListener {

    public final int  SCANQR_REQUEST = 99;
    public final int  SEARCH_REQUEST = 98;

    /**
     * Only these two codes are handled in onActivityResult, and both results are written into the
     * GID field.
     */
    public static final int REQUEST_CODE_ERWEIMA = 201; // 二维码请求码
    public static final int REQUEST_CODE_LAN_SEARCH = 202; // lan搜索请求码

    /**
     * Hold the last bean built by addDevice and editDevice on their worker threads; the edit bean
     * is what the dlist name check reads.
     */
    private BeanCollections.AddDeviceBean addDevice;
    private BeanCollections.EditDeviceBean editDevice;

    /**
     * At most one add or edit worker runs at a time: each save path starts a new thread only when
     * this one is null or has finished, so a second tap while a save is running does nothing.
     */
    private Thread processThread;
    /**
     * Shown when a save or channel probe starts and dismissed only in onEventMainThread, so every
     * path that shows it must eventually post an InnerBean.
     */
    private DialogUtil mPdWait;

    /**
     * True while the fields are editable. The right action button reads it to decide between
     * saving and switching into edit mode.
     */
    boolean isEditMode = false;
    /**
     * Null means add mode. It is set only from the "dev" extra, and back handling, the start-live
     * button and the name checks all depend on it.
     */
    BeanCollections.DeviceBean    devBean;
    ArrayList<BeanCollections.DeviceBean>   deviceList;
    ArrayList<BeanCollections.DeviceBean>   olddevicelist;

    ImageButton                   btn_action_right;
    TextView                      start_liveview;
    TextView                      deviceregtype_textview;
    TextView                      deviceedit_channel_num_auto_get_txt;
    TextView                      deviceedit_device_alarm_textview;
    /**
     * The alarm field holds one of these localized strings, not a flag; the save paths compare the
     * text against kOpen to produce pushflag "1" or "0".
     */
    public String                 kOpen;
    public String                 kClose;
    ImageButton barcodeButton;
    ImageButton networkButton;

    EditText   deviceedit_uid_editview;
    EditText   deviceedit_device_name_editview;
    EditText   deviceedit_ipdomain_address_editview;
    EditText   deviceedit_ddns_marker_editview;
    EditText   deviceedit_ipdomain_port_editview;
    EditText   deviceedit_username_editview;
    EditText   deviceedit_password_editview;
    EditText   deviceedit_channel_num_editview;

    TableRow   deviceedit_uid_row;
    TableRow   deviceedit_ipdomain_address_row;
    TableRow   deviceedit_ddns_marker_row;
    TableRow   deviceedit_ipdomain_port_row;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle extra = getIntent().getExtras();
        if (extra != null) {
            // If the extras exist but hold no "dev" entry, devBean stays null and the screen
            // behaves as an add screen, even though the title is the device-info one.
            devBean      =  (BeanCollections.DeviceBean) extra.getSerializable("dev");
            setTitle(getString(R.string.kDeviceInfo));
        }
        else {
            setTitle(getString(R.string.kAddDevice));
        }

        mPdWait = new DialogUtil(EquipmentInfoActivity.this); // 进度化ProgressDialog
        this.setContentView(R.layout.localdevice_info_activity);

        // The custom action bar layout must be in place before initActionBar, because that method
        // looks up its buttons inside getCustomView().
        this.getActionBar().setCustomView(R.layout.frame_action_bar);
        this.getActionBar().setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM); // 显示自定义布局
        this.getActionBar().setDisplayShowCustomEnabled(true);

        // This must run before setEditMode below, because setEditMode changes the icon of
        // btn_action_right, which is assigned here.
        initActionBar();

        start_liveview         = (TextView) findViewById(R.id.deviceedit_startlive_button);
        start_liveview.setOnClickListener(this);

        deviceregtype_textview = (TextView) findViewById(R.id.deviceedit_deviceregtype_textview);
        deviceregtype_textview.setOnClickListener(this);

        deviceedit_uid_row                   = (TableRow) findViewById(R.id.deviceedit_uid_row);
        deviceedit_ipdomain_address_row      = (TableRow) findViewById(R.id.deviceedit_ipdomain_address_row);
        deviceedit_ddns_marker_row           = (TableRow) findViewById(R.id.deviceedit_ddns_marker_row);
        deviceedit_ipdomain_port_row         = (TableRow) findViewById(R.id.deviceedit_ipdomain_port_row);

        deviceedit_uid_editview                   = (EditText) findViewById(R.id.deviceedit_uid_editview);
        deviceedit_device_name_editview           = (EditText) findViewById(R.id.deviceedit_device_name_editview);
        deviceedit_ipdomain_address_editview      = (EditText) findViewById(R.id.deviceedit_ipdomain_address_editview);
        deviceedit_ddns_marker_editview           = (EditText) findViewById(R.id.deviceedit_ddns_marker_editview);
        deviceedit_ipdomain_port_editview         = (EditText) findViewById(R.id.deviceedit_ipdomain_port_editview);
        deviceedit_username_editview              = (EditText) findViewById(R.id.deviceedit_username_editview);
        deviceedit_password_editview              = (EditText) findViewById(R.id.deviceedit_password_editview);
        deviceedit_channel_num_editview           = (EditText) findViewById(R.id.deviceedit_channel_num_editview);
        deviceedit_channel_num_auto_get_txt       = (TextView) findViewById(R.id.deviceedit_channel_num_auto_get_txt);
        deviceedit_device_alarm_textview          = (TextView) findViewById(R.id.deviceedit_device_alarm_textview);

        deviceedit_channel_num_auto_get_txt.setOnClickListener(this);
        deviceedit_device_alarm_textview.setOnClickListener(this);

        barcodeButton = (ImageButton) findViewById(R.id.device_barcode_btn);
        networkButton = (ImageButton) findViewById(R.id.device_wifi_btn);
        barcodeButton.setOnClickListener(this);
        networkButton.setOnClickListener(this);

        kOpen  = getString(R.string.kOpen);
        kClose = getString(R.string.kClose);

        if (devBean != null) {
            barcodeButton.setVisibility(View.GONE);
            networkButton.setVisibility(View.GONE);

            start_liveview.setVisibility(View.VISIBLE);
            // gidtype "1" marks a GID device whose devno is the ID itself; any other value is
            // treated as IP, where devno is "host:port".
            deviceregtype_textview.setText(devBean.gidtype.equals("1") ? "GID" : "IP");
            if (devBean.gidtype.equals("1")) {
                deviceedit_uid_editview.setText(devBean.devno);
            }
            else {
                String[] ip = devBean.devno.split(":");
                if (ip != null && ip.length == 2) {
                    deviceedit_ipdomain_address_editview.setText(ip[0]);
                    deviceedit_ipdomain_port_editview.setText(ip[1]);
                }
            }

            deviceedit_device_name_editview.setText(devBean.devname);
            deviceedit_username_editview.setText(devBean.devuser);
            deviceedit_password_editview.setText(devBean.devpwd);
            deviceedit_channel_num_editview.setText(devBean.chanums);

            // Only pushflag "1" shows as open; any other value shows as closed.
            deviceedit_device_alarm_textview.setText(devBean.pushflag.equals("1") ? kOpen : kClose);

            // An existing device opens read-only, including its registration type and GID, which
            // stay disabled even after the user switches to edit mode.
            setEditMode(false);
        }
        else {
            // A new device starts editable with GID registration, one channel and the alarm off.
            setEditMode(true);

            deviceregtype_textview.setText("GID");
            deviceedit_channel_num_editview.setText("1");
            deviceedit_device_alarm_textview.setText(getString(R.string.kClose));
        }

        // Hides the rows that do not belong to the current registration type, so only GID or only
        // address, DDNS and port are shown.
        if (deviceregtype_textview.getText() == "IP") {
            deviceedit_uid_row.setVisibility(View.GONE);
        }
        else if (deviceregtype_textview.getText() == "GID"){
            deviceedit_ipdomain_address_row.setVisibility(View.GONE);
            deviceedit_ddns_marker_row.setVisibility(View.GONE);
            deviceedit_ipdomain_port_row.setVisibility(View.GONE);
        }

    }

    private void initActionBar() {
        ImageButton btn_action_left = (ImageButton)getActionBar().getCustomView().findViewById(R.id.action_left_bto);
        btn_action_left.setImageResource(R.drawable.back_selector);
        btn_action_left.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Back from an existing device leaves at once; back from the add screen asks
                // first, the same rule used by onKeyDown.
                if (devBean != null) {
                    finish();
                }
                else {
                    quitToAdd();
                }

            }
        });

        btn_action_right = (ImageButton)getActionBar().getCustomView().findViewById(R.id.action_right_bto);
        btn_action_right.setImageResource(R.drawable.device_edit_s);
        btn_action_right.setOnClickListener(this);

        TextView tv_title = (TextView)getActionBar().getCustomView().findViewById(R.id.action_title_text);
        tv_title.setText(this.getTitle());
    }

    /**
     * isEdit true leaves the registration type and GID fields as they are, so a device's identity
     * cannot be changed when entering edit mode. The auto-get channel link is visible only while
     * the fields are enabled.
     */
    private void updateItemState(boolean enable, boolean isEdit) {
        if (!isEdit) {
            deviceregtype_textview.setEnabled(enable);
            deviceedit_uid_editview.setEnabled(enable);
        }

        deviceedit_username_editview.setEnabled(enable);
        deviceedit_password_editview.setEnabled(enable);
        deviceedit_channel_num_editview.setEnabled(enable);
        deviceedit_ipdomain_address_editview.setEnabled(enable);
        deviceedit_ipdomain_port_editview.setEnabled(enable);
        deviceedit_device_name_editview.setEnabled(enable);
        deviceedit_device_alarm_textview.setEnabled(enable);

        if (enable) {
            deviceedit_channel_num_auto_get_txt.setVisibility(View.VISIBLE);
        }
        else {
            deviceedit_channel_num_auto_get_txt.setVisibility(View.GONE);
        }
    }


    private void setEditMode(boolean _isEditMode) {
        isEditMode = _isEditMode;
        if (isEditMode) {
            // Editing is blocked while the device is playing in preview or playback. The dialog
            // closes playback first, and only confirming it enables the fields.
            if (devBean != null && (FragmentPreview.isDevicePlaying(devBean.devno) || FragmentPlayback.isDevicePlaying(devBean.devno))) {
                // isEditMode is already true at this point; the dialog's cancel button resets it,
                // and the icon stays on edit.
                alertCloseDialog();
            }
            else {
                btn_action_right.setImageResource(R.drawable.device_save_s);
                updateItemState(true, true);
            }
        }
        else {
            btn_action_right.setImageResource(R.drawable.device_edit_s);
            updateItemState(false, false);
        }

    }

    private void alertCloseDialog() {
        new AlertDialog.Builder(this)
                .setTitle(getString(R.string.App_Name))
                .setMessage(getString(R.string.kClosePlayDevice))
                .setPositiveButton(getString(R.string.kConfirm), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // This closes whatever is playing in both fragments, not only this device,
                        // then enables the same fields as the non-playing branch.
                        FragmentPreview.closePlayingDevice();
                        FragmentPlayback.closePlayingDevice();
                        btn_action_right.setImageResource(R.drawable.device_save_s);
                        updateItemState(true,true);
                    }
                })
                .setNegativeButton(getString(R.string.kCancel), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        isEditMode = false;
                    }
                })
                .show();
    }

    private void alertMsg(String msg) {
        new AlertDialog.Builder(this)
                .setTitle(getString(R.string.kPrompt))
                .setIcon(android.R.drawable.ic_lock_power_off)
                .setMessage(msg)
                .setPositiveButton(getString(R.string.kConfirm), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
                })
                .show();
    }

    /**
     * Local-store edit, used when nobody is logged in. It runs on the UI thread and changes the
     * matching EyeDeviceInfo in place, checks the name, saves the store, then mirrors the change
     * into nativeDeviceList. A type-0 InnerBean reports the result.
     */
    private void editDeviceForDataBase() {
        FileValues.initFileValues(this);
        EyeDeviceManager deviceMgr = EyeDeviceManager.getInstance();
        deviceMgr.setContext(getApplicationContext());
        // The store is loaded only once per manager instance; later calls reuse the list already
        // in memory.
        if (!deviceMgr.isLoaded()) {
            deviceMgr.loadStoreAll();
        }
        else {
            Log.e("", "do not load device");
        }

        EyeDeviceInfo resultInfo = null;
        LinkedList<EyeDeviceInfo> devices = deviceMgr.findAllAtList();
        for (EyeDeviceInfo info:devices) {
            // An entry matches if its UID equals the original devno (GID devices) or if
            // "host:port" equals it (IP devices). The edit is applied to every matching entry, and
            // resultInfo ends up as the last one.
            if (devBean.devno.equals(info.getUID()) || devBean.devno.equals(info.getHost() + ":" + info.getPort())) {
                info.setDid(devBean.did);
                info.setDeviceName(deviceedit_device_name_editview.getText().toString());
                info.setUser(deviceedit_username_editview.getText().toString());
                info.setPassword(deviceedit_password_editview.getText().toString());
                // Validation in onClick has already limited the count to 1..64, so byteValue keeps
                // the number unchanged; for example, 64 stays 64.
                info.setChanTotal(Integer.valueOf(deviceedit_channel_num_editview.getText().toString()).byteValue());
                if (info.getPassword() == null) {
                    info.setPassword("");
                }
                // For GID devices the did set just above is replaced by the text of the GID field.
                if (deviceregtype_textview.getText().toString().equals("GID")) {
                    info.setDid(deviceedit_uid_editview.getText().toString());
                }
                else {
                    info.setHost(deviceedit_ipdomain_address_editview.getText().toString());
                    info.setPort(Integer.valueOf(deviceedit_ipdomain_port_editview.getText().toString()));
                }
                String pushFlag = deviceedit_device_alarm_textview.getText().toString();
                if (pushFlag.equals(kOpen)) {
                    info.setAlarmOpen(1);
                }
                else if (pushFlag.equals(kClose)){
                    info.setAlarmOpen(0);
                }
                resultInfo = info;
                // The wait dialog is shown only when an entry matched. With no match, nothing is
                // saved and no event is posted.
                mPdWait.showDialog();
            }
        }

        if (resultInfo != null) {
            // The in-memory EyeDeviceInfo has already been changed at this point; on a name clash
            // only the store save and the list mirror are skipped, and result 7 is reported.
            if (isDeviceNameExist(resultInfo)) {
                EventBus.getDefault().post(new InnerBean(0, 7));
            } else {
                deviceMgr.saveStore(resultInfo.getDeviceName());
                deviceMgr.updataDeviceList();

                if (MonitorApp.mBeanCollections.nativeDeviceList != null) {
                    for (BeanCollections.DeviceBean device : MonitorApp.mBeanCollections.nativeDeviceList) {
                        // The entry is found by the devno the screen opened with. For IP devices
                        // devno is then replaced by the new host:port; for GID devices only did
                        // changes.
                        if (device.devno.equals(devBean.devno)) {
                            device.devname = resultInfo.getDeviceName();
                            device.devuser = resultInfo.getUser();
                            device.devpwd = resultInfo.getPassword();
                            device.chanums = Integer.valueOf(resultInfo.getChanTotal()).toString();
                            if (deviceregtype_textview.getText().toString().equals("GID")) {
                                device.did = resultInfo.getDid();
                            } else {
                                device.devno = resultInfo.getHost() + ":" + resultInfo.getPort();
                            }
                            EventBus.getDefault().post(new Integer(1));
                        }
                    }
                }

                // Result 1 makes onEventMainThread show the success text and close the screen.
                EventBus.getDefault().post(new InnerBean(0, 1));
            }
        }
    }
    /**
     * A name counts as taken only when an entry with a different device number uses it. The
     * device's own entry, with the number it had when this screen opened, is not a clash, even
     * when the edit changes that number. This overload reads nativeDeviceList, the list used
     * when nobody is logged in.
     */
    private boolean isDeviceNameExist(EyeDeviceInfo resultInfo) {
        boolean isDeviceExist = false;
        for (BeanCollections.DeviceBean device : MonitorApp.mBeanCollections.nativeDeviceList) {
            if (resultInfo.getDeviceName().equals(device.devname)) {
                if (!devBean.devno.equals(device.devno)) {
                    isDeviceExist = true;
                    break;
                }
            }
        }
        return isDeviceExist;
    }
    /**
     * Same rule as the overload above, but it checks the edit bean's dname against dlist, the list
     * the logged-in add path checks for duplicates.
     */
    private boolean isDeviceNameExist(BeanCollections.EditDeviceBean resultInfo) {
        boolean isDeviceExist = false;
        for (BeanCollections.DeviceBean device : MonitorApp.mBeanCollections.dlist) {
            if (resultInfo.dname.equals(device.devname)) {
                if (!devBean.devno.equals(device.devno)) {
                    isDeviceExist = true;
                    break;
                }
            }
        }

        return isDeviceExist;
    }
    /**
     * Server-side edit, used when logged in and devBean is set. The form is read on a worker
     * thread into an EditDeviceBean. The server's return code is posted as a type-0 InnerBean, and
     * onEventMainThread uses it as an index into the edit result messages.
     */
    private void editDevice() {
        if (processThread == null || !processThread.isAlive()) {
            processThread = new Thread() {
                @Override
                public void run() {
                    BeanCollections.EditDeviceBean device = new BeanCollections.EditDeviceBean();
                    device.ua             = MonitorApp.loginInstance.ua;
                    // chaname and did are copied from the bean the screen opened with, because the
                    // form has no fields for them.
                    device.chaname        = devBean.chaname;
                    device.did            = devBean.did;

                    device.dname          = deviceedit_device_name_editview.getText().toString();
                    device.dchanums       = deviceedit_channel_num_editview.getText().toString();
                    device.duser          = deviceedit_username_editview.getText().toString();
                    device.dpwd           = deviceedit_password_editview.getText().toString();
                    if (device.dpwd == null) {
                        device.dpwd = "";
                    }

                    String regType        = deviceregtype_textview.getText().toString();
                    if (regType.equals("GID")) {
                        device.gidtype = "1";
                        device.dev = deviceedit_uid_editview.getText().toString();
                    }
                    else {
                        device.gidtype = "2";
                        // IP devices are sent as "address:port", the same format onCreate splits
                        // back into two fields.
                        device.dev = deviceedit_ipdomain_address_editview.getText().toString() + ":" + deviceedit_ipdomain_port_editview.getText().toString();
                    }

                    String pushFlag       = deviceedit_device_alarm_textview.getText().toString();
                    device.pushflag       = pushFlag.equals(kOpen) ? "1" : "0";

                    device.remark         = "";

                    editDevice = device;
                    // A name clash blocks the edit only for GID devices; IP devices go to the
                    // server even when their name matches another entry.
                    if (isDeviceNameExist(editDevice) && regType.equals("GID")) {
                        EventBus.getDefault().post(new InnerBean(0, 7));
                    } else {
                        int ret = ProtocolInteractive.getInstance().editDevice(device);
                        EventBus.getDefault().post(new InnerBean(0, ret));
                    }
                }
            };
            processThread.start();

            // The dialog is shown on the UI thread right after the worker starts; the worker's
            // event dismisses it.
            mPdWait.showDialog();
        }
    }

    /**
     * Local-store add, used when nobody is logged in. The device is added to nativeDeviceList and
     * also written to the EyeDeviceManager store. The outcome is posted as a type-1 InnerBean
     * carrying the new devno.
     */
    private void addDeviceForDataBase() {
        if (processThread == null || !processThread.isAlive()) {
            processThread = new Thread() {
                @Override
                public void run() {

                    BeanCollections.DeviceBean  deviceBean    = new BeanCollections.DeviceBean();
                    // A local device has no server identifiers, so comid and did start empty.
                    deviceBean.comid = "";
                    deviceBean.did = "";
                    deviceBean.devname  = deviceedit_device_name_editview.getText().toString();
                    deviceBean.chanums  = deviceedit_channel_num_editview.getText().toString();
                    deviceBean.devuser  = deviceedit_username_editview.getText().toString();
                    deviceBean.devpwd   = deviceedit_password_editview.getText().toString();
                    String regType        = deviceregtype_textview.getText().toString();
                    if (regType.equals("GID")) {
                        deviceBean.gidtype = "1";
                        deviceBean.devno = deviceedit_uid_editview.getText().toString();
                    }
                    else {
                        deviceBean.gidtype = "2";
                        deviceBean.devno = deviceedit_ipdomain_address_editview.getText().toString() + ":" + deviceedit_ipdomain_port_editview.getText().toString();
                    }

                    String pushFlag       = deviceedit_device_alarm_textview.getText().toString();
                    deviceBean.pushflag       = pushFlag.equals(kOpen) ? "1" : "0";

                    boolean isDeviceExist = false;
                    // Each entry is checked for the same name first and then for the same devno;
                    // the first hit decides. A name clash reports result 8, a devno clash reports
                    // result 6, and nothing is saved.
                    for (BeanCollections.DeviceBean data:MonitorApp.mBeanCollections.nativeDeviceList) {
                        if (data.devname.equals(deviceBean.devname)) {
                            isDeviceExist = true;
                            EventBus.getDefault().post(new InnerBean(1, 8));
                            break;
                        }
                        else if (data.devno.equals(deviceBean.devno)) {
                            isDeviceExist = true;
                            EventBus.getDefault().post(new InnerBean(1, 6));
                            break;
                        }
                    }

                    if (!isDeviceExist) {
                        // The in-memory list is updated and announced with an Integer 1 event
                        // before the store is written, so it shows the device even if saveStore
                        // then fails.
                        MonitorApp.mBeanCollections.nativeDeviceList.add(deviceBean);
                        EventBus.getDefault().post(new Integer(1));

                        EyeDeviceManager deviceMgr = EyeDeviceManager.getInstance();
                        deviceMgr.setContext(getApplicationContext());
                        if (!deviceMgr.isLoaded()) {
                            deviceMgr.loadStoreAll();
                        }
                        else {
                            Log.e("", "do not load device");
                        }

                        EyeDeviceInfo deviceInfo = DButils.beanToInfo(deviceBean);
                        deviceMgr.findAllAtList().add(deviceInfo);
                        boolean success = deviceMgr.saveStore(deviceBean.devname);
                        deviceMgr.updataDeviceList();
                        // Maps the store result to the add message index: 1 for success, 2 for
                        // failure.
                        int res = (success ? 1:2);
                        EventBus.getDefault().post(new InnerBean(1, res, deviceBean.devno));
                    }
                }
            };
            processThread.start();

            mPdWait.showDialog();
        }
    }

    /**
     * Server-side add, used when logged in. It checks for duplicates in dlist, the same way the
     * local path checks nativeDeviceList, then calls ProtocolInteractive.addDevice. That call's
     * return code becomes the type-1 result.
     */
    private void addDevice() {
        if (processThread == null || !processThread.isAlive()) {
            // onClick reaches this method only when logged in. If loginInstance is null here, a
            // message is shown, no thread starts and no wait dialog appears.
            if (MonitorApp.loginInstance == null) {
                MonitorApp.showMessage(getString(R.string.kNoLogin_pleaseLoginFirst));
            }
            else {
                processThread = new Thread() {
                    @Override
                    public void run() {

                        BeanCollections.AddDeviceBean device = new BeanCollections.AddDeviceBean();
                        device.ua               = MonitorApp.loginInstance.ua;
                        device.chaname          = "";

                        device.dname            = deviceedit_device_name_editview.getText().toString();
                        device.dchanums         = deviceedit_channel_num_editview.getText().toString();
                        device.duser            = deviceedit_username_editview.getText().toString();
                        device.dpwd             = deviceedit_password_editview.getText().toString();
                        String regType        = deviceregtype_textview.getText().toString();
                        if (regType.equals("GID")) {
                            device.gidtype = "1";
                            device.dev = deviceedit_uid_editview.getText().toString();
                        }
                        else {
                            device.gidtype = "2";
                            device.dev = deviceedit_ipdomain_address_editview.getText().toString() + ":" + deviceedit_ipdomain_port_editview.getText().toString();
                        }

                        String pushFlag       = deviceedit_device_alarm_textview.getText().toString();
                        device.pushflag       = pushFlag.equals(kOpen) ? "1" : "0";

                        device.remark           = "";

                        addDevice = device;
                        boolean isDeviceExist = false;
                        for (BeanCollections.DeviceBean data:MonitorApp.mBeanCollections.dlist) {
                            // The name is compared before the devno for each entry, so an entry
                            // matching both reports result 8, the name clash.
                            if (data.devname.equals(addDevice.dname)) {
                                isDeviceExist = true;
                                EventBus.getDefault().post(new InnerBean(1, 8));
                               break;
                            }
                            else if (data.devno.equals(addDevice.dev)) {
                                isDeviceExist = true;
                                EventBus.getDefault().post(new InnerBean(1, 6));
                                break;
                            }
                        }

                        if (!isDeviceExist) {
                            int ret = ProtocolInteractive.getInstance().addDevice(device);
                            EventBus.getDefault().post(new InnerBean(1, ret, addDevice.dev));
                        }
                    }
                };
                processThread.start();

                mPdWait.showDialog();
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_CODE_ERWEIMA) {
            if (resultCode == RESULT_OK) { // 如果成功
                if (data != null) {
                    // The scanner returns its text under "scanresult"; it replaces whatever is in
                    // the GID field.
                    String result = data.getExtras().getString("scanresult");
                    LogUtil.v(MonitorApp.tag, "barcode result = " + result);
                    deviceedit_uid_editview.setText(result);
                }
            }
        }
        else if (requestCode == REQUEST_CODE_LAN_SEARCH) {
            if (resultCode == RESULT_OK) { // 如果成功
                if (data != null) {
                    // LAN search returns its pick under "lansearchresult"; like the scan result,
                    // it fills the GID field.
                    String result = data.getExtras().getString("lansearchresult");
                    LogUtil.v(MonitorApp.tag, "barcode result = " + result);
                    deviceedit_uid_editview.setText(result);
                }
            }

        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Events are received only between onResume and onPause; an InnerBean posted while the
        // screen is paused reaches no handler here, and the wait dialog stays up.
        EventBus.getDefault().register(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        EventBus.getDefault().unregister(this);
    }


    /**
     * Result event passed from the worker threads to onEventMainThread. type is 0 for edit, 1 for
     * add and 2 for the end of a channel probe. result is an index into the matching message
     * array, and info carries the new device number for adds.
     */
    class InnerBean {

        public InnerBean(int type,  int result, String msg) {
            this.type   = type;
            this.result = result;
            this.info   = msg;
        }
        public InnerBean(int type,  int result) {
            this.type   = type;
            this.result = result;
            this.info   = "";
        }
        int type;
        int result;
        String info;
    }


    /**
     * EventBus calls this on the main thread, so views can be touched here even though the events
     * come from worker threads.
     */
    public void onEventMainThread(InnerBean bean) {
        if (bean.type == 1) {
            mPdWait.dismiss();
            // result is an index into R.array.add_device_result; for example, 8 shows the
            // name-clash text and 6 the devno-clash text.
            MonitorApp.showMessage(R.array.add_device_result, bean.result);
            if (bean.result == 1) {

                if (bean.info.length() == 10) {
                    gClient.addGID(bean.info);
                }

                finish();
            }
        }
        else if (bean.type == 0) {
            mPdWait.dismiss();
            MonitorApp.showMessage(R.array.edit_device_result, bean.result);
            if (bean.result == 1) {
                finish();
            }
        }
        else if (bean.type == 2) {
            mPdWait.dismiss();
            // Type 2 comes from autoGetChannel's wait thread, either after the listener set the
            // flag or after the time ran out; in both cases the probe channel is stopped here.
            currentChannel.stop();

            // autoGetChannel cleared the field before the probe, so it is still empty unless
            // onAuthorized filled it. An empty or "0" result falls back to one channel, and the
            // failure message is shown.
            if (deviceedit_channel_num_editview.getText().toString().equals("0") || deviceedit_channel_num_editview.getText().toString().equals("")) {
                deviceedit_channel_num_editview.setText("1");
                MonitorApp.showMessage(getString(R.string.kAutoGetChannelFailed));
            }
        }
    };

    /**
     * True only for empty text; text made only of spaces counts as filled.
     */
    private boolean isNull(TextView editText) {
        return editText.getText().toString() == null || (editText.getText().toString().length() == 0);
    }

    /**
     * Asks the device itself for its channel count: a GlnkChannel is opened with the form's
     * address and credentials, and MySettingDataSource writes the count into the channel field
     * when authorization succeeds. A parallel wait thread ends the probe through a type-2 event.
     */
    private void autoGetChannel() {
        GlnkChannel channel = new GlnkChannel(new MySettingDataSource());
        int streamType = 3;

        String gid  = null;
        String regType        = deviceregtype_textview.getText().toString();
        if (regType.equals("GID")) {
            gid = deviceedit_uid_editview.getText().toString();
        }
        else {
            // IP devices are addressed as "address:port", the same form the save paths store.
            gid = deviceedit_ipdomain_address_editview.getText().toString() + ":" + deviceedit_ipdomain_port_editview.getText().toString();
        }


        if (isNull(deviceedit_username_editview)) {
            alertMsg(getString(R.string.kUserIsNull));
            return;
        }

        // The flag is cleared before start so that a success left over from an earlier probe
        // cannot end this wait early.
        autoGetChannelNum = false;
        String user = deviceedit_username_editview.getText().toString();
        String pwd  = deviceedit_password_editview.getText().toString();
        channel.setMetaData(gid, user, pwd, 0, streamType, 0);
        channel.setModeChangeable(true);
        channel.start();
        // Stored so the listener can read the device info and the type-2 handler can stop this
        // channel.
        currentChannel = channel;

        LogUtil.i(MonitorApp.tag, "request channel num,gid=" + gid + " user=" + user);

        mPdWait.showDialog();
        // Cleared so the type-2 handler can tell that no count arrived.
        deviceedit_channel_num_editview.setText("");

        // wait up to 15 seconds for the channel count to arrive
        Thread waitThread = new Thread() {
            @Override
            public void run() {
                waitChannelAutoGetTime = 15;
                // The post-decrement allows 15 passes: the counter is tested at 15 down to 1, and
                // each pass sleeps one second unless the flag is set. The wait therefore lasts
                // about 15 seconds at most, then type 2 is posted in either case.
                while ((waitChannelAutoGetTime--) > 0) {
                    if (autoGetChannelNum)   break;
                    else                            SystemClock.sleep(1000);
                }
                EventBus.getDefault().post(new InnerBean(2, 0));
            }
        };
        waitThread.start();
    }

    /**
     * Asks before leaving the add screen; cancel keeps the screen and its typed values.
     */
    private void quitToAdd() {
        new AlertDialog.Builder(this)
                .setTitle(getString(R.string.App_Name))
                .setMessage(getString(R.string.kQuitToAddDevice))
                .setPositiveButton(getString(R.string.kConfirm), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        finish();
                    }
                })
                .setNegativeButton(getString(R.string.kCancel), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                }).show();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back is always consumed here, so leaving the add screen needs the dialog's confirmation.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (devBean != null) {
                finish();
            }
            else {
                quitToAdd();
            }
            return true;
        }

        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // In edit mode this button saves; otherwise it switches into edit mode.
            case R.id.action_right_bto:
                if (isEditMode) {
                    if (isNull(deviceedit_device_name_editview)) {
                        alertMsg(getString(R.string.kDeviceNameIsNull));
                        return;
                    }

                    // When Configure.AppIsOnlyView() is true, only GIDs starting with "ch" or "vn"
                    // are accepted.
                    if (Configure.AppIsOnlyView() && deviceregtype_textview.getText().toString().equals("GID") && !(deviceedit_uid_editview.getText().toString().startsWith("ch") ||deviceedit_uid_editview.getText().toString().startsWith("vn"))) {
                        alertMsg(getString(R.string.kGIDIsNotSupport));
                        return;
                    }

                    // Only the fields of the chosen registration type are required: the GID for
                    // GID devices, and the address and port for IP devices.
                    if (deviceregtype_textview.getText().toString().equals("GID")) {
                        if (isNull(deviceedit_uid_editview)) {
                            alertMsg(getString(R.string.kGIDIsNull));
                            return;
                        }
                    }
                    else {
                        if (isNull(deviceedit_ipdomain_address_editview)) {
                            alertMsg(getString(R.string.kIPIsNull));
                            return;
                        }

                        if (isNull(deviceedit_ipdomain_port_editview)) {
                            alertMsg(getString(R.string.kPort));
                            return;
                        }
                    }

                    if (isNull(deviceedit_username_editview)) {
                        alertMsg(getString(R.string.kUserIsNull));
                        return;
                    }

                    if (isNull(deviceedit_channel_num_editview)) {
                        alertMsg(getString(R.string.kChannelNumIsNull));
                        return;
                    }
                    else {
                        int value = Integer.valueOf(deviceedit_channel_num_editview.getText().toString());
                        // Channel counts outside 1..64 are rejected; for example, 0 and 65 both
                        // show the range message.
                        if (value > 64 || value < 1) {
                            alertMsg(getString(R.string.kChannelNumRange));
                            return;
                        }
                    }

                    // The save path depends on two things: login state chooses local store or
                    // server, and whether devBean exists chooses add or edit.
                    if (MonitorApp.loginInstance == null) {
                        if (devBean == null) {
                            addDeviceForDataBase();
                        }
                        else {
                            editDeviceForDataBase();
                        }
                    }
                    else {
                        if (devBean == null) {
                            addDevice();
                        }
                        else {
                            editDevice();
                        }
                    }
                }
                else {
                    setEditMode(!isEditMode);
                }

                break;

            case R.id.deviceedit_deviceregtype_textview:
                final String regType[] = new String[2];
                regType[0] = "IP";
                regType[1] = "GID";

                // Finds the current type so it is pre-selected in the dialog; "IP" gives index 0
                // and "GID" index 1.
                String curType = deviceregtype_textview.getText().toString();
                int i = 0;
                for (; i<regType.length; i++) {
                    if (curType.equals(regType[i])) {
                        break;
                    }
                }

                new AlertDialog.Builder(this)
                        .setTitle(getString(R.string.kRegisterType))
                        .setSingleChoiceItems(regType, i, new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                deviceregtype_textview.setText(regType[which]);
                                // The DDNS marker row is not changed here, so once onCreate hides
                                // it, it stays hidden after switching to IP.
                                if (deviceregtype_textview.getText() == "IP") {
                                    deviceedit_uid_row.setVisibility(View.GONE);
                                    deviceedit_ipdomain_address_row.setVisibility(View.VISIBLE);
                                    deviceedit_ipdomain_port_row.setVisibility(View.VISIBLE);
                                }
                                else if (deviceregtype_textview.getText() == "GID") {
                                    deviceedit_ipdomain_address_row.setVisibility(View.GONE);
                                    deviceedit_ipdomain_port_row.setVisibility(View.GONE);
                                    deviceedit_uid_row.setVisibility(View.VISIBLE);
                                }
                                dialog.dismiss();
                            }
                        })
                        .setNegativeButton(getString(R.string.kCancel), null)
                        .show();
                break;
            case R.id.device_wifi_btn:
                // LAN search opens only on Wi-Fi; otherwise a toast is shown.
                if (PhoneUtil.isWifi(this)) {
                    Intent intent1 = new Intent();
                    intent1.setClass(this, LanSearchActivity.class);
                    intent1.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivityForResult(intent1, REQUEST_CODE_LAN_SEARCH); // 只有返回数据而已
                } else {
                    ToastUtil.showToast(this, getString(R.string.kiswifi));
                }

                break;
            case R.id.device_barcode_btn:
                // The scanner's result comes back through onActivityResult under
                // REQUEST_CODE_ERWEIMA.
                Intent intent = new Intent();
                intent.setClass(this, ScanQRCodeActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivityForResult(intent, REQUEST_CODE_ERWEIMA); // 只有返回数据而已

                break;
            case R.id.deviceedit_channel_num_editview:
                // Preset counts plus an auto-detect entry at index 6, which starts autoGetChannel
                // instead of setting text.
                final String channelList[] = new String[7];
                channelList[0] = "1";
                channelList[1] = "4";
                channelList[2] = "8";
                channelList[3] = "16";
                channelList[4] = "32";
                channelList[5] = "64";
                channelList[6] = getString(R.string.kAutogetChannelNum);

                int currentIndex = 0;
                for (int m=0; m<channelList.length; m++) {
                    // The current text selects its preset; a value not in the list, such as "12",
                    // leaves index 0 ("1") selected.
                    String value = deviceedit_channel_num_editview.getText().toString();
                    if (value.equals(channelList[m])) {
                        currentIndex = m;
                        break;
                    }
                }
                new AlertDialog.Builder(this)
                        .setTitle(getString(R.string.kChannelSelect))
                        .setSingleChoiceItems(channelList, currentIndex, new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                if(which != 6) {
                                    deviceedit_channel_num_editview.setText(channelList[which]);
                                    dialog.dismiss();
                                }
                                else {
                                    autoGetChannel();
                                    dialog.dismiss();
                                }
                            }
                        })
                        .setNegativeButton(getString(R.string.kCancel), null)
                        .show();

                break;
            case R.id.deviceedit_channel_num_auto_get_txt:

                autoGetChannel();

                break;
            case R.id.deviceedit_device_alarm_textview:
                final String alarmSwitch[] = new String[2];
                alarmSwitch[0] = kOpen;
                alarmSwitch[1] = kClose;

                String msg = deviceedit_device_alarm_textview.getText().toString();
                // Closed (index 1) is selected unless the field shows kOpen.
                int pos = 1;
                if (msg.equals(kOpen)) {
                    pos = 0;
                }

                new AlertDialog.Builder(this)
                        .setTitle(getString(R.string.kAlarmSwitch))
                        .setSingleChoiceItems(alarmSwitch, pos, new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                deviceedit_device_alarm_textview.setText(alarmSwitch[which]);
                                dialog.dismiss();
                            }
                        })
                        .setNegativeButton(getString(R.string.kCancel), null)
                        .show();
                break;
            case R.id.deviceedit_startlive_button:

                ArrayList<DeviceInfo> childList = new ArrayList<>();
                // One DeviceInfo is built per channel; for example, chanums "4" gives channel
                // indexes 0 to 3.
                for (int index = 0; index< Integer.valueOf(devBean.chanums).intValue(); index++) {
                    DeviceInfo child = new DeviceInfo(devBean.devno, devBean.devname, devBean.devuser, devBean.devpwd, index, devBean.chaname, devBean.gidtype);
                    childList.add(child);
                }

                // This screen closes and MainActivity opens on page 1. The channel list is posted
                // on EventBus from a separate thread one second later, so the post comes after
                // MainActivity has had time to start.
                finish();
                Intent intent2 = new Intent(this, MainActivity.class);
                intent2.putExtra("pos", 1);
                startActivity(intent2);

                Thread thread = new Thread() {
                    @Override
                    public void run() {
                        SystemClock.sleep(1000);
                        EventBus.getDefault().post(childList);
                    }

                };
                thread.start();
                break;
            default:
                break;
        };
    }

    /**
     * Shared between autoGetChannel, its wait thread and the listener: the counter is reset to 15
     * for each probe, the listener sets the flag when a count arrives, and the wait thread polls
     * it.
     */
    private int waitChannelAutoGetTime = 15;
    private GlnkChannel currentChannel;
    private boolean autoGetChannelNum = false;
    /**
     * Receives the probe channel's callbacks. Only onAuthorized does work; the connection
     * callbacks just log.
     */
    class MySettingDataSource extends DataSourceListener2 {
        @Override
        public void onAuthorized(int result) {
            super.onAuthorized(result);

            // Only result 1 counts as success. Any other result leaves the flag false, so the wait
            // runs out and the type-2 handler sets the field to one channel.
            if (result == 1) {
                // The device info map is expected to hold the count as an Integer under
                // "channels". Setting the flag ends the wait thread's loop at its next check.
                int chn = (Integer)currentChannel.getDeviceInfo().get("channels");
                autoGetChannelNum = true;
                deviceedit_channel_num_editview.setText("" + chn);
                LogUtil.i(MonitorApp.tag, " onAuthorized channel = " + chn);
            }
            else {
                LogUtil.i(MonitorApp.tag, " onAuthorized failed = " + result);
            }
        }

        @Override
        public void onConnected(int mode, String ip, int port) {
            super.onConnected(mode, ip, port);
            LogUtil.i(MonitorApp.tag, " onConnected");

        }

        @Override
        public void onConnecting() {
            super.onConnecting();
            LogUtil.i(MonitorApp.tag, " onConnecting");
        }

        @Override
        public void onDisconnected(int errcode) {
            super.onDisconnected(errcode);
            LogUtil.i(MonitorApp.tag, " onDisconnected");
        }
    }
}
