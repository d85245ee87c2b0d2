// Stand-in for the camera vendor's P2P SDK (glnk): a device that can't be had here.
package glnk.client;

// Callbacks of a GlnkChannel; every method does nothing unless overridden.
public abstract class DataSourceListener2 {
	public void onConnecting() {
	}

	public void onConnected(int mode, String ip, int port) {
	}

	public void onAuthorized(int result) {
	}

	public void onDisconnected(int errcode) {
	}

	public void onIOCtrlByManu(byte[] data) {
	}

	public void onRemoteFileSearchItem(String fileName, int recordType, int sY, int sMo, int sD, int sH, int sMi, int sS, int sMs,
			int eY, int eMo, int eD, int eH, int eMi, int eS, int eMs) {
	}

	public void onRemoteFileSearchResp(int result, int count) {
	}

	protected void onRemoteFileSearchItem2(int recordType, int sY, int sMo, int sD, int sH, int sMi, int sS, int sMs,
			int eY, int eMo, int eD, int eH, int eMi, int eS, int eMs) {
	}

	protected void onRemoteFileResp2(int version, int result, int fileDuration) {
	}

	protected void onRemoteFileSearchResp2(int result, int count) {
	}

	protected void onDevRecVersion(int nVersion, int nReverse) {
	}
}
