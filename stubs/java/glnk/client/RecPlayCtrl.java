// Stand-in for the camera vendor's P2P SDK (glnk): a device that can't be had here.
package glnk.client;

public class RecPlayCtrl {
	public static final int Play_Ctrl_Plus = 1;
	public static final int Play_Ctrl_Minus = 2;
	public static final int Play_Ctrl_SeekTo = 3;
}
