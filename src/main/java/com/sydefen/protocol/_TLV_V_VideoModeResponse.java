/*
 * deserialize reads neither data nor offset, and it always returns a new instance that has no
 * fields.
 */
package com.sydefen.protocol;

import java.io.IOException;

/** A device's reply to a video mode request; its caller keeps nothing of it. */
public class _TLV_V_VideoModeResponse {
	public static _TLV_V_VideoModeResponse deserialize(byte[] data, int offset) throws IOException {
		return new _TLV_V_VideoModeResponse();
	}
}
