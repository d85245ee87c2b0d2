// Stand-in for the camera vendor's P2P SDK (glnk): a device that can't be had here.
package glnk.client;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import java.time.Duration;
import java.time.LocalDateTime;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import glnk.media.GlnkDataSourceListener;

/**
 * A connection to one channel of a camera of the table (Camera). Every callback is posted to the
 * main looper, after the call that caused it has returned. A GlnkDataSource's channel reports to
 * the data source's listener; any other channel to its DataSourceListener2.
 */
public class GlnkChannel {
	public static final int AUTH_OK = 1, AUTH_REFUSED = 2, NO_DEVICE = -1;

	final DataSourceListener2 listener;
	final Handler handler = new Handler(Looper.getMainLooper());
	volatile GlnkDataSourceListener media;
	String gid, ip, user, pwd;
	int port, channel, streamType, dataType;
	boolean reconnectable, modeChangeable;
	volatile boolean closed;
	volatile Camera camera; // set once authorized

	// Remote playback: the recording, the offset (ms) at the clock mark, the rate.
	Camera.Recording playing;
	boolean paused, ended;
	long offsetAtMark, mark;
	float rate = 1;

	public GlnkChannel(DataSourceListener2 listener) {
		this.listener = listener;
	}

	public void setMetaData(String gid, String user, String pwd, int channel, int streamType, int dataType) {
		this.gid = gid;
		this.user = user;
		this.pwd = pwd;
		this.channel = channel;
		this.streamType = streamType;
		this.dataType = dataType;
	}

	public void setMetaData2(String ip, int port, String user, String pwd, int channel, int streamType, int dataType) {
		setMetaData(ip + ":" + port, user, pwd, channel, streamType, dataType);
		this.ip = ip;
		this.port = port;
	}

	/** Connects: onConnecting, then onConnected and onAuthorized, or onDisconnected for an unknown device. */
	public void start() {
		closed = false;
		final Camera cam = Camera.find(gid);
		post(new Runnable() {
			public void run() {
				if (media != null) media.onConnecting(); else listener.onConnecting();
			}
		});
		if (cam == null) {
			post(new Runnable() {
				public void run() {
					if (media != null) media.onDisconnected(NO_DEVICE); else listener.onDisconnected(NO_DEVICE);
				}
			});
			return;
		}
		final int mode = cam.lan != null ? 1 : 2;
		final String host = ip != null ? ip : cam.lan != null ? cam.lan : "";
		post(new Runnable() {
			public void run() {
				if (media != null) media.onConnected(mode, host, port); else listener.onConnected(mode, host, port);
			}
		});
		final boolean ok = cam.user.equals(user) && cam.pwd.equals(pwd);
		post(new Runnable() {
			public void run() {
				camera = ok ? cam : null;
				int result = ok ? AUTH_OK : AUTH_REFUSED;
				if (media != null) media.onAuthorized(result); else listener.onAuthorized(result);
			}
		});
	}

	public void setReconnectable(boolean reconnectable) {
		this.reconnectable = reconnectable;
	}

	public void setModeChangeable(boolean modeChangeable) {
		this.modeChangeable = modeChangeable;
	}

	/** "channels" (Integer) once authorized. */
	public Map<String, Object> getDeviceInfo() {
		Map<String, Object> info = new HashMap<String, Object>();
		Camera cam = camera;
		if (cam != null) {
			info.put("channels", cam.channels);
		}
		return info;
	}

	/** IO requests: 431 asks for a video mode, answered by 432. */
	public int sendData(int type, byte[] data) {
		if (camera == null) {
			return -1;
		}
		if (type == 431) {
			post(new Runnable() {
				public void run() {
					if (media != null) media.onIOCtrl(432, new byte[0]);
				}
			});
		}
		return 0;
	}

	public int sendPTZCmd(int cmd, int arg) {
		return camera != null ? 0 : -1;
	}

	public void getPlayBackVersion() {
		if (camera != null) {
			post(new Runnable() {
				public void run() {
					listener.onDevRecVersion(1, 0);
				}
			});
		}
	}

	/** Version 0 (by file name): the app asks by time, so this stand-in doesn't search. */
	public int searchRemoteFile(int chMask, int typeMask, int y1, int mo1, int d1, int h1, int mi1, int s1,
			int y2, int mo2, int d2, int h2, int mi2, int s2) {
		return -1;
	}

	/** Reports the recordings overlapping the range on the masked channels (onRemoteFileSearchItem2), then the count. */
	public int searchRemoteFile2(int chMask, int typeMask, int y1, int mo1, int d1, int h1, int mi1, int s1,
			int y2, int mo2, int d2, int h2, int mi2, int s2) {
		Camera cam = camera;
		if (cam == null) {
			return -1;
		}
		final List<Camera.Recording> found = cam.recordings(chMask, LocalDateTime.of(y1, mo1, d1, h1, mi1, s1),
				LocalDateTime.of(y2, mo2, d2, h2, mi2, s2));
		for (final Camera.Recording r : found) {
			post(new Runnable() {
				public void run() {
					LocalDateTime s = r.start(), e = r.end();
					listener.onRemoteFileSearchItem2(1, s.getYear(), s.getMonthValue(), s.getDayOfMonth(), s.getHour(),
							s.getMinute(), s.getSecond(), 0, e.getYear(), e.getMonthValue(), e.getDayOfMonth(),
							e.getHour(), e.getMinute(), e.getSecond(), 0);
				}
			});
		}
		post(new Runnable() {
			public void run() {
				listener.onRemoteFileSearchResp2(1, found.size());
			}
		});
		return 0;
	}

