/*
 * Plays a local video file whose path comes in the "path" extra, with play/pause, mute, seeking,
 * frame capture and a tap-to-toggle full screen mode. onPrepared marks the player ready and calls
 * play, which starts a self-repeating handler message that moves the seek bar to the playback
 * percentage every 50 ms until pause removes it. Dragging the seek bar seeks the video, and the
 * tracking flag stops the loop from moving the thumb during a drag. Taps on the video are detected
 * in a touch listener and routed through performClick to onClick, which switches full screen.
 * onConfigurationChanged, also called once from onCreate, resizes the play window and moves the
 * progress bar for portrait or landscape.
 */
package com.jaldezo.monitor.activity;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnCompletionListener;
import android.media.MediaPlayer.OnPreparedListener;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;

import com.jaldezo.avseye.R;
import com.jaldezo.monitor.MonitorApp;
import com.jaldezo.monitor.ui.component.CustomVideoView;
import com.jaldezo.monitor.util.ActivityUtil;
import com.jaldezo.monitor.util.BitmapUtil;
import com.jaldezo.monitor.util.ViewUtil;

import java.io.File;

/**
 * 本地录像回放
 */
public class LocalVideoPlayActivity extends BaseActivity implements OnPreparedListener,OnClickListener,OnCompletionListener, OnSeekBarChangeListener {

	private CustomVideoView mVideoView;
	ImageView localplay_flash_imageview;
	Button localplay_startplaybtn;
	CheckBox localplay_play_pause_btn;
	CheckBox localplay_sound_btn;
	SeekBar localplay_progress_seekbar;
	LinearLayout localplay_progress_layout;
	RelativeLayout localplay_playwindow_layout;
	RelativeLayout localplay_navigationbar_layout;
	LinearLayout localplay_toolbar_layout;
	Button localplay_back_btn;
	/**
	 * Used both as a URI for playback and as a file path when capturing a frame.
	 */
	private String path;
	
	/**
	 * Starts from the "isFullScreen" extra and flips on each tap of the video.
	 */
	private boolean isFullScreen = false;
	/**
	 * Becomes true in onPrepared; the play and play/pause buttons do nothing until then.
	 */
	private boolean prepare = false;
	
	/**
	 * True while the user drags the seek bar, so the progress loop leaves the thumb where the
	 * finger put it.
	 */
	private boolean tracking = false;

