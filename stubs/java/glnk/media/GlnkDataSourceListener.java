// Stand-in for the camera vendor's P2P SDK (glnk): a device that can't be had here.
package glnk.media;

public interface GlnkDataSourceListener {
	void onConnecting();

	void onConnected(int mode, String ip, int port);

	void onAuthorized(int result);

	void onDataRate(int bytesPerSecond);

	void onDisconnected(int errcode);

	void onModeChanged(int mode, String ip, int port);

	void onReConnecting();

	void onIOCtrl(int type, byte[] data);

	void onIOCtrlByManu(byte[] data);

	void onRemoteFileResp(int version, int result, int fileDuration);

	void onRemoteFileEOF();

	void onEndOfFileCtrl(int status);

	void onTalkingResp(int result);
}
