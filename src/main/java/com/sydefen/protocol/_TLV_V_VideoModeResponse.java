package com.sydefen.protocol;

import java.io.EOFException;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * A device's reply to a video mode request, laid out like the request (little-endian): int result,
 * short channel, short reserved, int mode.
 */
public class _TLV_V_VideoModeResponse {
	public final int result;
	public final int channel;
	public final int mode;

	private _TLV_V_VideoModeResponse(ByteBuffer in) {
		result = in.getInt();
		channel = in.getShort();
		in.getShort();
		mode = in.getInt();
	}

	public static _TLV_V_VideoModeResponse deserialize(byte[] data, int offset) throws IOException {
		if (data == null || offset < 0 || data.length - offset < 12) {
			throw new EOFException("no video mode reply at offset " + offset);
		}
		return new _TLV_V_VideoModeResponse(ByteBuffer.wrap(data, offset, 12).order(ByteOrder.LITTLE_ENDIAN));
	}
}
