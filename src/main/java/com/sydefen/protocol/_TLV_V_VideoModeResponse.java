package com.sydefen.protocol;

import java.io.EOFException;
import java.io.IOException;

/** A device's reply to a video mode request; its caller only needs it to parse. */
public class _TLV_V_VideoModeResponse {

	public static _TLV_V_VideoModeResponse deserialize(byte[] data, int offset) throws IOException {
		if (data == null || offset < 0 || offset > data.length) {
			throw new EOFException("no video mode reply at offset " + offset);
		}
		return new _TLV_V_VideoModeResponse();
	}
}
