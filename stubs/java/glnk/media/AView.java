// Stand-in for the camera vendor's P2P SDK (glnk): a device that can't be had here.
package glnk.media;

import android.content.Context;
import android.view.View;

// The view the video is drawn on.
public class AView extends View {
	public AView(Context context) {
		super(context);
	}
}
