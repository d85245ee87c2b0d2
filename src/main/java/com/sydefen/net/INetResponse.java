/*
 * A callback that receives one integer result when an operation ends.
 */
package com.sydefen.net;

public interface INetResponse {

	/** 1 when done, -1 when not. */
	void onResult(int result);
}
