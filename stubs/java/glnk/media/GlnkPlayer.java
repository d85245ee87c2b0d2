// Stand-in for the camera vendor's P2P SDK (glnk): a device that can't be had here.
package glnk.media;

import android.graphics.Bitmap;

// TODO(issue 5): play the stream, report the video size, frames and position.
// TODO(issue 6): pause, resume and speed of remote playback.
public class GlnkPlayer {
	GlnkDataSource source;
	AViewRenderer renderer;
	boolean speakerMute, microphoneMute;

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

	public void start() {
	}

	public void stop() {
	}

	public void release() {
	}

	public boolean isPlaying() {
		return false;
	}

	public Bitmap getFrame() {
		return null;
	}

	public void setSpeakerMute(boolean mute) {
		speakerMute = mute;
	}

	public void setMicrophoneMute(boolean mute) {
		microphoneMute = mute;
	}

	public long getCurrentPosition() {
		return 0;
	}

	public int resume() {
		return -1;
	}

	public int pause() {
		return -1;
	}

	public int speed(int mode) {
		return -1;
	}
}
