// Stand-in for the camera vendor's P2P SDK (glnk): a device that can't be had here.
package glnk.rt;

public class MyRuntime {
	public static boolean supported() {
		return true;
	}
}
