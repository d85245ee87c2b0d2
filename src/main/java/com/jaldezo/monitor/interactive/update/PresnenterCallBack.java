/*
 * Callback through which a presenter hands its outcome back to the caller.
 */
package com.jaldezo.monitor.interactive.update;

public interface PresnenterCallBack {

	/** result[0] is an Integer result code. */
	void onAcivityResult(Object... result);
}
