// Stands in for the device protocol's little-endian archive (make.r2d2.serialization.NArchive).
package make.r2d2.serialization;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class NArchive {
	private final ByteBuffer buffer;

	private NArchive(byte[] buf) {
		buffer = ByteBuffer.wrap(buf).order(ByteOrder.LITTLE_ENDIAN);
	}

	/** Writes go straight into buf, from its start. The flag is not used. */
	public static NArchive createFromBuffer(byte[] buf, boolean flag) {
		return new NArchive(buf);
	}

	public void writeInt(int v) {
		buffer.putInt(v);
	}

	public void writeShort(short v) {
		buffer.putShort(v);
	}
}
