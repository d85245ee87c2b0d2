// Stand-in for the camera vendor's P2P SDK (glnk): a device that can't be had here.
package glnk.media;

public interface VideoRenderer {
	interface OnVideoSizeChangedListener {
		void onVideoSizeChanged(VideoRenderer renderer, int width, int height);
	}
}
