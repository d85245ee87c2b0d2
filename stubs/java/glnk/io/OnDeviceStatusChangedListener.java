// Stand-in for the camera vendor's P2P SDK (glnk): a device that can't be had here.
package glnk.io;

public interface OnDeviceStatusChangedListener {
	void onChanged(String gid, int status);
}
