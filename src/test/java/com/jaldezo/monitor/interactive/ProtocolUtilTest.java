/*
 * Checks the cloud codec against a known RC4 vector and round-trips mixed-script JSON. It also
 * checks that a failed post or undecodable text comes back as null, and that channel names survive
 * formatting and splitting.
 */
package com.jaldezo.monitor.interactive;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.HashMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The cloud protocol's codec and its failures (a failed call gives null, which the callers turn into -1). */
@RunWith(RobolectricTestRunner.class)
public class ProtocolUtilTest {

	@Test
	public void encodingIsRc4ThenBase64AndDecodingUndoesIt() {
		// RC4 test vector: key "Key", "Plaintext" -> BB F3 16 E8 D9 40 AF 0A D3
		assertEquals("u/MW6NlArwrT", ProtocolUtil.encoderJson("Plaintext", "Key"));
		// The one-argument encoder and the decoder must pair up, and the mixed scripts show that
		// non-ASCII text survives the round trip.
		String json = "{\"ua\":\"13800000000\",\"securityQu\":\"Haustier? 宠物\"}";
		assertEquals(json, ProtocolUtil.decoderJson(ProtocolUtil.encoderJson(json)));
	}

	@Test
	public void failuresGiveNull() {
		// An unknown call at the stub server and a refused connection on port 1 both end in null.
		assertNull(ProtocolUtil.postOkHttp("http://127.0.0.1:8765/no-such-call.php", "x"));
		assertNull(ProtocolUtil.postInThread("http://127.0.0.1:1/sign.php", "x"));
		assertNull(ProtocolUtil.decoderJson(null));
		assertNull(ProtocolUtil.decoderJson("not base64 !"));
	}

	@Test
	public void channelNamesReadBackAsTheyWereWritten() {
		HashMap<String, String> names = new HashMap<String, String>();
		names.put("0", "Door");
		names.put("1", "Yard");
		assertEquals(names, BeanCollections.splitterChName(BeanCollections.formatChName(names)));
	}
}
