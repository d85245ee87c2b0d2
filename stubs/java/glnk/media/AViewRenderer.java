// Stand-in for the camera vendor's P2P SDK (glnk): a device that can't be had here.
package glnk.media;

import android.content.Context;
import android.graphics.Matrix;

/** Shows the player's video (its colour) on an AView; keeps the live render matrix and the video size. */
public class AViewRenderer implements VideoRenderer {
	final AView view;
	final Matrix matrix = new Matrix();
	OnVideoSizeChangedListener sizeListener;
	int videoWidth, videoHeight;

	public AViewRenderer(Context context, AView view) {
		this.view = view;
	}

	public void setOnVideoSizeChangedListener(OnVideoSizeChangedListener l) {
		sizeListener = l;
	}

	public Matrix getMatrix() {
		return matrix;
	}

	public int getVideoWidth() {
		return videoWidth;
	}

	public int getVideoHeight() {
		return videoHeight;
	}

	/** Called by the player with its first frame: keeps the size, shows the colour, tells the listener. */
	void setVideo(int width, int height, int color) {
		videoWidth = width;
		videoHeight = height;
		view.setBackgroundColor(color);
		if (sizeListener != null) {
			sizeListener.onVideoSizeChanged(this, width, height);
		}
	}
}
