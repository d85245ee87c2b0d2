/*
 * Shows one device's video inside a grid cell and drives what the user can do with it: live view,
 * recorded-file playback, snapshots, recording, two-way audio, PTZ moves and alarm switches.
 * setItem creates the video surface and calls play on a pool thread. play either starts a live
 * GlnkPlayer or, when the item carries a VOD time range, opens a separate search channel whose
 * listener collects the recorded files and then starts a playback player. Connection, playback and
 * IO callbacks append to a text log, update flags such as connected and the remoteFiles indexes,
 * and post work to a Handler that requests files, seeks, stops PTZ animations and delivers alarm
 * results or timeouts. nVersion picks between file-name/percentage requests and time-based
 * requests throughout, and setItem must run after the cell's layout is inflated.
 */
package com.jaldezo.monitor.ui.component;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.drawable.AnimationDrawable;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.common.gooclient.R;
import com.sydefen.protocol._TLV_V_VideoModeResponse;
import com.jaldezo.monitor.VersionManager;
import com.jaldezo.monitor.entity.RemoteFile;
import com.jaldezo.monitor.pagerdraggrid.example.DeviceInfo;
import com.jaldezo.monitor.util.BitmapUtil;
import com.jaldezo.monitor.util.LogUtil;
import com.jaldezo.monitor.util.ThreadPoolUtil;
import com.jaldezo.monitor.util.ViewUtil;

import glnk.client.DataSourceListener2;
import glnk.client.GlnkChannel;
import glnk.client.GlnkClient;
import glnk.client.RecPlayCtrl;
import glnk.media.AView;
import glnk.media.AViewRenderer;
import glnk.media.GlnkDataSource;
import glnk.media.GlnkDataSourceListener;
import glnk.media.GlnkPlayer;
import glnk.media.VideoRenderer;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.Locale;

import make.r2d2.serialization.IOAlarmSetBean;
import make.r2d2.serialization.NArchive;

/**
 * Implements the data source listener so this instance receives the live and playback channels'
 * connection, IO control and remote-file events, and the renderer's size listener so the display
 * matrix follows the stream's frame size.
 */
public class PlayItemContainer extends LinearLayout implements GlnkDataSourceListener, VideoRenderer.OnVideoSizeChangedListener {

    public PlayItemContainer(Context context) {
        super(context);
    }

    public PlayItemContainer(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PlayItemContainer(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * item must already be set, because the checked flag is stored on it. Selecting paints the
     * cell red; deselecting also stops recording, talking and listening on the current source, so
     * a cell that loses selection leaves no record or audio session running.
     */
    public void setChecked(boolean Checked) {
        item.setChecked(Checked);
        if (Checked) {
            setBackgroundColor(0xFFFF0000);
        } else {
            setBackgroundColor(0xFFD700);
            stopRecord();
            stopTalk();
            stopTrack();
        }
    }

    /**
     * Device shown by this cell; null until setItem runs, and most methods read it without a null
     * check.
     */
    private DeviceInfo item;

    public DeviceInfo getItem() {
        return item;
    }

    /**
     * An empty item leaves every view untouched. A non-empty item shows the refresh icon and
     * device name; only when a device user is present does it hide the icon, add the video
     * surface, size it and start playback. Because views are looked up with findViewById, the
     * cell's layout must already be inflated, and getLayoutParams must be non-null for
     * initVideoWindowLayout.
     */
    public void setItem(DeviceInfo _item) {
        this.item = _item;
        if (!item.isEmpty()) {
            setChecked(item.isChecked());

            imgViewAdd = (ImageView) findViewById(R.id.window_addchannel_imageview);
            imgViewAdd.setVisibility(View.GONE);
            imgViewRefresh = (ImageView) findViewById(R.id.window_refresh_imageview);
            imgViewRefresh.setVisibility(View.VISIBLE);
            tvBottom = (TextView) findViewById(R.id.window_bottom_textview);
            tvBottom.setText(item.getDevname());
            if (item.getDevuser() != null) {
                imgViewRefresh.setVisibility(View.GONE);
                flash_imageview = (ImageView) findViewById(R.id.window_flash_imageview);

                focalAddLayout = (RelativeLayout) findViewById(R.id.arrow_add_frame);
                focalSubLayout = (RelativeLayout) findViewById(R.id.arrow_sub_frame);
                video_container = (RelativeLayout) findViewById(R.id.video_container);
                // The surface is added with RelativeLayout params first, because videoviewLocateTo
                // casts the view's layout params to RelativeLayout.LayoutParams and overwrites
                // their size.
                mVideoView = new AView(getContext());
                mVideoView.setBackgroundColor(0xFF000000);
                RelativeLayout.LayoutParams viewParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.FILL_PARENT);
                viewParams.leftMargin = 0;
                viewParams.topMargin = 0;
                video_container.addView(mVideoView, viewParams);
                initVideoWindowLayout();
                // The arrow image lookups and play run off the UI thread; play is synchronized
                // with repPlay and stop, so a concurrent stop waits for the start to finish.
                ThreadPoolUtil.execute(new Runnable() {
                    public void run() {
                        for (int i = 0; i < MOVE_ANMI_IMG_IDS.length; i++) {
                            moveAnmiImgs[i] = (ImageView) findViewById(MOVE_ANMI_IMG_IDS[i]);
                        }

                        for (int i = 0; i < focalAddAnmiImgIds.length; i++) {
                            focalAddAnmiImgs[i] = (ImageView) findViewById(focalAddAnmiImgIds[i]);
                        }

                        for (int i = 0; i < focalSubAnmiImgIds.length; i++) {
                            focalSubAnmiImgs[i] = (ImageView) findViewById(focalSubAnmiImgIds[i]);
                        }
                        play();
                    }

                });

            }
        }
    }

    /**
     * Selects the cell and, if the refresh icon is showing (set by onDisconnected after a drop),
     * hides it and rebuilds the player on a pool thread, so a tap on a dropped cell retries the
     * connection.
     */
    public void click(Context context) {
        setChecked(true);
        if (imgViewRefresh != null && imgViewRefresh.getVisibility() == View.VISIBLE) {
            imgViewRefresh.setVisibility(View.GONE);
            ThreadPoolUtil.execute(new Runnable() {
                public void run() {
                    repPlay();
                }
            });

        }
    }

    /**
     * Height of the bottom name strip: 18 dp, which is 36 px on a density-2 screen.
     */
    public int getBottomHeight() {
        return ViewUtil.dip2px(getContext(), 18);
    }

    /**
     * Uses the layout param values, not the measured size, so it is only meaningful when the
     * parent assigned pixel sizes. Example: width 400, height 300, padding 4 on every side and a
     * 36 px strip give a video area of 392 x 256.
     */
    private void initVideoWindowLayout() {
        videoviewLocateTo(getLayoutParams().width - getPaddingLeft() - getPaddingRight(), getLayoutParams().height - getBottomHeight() - getPaddingTop() - getPaddingBottom());
    }

    /**
     * rect stores the window size that initMatrix reads later, so a resize must pass through here
     * before the matrix is rebuilt; left and top stay 0, so right and bottom equal width and
     * height.
     */
    private void videoviewLocateTo(int width, int height) {
        rect.left = 0;
        rect.top = 0;
        rect.right = width;
        rect.bottom = height;

        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) mVideoView.getLayoutParams();
        params.leftMargin = 0;
        params.topMargin = 0;
        params.width = width;
        params.height = height;
        mVideoView.setLayoutParams(params);
    }

    /**
     * Called after the cell changes size: the surface is resized on the caller's thread, then on a
     * pool thread the matrix is rebuilt for the current frame size and, if a player exists but is
     * not connected, the stream is restarted.
     */
    public void resetVideoSize() {
        initVideoWindowLayout();

        ThreadPoolUtil.execute(new Runnable() {
            public void run() {
                if (renderer != null) {
                    initMatrix(renderer.getMatrix(), renderer.getVideoWidth(), renderer.getVideoHeight());
                }
                if (player != null && !connected) {
                    repPlay();
                }
            }
        });
    }

    public AViewRenderer getVideoRenderer() {
        return renderer;
    }

    /**
     * Static and false, so initMatrix takes the stretch branch and fills the window on both axes
     * regardless of aspect ratio.
     */
    private static boolean KEEP_SCALE = false;

