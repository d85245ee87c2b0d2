// Stands in for the device protocol's IO alarm switch structures (make.r2d2.serialization.IOAlarmSetBean).
package make.r2d2.serialization;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class IOAlarmSetBean {
	static int readInt(byte[] data, int offset) {
		return data != null && data.length >= offset + 4
				? ByteBuffer.wrap(data, offset, 4).order(ByteOrder.LITTLE_ENDIAN).getInt() : 0;
	}

	/** Request of type 1083: alarm mask and reserve, 8 bytes little-endian. */
	public static class _SetAlarmSwitchStr {
		public int AlarmMask;
		public int reserve;

		public byte[] serialize() {
			return ByteBuffer.allocate(8).order(ByteOrder.LITTLE_ENDIAN).putInt(AlarmMask).putInt(reserve).array();
		}
	}

	/** Reply of type 1086: the alarm mask and reserve the device holds (0 when absent). */
	public static class _GetAlarmSwitchStrRst {
		public int AlarmMask;
		public int reserve;

		public _GetAlarmSwitchStrRst(byte[] data) {
			AlarmMask = readInt(data, 0);
			reserve = readInt(data, 4);
		}
	}

	/** Reply of type 1084: result 1 means the switch was set. */
	public static class _SetAlarmSwitchStrRst {
		public int result;

		public _SetAlarmSwitchStrRst(byte[] data) {
			result = readInt(data, 0);
		}
	}
}
