// Stand-in for the camera vendor's P2P SDK (glnk): a device that can't be had here.
package glnk.client;

import java.util.HashMap;
import java.util.Map;

// TODO(issue 4): connect and authorize against the device table, getDeviceInfo "channels".
// TODO(issue 5): sendData, PTZ. TODO(issue 6): recordings search and remote playback control.
public class GlnkChannel {
	final DataSourceListener2 listener;
	String gid, ip, user, pwd;
	int port, channel, streamType, dataType;
	boolean reconnectable, modeChangeable;

	public GlnkChannel(DataSourceListener2 listener) {
		this.listener = listener;
	}

	public void setMetaData(String gid, String user, String pwd, int channel, int streamType, int dataType) {
		this.gid = gid;
		this.user = user;
		this.pwd = pwd;
		this.channel = channel;
		this.streamType = streamType;
		this.dataType = dataType;
	}

	public void setMetaData2(String ip, int port, String user, String pwd, int channel, int streamType, int dataType) {
		setMetaData(null, user, pwd, channel, streamType, dataType);
		this.ip = ip;
		this.port = port;
	}

	public void start() {
	}

	public void setReconnectable(boolean reconnectable) {
		this.reconnectable = reconnectable;
	}

	public void setModeChangeable(boolean modeChangeable) {
		this.modeChangeable = modeChangeable;
	}

	public Map<String, Object> getDeviceInfo() {
		return new HashMap<String, Object>();
	}

	public int sendData(int type, byte[] data) {
		return -1;
	}

	public int sendPTZCmd(int cmd, int arg) {
		return -1;
	}

	public int remoteFileCtrlRequest(int ctrl, int arg, int a, int b) {
		return -1;
	}

	public int remoteFileCtrlRequest2(int ctrl, int arg, int date, int time) {
		return -1;
	}

	public void getPlayBackVersion() {
	}

	public int searchRemoteFile(int chMask, int typeMask, int y1, int mo1, int d1, int h1, int mi1, int s1,
			int y2, int mo2, int d2, int h2, int mi2, int s2) {
		return -1;
	}

	public int searchRemoteFile2(int chMask, int typeMask, int y1, int mo1, int d1, int h1, int mi1, int s1,
			int y2, int mo2, int d2, int h2, int mi2, int s2) {
		return -1;
	}
}