    /**
     * Synchronized so a resize and a frame-size callback do not interleave reset and post calls on
     * the same matrix. Keep-scale example, video 1280x720 into 392x256: width overflows by 888 px
     * against 464, so ratio = 392/1280 = 0.30625, scaled height 220.5, translateY = 17.75. A
     * 320x240 video fits and is only centred by 36, 8. In stretch mode the same 1280x720 frame
     * gets ratioX 0.30625 and ratioY 0.2 (256/720 rounds to 0.3556).
     */
    private synchronized void initMatrix(Matrix matrix, int videoWidth, int videoHeight) {
        matrix.reset();
        int winWidth = rect.right;
        int winHeight = rect.bottom;
        if (PlayItemContainer.KEEP_SCALE) {
            if (videoWidth <= winWidth && videoHeight <= winHeight) {
                float translateX = (winWidth - videoWidth) / 2.0f;
                float translateY = (winHeight - videoHeight) / 2.0f;
                matrix.postTranslate(translateX, translateY);
            } else if ((videoWidth - winWidth) > (videoHeight - winHeight)) {
                float ratio = winWidth / (videoWidth * 1.0f);
                matrix.postScale(ratio, ratio);
                float translateY = (winHeight - videoHeight * ratio) / 2.0f;
                matrix.postTranslate(0, translateY);
            } else {
                float ratio = winHeight / (videoHeight * 1.0f);
                matrix.postScale(ratio, ratio);
                float translateX = (winWidth - videoWidth * ratio) / 2.0f;
                matrix.postTranslate(translateX, 0);
            }
        } else {
            float ratioX = winWidth / (videoWidth * 1.0f);
            float ratioY = winHeight / (videoHeight * 1.0f);
            System.out.println(">>>>>>>>>>>>>-====");
            System.out.println(">>>>>>>>>>>>>ratioX: = " + ratioX);
            System.out.println(">>>>>>>>>>>>>ratioY: = " + ratioY);
            System.out.println(">>>>>>>>>>>>>winWidth: = " + winWidth);
            System.out.println(">>>>>>>>>>>>>winHeight: = " + winHeight);
            System.out.println(">>>>>>>>>>>>>videoWidth: = " + videoWidth);
            System.out.println(">>>>>>>>>>>>>videoHeight: = " + videoHeight);
            matrix.postScale(ratioX, ratioY);
            matrix.postTranslate(0, 0);
        }
    }

    private AView mVideoView;
    /**
     * Time of the last onDisconnected, compared against a 5000 ms window there.
     */
    long lastDisconnectMills = 0;

    /**
     * The old player is stopped and released. play() then creates a fresh player, renderer and
     * source, or restarts the search.
     */
    private synchronized void repPlay() {
        if (player != null) {
            player.stop();
            player.release();
            play();
        } else {
            play();
        }
    }

    /**
     * renderer, source and player are replaced on every play or playRemoteFile call; stop nulls
     * only player, so source still points at the last data source afterwards.
     */
    private AViewRenderer renderer;
    private GlnkDataSource source;
    private GlnkPlayer player = null;
    /**
     * Set by onConnected and cleared by onDisconnected; isConnected reports false whenever player
     * is null, whatever this holds.
     */
    private boolean connected = false;

    /**
     * Three paths: an existing non-empty file list goes straight to playback; a VOD time range
     * resets the playback state and starts a search channel; otherwise a live player starts. The
     * search continues asynchronously: its onAuthorized posts to mPlayBackHandle,
     * sendToSearchPlayBack sends the query, item and count callbacks fill remoteFiles, and
     * checkIsSearchOver calls playRemoteFile. The return value is true on every path.
     */
    private synchronized boolean play() {

        if (remoteFiles != null && remoteFiles.size() > 0) {
            playRemoteFile();
        } else {

            if (item.getVodStartTime() != null && item.getVodEndTime() != null) {
                remoteFileCount = 0;
                intentremoteFile = 0;
                currentremoteFile = 0;
                needseek = 0;
                sSeekTime = null;
                // A fresh list per search; the search listener appends to whatever list this field
                // holds.
                remoteFiles = new ArrayList<RemoteFile>();

                vodSource = new MyGlnkVodSearchDataSource();
                vodChannel = new GlnkChannel(vodSource);
                // gidtype "1" addresses the device by number, any other value by IP and port.
                if (item.getGidtype().equals("1")) {
                    // The trailing integer arguments differ from the live call (1, 2) and the
                    // playback call (2, 2) below.
                    vodChannel.setMetaData(item.getDevno(), item.getDevuser(), item.getDevpwd(), item.getChannel(), 2, 0);
                } else {
                    vodChannel.setMetaData2(item.getIp(), item.getPort(), item.getDevuser(), item.getDevpwd(), item.getChannel(), 2, 0);
                }

                vodChannel.start();
            } else {

                renderer = new AViewRenderer(getContext(), mVideoView);
                // The size listener is attached before start so the first frame-size report
                // reaches onVideoSizeChanged.
                renderer.setOnVideoSizeChangedListener(PlayItemContainer.this);
                source = new GlnkDataSource(GlnkClient.getInstance());
                // In the live path only "2" selects IP addressing; any value other than "1" or "2"
                // leaves the source without metadata.
                if (item.getGidtype().equals("1")) {
                    source.setMetaData(item.getDevno(), item.getDevuser(), item.getDevpwd(), item.getChannel(), 1, 2);
                } else if (item.getGidtype().equals("2")) {
                    source.setMetaData2(item.getIp(), item.getPort(), item.getDevuser(), item.getDevpwd(), item.getChannel(), 1, 2);
                }
                // With reconnect enabled the channel retries by itself and reports through
                // onReConnecting, which during playback advances to the next file.
                source.getGlnkChannel().setReconnectable(true);
                source.setGlnkDataSourceListener(this);
                player = new GlnkPlayer();
                // Same order as in playRemoteFile: prepare, attach source, attach display, start.
                player.prepare();
                player.setDataSource(source);
                player.setDisplay(renderer);
                player.start();
            }
        }

        return true;
    }

    /**
     * Opens a playback connection but requests no file; once it authorizes, onAuthorized posts
     * HANDLER_REMOTE_FILE_REQUEST because remoteFileCount is then above zero, and that message
     * picks the file at intentremoteFile. Called from play and from the search listener's callback
     * thread.
     */
    private synchronized boolean playRemoteFile() {

        renderer = new AViewRenderer(getContext(), mVideoView);
        renderer.setOnVideoSizeChangedListener(PlayItemContainer.this);
        source = new GlnkDataSource(GlnkClient.getInstance());
        if (item.getGidtype().equals("1")) {
            source.setMetaData(item.getDevno(), item.getDevuser(), item.getDevpwd(), item.getChannel(), 2, 2);
        } else {
            source.setMetaData2(item.getIp(), item.getPort(), item.getDevuser(), item.getDevpwd(), item.getChannel(), 2, 2);
        }
        source.getGlnkChannel().setReconnectable(true);
        source.setGlnkDataSourceListener(this);

        player = new GlnkPlayer();
        player.prepare();
        player.setDataSource(source);
        player.setDisplay(renderer);
        player.start();
        return true;
    }

    /**
     * Recording is stopped while source is still set, then the player is released and nulled,
     * which makes isConnected false and makes HANDLER_REQUEST_REPLAY and resetVideoSize skip their
     * replay.
     */
    public synchronized void stop() {
        if (player != null) {
            stopRecord();
            player.stop();
            player.release();
            player = null;
        }
        // A search still under way must not start a player once it answers.
        vodSource = null;
        if (vodChannel != null) {
            vodChannel.stop();
        }
    }

    /**
     * The matrix is rebuilt on a pool thread from the new frame size and the window size last
     * stored in rect.
     */
    public void onVideoSizeChanged(final VideoRenderer renderer, final int width, final int height) {
        ThreadPoolUtil.execute(new Runnable() {
            public void run() {
                initMatrix(((AViewRenderer) renderer).getMatrix(), width, height);
            }
        });
    }

    /**
     * Every connection event is appended and the whole buffer is shown in tvBottom, replacing the
     * device name set by setItem; the buffer grows for the life of the cell.
     */
    private StringBuffer infoBuffer = new StringBuffer();
    private TextView tvBottom;

    public void onConnecting() {
        infoBuffer.append(String.format("\n[%s]onConnecting", dateFormat.format(new Date())));
        tvBottom.setText(infoBuffer.toString());
    }

    public void onConnected(int mode, String ip, int port) {
        infoBuffer.append(String.format("\n[%s]onConnected\nmode: %d, ip: %s, port: %d", dateFormat.format(new Date()), mode, ip, port));
        tvBottom.setText(infoBuffer.toString());
        connected = true;
    }

