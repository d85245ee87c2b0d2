/*
 * Hosts the app's main screen: a sliding left menu (MenuFragment) and a content area whose
 * fragment is swapped by selectItem, switchLiveShow, switchAlarmWindow and nativeLogin. Each of
 * these switchers also updates the custom action-bar title and the right button's icon, visibility
 * and click listener, and most also set currPos and the allowLandScape flag. onCreate sets up the
 * GlnkClient SDK and uses the saved "Settings" preferences to open either the cloud login page or
 * the preview page, starting a background login when credentials were saved. That login runs on
 * its own thread and posts its result back through mHandler. LBSAddressSet events, received only
 * between onResume and onPause, start or stop a loop thread that asks each device for its push
 * server address and opens a PushManager connection for each new one, and onDestroy releases the
 * SDK, stops that loop and ends the process.
 */
package com.jaldezo.monitor;

import android.app.ActionBar;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;
import com.jeremyfeinstein.slidingmenu.lib.app.SlidingFragmentActivity;
import com.jaldezo.avseye.R;
import com.jaldezo.monitor.activity.MessageActivity;
import com.jaldezo.monitor.block.BlockService;
import com.jaldezo.monitor.flow.FlowCountService;
import com.jaldezo.monitor.fragment.FragmentAlarm;
import com.jaldezo.monitor.fragment.FragmentCloud;
import com.jaldezo.monitor.fragment.FragmentEquipment;
import com.jaldezo.monitor.fragment.FragmentGlobal;
import com.jaldezo.monitor.fragment.FragmentImageMgr;
import com.jaldezo.monitor.fragment.FragmentPlayback;
import com.jaldezo.monitor.fragment.FragmentPreview;
import com.jaldezo.monitor.fragment.FragmentSet;
import com.jaldezo.monitor.fragment.FragmentWithListener;
import com.jaldezo.monitor.fragment.MenuFragment;
import com.jaldezo.monitor.interactive.BeanCollections;
import com.jaldezo.monitor.interactive.ProtocolInteractive;
import com.jaldezo.monitor.interactive.update.PresnenterCallBack;
import com.jaldezo.monitor.interactive.update.UpDateApkPresenter;
import com.jaldezo.monitor.push.PushManager;
import com.jaldezo.monitor.util.ActivityUtil;
import com.jaldezo.monitor.util.AppPreferences;
import com.jaldezo.monitor.util.DialogUtil;
import com.jaldezo.monitor.util.LogUtil;

import de.greenrobot.event.EventBus;

import glnk.client.GlnkClient;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * MenuFragment calls selectItem on this activity through the listener interface when a menu row is
 * tapped.
 */
public class MainActivity extends SlidingFragmentActivity implements MenuFragment.SLMenuListOnItemClickListener {

    /**
     * The right button is shared by every page, and whichever switcher ran last sets its icon,
     * visibility and click listener.
     */
    ImageButton btn_action_left, btn_action_right;
    TextView tv_title;
    MenuFragment menuFragment;
    FragmentPreview fragmentPreview;
    FragmentAlarm fragmentAlarm;
    FragmentGlobal fragmentGlobal;
    FragmentEquipment fragmentEquipment;
    FragmentCloud fragmentCloud;
    /**
     * Index into nav_drawer_items that also identifies the page: 1 is preview, 2 equipment, 4
     * alarm and 6 cloud. onKeyDown treats 1 as the home page.
     */
    int currPos = 1;
    private SlidingMenu mSlidingMenu;
    /**
     * Read by onConfigurationChanged to decide whether landscape goes full screen or is forced
     * back to portrait. selectItem sets it true only for positions 1 and 3.
     */
    private boolean allowLandScape = true;
    private DialogUtil mPdWait;
    private boolean autoSave;

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // Provisional title from entry 0. It is replaced below once the starting page is known.
        setTitle(getResources().getStringArray(R.array.nav_drawer_items)[0]);

        setContentView(R.layout.frame_content);

        // The version check runs before the SDK and the layout are set up.
        initVersionCheck();
        VersionManager.getInstance().setVersionType(VersionManager.VERSION_TYPE_NEW);

