// Stand-in for the camera vendor's P2P SDK (glnk): a device that can't be had here.
package glnk.client;

// TODO(issue 4): report the table's LAN devices, then onSearchFinish.
public class LanSearcher {
	GlnkClient client;
	OnLanSearchListener listener;

	public LanSearcher(GlnkClient client, OnLanSearchListener listener) {
		this.client = client;
		this.listener = listener;
	}

	public void start() {
	}

	public void release() {
		listener = null;
	}
}
