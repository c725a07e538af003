/*
 * Static helpers: whether the device reports multitouch, and how many bytes are free on external
 * storage.
 */
package com.tordaro.piano;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.os.StatFs;

public class Utils {

	public static boolean hasMultitouch(Context context) {
		return context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_TOUCHSCREEN_MULTITOUCH);
	}

	/**
	 * Bytes available on external storage.
	 */
	public static long getFreeSpace() {
		StatFs stat = new StatFs(Environment.getExternalStorageDirectory().getPath());
		// The cast comes before the multiply so large block counts cannot overflow int; 1000
		// blocks of 4096 bytes give 4096000.
		return (long) stat.getAvailableBlocks() * stat.getBlockSize();
	}
}
