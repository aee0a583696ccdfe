package com.landaren.collage_base_lib;

import android.app.ActivityManager;
import android.content.Context;

/**
 * Reads, at start, how much memory the device gives the app and writes it to the debug log.
 */
public class MemoryInfo {

	public static void init(Context context) {
		ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		PhotoMix.Log("Memory class: " + am.getMemoryClass() + " MB, max heap: "
				+ Runtime.getRuntime().maxMemory() / (1024 * 1024) + " MB");
	}
}