	@SuppressLint("HandlerLeak")
	Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			// Hides the capture flash 100 ms after doCapture shows it.
			case 1: {
				localplay_flash_imageview.setVisibility(View.GONE);
				break;
			}
			case 2: {
				if (!tracking) {
					try {
						// Converts the position to a percentage, e.g. 30000 ms of 120000 ms gives
						// 3000000 / 120000 = 25; a zero duration throws ArithmeticException, which
						// the catch absorbs while the loop keeps going.
						int progress = (mVideoView.getCurrentPosition()*100)/mVideoView.getDuration();
						localplay_progress_seekbar.setProgress(progress);
					} catch (Exception e) {
						e.printStackTrace();
					}
					}
				// Reschedules itself, so the loop runs until pause removes message 2 or onDestroy
				// clears the handler.
				handler.sendEmptyMessageDelayed(2, 50);
				break;
			}
			}
		}
	};
	
	@SuppressLint("ClickableViewAccessibility")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.localplay_activity);
		mVideoView=(CustomVideoView) findViewById(R.id.video_view);
		localplay_flash_imageview = (ImageView) findViewById(R.id.localplay_flash_imageview);
		localplay_startplaybtn = (Button) findViewById(R.id.localplay_startplaybtn);
		localplay_startplaybtn.setOnClickListener(this);
		localplay_play_pause_btn = (CheckBox) findViewById(R.id.localplay_play_pause_btn);
		localplay_play_pause_btn.setOnClickListener(this);
		localplay_sound_btn = (CheckBox) findViewById(R.id.localplay_sound_btn);
		localplay_sound_btn.setOnClickListener(this);
		localplay_progress_seekbar = (SeekBar) findViewById(R.id.localplay_progress_seekbar);
		localplay_progress_seekbar.setOnSeekBarChangeListener(this);
		localplay_startplaybtn.setOnClickListener(this);
		localplay_progress_layout = (LinearLayout) findViewById(R.id.localplay_progress_layout);
		localplay_playwindow_layout = (RelativeLayout) findViewById(R.id.localplay_playwindow_layout);
		localplay_navigationbar_layout = (RelativeLayout) findViewById(R.id.localplay_navigationbar_layout);
		localplay_toolbar_layout = (LinearLayout) findViewById(R.id.localplay_toolbar_layout);
		localplay_back_btn = (Button) findViewById(R.id.localplay_back_btn);
		path = getIntent().getStringExtra("path");
		
		mVideoView.setVideoURI(Uri.parse(path));
		mVideoView.setOnPreparedListener(this);
		mVideoView.setOnCompletionListener(this);
		mVideoView.setOnClickListener(this);
		// Returns true for every event, so the view's own touch handling never runs and a tap
		// reaches onClick only through performClick below.
		mVideoView.setOnTouchListener(new OnTouchListener(){
			float remX,remY;
			long remDown;
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				//有时onClick不回调..所以这里添加了OnTouchListener.将全屏效果在这里实现..
				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					remX = event.getX();
					remY = event.getY();
					remDown = System.currentTimeMillis();
					break;
				case MotionEvent.ACTION_UP:
					float offsetX = Math.abs(event.getX() - remX);
					float offsetY = Math.abs(event.getY() - remY);
					long offsetTime = System.currentTimeMillis() - remDown;
					// Counts as a tap only if the finger moved under 10 dp on both axes and was
					// down under 300 ms; a 4 dp, 150 ms touch clicks, while a 400 ms press is
					// ignored.
					if (offsetX < ViewUtil.dip2px(LocalVideoPlayActivity.this, 10) && offsetY < ViewUtil.dip2px(LocalVideoPlayActivity.this, 10) && offsetTime < 300) {
						v.performClick();
					}
					break;
				default:
					break;
				}
				return true;
			}
		});
		
		isFullScreen = getIntent().getBooleanExtra("isFullScreen", false);
		setFullScreen(isFullScreen);
		/**
		 * onConfigurationChanged 直接回调
		 * */
		// This is called by hand so the layout matches the starting orientation. It must come
		// after every view above has been looked up.
		this.onConfigurationChanged(this.getResources().getConfiguration());
		// Keeps the display on while this window is visible.
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);  
	}

	@Override
	protected void onDestroy() {
		// Ends the 50 ms progress loop.
		handler.removeCallbacksAndMessages(null);
		super.onDestroy();
	}

	public void backClick(View v) {
		finish();
	}
	
	public void doCapture(View v) {
		// Capture is skipped when paused or stopped, so no flash or file is produced.
		if(!mVideoView.isPlaying()){
			return;
		}
		localplay_flash_imageview.setVisibility(View.VISIBLE);
		handler.sendEmptyMessageDelayed(1, 100);

		/** 截图 */
		MediaMetadataRetriever rev = new MediaMetadataRetriever();
		rev.setDataSource(this, Uri.fromFile(new File(path)));

		// The retriever takes microseconds, so 12345 ms becomes 12345000; OPTION_CLOSEST_SYNC
		// returns the nearest sync frame, which can differ slightly from the frame on screen.
		Bitmap bitmap = rev.getFrameAtTime(mVideoView.getCurrentPosition() *1000L,MediaMetadataRetriever.OPTION_CLOSEST_SYNC);
		if (bitmap != null) {
			// Creates the media folder on first use; the file name carries the current time in
			// milliseconds, so captures made at different times do not overwrite each other.
			File dir = new File(MonitorApp.context.getMediaPath());
			if (!dir.exists()) {
				dir.mkdirs();
			}
			String filename = MonitorApp.context.getMediaPath()+"/VIDEO_CAPTURE-"+System.currentTimeMillis()+".jpg";
			BitmapUtil.saveBitmap(bitmap, filename);
			// The bitmap is recycled once written to disk to free its pixel memory.
			if (bitmap != null && bitmap.isRecycled() == false) {
				bitmap.recycle();
			}
		}
	}

	private void play() {
		// Hides the large start button, shows the checkbox as playing and starts the progress loop
		// at once.
		mVideoView.start();
		localplay_startplaybtn.setVisibility(View.GONE);
		localplay_play_pause_btn.setChecked(true);
		handler.sendEmptyMessage(2);
	}
	
	private void pause(){
		mVideoView.pause();
		localplay_startplaybtn.setVisibility(View.VISIBLE);
		localplay_play_pause_btn.setChecked(false);
		// Removes any queued progress message, which halts the 50 ms loop.
		handler.removeMessages(2);
	}
	

	@Override
	public void onPrepared(MediaPlayer mp) {
		// Playback starts as soon as the video is ready, with no tap needed.
		prepare = true;
		play();
	}
	@Override
	public void onCompletion(MediaPlayer mp) {
		//播放完毕
		pause();
		// Set after pause because the loop has stopped and its last tick may have read a value
		// below the end.
		localplay_progress_seekbar.setProgress(100);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.localplay_startplaybtn:{
			if(prepare){
				if(!mVideoView.isPlaying()){
					play();
				}
			}
			break;
		}
		// A CheckBox flips its checked state before onClick runs; before the video is ready the
		// state is forced back to checked so the click has no visible effect.
		case R.id.localplay_play_pause_btn: {
			if (prepare) {
				if(mVideoView.isPlaying()){
					pause();
				}else{
					play();
				}
			}else{
				localplay_play_pause_btn.setChecked(true);
			}
			break;
		}
		case R.id.localplay_sound_btn: {
			mute(localplay_sound_btn.isChecked());
			break;
		}
		default:
			// Reached by taps on the video view, delivered through performClick in the touch
			// listener.
			if (v instanceof CustomVideoView) {
				isFullScreen = !isFullScreen;
				setFullScreen(isFullScreen);
			}
			break;
		}
	}

	/**
	 * Full screen hides the progress, toolbar and navigation layouts and turns the window
	 * background black; normal mode shows them on white.
	 */
	private void setFullScreen(boolean isFullScreen) {
		if(isFullScreen){
			localplay_progress_layout.setVisibility(View.GONE);
			localplay_toolbar_layout.setVisibility(View.GONE);
			localplay_navigationbar_layout.setVisibility(View.GONE);
			getWindow().setBackgroundDrawableResource(R.color.black);
		}else{
			localplay_progress_layout.setVisibility(View.VISIBLE);
			localplay_toolbar_layout.setVisibility(View.VISIBLE);
			localplay_navigationbar_layout.setVisibility(View.VISIBLE);
			getWindow().setBackgroundDrawableResource(R.color.white);
		}
	}
		
	private void mute(boolean muted) {
		// Mutes or unmutes the whole music stream through AudioManager, not only this player's
		// output.
		AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
		if (muted) {
			audioManager.setStreamMute(AudioManager.STREAM_MUSIC, true);
		} else {
			audioManager.setStreamMute(AudioManager.STREAM_MUSIC, false);
		}
	}

	@Override
	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
		// Only user drags seek; e.g. progress 25 of a 120000 ms video seeks to 30000 ms, while the
		// loop's own setProgress calls are ignored.
		if(fromUser){
			mVideoView.seekTo((mVideoView.getDuration()*progress)/100);
		}
	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {
		tracking = true;
	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {
		tracking = false;
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// The layout params are changed in place, so the rules below apply to the existing
		// progress layout.
		RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) localplay_progress_layout.getLayoutParams();
		switch (newConfig.orientation) {
		// Portrait shows the status bar, uses a 49 dp navigation bar and a 270 dp play window, and
		// places the progress bar below the play window, clearing the bottom alignment.
		case Configuration.ORIENTATION_PORTRAIT: {
			ActivityUtil.hideStatusBar(this, false);
			localplay_navigationbar_layout.getLayoutParams().height = ViewUtil.dip2px(this ,49);
			params.addRule(RelativeLayout.ALIGN_BOTTOM ,0); //去掉之前的底部标记
			params.addRule(RelativeLayout.BELOW ,R.id.localplay_playwindow_layout); 
			localplay_back_btn.setVisibility(View.VISIBLE);
			localplay_playwindow_layout.getLayoutParams().height = ViewUtil.dip2px(this ,270);
			break;
		}
		// Landscape hides the status bar and back button, shrinks the navigation bar to 22 dp and
		// aligns the progress bar to its bottom, clearing the below rule so the play window can
		// fill the parent.
		case Configuration.ORIENTATION_LANDSCAPE: {
			ActivityUtil.hideStatusBar(this, true);
			localplay_navigationbar_layout.getLayoutParams().height = ViewUtil.dip2px(this ,22);
			params.addRule(RelativeLayout.ALIGN_BOTTOM ,R.id.localplay_navigationbar_layout);
			params.addRule(RelativeLayout.BELOW ,0);
			localplay_back_btn.setVisibility(View.GONE);
			//充满屏
			localplay_playwindow_layout.getLayoutParams().height = RelativeLayout.LayoutParams.MATCH_PARENT;
			break;
		}
		default:
			break;
		}
	}
}