        // 步骤1：调用GlnkClient前调用一次，一般在app启动完成做
        initSDK();
        // The left menu layout must be set before getSlidingMenu is configured and the menu
        // fragment is put into R.id.left_menu.
        setBehindContentView(R.layout.frame_left_menu); // menu

        mPdWait = new DialogUtil(this);

        mSlidingMenu = getSlidingMenu();

        mSlidingMenu.setMode(SlidingMenu.LEFT);
        mSlidingMenu.setBehindOffsetRes(R.dimen.slidingmenu_offset);
        mSlidingMenu.setFadeDegree(0.35f);
        // With TOUCHMODE_NONE the menu cannot be dragged open from the content, so it opens only
        // through the left action-bar button or the home item.
        mSlidingMenu.setTouchModeAbove(SlidingMenu.TOUCHMODE_NONE);

        // One transaction carries both the menu fragment and the first content fragment, and each
        // branch below commits it exactly once.
        FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
        menuFragment = new MenuFragment();
        fragmentTransaction.replace(R.id.left_menu, menuFragment);

        getActionBar().setCustomView(R.layout.frame_action_bar);
        getActionBar().setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
        getActionBar().setDisplayShowCustomEnabled(true);

        // Must run after mSlidingMenu is assigned, because it installs open and close listeners on
        // it. It must also run before the branch below, which uses btn_action_right.
        initActionBar();

        AppPreferences appPreferences = AppPreferences.getPreferences(this, "Settings");
        String savedName = appPreferences.getStringPreferences("user", "");
        appPreferences.getStringPreferences("pwd", "");
        // autoSave decides whether the saved name is used for an automatic login.
        autoSave = appPreferences.getBooleanPreferences("autoSave", false);
        boolean needLogin = false;
        // A missing or empty saved name, or autoSave off, opens the cloud page (position 6) with
        // landscape disabled. For example, user "abc" with autoSave false still lands on the cloud
        // page, while "abc" with autoSave true opens the preview and logs in.
        if ((savedName == null) || (savedName.length() == 0) || !autoSave) {
            currPos = 6;
            fragmentCloud = new FragmentCloud();
            fragmentTransaction.replace(R.id.content, fragmentCloud);
            fragmentTransaction.commit();
            allowLandScape = false;
            btn_action_right.setOnClickListener(fragmentCloud);
            btn_action_right.setVisibility(View.GONE);
        } else {
            currPos = 1;
            fragmentPreview = new FragmentPreview();
            fragmentTransaction.replace(R.id.content, fragmentPreview);
            fragmentTransaction.commit();
            allowLandScape = true;
            btn_action_right.setOnClickListener(fragmentPreview);
            needLogin = true;
        }

        // The lookup is guarded so that a title array shorter than currPos only logs a stack trace
        // instead of aborting onCreate.
        try {
            String[] titles = getResources().getStringArray(R.array.nav_drawer_items);
            String title = titles[currPos];
            setTitle(title);
            tv_title.setText(getTitle());
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Keeps the menu's highlighted row in step with the page just chosen.
        menuFragment.selectPos(currPos);

        // Only the preview branch logs in automatically. The cloud page is left for the user to
        // sign in by hand.
        if (needLogin) {
            login();
        }

        // The current configuration is applied once by hand, because the system does not call
        // onConfigurationChanged at creation. allowLandScape must already be set at this point.
        // 根据当前的横竖屏调整
        onConfigurationChanged(getResources().getConfiguration());
        //保持屏幕常亮
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        //启动服务
        startService(new Intent(this, BlockService.class));
        // Both services are started on every creation of this activity.
        startService(new Intent(this, FlowCountService.class));
    }

    /**
     * Follows the required order of init, then setStatusAutoUpdate, then start. Only after start
     * does the client exchange data, and onDestroy pairs this with release.
     */
    private void initSDK(){
        GlnkClient gClient = GlnkClient.getInstance();
        //init：context 使用 application，不要传 activity
        gClient.init(getApplication(), "APP_NAME_PLACEHOLDER", "APP_KEY_PLACEHOLDER", "1234567890", 101, 1);
        //在init之后调用
        gClient.setStatusAutoUpdate(true);
        //start 内部会开启一条线程去处理，只有start以后会进行数据的收发
        gClient.start();
    }

