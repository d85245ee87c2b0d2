// Stand-in for the camera vendor's P2P SDK (glnk): a device that can't be had here.
package glnk.media;

import android.content.Context;
import android.graphics.Matrix;

// TODO(issue 5): take the video size from the player and report it to the listener.
public class AViewRenderer implements VideoRenderer {
	final Context context;
	final AView view;
	final Matrix matrix = new Matrix();
	OnVideoSizeChangedListener sizeListener;
	int videoWidth, videoHeight;

	public AViewRenderer(Context context, AView view) {
		this.context = context;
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
}
