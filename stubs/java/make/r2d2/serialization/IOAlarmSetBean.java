// Stands in for the device protocol's IO alarm switch structures (make.r2d2.serialization.IOAlarmSetBean).
// The app's alarm switch calls have no caller, so these carry nothing.
package make.r2d2.serialization;

public class IOAlarmSetBean {
	/** Request of type 1083. */
	public static class _SetAlarmSwitchStr {
		public int AlarmMask;
		public int reserve;

		public byte[] serialize() {
			return new byte[0];
		}
	}

	/** Reply of type 1086. */
	public static class _GetAlarmSwitchStrRst {
		public _GetAlarmSwitchStrRst(byte[] data) {
		}
	}

	/** Reply of type 1084. */
	public static class _SetAlarmSwitchStrRst {
		public int result;

		public _SetAlarmSwitchStrRst(byte[] data) {
		}
	}
}