    /**
     * Creates an update presenter with a result callback and asks it to check the installed
     * version.
     */
    private  void initVersionCheck(){
        UpDateApkPresenter presenter = new UpDateApkPresenter(this, new PresnenterCallBack(){
            @Override
            public void onAcivityResult(Object... result) {
                int resultcode=(Integer)result[0];
                switch (resultcode){
                    default:
                        break;
                }
            }
        });
        presenter.CheckVerson();

    }

    /**
     * Delivered when the activity is already running and a new Intent targets it. The "pos" extra
     * picks the page, with -1 when it is absent.
     */
    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        LogUtil.e("", "onNewIntent");

        // setIntent makes the following getIntent return this new Intent rather than the one that
        // first started the activity.
        setIntent(intent);
        int newPos = getIntent().getIntExtra("pos", -1);
        // Only 1 (preview) and 4 (alarm) switch the screen. Both switchers set currPos themselves,
        // so for these values the assignment below leaves it unchanged.
        if (newPos == 1) {
            switchLiveShow();
        }
        if (newPos == 4) {
            switchAlarmWindow();
        }
        currPos = newPos;

        LogUtil.v(MonitorApp.tag, "onStart = switch pos " + newPos);
    }

    /**
     * Does nothing when the alarm page is already current. Otherwise it reuses a single
     * FragmentAlarm instance across calls.
     */
    private void switchAlarmWindow() {
        if (currPos != 4) {
            if (fragmentAlarm == null) {
                fragmentAlarm = new FragmentAlarm();
            }
            FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
            fragmentTransaction.replace(R.id.content, fragmentAlarm);
            fragmentTransaction.commit();
            allowLandScape = false;
            // INVISIBLE hides the button but keeps its space in the action bar, unlike the GONE
            // used by other pages.
            btn_action_right.setVisibility(View.INVISIBLE);
            currPos = 4;
            try {
                String title = getResources().getStringArray(R.array.nav_drawer_items)[4];
                setTitle(title);
                tv_title.setText(getTitle());
            } catch (Exception e) {
                e.printStackTrace();
            }
            menuFragment.selectPos(4);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    /**
     * Skipped when MonitorApp.loginInstance is set, which happens only after a login result of 1
     * or 5. Also returns early when no user is saved.
     */
    private void login() {
        if (MonitorApp.loginInstance == null) {
            Log.d(MonitorApp.tag, "start Login...");
            AppPreferences appPreferences = AppPreferences.getPreferences(this, "Settings");
            if (appPreferences != null) {
                final String user = appPreferences.getStringPreferences("user", "");
                final String pwd = appPreferences.getStringPreferences("pwd", "");
                if (user.length() == 0) {
                    return;
                }
                // The protocol calls block, so they run on a separate thread, and the UI is only
                // touched through mHandler.
                Thread loginThread = new Thread() {
                    @Override
                    public void run() {
                        Date date = new Date();
                        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd-HH:mm:ss");
                        String currentTime = formatter.format(date);

                        final BeanCollections.LoginBean loginBeanInstance = new BeanCollections.LoginBean();
                        loginBeanInstance.plang = MonitorApp.getLanguage();
                        loginBeanInstance.ua = user;
                        loginBeanInstance.up = pwd;
                        loginBeanInstance.token = MonitorApp.getPushToken();
                        loginBeanInstance.ptype = MonitorApp.getPhoneType();
                        // The session token is the user name followed by the current time in
                        // yyyy-MM-dd-HH:mm:ss form.
                        loginBeanInstance.stoken = loginBeanInstance.ua+currentTime;
                        loginBeanInstance.ugps ="39.123001,116.000312";
                        loginBeanInstance.flag = "1";

                        loginResult = ProtocolInteractive.getInstance().login(loginBeanInstance, getApplicationContext());
                        // Result 4 is followed by exit and a second login, and the second result
                        // replaces the first.
                        if (loginResult == 4) { // 已经登录，可以先退出在登录
                            Log.v("", "has login ,exit and relogin");
                            ProtocolInteractive.getInstance().exit(user);
                            loginResult = ProtocolInteractive.getInstance().login(loginBeanInstance, getApplicationContext());
                        }
                        // Cleared before the result is posted. The UI runnable sets it again only
                        // for results 1 and 5.
                        MonitorApp.loginInstance = null; // 主动进行登录的状态已经过去了
                        mHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                // Results 1 and 5 keep the bean as the logged-in session and start
                                // push handling. Every other result only shows its message.
                                switch (loginResult) {
                                    case 1:
                                    case 5: // 保存下登录结果
                                        MonitorApp.loginInstance = loginBeanInstance;
                                        PushManager.PushStart(MonitorApp.context);
                                        break;
                                }
                                mPdWait.dismiss();
                                // -1 is mapped to 0 so it can index login_result. Any other value,
                                // such as 4 from a repeated login, indexes the array directly.
                                if (loginResult == -1) loginResult = 0;
                                String msg = getResources().getStringArray(R.array.login_result)[loginResult];
                                final Toast toast = Toast.makeText(MainActivity.this, msg, Toast.LENGTH_SHORT);
                                toast.setGravity(Gravity.CENTER, 0, 0);
                                toast.show();
                            }
                        });
                    }
                };
                loginThread.start();
                // The wait dialog is shown right after the thread starts and is dismissed by the
                // posted runnable once a result exists.
                mPdWait.showDialog();
            }
        }
    }

    private void initActionBar() {

        btn_action_left = (ImageButton) getActionBar().getCustomView().findViewById(
                R.id.action_left_bto);

        btn_action_left.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // toggle opens the left menu when closed and closes it when open.
                MainActivity.this.toggle();

            }
        });

        btn_action_right = (ImageButton) getActionBar().getCustomView().findViewById(
                R.id.action_right_bto);
        btn_action_right.setImageResource(R.drawable.chanel_list_btn_selector);
        // An empty placeholder listener. onCreate and every page switch replace it with the
        // current page fragment.
        btn_action_right.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });

        tv_title = (TextView) getActionBar().getCustomView().findViewById(
                R.id.action_title_text);
        tv_title.setText(getTitle());

        // Closing the menu restores the sensor-driven orientation, which onConfigurationChanged
        // may have locked to portrait while the menu was open.
        mSlidingMenu.setOnCloseListener(new SlidingMenu.OnCloseListener() {

            @Override
            public void onClose() {
                btn_action_left.setImageResource(R.drawable.menu_selector);
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
            }
        });
        // Only the left button's icon changes when the menu opens. The orientation is left to
        // onConfigurationChanged.
        mSlidingMenu.setOnOpenListener(new SlidingMenu.OnOpenListener() {
            @Override
            public void onOpen() {
                btn_action_left.setImageResource(R.drawable.left_menu_btn_sel);
            }
        });
    }
    /**
     * Created with the activity on the main thread, so runnables posted from the login thread run
     * on the UI thread.
     */
    private Handler mHandler = new Handler();

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                toggle();
                return true;
            // The right button's id toggles the secondary menu between shown and hidden.
            case R.id.action_right_bto:
                if (mSlidingMenu.isSecondaryMenuShowing()) {
                    mSlidingMenu.showContent();
                } else {
                    mSlidingMenu.showSecondaryMenu();
                }
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Called from onNewIntent, from onKeyDown and from push events, and, according to the comment
     * below, again from the preview's onResume. A single FragmentPreview instance is reused.
     */
    public void switchLiveShow() {
        if (fragmentPreview == null) {
            fragmentPreview = new FragmentPreview();
        }
        // support-v4 r7's replace() takes out and re-adds a fragment that is already shown, and its
        // onResume calls this again.
        if (!fragmentPreview.isAdded()) {
            FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
            fragmentTransaction.replace(R.id.content, fragmentPreview);
            // commitAllowingStateLoss lets the switch go through even when it is triggered after
            // the activity's state has been saved, which would make a plain commit throw.
            fragmentTransaction.commitAllowingStateLoss();
        }
        allowLandScape = true;

        btn_action_right.setOnClickListener(fragmentPreview);
        btn_action_right.setImageResource(R.drawable.chanel_list_btn_selector);
        // The preview page always shows the channel-list button, whatever the previous page hid.
        btn_action_right.setVisibility(View.VISIBLE);
        currPos = 1;
        try {
            String title = getResources().getStringArray(R.array.nav_drawer_items)[1];
            setTitle(title);
            tv_title.setText(getTitle());
        } catch (Exception e) {
            e.printStackTrace();
        }

        menuFragment.selectPos(1);
    }

    /**
     * Unregistering here pairs with the registration in onResume, so both onEventMainThread
     * handlers fire only while the activity is in the foreground.
     */
    @Override
    public void onPause() {
        super.onPause();
        EventBus.getDefault().unregister(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        EventBus.getDefault().register(this);
    }

    /**
     * Resets the right button to visible and landscape to off, then lets each case override these.
     * Positions 0, 1, 4 and 6 reuse cached fragments, while 2, 3, 5 and 7 create a new one on
     * every selection.
     */
    @Override
    public void selectItem(int position, String title) {

        FragmentWithListener fragmentListener = null;
        btn_action_right.setVisibility(View.VISIBLE);
        currPos = position;
        allowLandScape = false;
        switch (position) {
            case 0:
                if (fragmentGlobal == null) {
                    fragmentGlobal = new FragmentGlobal();
                }
                fragmentListener = fragmentGlobal;
                btn_action_right.setImageResource(R.drawable.device_add_selector);
                btn_action_right.setVisibility(View.GONE);
                break;
            case 1:
                if (fragmentPreview == null) {
                    fragmentPreview = new FragmentPreview();
                }
                allowLandScape = true;
                fragmentListener = fragmentPreview;
                btn_action_right.setImageResource(R.drawable.chanel_list_btn_selector);
                break;
            case 2:
                // A fresh FragmentEquipment is created here on every selection, separate from the
                // instance cached by nativeLogin.
                fragmentListener = new FragmentEquipment();
                if (MonitorApp.loginInstance != null) {
                    btn_action_right.setImageResource(R.drawable.device_add_selector);
                    btn_action_right.setVisibility(View.VISIBLE);
                } else {
                    btn_action_right.setImageResource(R.drawable.device_add_selector);
                    btn_action_right.setVisibility(View.VISIBLE);
                }
                break;
            case 3:
                fragmentListener = new FragmentPlayback();
                allowLandScape = true;
                btn_action_right.setImageResource(R.drawable.chanel_list_btn_selector);
                break;
            case 4:
                if (fragmentAlarm == null) {
                    fragmentAlarm = new FragmentAlarm();
                }
                fragmentListener = fragmentAlarm;
                btn_action_right.setVisibility(View.GONE);
                break;
            case 5:
                fragmentListener = new FragmentImageMgr();
                btn_action_right.setImageResource(R.drawable.device_edit_s);
                break;
            case 6:
                if (fragmentCloud == null) {
                    fragmentCloud = new FragmentCloud();
                }
                fragmentListener = fragmentCloud;
                btn_action_right.setImageResource(R.drawable.server_china_selector);
                btn_action_right.setVisibility(View.GONE);
                break;
            case 7:
                fragmentListener = new FragmentSet();
                btn_action_right.setVisibility(View.GONE);
                break;
        }

        // fragmentListener stays null only for positions outside 0 to 7, which leave the page and
        // title unchanged.
        if (fragmentListener != null) {
            btn_action_right.setOnClickListener(fragmentListener);
            FragmentManager fragmentManager = getSupportFragmentManager();
            // An already shown fragment is not replaced again, so selecting the current page keeps
            // its state.
            if (!fragmentListener.isAdded()) {
                fragmentManager.beginTransaction().replace(R.id.content, fragmentListener).commit();
            }

            setTitle(title);
            tv_title.setText(getTitle());
            // Closing the menu also fires its close listener, which restores sensor orientation.
            mSlidingMenu.showContent();
        } else {
            Log.e("MainActivity", "Error in creating fragment");
        }
    }

    /**
     * Back on any page other than preview (currPos 1) returns to the preview. On the preview it
     * asks before closing the activity.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (currPos != 1) { // 不是预览，切换到预览，否则，退出
                switchLiveShow();
            } else {
                new AlertDialog.Builder(this).setTitle(getString(R.string.App_Name))//设置对话框标题

                        .setIcon(android.R.drawable.ic_lock_power_off)//设置对话框图标

                        .setMessage(getString(R.string.kLogoutApp))
                        .setPositiveButton(getString(R.string.kConfirm), new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        AppPreferences appPreferences = AppPreferences.getPreferences(MainActivity.this, "Settings");
                                        if (appPreferences != null) {
                                            // isload is written as a copy of autoSave just before
                                            // the activity finishes.
                                            if (appPreferences.getBooleanPreferences("autoSave", false)) {
                                                appPreferences.saveBooleanPreferences("isload", true);
                                            } else {
                                                appPreferences.saveBooleanPreferences("isload", false);
                                            }
                                        }
                                        MainActivity.this.finish();
                                    }
                                }

                        ).setNegativeButton(getString(R.string.kCancel), new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int whichButton) {
                    }
                }).show();

            }
            // Returning true consumes Back, so the default finish happens only through the
            // dialog's confirm button.
            return true;
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }

    /**
     * Releases the SDK, stops the address query loop and then ends the whole process with
     * System.exit.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();

        // 使用完GlnkClient调用一次release，一般会在app退出的时候做
        GlnkClient.getInstance().release();

        Log.d(MonitorApp.tag, "prepare to end");
        stopPushSvrTimer();
        System.exit(0);
    }


    /**
     * A received push message brings the user to the live preview.
     */
    public void onEventMainThread(MessageActivity.MessageReceivePush msg) {
        this.switchLiveShow();
    }

    /**
     * Called by the system on rotation and once by hand from onCreate. In landscape, full screen
     * is used only while allowLandScape is true and the menu is closed. Otherwise the orientation
     * is locked to portrait, and the menu's close listener later unlocks it.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        switch (newConfig.orientation) {
            case Configuration.ORIENTATION_LANDSCAPE:
                if (allowLandScape && !getSlidingMenu().isMenuShowing()) {
                    getActionBar().hide();
                    ActivityUtil.hideStatusBar(this, true);
                } else {
                    //禁止横屏
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                    getActionBar().show();
                    ActivityUtil.hideStatusBar(this, false);
                }
                break;
            case Configuration.ORIENTATION_PORTRAIT:
                ActivityUtil.hideStatusBar(this, false);
                getActionBar().show();
                break;
        }
    }

    /**
     * Without super, no fragment or view state is written, so a recreated activity rebuilds
     * everything in onCreate.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // 不保存状态
    }

    /**
     * Written by the login thread and read by the runnable it posts to the main thread.
     */
    int loginResult;
    /**
     * Shows the equipment page with its add button, reusing a single cached FragmentEquipment, and
     * marks row 2 in the menu.
     */
    public void nativeLogin() {
        if (fragmentEquipment == null) {
            fragmentEquipment = new FragmentEquipment();
        }
        FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
        fragmentTransaction.replace(R.id.content, fragmentEquipment);
        fragmentTransaction.commitAllowingStateLoss();
        allowLandScape = false;
        btn_action_right.setOnClickListener(fragmentEquipment);
        btn_action_right.setImageResource(R.drawable.device_add_selector);
        btn_action_right.setVisibility(View.VISIBLE);

        try {
            String title = getResources().getStringArray(R.array.nav_drawer_items)[2];
            setTitle(title);
            tv_title.setText(getTitle());
        } catch (Exception e) {
            e.printStackTrace();
        }
        menuFragment.selectPos(2);
    }

    public void onEventMainThread(ProtocolInteractive.LBSAddressSet status) {
        // true starts the address query loop, false stops it. Each true event starts a new loop
        // in place of the one before, and QueryTimer is synchronized so their passes do not overlap.
        if (status.status) {
            startQueryTimer();
        } else {
        stopPushSvrTimer();

    }
    }

    /**
     * Push server addresses, as "host:port", already handed to PushManager. Entries are only
     * added, and only inside the synchronized QueryTimer.
     */
    private List<String> existPushAddress = new ArrayList<String>();
    /**
     * A linear scan with equals, so the match must be exact.
     */
    private boolean addressExist(String addressInfo) {
        for (String address : existPushAddress) {
            if (address.equals(addressInfo)) {
                return true;
            }
        }
        return false;
    }

    /**
     * 开始定时查询设备的PushSvr地址信息
     */
    public void startQueryTimer(){

        Log.i("FreecamPro", "开始查询设备的地址信息");
        // Assigning a new thread here makes any older loop fail its check and stop after its
        // current sleep.
        queryThread = new Thread(new Runnable() {
            @Override
            public void run() {
                // Each pass waits 5 s, queries, then waits 120 s. A stopped or replaced loop runs no
                // further pass, and its thread ends at the loop top.
                while (queryThread == Thread.currentThread()) {
                    try {
                        // A first pass runs about 5 s after the start, and later passes follow
                        // every 125 s or so, the total of both sleeps plus query time.
                        Thread.sleep(5000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    QueryTimer();

                    try {
                        Thread.sleep(120000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }

            }
        });
        queryThread.start();

    }

    /**
     * The synchronized lock is shared with stopPushSvrTimer. Together with the check below, this
     * means a loop that was stopped or replaced runs no pass after the stop returns.
     */
    private synchronized void QueryTimer(){
        if (queryThread != Thread.currentThread()) {
            return;
        }
        for (BeanCollections.DeviceBean item : BaseApp.mBeanCollections.dlist){
            // 判断当前机器是否是ip设备
            String devno = item.devno;
            // Device numbers containing ':' are treated as IP devices and get no push server
            // query.
            if (devno.contains(":")){
                Log.i("FreecamPro", "设备：" + item.devno + "为ip设备");
                // 是ip设备
                continue;
            }else{
                String pushInfo = GlnkClient.getInstance().getPushSvrInfo(devno);
                if (pushInfo == null) {
                    Log.i("FreecamPro", "设备信息为空");
                    continue;
                }
                Log.v("FreecamPro", "获取到的push信息是：" + pushInfo);
                // Only replies with exactly three ':'-separated parts are used. For example,
                // "a:host:9000" gives the address "host:9000", the host "host" and the port 9000.
                String[] pushParts = pushInfo.split(":");
                if (pushParts.length == 3){
                    String addressInfo = pushParts[1]+":"+pushParts[2];
                    if (addressExist(addressInfo)){
                        Log.i("FreecamPro",addressInfo+"已经存在");
                        // 如果已经存在，则不再尝试连接
                        continue;
                    }else{
                        Log.i("FreecamPro",addressInfo+"不存在");
                        // The address is recorded before connecting, so later passes skip it
                        // whatever the connection outcome.
                        existPushAddress.add(addressInfo);
                    }
                    String pushIp = pushParts[1];
                    int pushPort = Integer.parseInt(pushParts[2]);
                    if (pushIp != null && !pushIp.equals("")){
                        Log.i("FreecamPro","添加对 "+addressInfo+" 的连接");
                        PushManager.addNewConnection(pushIp, pushPort);
                        try {
                            // The 1 s pause after each new connection happens while holding the
                            // lock, so stopPushSvrTimer waits for it to finish.
                            Thread.sleep(1000);
                        } catch (InterruptedException e1) {
                            e1.printStackTrace();
                        }
                    }
                }
            }
        }
    }

    /**
     * volatile because the loop thread reads it without the lock at the top of each iteration.
     */
    private volatile Thread queryThread;
    /**
     * Once this returns, no pass of the loop runs.
     */
    private synchronized void stopPushSvrTimer(){
        Log.i("FreecamPro","停止查询设备的地址信息");
        // The thread is not interrupted. It sees the null at its next check and ends after
        // finishing its current sleep.
        queryThread = null;
    }

}
