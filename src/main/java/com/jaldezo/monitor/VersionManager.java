/*
 * Lazily created singleton that holds a version type, which starts as VERSION_TYPE_OLD.
 */
package com.jaldezo.monitor;

public class VersionManager {
	private static VersionManager mInstance = null;

	private int nVersionType = 0; // 版本类型

	public static final int VERSION_TYPE_OLD = 0;
	public static final int VERSION_TYPE_NEW = 1;

	private VersionManager() {

	}

	public static VersionManager getInstance() {
		if (mInstance == null) {
			mInstance = new VersionManager();
		}
		return mInstance;
	}

	public int getVersionType() {
		return nVersionType;
	}

	/**
	 * Any value other than the two constants is ignored, so the last valid type stays.
	 */
	public void setVersionType(int nVersionType) {
		if (nVersionType == VERSION_TYPE_OLD ||
				nVersionType == VERSION_TYPE_NEW) {
			this.nVersionType = nVersionType;
		}
	}

}
