package glnk.client;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import glnk.media.GlnkDataSourceListener;

/** The camera stand-in's rules the app's jobs rest on: who is authorized, and which recordings a search finds. */
@RunWith(RobolectricTestRunner.class)
public class GlnkChannelTest {
	final List<String> events = new ArrayList<String>();

	GlnkChannel connect(String gid, String pwd) {
		GlnkChannel channel = new GlnkChannel(new DataSourceListener2() {
			public void onConnecting() {
				events.add("connecting");
			}

			public void onConnected(int mode, String ip, int port) {
				events.add("connected");
			}

			public void onAuthorized(int result) {
				events.add("authorized " + result);
			}

			public void onDisconnected(int errcode) {
				events.add("disconnected " + errcode);
			}

			protected void onRemoteFileSearchItem2(int type, int sY, int sMo, int sD, int sH, int sMi, int sS, int sMs,
					int eY, int eMo, int eD, int eH, int eMi, int eS, int eMs) {
				events.add(String.format("%d-%02d-%02d %02d:%02d-%02d:%02d", sY, sMo, sD, sH, sMi, eH, eMi));
			}

			protected void onRemoteFileSearchResp2(int result, int count) {
				events.add("count " + count);
			}
		});
		channel.setMetaData(gid, "admin", pwd, 0, 3, 0);
		channel.start();
		assertEquals("nothing is delivered inside start()", 0, events.size());
		ShadowLooper.idleMainLooper();
		return channel;
	}

	@Test
	public void onlyATableDeviceWithItsPasswordIsAuthorized() {
		GlnkChannel ok = connect("AVS000001", "123456");
		assertEquals("[connecting, connected, authorized 1]", events.toString());
		assertEquals(4, ok.getDeviceInfo().get("channels"));
		assertEquals(0, ok.sendPTZCmd(0, 4));
		events.clear();

		GlnkChannel refused = connect("AVS000002", "123456");
		assertEquals("[connecting, connected, authorized 2]", events.toString());
		assertEquals(null, refused.getDeviceInfo().get("channels"));
		assertEquals(-1, refused.sendPTZCmd(0, 4));
		assertEquals(-1, refused.searchRemoteFile2(1, 255, 2026, 12, 1, 0, 0, 0, 2026, 12, 2, 0, 0, 0));
		events.clear();

		connect("AVS999999", "123456");
		assertEquals("[connecting, disconnected -1]", events.toString());
		events.clear();

		GlnkChannel ip = new GlnkChannel(new DataSourceListener2() {
			public void onAuthorized(int result) {
				events.add("authorized " + result);
			}
		});
		ip.setMetaData2("127.0.0.1", 8000, "admin", "admin", 0, 2, 0);
		ip.start();
		ShadowLooper.idleMainLooper();
		assertEquals("[authorized 1]", events.toString());
	}

	@Test
	public void searchFindsTheRecordingsInTheRangeOnTheMaskedChannels() {
		GlnkChannel channel = connect("AVS000001", "123456");
		events.clear();
		channel.searchRemoteFile2(1 << 0, 255, 2026, 12, 1, 8, 30, 0, 2026, 12, 1, 12, 0, 0);
		ShadowLooper.idleMainLooper();
		assertEquals("[2026-12-01 08:00-09:00, 2026-12-01 10:00-10:30, count 2]", events.toString());
		events.clear();

		channel.searchRemoteFile2(1 << 1 | 1 << 2, 255, 2026, 12, 1, 9, 0, 0, 2026, 12, 1, 12, 0, 0);
		channel.searchRemoteFile2(1 << 1, 255, 2026, 12, 1, 0, 0, 0, 2026, 12, 1, 23, 0, 0);
		ShadowLooper.idleMainLooper();
		assertEquals("[count 0, 2026-12-01 12:00-12:15, count 1]", events.toString());
	}

	@Test
	public void playbackByTimeAnswersTheTimeOfDayAndGoesOnToTheNextRecording() {
		GlnkChannel channel = connect("AVS000001", "123456");
		channel.setGlnkDataSourceListener((GlnkDataSourceListener) Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class<?>[] {GlnkDataSourceListener.class}, new InvocationHandler() {
					public Object invoke(Object proxy, Method method, Object[] args) {
						events.add(method.getName());
						return null;
					}
				}));
		events.clear();
		channel.remoteFileRequest2(2026, 12, 1, 8, 58, 0);
		ShadowLooper.idleMainLooper();
		assertEquals((8 * 3600 + 58 * 60) * 1000L, channel.getCurrentPosition());
		assertEquals(50, channel.speed(2));
		ShadowLooper.idleMainLooper(30, TimeUnit.SECONDS);
		assertEquals((8 * 3600 + 59 * 60) * 1000L, channel.getCurrentPosition());
		assertEquals(0, channel.pause());
		ShadowLooper.idleMainLooper(30, TimeUnit.SECONDS);
		assertEquals(0, channel.resume());
		ShadowLooper.idleMainLooper(30, TimeUnit.SECONDS);
		assertEquals("[onRemoteFileResp, onRemoteFileEOF, onEndOfFileCtrl]", events.toString());
		assertEquals(9 * 3600 * 1000L, channel.getCurrentPosition());

		channel.remoteFileRequest2(2026, 12, 1, 8, 59, 59);
		assertEquals(10 * 3600 * 1000L, channel.getCurrentPosition());
		assertEquals(0, channel.remoteFileCtrlRequest2(RecPlayCtrl.Play_Ctrl_SeekTo, 0, 2026 << 16 | 12 << 8 | 1, 10 << 16 | 15 << 8));
		assertEquals((10 * 3600 + 15 * 60) * 1000L, channel.getCurrentPosition());
		assertEquals(-1, channel.remoteFileCtrlRequest2(RecPlayCtrl.Play_Ctrl_SeekTo, 0, 2026 << 16 | 12 << 8 | 1, 9 << 16 | 30 << 8));
	}
}
