// Stand-in for the camera vendor's P2P SDK (glnk): a device that can't be had here.
package glnk.media;

import glnk.client.DataSourceListener2;
import glnk.client.GlnkChannel;
import glnk.client.GlnkClient;

// TODO(issue 5): live stream, talk, tracking, recording. TODO(issue 6): remote file requests.
public class GlnkDataSource {
	final GlnkClient client;
	final GlnkChannel channel = new GlnkChannel(new DataSourceListener2() {
	});
	GlnkDataSourceListener listener;

	public GlnkDataSource(GlnkClient client) {
		this.client = client;
	}

	public void setMetaData(String gid, String user, String pwd, int channel, int streamType, int dataType) {
		this.channel.setMetaData(gid, user, pwd, channel, streamType, dataType);
	}

	public void setMetaData2(String ip, int port, String user, String pwd, int channel, int streamType, int dataType) {
		this.channel.setMetaData2(ip, port, user, pwd, channel, streamType, dataType);
	}

	public GlnkChannel getGlnkChannel() {
		return channel;
	}

	public void setGlnkDataSourceListener(GlnkDataSourceListener l) {
		listener = l;
	}

	public boolean isTalking() {
		return false;
	}

	public int startTalking() {
		return -1;
	}

	public void stopTalking() {
	}

	public boolean isTracking() {
		return false;
	}

	public int startTracking() {
		return -1;
	}

	public void stopTracking() {
	}

	public int startRecordVideo(int type, String mp4Path) {
		return -1;
	}

	public void stopRecordVideo() {
	}

	public void remoteFileRequest(String fileName) {
	}

	public void remoteFileRequest2(int y, int mo, int d, int h, int mi, int s) {
	}
}
