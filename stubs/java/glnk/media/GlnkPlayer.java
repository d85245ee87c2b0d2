// Stand-in for the camera vendor's P2P SDK (glnk): a device that can't be had here.
package glnk.media;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;

import glnk.client.Camera;

/**
 * Plays a GlnkDataSource: start connects it; once it is authorized the video (a solid colour per
 * channel at the camera's size) reaches the renderer. Remote playback is the channel's.
 */
public class GlnkPlayer {
	final Handler handler = new Handler(Looper.getMainLooper());
	GlnkDataSource source;
	AViewRenderer renderer;
	volatile boolean started;

	public void prepare() {
	}

	public void setDataSource(GlnkDataSource source) {
		this.source = source;
	}

	public GlnkDataSource getDataSource() {
		return source;
	}

	public void setDisplay(AViewRenderer renderer) {
		this.renderer = renderer;
	}

	/** The first frame is posted after the channel's connect callbacks, which start() queues first. */
	public void start() {
		if (source == null || started) {
			return;
		}
		started = true;
		source.channel.start();
		handler.post(new Runnable() {
			public void run() {
				Camera cam = source.channel.getCamera();
				if (started && cam != null && renderer != null) {
					renderer.setVideo(cam.width, cam.height, Camera.color(source.number));
				}
			}
		});
	}

	public void stop() {
		started = false;
		handler.removeCallbacksAndMessages(null);
		if (source != null) {
			source.stop();
		}
	}

	public void release() {
		stop();
	}

	/** True once started and authorized, until stopped. */
	public boolean isPlaying() {
		return started && source != null && source.channel.getCamera() != null;
	}

	/** The current frame: a new solid bitmap of the video size, or null when not playing. */
	public Bitmap getFrame() {
		Camera cam = isPlaying() ? source.channel.getCamera() : null;
		if (cam == null) {
			return null;
		}
		Bitmap frame = Bitmap.createBitmap(cam.width, cam.height, Bitmap.Config.ARGB_8888);
		frame.eraseColor(Camera.color(source.number));
		return frame;
	}

	public void setSpeakerMute(boolean mute) {
	}

	public void setMicrophoneMute(boolean mute) {
	}

	/** See GlnkChannel.getCurrentPosition: the time of day (ms) of the play position. */
	public long getCurrentPosition() {
		return source != null ? source.channel.getCurrentPosition() : 0;
	}

	public int resume() {
		return source != null ? source.channel.resume() : -1;
	}

	public int pause() {
		return source != null ? source.channel.pause() : -1;
	}

	public int speed(int mode) {
		return source != null ? source.channel.speed(mode) : -1;
	}
}
