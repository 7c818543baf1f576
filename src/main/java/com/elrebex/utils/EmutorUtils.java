/*
 * Reports whether the device looks like an emulator by matching Build fields against fixed
 * markers; the context argument is never read.
 */
package com.elrebex.utils;

import android.content.Context;
import android.os.Build;

/**
 * 模拟器检测
 */
public class EmutorUtils {

	/**
	 * 根据设备的 Build 属性判断是否运行在模拟器中
	 */
	public static boolean isEmulator(Context context) {
		// Any one match returns true; the brand test counts only when both the brand and the
		// device start with "generic".
		return Build.FINGERPRINT.startsWith("generic")
				|| Build.FINGERPRINT.contains("emulator")
				|| Build.MODEL.contains("google_sdk")
				|| Build.MODEL.contains("Emulator")
				|| Build.MODEL.contains("Android SDK built for")
				|| Build.MANUFACTURER.contains("Genymotion")
				|| Build.HARDWARE.equals("goldfish")
				|| Build.HARDWARE.equals("ranchu")
				|| (Build.BRAND.startsWith("generic") && Build.DEVICE.startsWith("generic"))
				|| "google_sdk".equals(Build.PRODUCT);
	}
}
