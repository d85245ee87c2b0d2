// Stand-in for the camera vendor's P2P SDK (glnk): a device that can't be had here.
package glnk.client;

public interface OnLanSearchListener {
	void onSearchFinish();

	void onSearched(String gid, String ip);
}