    /**
     * Local talk flag set by doTalk/doTalkHalfDup and cleared on failure, on stopTalk and when
     * onTalkingResp reports a result other than 1.
     */
    private boolean isTalking = false;

    public boolean isConnected() {
        return player != null ? connected : false;
    }

    /**
     * After authorization a pool task requests the current file if a search reported files, sends
     * the audio-open command (type 77), and 500 ms later starts talking and listening on the
     * source. When listening starts the speaker is muted, so both audio paths are open but silent
     * until the user toggles them.
     */
    public synchronized void onAuthorized(int result) {
        System.out.println("Tracer>>>onAuthorized: " + result);
        infoBuffer.append(String.format("\n[%s]onAuthorized\nresult: %d", dateFormat.format(new Date()), result));
        tvBottom.setText(infoBuffer.toString());

        ThreadPoolUtil.execute(new Runnable() {
            public void run() {
                // Once a search has reported files, each authorization re-requests the file at
                // intentremoteFile.
                if (remoteFileCount > 0) {
                    handler.sendEmptyMessage(HANDLER_REMOTE_FILE_REQUEST);
                }
                int ret = source.getGlnkChannel().sendData(77, PlayItemContainer.this.getTaoShiV1());
                Log.v("", "发送滔视1.0音频打开命令， ret =" + ret);
                try {
                    // The 500 ms pause separates the audio-open command from the talk and listen
                    // requests on the same channel.
                    Thread.sleep(500);
                    if (!source.isTalking()) {
                        source.startTalking();
                    }
                    if (source.startTracking() == 0) {
                        Log.v("", "打开监听成功...");
                        if (player != null) {
                            player.setSpeakerMute(true);
                        }
                    }
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        });

    }

    // Audio-open payload: channel mask, audio mode and a 3-byte block whose first byte is the echo flag
    private byte[] getTaoShiV1() {
        long channelMask = 12345L;
        byte audioMode = 0;
        byte echoEnable;

        echoEnable = 2;

        byte[] data = new byte[3];
        data[0] = echoEnable;
        ByteBuffer byteBuffer = ByteBuffer.allocate(8);
        byteBuffer.order(ByteOrder.LITTLE_ENDIAN);
        byteBuffer.putInt((int) channelMask);
        byteBuffer.put(audioMode);
        byteBuffer.put(data);
        return byteBuffer.array();
    }

    /**
     * Data rate reports are ignored.
     */
    public void onDataRate(int bytesPresecond) {
    }

    /**
     * Besides the live source, the search listener calls this with its failure code on a failed
     * authorization or an empty result. The refresh icon it shows is what click checks before
     * replaying, and the timestamp feeds the 5000 ms comparison.
     */
    public void onDisconnected(int errcode) {
        System.out.println("Tracer>>>onDisconnected: " + errcode);
        infoBuffer.append(String.format("\n[%s]onDisconnected\nresult: %d", dateFormat.format(new Date()), errcode));
        tvBottom.setText(infoBuffer.toString());
        imgViewRefresh.setVisibility(View.VISIBLE);
        connected = false;

        if (System.currentTimeMillis() - lastDisconnectMills > 5000 && !remoteFilePausing) {
        }
        lastDisconnectMills = System.currentTimeMillis();
    }

    /**
     * Only logged; connection state is unchanged.
     */
    public void onModeChanged(int mode, String ip, int port) {
        infoBuffer.append(String.format("\n[%s]onModeChanged\nmode: %d, ip: %s, port: %d", dateFormat.format(new Date()), mode, ip, port));
        tvBottom.setText(infoBuffer.toString());
    }

    /**
     * Live streams reach the else branch, as remoteFiles stays null until a search runs; after a
     * search the list remains, so later reconnects take the file-skipping branch.
     */
    public void onReConnecting() {
        if (remoteFiles != null && intentremoteFile < remoteFiles.size()) {
            intentremoteFile++;
            // During playback a reconnect skips to the next file. The check runs before the
            // increment, so the index can reach remoteFiles.size(), and the handler then requests
            // nothing.
            handler.sendEmptyMessage(HANDLER_REMOTE_FILE_REQUEST);
            remoteFilePlaying = false;
            remoteFilePausing = false;
        } else {
            infoBuffer.append(String.format("\n[%s]onReConnecting", dateFormat.format(new Date())));
            tvBottom.setText(infoBuffer.toString());
        }
    }

    /**
     * Sends one PTZ command without animation or a scheduled stop, unlike sentPtzCMD; the result
     * is only logged.
     */
    public void sentAutoPtzCMD(int cmd, int arg) {
        if (source != null) {
            int res = source.getGlnkChannel().sendPTZCmd(cmd, arg);
            Log.i("", "res = " + res);
        }
    }

    /**
     * Shows the arrow animation for move commands and the zoom overlays for 6 and 5, sends the
     * command, then schedules stopPTZ 800 ms later. Earlier queued stop messages are not removed,
     * so repeated calls each keep their own stop.
     */
    public void sentPtzCMD(int cmd, int arg) {
        if (lastCMD == cmd) {
        }
        lastCMD = cmd;

        showMoveAnmi(lastCMD);

        if (cmd == 6) {
            startFocalAddAnmi();
        }
        if (cmd == 5) {
            startFocalSubAnmi();
        }
        if (source != null) {
            source.getGlnkChannel().sendPTZCmd(cmd, arg);
        }
        handler.sendEmptyMessageDelayed(HANDLER_PTZ_MV_STOP, 800);

    }

    private int lastCMD = -1;

    /**
     * Stop is sent as command 0 with argument 4; lastCMD returns to -1 so the next command is
     * treated as new.
     */
    public void stopPTZ() {
        if (source != null) {
            source.getGlnkChannel().sendPTZCmd(0, 4);
        }

        lastCMD = -1;
    }

    /**
     * Bound to the looper of the thread that built the view, so every case below runs there;
     * callbacks and pool tasks reach the views and ioCallback by posting here.
     */
    @SuppressLint("HandlerLeak")
    Handler handler = new Handler() {
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case HANDLER_PTZ_MV_STOP:
                    stopPTZ();
                    break;

                // Requests the file at intentremoteFile from the current player's data source, by
                // file name in version 0 or by its start time in version 1. An index at or past
                // the list end requests nothing.
                case HANDLER_REMOTE_FILE_REQUEST:
                    try {
                        if (player != null) {
                            GlnkDataSource source = (GlnkDataSource) (player.getDataSource());
                            if (source != null) {
                                if (nVersion == 0) {
                                    if (intentremoteFile < remoteFiles.size()) {

                                        source.remoteFileRequest(remoteFiles.get(intentremoteFile).getFileName());
                                    }
                                } else if (nVersion == 1) {
                                    if (intentremoteFile < remoteFiles.size()) {
                                        long startMills = remoteFiles.get(intentremoteFile).getStartMills();
                                        Date date = new Date(startMills);

                                        // The six colon-separated fields are year, month 1 to 12,
                                        // day, 24-hour hour, minute and second in the default time
                                        // zone.
                                        SimpleDateFormat sdf1 = new SimpleDateFormat("yyyy:MM:dd:HH:mm:ss");
                                        String sStartTime = sdf1.format(date);

                                        String[] arrStartTime = sStartTime.split(":");
                                        // Year, month and day go into fields because
                                        // getCurrentRemotePosition rebuilds absolute time from
                                        // them plus the player's position.
                                        nStartYear = Integer.valueOf(arrStartTime[0]);

                                        nStartMonth = Integer.valueOf(arrStartTime[1]);
                                        nStartDay = Integer.valueOf(arrStartTime[2]);
                                        int nStartHour = Integer.valueOf(arrStartTime[3]);
                                        int nStartMinth = Integer.valueOf(arrStartTime[4]);
                                        int nStartSec = Integer.valueOf(arrStartTime[5]);

                                        source.remoteFileRequest2(nStartYear, nStartMonth, nStartDay, nStartHour, nStartMinth, nStartSec);
                                    }
                                }
                            }
                        }

                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;
                // Applies a pending seek: version 0 sends the percentage set by
                // seekRemotePosition, version 1 the target time packed into two ints. Each is
                // cleared after sending, so the next file response, which posts this message
                // again, does not seek twice.
                case HANDLER_SET_PERCENTAGE:
                    Log.e("play item con", "need seek = " + needseek);
                    if (needseek > 0 && nVersion == 0) {
                        source.getGlnkChannel().remoteFileCtrlRequest(RecPlayCtrl.Play_Ctrl_SeekTo, needseek, 0, 0);
                        needseek = 0;
                    } else if (sSeekTime != null && nVersion == 1) {
                        String[] arrSeekTime = sSeekTime.split(":");
                        if (arrSeekTime.length >= 6) {
                            int nYear = Integer.valueOf(arrSeekTime[0]);
                            int nMonth = Integer.valueOf(arrSeekTime[1]);
                            int nDay = Integer.valueOf(arrSeekTime[2]);

                            int nHour = Integer.valueOf(arrSeekTime[3]);
                            int nMinth = Integer.valueOf(arrSeekTime[4]);
                            int nSec = Integer.valueOf(arrSeekTime[5]);
                            int nDate = ((nYear & 0xFFFF) << 16) | ((nMonth & 0xFF) << 8) | (nDay & 0xFF);
                            // Packing puts the first field in the upper 16 bits, the second in
                            // bits 8 to 15 and the third in bits 0 to 7; hour 13, minute 5, second
                            // 30 give (13 << 16) | (5 << 8) | 30 = 853278.
                            int nTime = ((nHour & 0xFFFF) << 16) | ((nMinth & 0xFF) << 8) | (nSec & 0xFF);
                            source.getGlnkChannel().remoteFileCtrlRequest2(RecPlayCtrl.Play_Ctrl_SeekTo, 0, nDate, nTime);
                            sSeekTime = null;
                        }
                    }
                    break;
                // Replays only when a player exists and no connection is up.
                case HANDLER_REQUEST_REPLAY:
                    if (player != null && !connected) {
                        ThreadPoolUtil.execute(new Runnable() {
                            public void run() {
                                repPlay();
                            }
                        });

                    }
                    break;
                // Fires 10 seconds after an alarm request with no answer; alarmType says whether a
                // get (null result) or a set (false) was pending.
                case HANDLER_IO_CONTROL_TIME_OUT:
                    handler.removeMessages(HANDLER_GET_IO_CHANNEL);
                    System.out.println(">>>>>alarmType : ==" + alarmType);
                    if (alarmType == 0) {
                        ioCallback.getCallback(null);
                    } else if (alarmType == 1) {
                        ioCallback.setCallback(false);
                    }

                    break;
                case HANDLER_GET_IO_CHANNEL:
                    // A response cancels the pending timeout before the callback runs.
                    handler.removeMessages(HANDLER_IO_CONTROL_TIME_OUT);
                    IOAlarmSetBean._GetAlarmSwitchStrRst IOAlarmControlResult = (IOAlarmSetBean._GetAlarmSwitchStrRst) msg.obj;
                    ioCallback.getCallback(IOAlarmControlResult);
                    break;
                case HANDLER_MODIFY_IO_CHANNEL:
                    handler.removeMessages(HANDLER_IO_CONTROL_TIME_OUT);
                    IOAlarmSetBean._SetAlarmSwitchStrRst IOResult = (IOAlarmSetBean._SetAlarmSwitchStrRst) msg.obj;
                    // A set counts as successful only when the device's result field equals 1.
                    ioCallback.setCallback(IOResult.result == 1);
                    break;

                // Version 1 only: resumes playback from nLastPlayLocation, the time
                // getCurrentRemotePosition last computed; posted by onEndOfFileCtrl.
                case HANDLER_CONTINUE_PLAYBACK:
                    try {
                        if (player != null) {
                            GlnkDataSource source = (GlnkDataSource) (player.getDataSource());
                            if (source != null) {

                                if (nVersion == 1) {

                                    long startMills = nLastPlayLocation;
                                    Date date = new Date(startMills);

                                    SimpleDateFormat sdf1 = new SimpleDateFormat("yyyy:MM:dd:HH:mm:ss");
                                    String sStartTime = sdf1.format(date);


                                    String[] arrStartTime = sStartTime.split(":");
                                    // These locals shadow the nStart fields, so the fields keep
                                    // the day of the file last requested through
                                    // HANDLER_REMOTE_FILE_REQUEST.
                                    int nStartYear = Integer.valueOf(arrStartTime[0]);
                                    int nStartMonth = Integer.valueOf(arrStartTime[1]);
                                    int nStartDay = Integer.valueOf(arrStartTime[2]);
                                    int nStartHour = Integer.valueOf(arrStartTime[3]);
                                    int nStartMinth = Integer.valueOf(arrStartTime[4]);
                                    int nStartSec = Integer.valueOf(arrStartTime[5]);

                                    source.remoteFileRequest2(nStartYear, nStartMonth, nStartDay, nStartHour, nStartMinth, nStartSec);
                                }
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;

                case HANDLER_PTZ_FOCAL_ADD_STOP:
                    stopFocalAddAnmi();
                    break;

                // Ends the capture flash 100 ms after doCapture shows it.
                case HANDLER_FLASH_CAPTURE:
                    flash_imageview.setVisibility(View.GONE);
                    break;

                case HANDLER_PTZ_FOCAL_SUB_STOP:
                    stopFocalSubAnmi();
                    break;

                // Ends the move arrow 1200 ms after showMoveAnmi started it; the null check covers
                // a second stop after a new arrow already replaced and stopped it.
                case HANDLER_PTZ_ANMI_STOP:
                    if (currentAnmiImgs != null) {
                        currentAnmiImgs.setVisibility(View.GONE);
                        AnimationDrawable animationDrawable = (AnimationDrawable) currentAnmiImgs.getDrawable();
                        animationDrawable.stop();
                        currentAnmiImgs = null;
                    }
                    break;

                default:
                    break;
            }
        }
    };

    /**
     * Works only while playing: flashes the overlay, grabs the current frame and writes it as JPEG
     * under path, creating the folder if needed. Colons and dots in the device number become
     * underscores, so "A1:B2.C3" yields "A1_B2_C3-<millis>.jpg". Returns true when a frame was
     * obtained; the bitmap is recycled after saving.
     */
    public boolean doCapture(String path) {
        if (player != null && player.isPlaying()) {
            flash_imageview.setVisibility(View.VISIBLE);
            handler.sendEmptyMessageDelayed(HANDLER_FLASH_CAPTURE, 100);
            Bitmap bitmap = player.getFrame();
            if (bitmap != null) {
                File dir = new File(path);
                if (!dir.exists()) {
                    dir.mkdirs();
                }
                String filename = path + "/" + item.getDevno().replace(":", "_").replace(".", "_") + "-" + System.currentTimeMillis() + ".jpg";
                LogUtil.v("FreecamPro", "create file " + filename);
                BitmapUtil.saveBitmap(bitmap, filename);
                if (!bitmap.isRecycled())
                    bitmap.recycle();
                return true;
            }
        }
        return false;
    }


    /**
     * The checkbox state drives the action: checked starts an MP4 recording, unchecked stops it,
     * and any call while not playing unchecks the box. A nonzero start result unchecks the box and
     * hides the record indicator, which is looked up lazily on first use.
     */
    public void doRecord(CheckBox v, String path) {
        if (player != null && player.isPlaying()) {
            if (window_record_frame == null) {
                window_record_frame = (LinearLayout) findViewById(R.id.window_record_frame);
            }
            if (v.isChecked()) {
                File dir = new File(path);
                if (!dir.exists()) {
                    dir.mkdirs();
                }
                String filename = path + "/" + item.getDevno().replace(":", "_").replace(".", "_") + "-" + System.currentTimeMillis() + ".mp4";
                LogUtil.v("FreecamPro", "create file " + filename + " success");

                int wrs = ((GlnkDataSource) player.getDataSource()).startRecordVideo(2, filename);
                if (wrs == 0) {
                    window_record_frame.setVisibility(View.VISIBLE);
                } else {
                    v.setChecked(false);
                    window_record_frame.setVisibility(View.GONE);
                }
            } else {
                stopRecord();
            }
        } else {
            v.setChecked(false);
        }
    }

    /**
     * Runs whenever source exists, whether or not a recording was started; setChecked(false) and
     * stop both rely on that.
     */
    private void stopRecord() {
        if (source != null) {
            if (window_record_frame != null) {
                window_record_frame.setVisibility(View.GONE);
            }
            source.stopRecordVideo();
        }
    }

    /**
     * Reports the local flag, not the source's own talking state.
     */
    public boolean isTalking() {
        return isTalking;
    }

    private void stopTalk() {
        isTalking = false;
        if (source != null) {
            if (source.isTalking()) {
                source.stopTalking();
            }
        }
    }

    /**
     * Half-duplex talk: turning talk on first silences listening and unchecks its box. A new talk
     * session sets isTalking and leaves the microphone to onTalkingResp, which unmutes it when the
     * device accepts; an existing session just unmutes the microphone. Returns false when talking
     * fails or nothing is playing, with both boxes reset in the latter case.
     */
    public boolean doTalkHalfDup(CheckBox talk, CheckBox track) {
        if (player != null && player.isPlaying()) {
            if (track.isChecked()) {
                player.setSpeakerMute(true);
                track.setChecked(false);
            }
            if (talk.isChecked()) {
                if (source.isTalking() == false) {
                    int wrs = source.startTalking();
                    if (wrs == 0) {
                        isTalking = true;
                    } else {
                        player.setMicrophoneMute(true);
                        talk.setChecked(false);
                        isTalking = false;
                        Log.w("", "对讲失败...");
                        return false;
                    }
                } else {
                    player.setMicrophoneMute(false);
                }
            } else {
                isTalking = false;
                player.setMicrophoneMute(true);
                talk.setChecked(false);
            }
            return true;
        }
        talk.setChecked(false);
        track.setChecked(false);
        isTalking = false;
        return false;
    }

    /**
     * Mirror of doTalkHalfDup: turning listening on mutes the microphone and ends talk, then
     * starts listening if needed and unmutes the speaker; false on failure or when nothing is
     * playing.
     */
    public boolean doTrackHalfDup(CheckBox talk, CheckBox track) {
        if (player != null && player.isPlaying()) {
            if (talk.isChecked()) {
                player.setMicrophoneMute(true);
                talk.setChecked(false);
                isTalking = false;
            }
            if (track.isChecked()) {
                if (source.isTracking() == false) {
                    int res = source.startTracking();
                    if (res != 0) {
                        track.setChecked(false);
                        Log.w("", "打开监听失败");
                        return false;
                    }
                    player.setSpeakerMute(false);
                } else {
                    player.setSpeakerMute(false);
                }
            } else {
                player.setSpeakerMute(true);
                track.setChecked(false);
            }
            return true;
        }

        talk.setChecked(false);
        track.setChecked(false);
        isTalking = false;
        return false;
    }

    /**
     * Passing true mutes the speaker and opens the microphone; false does the reverse, giving
     * push-to-talk switching on an already open session.
     */
    public void setPressTalk(boolean mute) {
        if (player != null) {
            player.setSpeakerMute(mute);
            player.setMicrophoneMute(!mute);
        }
    }

    /**
     * Full-duplex listen toggle; while talking is active the speaker is forced on and the box
     * rechecked, so listening cannot be switched off during a talk.
     */
    public void doTrack(CheckBox track) {
        if (player != null && player.isPlaying()) {
            if (track.isChecked()) {
                if (source.isTracking() == false) {
                    int res = source.startTracking();
                    if (res != 0) {
                        track.setChecked(false);
                        Log.w("", "打开监听失败");
                    }
                }
                player.setSpeakerMute(false);
            } else {
                player.setSpeakerMute(true);
            }
            if (isTalking) {
                player.setSpeakerMute(false);
                track.setChecked(true);
            }
        } else {
            track.setChecked(false);
        }
    }

    /**
     * Full-duplex talk: enabling talk also starts listening and checks that box. Every path that
     * returns true ends with the speaker following the listen box and the microphone muted;
     * onTalkingResp or setPressTalk opens it later. Turning talk off also clears listening.
     */
    public boolean doTalk(CheckBox talk, CheckBox track) {
        if (player != null && player.isPlaying()) {
            if (talk.isChecked()) {
                if (source.isTracking() == false) {
                    int res = source.startTracking();
                    if (res != 0) {
                        track.setChecked(false);
                        Log.w("", "打开监听失败");
                    } else {
                        track.setChecked(true);
                    }
                } else {
                    track.setChecked(true);
                }
                if (source.isTalking() == false) {
                    int wrs = source.startTalking();
                    if (wrs == 0) {
                        isTalking = true;
                    } else {
                        talk.setChecked(false);
                        isTalking = false;
                        Log.w("", "对讲失败...");
                        return false;
                    }
                } else {
                    isTalking = true;
                }
            } else {
                isTalking = false;
                talk.setChecked(false);
                track.setChecked(false);
            }
            player.setSpeakerMute(!track.isChecked());
            player.setMicrophoneMute(true);
            return true;
        }
        talk.setChecked(false);
        track.setChecked(false);
        isTalking = false;
        return false;
    }

    private void stopTrack() {
        if (source != null) {
            if (source.isTracking()) {
                source.stopTracking();
            }
        }
    }

    /**
     * Recordings found by the last search, sorted by RemoteFile's own ordering; null until a
     * search runs.
     */
    private ArrayList<RemoteFile> remoteFiles;
    /**
     * File count the device reported; playback starts once remoteFiles holds at least this many.
     */
    private int remoteFileCount = 0;
    /**
     * Index of the file last requested; currentremoteFile becomes this only when the device
     * confirms with a file response.
     */
    private int intentremoteFile = 0;
    private int currentremoteFile = 0;
    private boolean remoteFilePlaying = false;
    private boolean remoteFilePausing = false;
    /**
     * Seek target as a percentage 0 to 100 of the file, used in version 0.
     */
    private int needseek = 0;
    private boolean first = true;
    private int remoteSpeed = 1;
    /**
     * Last mode sent by setVideoMode; defaults to the SD constant.
     */
    private int currentVideoMode = TLV_VIEWMODE_SD;
    private boolean currentVideoModeEnable = true;
    static public final int TLV_VIEWMODE_LLD = 4;
    static public final int TLV_VIEWMODE_LD = 5;
    static public final int TLV_VIEWMODE_SD = 6;
    static public final int TLV_VIEWMODE_HD = 7;
    /**
     * Request and response message types used by setVideoMode and onIOCtrl.
     */
    static public final int TLV_T_VIDEOMODE_REQ = 431;
    static public final int TLV_T_VIDEOMODE_RSP = 432;

    /**
     * Listener for the search-only channel: it forwards connects and failures to the outer cell,
     * collects each found file into remoteFiles, and starts playback once all are in. Its
     * connected field shadows the outer one, so onRemoteFileResp2 sets this inner flag, not the
     * one isConnected reads.
     */
    class MyGlnkVodSearchDataSource extends DataSourceListener2 {

        private boolean connected = false;
        private boolean authorized = false;
        private int fileCount = 0;

        @Override
        public void onConnected(int mode, String ip, int port) {
            PlayItemContainer.this.onConnected(mode, ip, port);
        }

        /**
         * On result 1 it asks for the playback version and sends the search 500 ms later through
         * mPlayBackHandle; any other result is reported to the outer cell as a disconnect carrying
         * that code.
         */
        @Override
        public void onAuthorized(int result) {
            infoBuffer.append(String.format("\n[%s]onAuthorized:search\nresult: %d", dateFormat.format(new Date()), result));
            tvBottom.setText(infoBuffer.toString());
            if (result == 1) {

                vodChannel.getPlayBackVersion();

                mPlayBackHandle.sendEmptyMessageDelayed(0, 500);

            } else {
                PlayItemContainer.this.onDisconnected(result);
            }

        }

        /**
         * The search channel is stopped on purpose by checkIsSearchOver, so a drop is forwarded
         * only when no files were found; otherwise the refresh icon would appear once playback
         * began.
         */
        @Override
        public void onDisconnected(int errcode) {
            if (remoteFiles == null || remoteFiles.size() == 0) {
                PlayItemContainer.this.onDisconnected(errcode);
            }
        }

        @Override
        public void onIOCtrlByManu(byte[] data) {
        }

        /**
         * Months arrive 1-based and are shifted for Calendar's 0-based field. The millisecond
         * arguments are not applied, so each Calendar keeps the millisecond value from the moment
         * getInstance ran.
         */
        @Override
        public void onRemoteFileSearchItem(String framename, int recordType, int startYear, int startMonth, int startDay, int startHour, int startMinute, int startSecond, int startMs, int endYear, int endMonth, int endDay, int endHour, int endMinute, int endSecond, int endMs) {
            Calendar startDate = Calendar.getInstance();
            startDate.set(Calendar.YEAR, startYear);
            startDate.set(Calendar.MONTH, startMonth - 1);
            startDate.set(Calendar.DAY_OF_MONTH, startDay);
            startDate.set(Calendar.HOUR_OF_DAY, startHour);
            startDate.set(Calendar.MINUTE, startMinute);
            startDate.set(Calendar.SECOND, startSecond);
            Calendar endDate = Calendar.getInstance();
            endDate.set(Calendar.YEAR, endYear);
            endDate.set(Calendar.MONTH, endMonth - 1);
            endDate.set(Calendar.DAY_OF_MONTH, endDay);
            endDate.set(Calendar.HOUR_OF_DAY, endHour);
            endDate.set(Calendar.MINUTE, endMinute);
            endDate.set(Calendar.SECOND, endSecond);
            RemoteFile file = new RemoteFile(framename, recordType, startDate.getTimeInMillis(), endDate.getTimeInMillis());
            remoteFiles.add(file);
            checkIsSearchOver();
        }

        /**
         * Version-2 items carry no file name, so these files can only be played through the
         * time-based requests of nVersion 1.
         */
        @Override
        protected void onRemoteFileSearchItem2(int recordType, int startYear, int startMonth, int startDay, int startHour, int startMinute, int startSecond, int startMs, int endYear, int endMonth, int endDay, int endHour, int endMinute, int endSecond, int endMs) {

            Log.e(TAG, String.format("onRemoteFileSearchItem2, recordType:%d, startTime:%d-%d-%d %d:%d:%d.%d, endTime:%d-%d-%d %d:%d:%d.%d", recordType, startYear, startMonth, startDay, startHour, startMinute, startSecond, startMs, endYear, endMonth, endDay, endHour, endMinute, endSecond, endMs));
            Calendar startDate = Calendar.getInstance();
            startDate.set(Calendar.YEAR, startYear);
            startDate.set(Calendar.MONTH, startMonth - 1);
            startDate.set(Calendar.DAY_OF_MONTH, startDay);
            startDate.set(Calendar.HOUR_OF_DAY, startHour);
            startDate.set(Calendar.MINUTE, startMinute);
            startDate.set(Calendar.SECOND, startSecond);
            Calendar endDate = Calendar.getInstance();
            endDate.set(Calendar.YEAR, endYear);
            endDate.set(Calendar.MONTH, endMonth - 1);
            endDate.set(Calendar.DAY_OF_MONTH, endDay);
            endDate.set(Calendar.HOUR_OF_DAY, endHour);
            endDate.set(Calendar.MINUTE, endMinute);
            endDate.set(Calendar.SECOND, endSecond);
            RemoteFile file = new RemoteFile(null, recordType, startDate.getTimeInMillis(), endDate.getTimeInMillis());
            remoteFiles.add(file);
            checkIsSearchOver();
        }

        /**
         * Items and the count can arrive in either order, so both call checkIsSearchOver and
         * playback starts when the last of them arrives. A count of 0 is reported as a disconnect
         * with the search result code.
         */
        @Override
        public void onRemoteFileSearchResp(int result, int count) {
            String s = " onRemoteFileSearchResp: " + result + ", count: " + count;
            fileCount = count;
            infoBuffer.append(s);
            tvBottom.setText(infoBuffer.toString());
            if (count > 0) {
                remoteFileCount = count;
                checkIsSearchOver();
            } else {
                remoteFileCount = 0;
                PlayItemContainer.this.onDisconnected(result);
            }
        }

        /**
         * Same handling as the outer onRemoteFileResp: the requested file is confirmed as current
         * and any pending seek is applied 200 ms later.
         */
        @Override
        protected void onRemoteFileResp2(int version, int result, int fileDuration) {
            super.onRemoteFileResp2(version, result, fileDuration);
            Log.e(TAG, "onRemoteFileResp2");
            imgViewRefresh.setVisibility(View.GONE);

            connected = true;
            remoteFilePlaying = true;
            remoteFilePausing = false;

            currentremoteFile = intentremoteFile;
            handler.sendEmptyMessageDelayed(HANDLER_SET_PERCENTAGE, 200);

        }

        @Override
        protected void onRemoteFileSearchResp2(int result, int count) {
            super.onRemoteFileSearchResp2(result, count);
            Log.e(TAG, "onRemoteFileSearchResp2: " + result + ", count: " + count);
            String s = " onRemoteFileSearchResp: " + result + ", count: " + count;
            fileCount = count;
            infoBuffer.append(s);
            tvBottom.setText(infoBuffer.toString());
            if (count > 0) {
                remoteFileCount = count;
                checkIsSearchOver();
            } else {
                remoteFileCount = 0;
                PlayItemContainer.this.onDisconnected(result);
            }
        }

        /**
         * vodSource == this ignores a search replaced by a newer play call or abandoned by stop.
         * With a count of 3, the check passes after the third item, whichever of the count or the
         * item came last.
         */
        private void checkIsSearchOver() {

            if (vodSource == this && remoteFileCount > 0 && remoteFiles.size() >= remoteFileCount) {
                Collections.sort(remoteFiles);
                vodChannel.stop();

                // Starts the outer playback player; the file itself is requested once that player
                // authorizes.
                playRemoteFile();
            }
        }

        @Override
        protected void onDevRecVersion(int nVersion, int nReverse) {
            super.onDevRecVersion(nVersion, nReverse);
        }

    }

    /**
     * The search listener and channel from the latest play call; stop nulls vodSource to disarm
     * it.
     */
    private MyGlnkVodSearchDataSource vodSource;
    private GlnkChannel vodChannel;

    /**
     * The video-mode response re-enables mode changes and is parsed but not kept. Alarm responses
     * 1086 (get) and 1084 (set) are parsed here and passed to the handler, so ioCallback runs on
     * the handler's thread.
     */
    public void onIOCtrl(int type, byte[] data) {
        if (type == PlayItemContainer.TLV_T_VIDEOMODE_RSP) {
            currentVideoModeEnable = true;
            try {
                _TLV_V_VideoModeResponse.deserialize(data, 0);
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
        } else if (type == 1086) {
            IOAlarmSetBean._GetAlarmSwitchStrRst result = new IOAlarmSetBean._GetAlarmSwitchStrRst(data);
            Message msg = new Message();
            msg.what = HANDLER_GET_IO_CHANNEL;
            msg.obj = result;
            handler.sendMessage(msg);
        } else if (type == 1084) {
            IOAlarmSetBean._SetAlarmSwitchStrRst result = new IOAlarmSetBean._SetAlarmSwitchStrRst(data);
            Message msg = new Message();
            msg.what = HANDLER_MODIFY_IO_CHANNEL;
            msg.obj = result;
            handler.sendMessage(msg);
        }
    }

    /**
     * Manufacturer IO messages are ignored.
     */
    public void onIOCtrlByManu(byte[] data) {
    }

    private String TAG = "PlayItemContainer";

    /**
     * The device accepted the requested file: it becomes current, the refresh icon hides, and a
     * pending seek is applied 200 ms later so the stream has started before the seek arrives.
     */
    public void onRemoteFileResp(int version, int result, int fileDuration) {
        imgViewRefresh.setVisibility(View.GONE);

        connected = true;
        remoteFilePlaying = true;
        remoteFilePausing = false;
        currentremoteFile = intentremoteFile;
        handler.sendEmptyMessageDelayed(HANDLER_SET_PERCENTAGE, 200);
    }

    /**
     * Version 0 only: advances to the next file and requests it; past the last file nothing is
     * requested, but the playing flags still clear.
     */
    public void onRemoteFileEOF() {
        if (nVersion != 1) {
            intentremoteFile++;
            if (remoteFiles !=
                    null && intentremoteFile < remoteFiles.size()) {
                handler.sendEmptyMessage(HANDLER_REMOTE_FILE_REQUEST);
            }
            remoteFilePlaying = false;
            remoteFilePausing = false;
        }
    }

    /**
     * Version 1 end-of-file: playback continues from the last computed position while that lies
     * before the end of the last file. remoteFiles must be non-empty here.
     */
    public void onEndOfFileCtrl(int status) {
        //文件播放结束
        Log.e(TAG, "java -- onEndOfFileCtrl lasttime = %s");

        if (remoteFiles.get(remoteFiles.size() - 1).getEndMills() > nLastPlayLocation) {
            handler.sendEmptyMessage(HANDLER_CONTINUE_PLAYBACK);
        }

        remoteFilePlaying = false;
        remoteFilePausing = false;
    }

    public void onTalkingResp(int result) {
        if (result == 1 && player != null) {
            Log.v("", "打开对讲成功...");

            player.setMicrophoneMute(!isTalking);
        } else {
            Log.e("", "打开对讲失败...");
            isTalking = false;
        }
    }

    private long nLastPlayLocation = 0;//最近播放的时间点，记录用

    /**
     * Returns the absolute time being played. In version 1 the player position is read as a time
     * of day on the day of the file last requested: 50 430 000 ms gives 14 h, 0 min, 30 s, so
     * 14:00:30 on nStartYear/nStartMonth/nStartDay, also stored in nLastPlayLocation. Without a
     * player, or for another version, it returns the start of the requested file.
     */
    public long getCurrentRemotePosition() {
        if (player != null) {
            try {
                long currentPosition = 0;
                if (player.getCurrentPosition() > 0) {
                    currentPosition = player.getCurrentPosition();
                }

                if (nVersion == 0) {
                    // Offset mode returns the playing file's start plus player position in ms. A
                    // start of S and a position of 90 000 give S + 90 000. A negative position
                    // counts as 0.
                    long startTime = remoteFiles.get(currentremoteFile).getStartMills();
                    return startTime + currentPosition;
                } else if (nVersion == 1) {
                    // Hours above 23 roll into the following days, because Calendar is lenient by
                    // default.
                    long nHour = currentPosition / (60 * 60 * 1000);
                    long nMinth = (currentPosition / (60 * 1000)) % 60;
                    long nSec = (currentPosition / (1000)) % 60;


                    Calendar calendar = Calendar.getInstance();
                    calendar.set(Calendar.YEAR, nStartYear);
                    calendar.set(Calendar.MONTH, nStartMonth - 1);
                    calendar.set(Calendar.DAY_OF_MONTH, nStartDay);
                    calendar.set(Calendar.HOUR_OF_DAY, (int) nHour);
                    calendar.set(Calendar.MINUTE, (int) nMinth);
                    calendar.set(Calendar.SECOND, (int) nSec);

                    nLastPlayLocation = calendar.getTimeInMillis();

                    return nLastPlayLocation;

                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return remoteFiles.get(intentremoteFile).getStartMills();
    }

    /**
     * Accepts a position strictly after the first file's start and no later than the last file's
     * end, then picks the file whose start is at or before it and whose end is after it. A
     * position in a gap between files, or exactly at the last file's end, matches no file and
     * returns false. It stores both the percentage and the formatted time, so either request
     * family can apply the seek.
     */
    public boolean seekRemotePosition(long position) {
        try {
            if (position > remoteFiles.get(0).getStartMills() && position <= remoteFiles.get(remoteFiles.size() - 1).getEndMills()) {
                for (int i = 0; i < remoteFiles.size(); i++) {
                    RemoteFile file = remoteFiles.get(i);


                    if (position >= file.getStartMills() && position < file.getEndMills()) {
                        long fileTime = file.getEndMills() - file.getStartMills();
                        long seekTime = position - file.getStartMills();

                        // A file 600 000 ms long with a target 150 000 ms after its start gives
                        // needseek 25.
                        needseek = (int) ((double) seekTime / fileTime * 100);
                        Date date = new Date(position);


                        SimpleDateFormat sdf1 = new SimpleDateFormat("yyyy:MM:dd:HH:mm:ss");
                        sSeekTime = sdf1.format(date);

                        Log.e("seektime ", sSeekTime);

                        first = false;
                        // These messages are only queued; when this runs on the handler's thread,
                        // intentremoteFile is already i by the time they are handled. The replay
                        // message does nothing while a connection is up.
                        if (intentremoteFile != i) {
                            handler.sendEmptyMessage(HANDLER_REMOTE_FILE_REQUEST);
                            handler.sendEmptyMessage(HANDLER_REQUEST_REPLAY);
                            intentremoteFile = i;
                        } else {
                            handler.sendEmptyMessage(HANDLER_SET_PERCENTAGE);
                        }
                        return true;
                    }
                }
            } else {
                return false;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    public ArrayList<RemoteFile> getRemoteFiles() {
        return remoteFiles;
    }

    /**
     * Date of the file last requested in version 1, used by getCurrentRemotePosition.
     */
    private int nStartYear = 0;
    private int nStartMonth = 0;
    private int nStartDay = 0;

    public boolean isRemoteFilePlaying() {
        return remoteFilePlaying;
    }

    /**
     * Without a player the exception is caught and false is returned; the flags change only when
     * the player reports 0.
     */
    public boolean remoteResume() {
        try {
            int result = player.resume();
            if (result == 0) {
                remoteFilePlaying = true;
                remoteFilePausing = false;
                return true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    public boolean remotePause() {
        try {
            int result = player.pause();
            if (result == 0) {
                remoteFilePlaying = false;
                remoteFilePausing = true;
                return true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }


    /**
     * Read once when the view is built; 0 selects the file-name and percentage requests, 1 the
     * time-based ones.
     */
    private int nVersion = VersionManager.getInstance().getVersionType();

    /**
     * Changes the local player speed and sends the matching remote command; a negative mode means
     * slower, so -2 sends Play_Ctrl_Minus with 2. The speed is kept when the device accepts or the
     * player reports a positive frame rate.
     */
    public boolean setRemoteSpeed(int speedMode) {
        try {
            if (nVersion == 0) {
                int fps = player.speed(speedMode);
                int result;
                if (speedMode < 0) {
                    result = source.getGlnkChannel().remoteFileCtrlRequest(RecPlayCtrl.Play_Ctrl_Minus, speedMode * -1, 0, 0);
                } else {
                    result = source.getGlnkChannel().remoteFileCtrlRequest(RecPlayCtrl.Play_Ctrl_Plus, speedMode, 0, 0);
                }
                if (result == 0) {
                    remoteSpeed = speedMode;
                    return true;
                } else if (fps > 0) {
                    remoteSpeed = speedMode;
                    return true;
                }
            } else if (nVersion == 1) {
                int fps = player.speed(speedMode);
                int result;
                if (speedMode < 0) {
                    result = source.getGlnkChannel().remoteFileCtrlRequest2(RecPlayCtrl.Play_Ctrl_Minus, speedMode * -1, 0, 0);
                } else {
                    result = source.getGlnkChannel().remoteFileCtrlRequest2(RecPlayCtrl.Play_Ctrl_Plus, speedMode, 0, 0);
                }
                if (result == 0) {
                    remoteSpeed = speedMode;
                    return true;
                } else if (fps > 0) {
                    remoteSpeed = speedMode;
                    return true;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    public int getRemoteSpeed() {
        return remoteSpeed;
    }

    /**
     * Builds a 12-byte request (int 0, short channel, short 0, int mode) and sends it only when
     * the mode differs. currentVideoMode is updated at once, without waiting for the response.
     */
    public void setVideoMode(int mode) {
        if (source != null && mode != currentVideoMode) {
            byte[] data = new byte[12];
            NArchive ar = NArchive.createFromBuffer(data, false);
            ar.writeInt(0);
            ar.writeShort((short) item.getChannel());
            ar.writeShort((short) 0);
            ar.writeInt(mode);
            source.getGlnkChannel().sendData(TLV_T_VIDEOMODE_REQ, data);
            currentVideoMode = mode;
            currentVideoModeEnable = true;
        }
    }

    public int getCurrentVideoMode() {
        return currentVideoMode;
    }

    public boolean isCurrentVideoModeEnable() {
        return this.currentVideoModeEnable;
    }


    /**
     * getCallback receives the parsed switch state, or null on timeout; setCallback receives true
     * for a device result of 1, false otherwise or on timeout.
     */
    public interface IoAlarmCallback {

        void getCallback(IOAlarmSetBean._GetAlarmSwitchStrRst IOAlarmControlResult);

        void setCallback(boolean is);
    }

    private IoAlarmCallback ioCallback;
    private final static int HANDLER_IO_CONTROL_TIME_OUT = 8;
    private final static int HANDLER_GET_IO_CHANNEL = 9;
    private final static int HANDLER_MODIFY_IO_CHANNEL = 10;
    private final static int HANDLER_CONTINUE_PLAYBACK = 11;

    /**
     * Sends the new mask as type 1083 and arms a 10 s timeout; the 1084 response cancels it. The
     * answer goes to the callback stored by the last getAlarmSwitch.
     */
    public void setAlarmSwitch(int mask, int reserve) {
        alarmType = 1;
        if (source != null) {
            IOAlarmSetBean._SetAlarmSwitchStr ar = new IOAlarmSetBean._SetAlarmSwitchStr();
            ar.AlarmMask = mask;
            ar.reserve = reserve;

            source.getGlnkChannel().sendData(1083, ar.serialize());
            handler.sendEmptyMessageDelayed(HANDLER_IO_CONTROL_TIME_OUT, 10000);
        }
    }

    private int alarmType;

    /**
     * Stores the callback, then sends an empty type 1085 request only while playing; otherwise no
     * request or timeout is queued and the callback is not called.
     */
    public void getAlarmSwitch(IoAlarmCallback callback) {
        alarmType = 0;
        this.ioCallback = callback;
        if (source != null && player != null && player.isPlaying()) {
            source.getGlnkChannel().sendData(1085, new byte[0]);
            handler.sendEmptyMessageDelayed(HANDLER_IO_CONTROL_TIME_OUT, 10000);
        }
    }


    /**
     * Handler codes 0 to 11 are all distinct, and each has its own case in handler.
     */
    private final static int HANDLER_PTZ_MV_STOP = 4;
    private final static int HANDLER_REMOTE_FILE_REQUEST = 5;
    private final static int HANDLER_SET_PERCENTAGE = 6;
    private final static int HANDLER_REQUEST_REPLAY = 7;

    private final static int HANDLER_FLASH_CAPTURE = 1;
    private final static int HANDLER_PTZ_ANMI_STOP = 0;
    private final static int HANDLER_PTZ_FOCAL_ADD_STOP = 2;
    private final static int HANDLER_PTZ_FOCAL_SUB_STOP = 3;

    /**
     * Parallel to MOVE_PTZ_CMDS: index i pairs an arrow image with a command, so command 11 at
     * index 1 shows arrow_left.
     */
    private static final int[] MOVE_ANMI_IMG_IDS = new int[]{R.id.arrow_left_up, R.id.arrow_left, R.id.arrow_left_down, R.id.arrow_down, R.id.arrow_right_down, R.id.arrow_right, R.id.arrow_right_up, R.id.arrow_up};
    private static final int[] MOVE_PTZ_CMDS = new int[]{21, 11, 22, 10, 24, 12, 23, 9};
    private ImageView flash_imageview;
    /**
     * Filled by setItem's pool task; until then the entries are null.
     */
    private ImageView[] moveAnmiImgs = new ImageView[8];
    private RelativeLayout focalAddLayout;
    private RelativeLayout focalSubLayout;
    private ImageView[] focalAddAnmiImgs = new ImageView[4];
    private int[] focalAddAnmiImgIds = new int[]{R.id.arrow_add_left_up, R.id.arrow_add_left_down, R.id.arrow_add_right_down, R.id.arrow_add_right_up};
    private ImageView[] focalSubAnmiImgs = new ImageView[4];
    private int[] focalSubAnmiImgIds = new int[]{R.id.arrow_sub_left_up, R.id.arrow_sub_left_down, R.id.arrow_sub_right_down, R.id.arrow_sub_right_up};
    private ImageView imgViewAdd;
    private ImageView imgViewRefresh;
    /**
     * Window size for initMatrix, written by videoviewLocateTo.
     */
    private Rect rect = new Rect();
    private RelativeLayout video_container;
    /**
     * Arrow animation currently showing, or null.
     */
    private ImageView currentAnmiImgs;

    /**
     * Commands not in MOVE_PTZ_CMDS, such as the zoom commands 5 and 6, show no arrow. A running
     * arrow is stopped before the new one starts, and a stop is queued 1200 ms later.
     */
    private void showMoveAnmi(int PtzCMD) {
        for (int i = 0; i < MOVE_PTZ_CMDS.length; i++) {
            if (PtzCMD != MOVE_PTZ_CMDS[i]) {
                continue;
            }
            if (currentAnmiImgs != null) {
                currentAnmiImgs.setVisibility(View.GONE);
                AnimationDrawable animationDrawable = (AnimationDrawable) currentAnmiImgs.getDrawable();
                animationDrawable.stop();
            }

            currentAnmiImgs = moveAnmiImgs[i];
            currentAnmiImgs.setVisibility(View.VISIBLE);
            AnimationDrawable animationDrawable = (AnimationDrawable) currentAnmiImgs.getDrawable();
            animationDrawable.start();
            handler.sendEmptyMessageDelayed(HANDLER_PTZ_ANMI_STOP, 1200);
            break;
        }
    }

    /**
     * The opposite zoom overlay is stopped first so only one shows; each image's drawable must be
     * an AnimationDrawable for the cast. Hidden again 1200 ms later by the handler.
     */
    public void startFocalAddAnmi() {
        stopFocalSubAnmi();

        focalAddLayout.setVisibility(View.VISIBLE);
        for (ImageView imageView : focalAddAnmiImgs) {
            AnimationDrawable animationDrawable = (AnimationDrawable) imageView.getDrawable();
            animationDrawable.start();
        }
        handler.sendEmptyMessageDelayed(HANDLER_PTZ_FOCAL_ADD_STOP, 1200);
    }

    public void stopFocalAddAnmi() {
        focalAddLayout.setVisibility(View.GONE);
        for (ImageView imageView : focalAddAnmiImgs) {
            AnimationDrawable animationDrawable = (AnimationDrawable) imageView.getDrawable();
            animationDrawable.stop();
        }
    }

    public void startFocalSubAnmi() {
        stopFocalAddAnmi();

        focalSubLayout.setVisibility(View.VISIBLE);
        for (ImageView imageView : focalSubAnmiImgs) {
            AnimationDrawable animationDrawable = (AnimationDrawable) imageView.getDrawable();
            animationDrawable.start();
        }
        handler.sendEmptyMessageDelayed(HANDLER_PTZ_FOCAL_SUB_STOP, 1200);
    }

    public void stopFocalSubAnmi() {
        focalSubLayout.setVisibility(View.GONE);
        for (ImageView imageView : focalSubAnmiImgs) {
            AnimationDrawable animationDrawable = (AnimationDrawable) imageView.getDrawable();
            animationDrawable.stop();
        }
    }

    /**
     * Time stamp format for the log lines in infoBuffer.
     */
    private SimpleDateFormat dateFormat = new SimpleDateFormat("HH:mm:ss", Locale.CHINESE);
    private LinearLayout window_record_frame;

    private int nPlayBackVersion = 0;
    private boolean bIsPlay = false;
    /**
     * Any message runs the search; the search listener's onAuthorized posts one 500 ms after
     * asking for the playback version.
     */
    Handler mPlayBackHandle = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            sendToSearchPlayBack();
        }
    };

    /**
     * 发送回放搜索请求
     */
    public void sendToSearchPlayBack() {
        // The query covers whole hours: 09:45 to 11:20 becomes hour 9 to hour 11, with minutes and
        // seconds 0 at both ends. The channel goes in as a bit mask, so channel 3 becomes 8.
        // Version 1 empties the list first; a negative result shows a toast.
        Calendar c1 = Calendar.getInstance();
        c1.setTime(item.getVodStartTime());

        Calendar c2 = Calendar.getInstance();
        c2.setTime(item.getVodEndTime());

        int rs = 0;
        if (nVersion == 0) {
            rs = vodChannel.searchRemoteFile(1 << item.getChannel(), 255, c1.get(Calendar.YEAR), c1.get(Calendar.MONTH) + 1, c1.get(Calendar.DAY_OF_MONTH), c1.get(Calendar.HOUR_OF_DAY), 0, 0, c2.get(Calendar.YEAR), c2.get(Calendar.MONTH) + 1, c2.get(Calendar.DAY_OF_MONTH), c2.get(Calendar.HOUR_OF_DAY), 0, 0);
        } else if (nVersion == 1) {
            remoteFiles.clear();
            rs = vodChannel.searchRemoteFile2(1 << item.getChannel(), 255, c1.get(Calendar.YEAR), c1.get(Calendar.MONTH) + 1, c1.get(Calendar.DAY_OF_MONTH), c1.get(Calendar.HOUR_OF_DAY), 0, 0, c2.get(Calendar.YEAR), c2.get(Calendar.MONTH) + 1, c2.get(Calendar.DAY_OF_MONTH), c2.get(Calendar.HOUR_OF_DAY), 0, 0);
        }

        Log.e(TAG, "searchRemoteFile2 ++++++++++++++++++++++++++++++++++++++");
        if (rs < 0) {
            Toast.makeText(getContext(), getContext().getString(R.string.kSearchFailed), Toast.LENGTH_SHORT).show();
        }

    }

    /**
     * Seek target in "yyyy:MM:dd:HH:mm:ss" form, set by seekRemotePosition and cleared once
     * HANDLER_SET_PERCENTAGE sends it in version 1.
     */
    private String sSeekTime = null;

}