	/** Version 0 (by percentage): not served. */
	public int remoteFileCtrlRequest(int ctrl, int arg, int a, int b) {
		return -1;
	}

	/** Seeks to a date and time (yyyy << 16 | MM << 8 | dd, HH << 16 | mm << 8 | ss), or sets the speed. */
	public synchronized int remoteFileCtrlRequest2(int ctrl, int arg, int date, int time) {
		Camera cam = camera;
		if (cam == null || playing == null) {
			return -1;
		}
		if (ctrl == RecPlayCtrl.Play_Ctrl_SeekTo) {
			LocalDateTime t = LocalDateTime.of(date >> 16, (date >> 8) & 0xFF, date & 0xFF, time >> 16, (time >> 8) & 0xFF,
					time & 0xFF);
			Camera.Recording r = cam.recordingAt(channel, t, false);
			if (r == null) {
				return -1;
			}
			playing = r;
			paused &= !ended;
			ended = false;
			moveTo(Duration.between(r.start(), t).toMillis());
		} else if ((ctrl == RecPlayCtrl.Play_Ctrl_Plus || ctrl == RecPlayCtrl.Play_Ctrl_Minus) && arg > 0) {
			speed(ctrl == RecPlayCtrl.Play_Ctrl_Plus ? arg : -arg);
		} else {
			return -1;
		}
		return 0;
	}

	// ---- Stand-in plumbing for glnk.media (GlnkDataSource, GlnkPlayer); the app doesn't call these. ----

	public void setGlnkDataSourceListener(GlnkDataSourceListener l) {
		media = l;
	}

	/** The camera once authorized, else null. */
	public Camera getCamera() {
		return camera;
	}

	/** Disconnects without a callback; what was posted and not yet delivered is dropped. */
	public synchronized void stop() {
		closed = true;
		camera = null;
		playing = null;
		handler.removeCallbacksAndMessages(null);
	}

	/**
	 * Plays the channel from that time, or from the next recording that day (onRemoteFileResp,
	 * version 1). Asked, after a recording has ended, for a time inside it (the app continuing
	 * from its last position), it goes on with the next one. With nothing left that day it doesn't answer.
	 */
	public synchronized void remoteFileRequest2(int y, int mo, int d, int h, int mi, int s) {
		LocalDateTime t = LocalDateTime.of(y, mo, d, h, mi, s);
		if (ended && !t.isBefore(playing.start()) && t.isBefore(playing.end())) {
			t = playing.end();
		}
		Camera cam = camera;
		Camera.Recording r = cam != null ? cam.recordingAt(channel, t, true) : null;
		play(r, r != null && r.start().isAfter(t) ? r.start() : t);
	}

	private void play(Camera.Recording r, LocalDateTime from) {
		if (r == null) {
			return;
		}
		playing = r;
		paused = ended = false;
		moveTo(Duration.between(r.start(), from).toMillis());
		final int seconds = (int) (length() / 1000);
		post(new Runnable() {
			public void run() {
				if (media != null) media.onRemoteFileResp(1, 1, seconds);
			}
		});
	}

	private long length() {
		return Duration.between(playing.start(), playing.end()).toMillis();
	}

	private long offset() {
		long run = paused ? 0 : (long) ((SystemClock.uptimeMillis() - mark) * rate);
		return Math.min(length(), offsetAtMark + run);
	}

	private void moveTo(long offset) {
		offsetAtMark = offset;
		mark = SystemClock.uptimeMillis();
		handler.removeCallbacks(endOfFile);
		if (!paused) {
			handler.postDelayed(endOfFile, (long) ((length() - offset) / rate));
		}
	}

	private final Runnable endOfFile = new Runnable() {
		public void run() {
			synchronized (GlnkChannel.this) {
				if (closed || playing == null) {
					return;
				}
				offsetAtMark = length();
				paused = ended = true;
			}
			if (media != null) {
				media.onRemoteFileEOF();
				media.onEndOfFileCtrl(0);
			}
		}
	};

	/** The play position: ms since midnight of the recording's day. */
	public synchronized long getCurrentPosition() {
		if (playing == null) {
			return 0;
		}
		return playing.start().toLocalTime().toSecondOfDay() * 1000L + offset();
	}

	public synchronized int pause() {
		if (playing == null) {
			return -1;
		}
		offsetAtMark = offset();
		paused = true;
		handler.removeCallbacks(endOfFile);
		return 0;
	}

	public synchronized int resume() {
		if (playing == null || ended) {
			return -1;
		}
		paused = false;
		moveTo(offsetAtMark);
		return 0;
	}

	/** mode n > 0 plays n times as fast, n < 0 1/|n| times; answers the frame rate. */
	public synchronized int speed(int mode) {
		if (playing == null || mode == 0) {
			return -1;
		}
		long at = offset();
		rate = mode > 0 ? mode : 1f / -mode;
		moveTo(at);
		return Math.max(1, Math.round(25 * rate));
	}

	void post(final Runnable r) {
		handler.post(new Runnable() {
			public void run() {
				if (!closed) {
					r.run();
				}
			}
		});
	}
}
