// Stand-in for the camera vendor's P2P SDK (glnk): a device that can't be had here.
package glnk.media;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import java.io.DataOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;

import glnk.client.Camera;
import glnk.client.DataSourceListener2;
import glnk.client.GlnkChannel;
import glnk.client.GlnkClient;

/** One channel's stream: its GlnkChannel connects; talk, listen and recording work once it is authorized. */
public class GlnkDataSource {
	static final int FPS = 25;

	final GlnkChannel channel = new GlnkChannel(new DataSourceListener2() {
	});
	final Handler handler = new Handler(Looper.getMainLooper());
	GlnkDataSourceListener listener;
	volatile boolean talking, tracking;
	DataOutputStream record;
	long recordStart;
	int recordFrames, recordColor;
	int number; // the camera channel asked for

	public GlnkDataSource(GlnkClient client) {
	}

	public void setMetaData(String gid, String user, String pwd, int channel, int streamType, int dataType) {
		this.channel.setMetaData(gid, user, pwd, channel, streamType, dataType);
		number = channel;
	}

	public void setMetaData2(String ip, int port, String user, String pwd, int channel, int streamType, int dataType) {
		this.channel.setMetaData2(ip, port, user, pwd, channel, streamType, dataType);
		number = channel;
	}

	public GlnkChannel getGlnkChannel() {
		return channel;
	}

	public void setGlnkDataSourceListener(GlnkDataSourceListener l) {
		listener = l;
		channel.setGlnkDataSourceListener(l);
	}

	public boolean isTalking() {
		return talking;
	}

	/** 0 once authorized; the device then answers onTalkingResp(1). */
	public int startTalking() {
		if (channel.getCamera() == null) {
			return -1;
		}
		talking = true;
		handler.post(new Runnable() {
			public void run() {
				if (talking && listener != null) {
					listener.onTalkingResp(1);
				}
			}
		});
		return 0;
	}

	public void stopTalking() {
		talking = false;
	}

	public boolean isTracking() {
		return tracking;
	}

	public int startTracking() {
		if (channel.getCamera() == null) {
			return -1;
		}
		tracking = true;
		return 0;
	}

	public void stopTracking() {
		tracking = false;
	}

	/**
	 * Writes the stream to the file until stopRecordVideo: a header ("GLNK", width, height, frame
	 * rate), then per frame its time (ms) and colour, as big-endian ints.
	 */
	public synchronized int startRecordVideo(int type, String mp4Path) {
		Camera cam = channel.getCamera();
		if (cam == null || record != null) {
			return -1;
		}
		try {
			record = new DataOutputStream(new FileOutputStream(mp4Path));
			record.writeBytes("GLNK");
			record.writeInt(cam.width);
			record.writeInt(cam.height);
			record.writeInt(FPS);
			recordStart = SystemClock.uptimeMillis();
			recordFrames = 0;
			recordColor = Camera.color(number);
			writeFrames();
			return 0;
		} catch (IOException e) {
			stopRecordVideo();
			return -1;
		}
	}

	public synchronized void stopRecordVideo() {
		if (record != null) {
			try {
				writeFrames();
				record.close();
			} catch (IOException e) {
				// the file stays as far as it was written
			}
			record = null;
		}
	}

	/** The frames due since the recording started, at FPS frames a second. */
	private void writeFrames() throws IOException {
		long elapsed = SystemClock.uptimeMillis() - recordStart;
		for (; recordFrames <= elapsed * FPS / 1000; recordFrames++) {
			record.writeInt(recordFrames * 1000 / FPS);
			record.writeInt(recordColor);
		}
	}

	/** Version 0 (by file name): not served, no answer. */
	public void remoteFileRequest(String fileName) {
	}

	public void remoteFileRequest2(int y, int mo, int d, int h, int mi, int s) {
		channel.remoteFileRequest2(y, mo, d, h, mi, s);
	}

	void stop() {
		stopRecordVideo();
		talking = tracking = false;
		handler.removeCallbacksAndMessages(null);
		channel.stop();
	}
}
