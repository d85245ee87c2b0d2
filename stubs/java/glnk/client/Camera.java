// Stand-in for the camera vendor's P2P SDK (glnk): a device that can't be had here.
// Not an SDK type: the cameras the stand-in reaches, one row of the table file stubs/cameras.json
// (the system property glnk.cameras names another file).
package glnk.client;

import com.google.gson.Gson;

import java.io.FileReader;
import java.io.Reader;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;

public class Camera {
	/** The GID, or "host:port" for a device reached by address. */
	public String gid, user, pwd;
	/** LAN address (null when not on the LAN) and push server "ip:port" (null when none). */
	public String lan, push;
	public int channels, width, height;
	public Recording[] recordings = new Recording[0];

	public static class Recording {
		public int channel;
		/** "yyyy-MM-dd HH:mm:ss" */
		public String start, end;

		public LocalDateTime start() {
			return LocalDateTime.parse(start.replace(' ', 'T'));
		}

		public LocalDateTime end() {
			return LocalDateTime.parse(end.replace(' ', 'T'));
		}
	}

	private static String loadedPath;
	private static Camera[] table = new Camera[0];

	/** The table, read again when the file it comes from changes name; empty when it can't be read. */
	public static synchronized Camera[] all() {
		String path = System.getProperty("glnk.cameras", "stubs/cameras.json");
		if (!path.equals(loadedPath)) {
			loadedPath = path;
			try (Reader in = new FileReader(path)) {
				table = new Gson().fromJson(in, Camera[].class);
			} catch (Exception e) {
				table = new Camera[0];
			}
		}
		return table;
	}

	/** The device with that GID or "host:port", or null. */
	public static Camera find(String gid) {
		for (Camera c : all()) {
			if (c.gid.equals(gid)) {
				return c;
			}
		}
		return null;
	}

	/** The recordings of the channels in the mask (bit 1 << channel) that overlap from..to. */
	public List<Recording> recordings(int channelMask, LocalDateTime from, LocalDateTime to) {
		List<Recording> found = new ArrayList<Recording>();
		for (Recording r : recordings) {
			if ((channelMask & (1 << r.channel)) != 0 && r.start().isBefore(to) && r.end().isAfter(from)) {
				found.add(r);
			}
		}
		return found;
	}

	/** The recording of the channel holding the time t, else with next=true the next one that day. */
	public Recording recordingAt(int channel, LocalDateTime t, boolean next) {
		Recording after = null;
		for (Recording r : recordings) {
			if (r.channel != channel) {
				continue;
			}
			if (!r.start().isAfter(t) && r.end().isAfter(t)) {
				return r;
			}
			if (next && r.start().isAfter(t) && r.start().toLocalDate().equals(t.toLocalDate())
					&& (after == null || r.start().isBefore(after.start()))) {
				after = r;
			}
		}
		return after;
	}

	/** The colour of a channel's (solid) video. */
	public static int color(int channel) {
		return 0xFF000000 | (0x2060A0 + channel * 0x5A3F17) & 0xFFFFFF;
	}
}
