/*
 * Encodes protocol JSON as UTF-8 bytes, runs them through RC4 with a key (KEY unless one is
 * passed), then applies Base64 without line breaks; decoding runs the same steps backwards. The
 * posts send text as a text/plain body over one shared OkHttpClient. They return the reply body,
 * or null on any failure.
 */
package com.jaldezo.monitor.interactive;

import android.util.Base64;

import com.jaldezo.monitor.util.LogUtil;

import java.nio.charset.Charset;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/** The cloud protocol's codec (RC4, then Base64) and its HTTP posts. A failed request gives null. */
public class ProtocolUtil {
	private static final String KEY = "jaldezo_cloud";
	private static final Charset UTF8 = Charset.forName("UTF-8");
	private static final MediaType TEXT = MediaType.parse("text/plain; charset=utf-8");
	private static final OkHttpClient client = new OkHttpClient();

	public static String encoderJson(String json) {
		return encoderJson(json, KEY);
	}

	public static String encoderJson(String json, String key) {
		if (json == null)
			return null;
		return Base64.encodeToString(rc4(json.getBytes(UTF8), key), Base64.NO_WRAP);
	}

	public static String decoderJson(String text) {
		return decoderJson(text, KEY);
	}

	public static String decoderJson(String text, String key) {
		if (text == null)
			return null;
		try {
			// Surrounding whitespace is trimmed first; text that is not Base64 makes decode throw
			// IllegalArgumentException, returned as null.
			return new String(rc4(Base64.decode(text.trim(), Base64.NO_WRAP), key), UTF8);
		} catch (IllegalArgumentException e) {
			LogUtil.e("ProtocolUtil", "not encoded: " + text);
			return null;
		}
	}

	/**
	 * RC4 is symmetric: the same call encodes and decodes, and the output is as long as the input.
	 * The first loops schedule the 256-entry state from the key, whose bytes are read unsigned
	 * through & 0xff.
	 */
	private static byte[] rc4(byte[] data, String key) {
		byte[] k = key.getBytes(UTF8);
		int[] s = new int[256];
		for (int i = 0; i < 256; i++)
			s[i] = i;
		for (int i = 0, j = 0; i < 256; i++) {
			j = (j + s[i] + (k[i % k.length] & 0xff)) & 0xff;
			int t = s[i]; s[i] = s[j]; s[j] = t;
		}
		byte[] out = new byte[data.length];
		for (int n = 0, i = 0, j = 0; n < data.length; n++) {
			i = (i + 1) & 0xff;
			j = (j + s[i]) & 0xff;
			int t = s[i]; s[i] = s[j]; s[j] = t;
			out[n] = (byte) (data[n] ^ s[(s[i] + s[j]) & 0xff]);
		}
		return out;
	}

	public static String postOkHttp(String url, String body) {
		if (url == null || body == null)
			return null;
		Request request = new Request.Builder().url(url).post(RequestBody.create(TEXT, body)).build();
		// The response is closed by try-with-resources; a non-2xx status or any exception gives
		// null.
		try (Response response = client.newCall(request).execute()) {
			return response.isSuccessful() ? response.body().string() : null;
		} catch (Exception e) {
			LogUtil.e("ProtocolUtil", url + ": " + e);
			return null;
		}
	}

	public static String post(String url, String body) {
		return postOkHttp(url, body);
	}

	/** Posts on a worker thread and waits for the answer, so that it may be called on the UI thread. */
	public static String postInThread(final String url, final String body) {
		FutureTask<String> task = new FutureTask<String>(new Callable<String>() {
			@Override
			public String call() {
				return postOkHttp(url, body);
			}
		});
		new Thread(task).start();
		try {
			// Blocks the caller until the worker finishes; interruption or a failure also gives
			// null.
			return task.get();
		} catch (Exception e) {
			return null;
		}
	}
}
