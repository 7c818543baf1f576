/*
 * Reads details of the host app's own installed package through PackageManager: its version code,
 * and meta-data entries converted to strings. getInstance creates one shared instance on first
 * use. The methods keep no state, so each call queries the package manager again.
 */
package com.elrebex.utils;

import android.app.Activity;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

/**
 * 游戏提供的一些接口
 */
public class H5GameApi {

	private static H5GameApi h5GameApi;

	/**
	 * Creates the shared instance on the first call and returns that same object on every later
	 * call.
	 */
	public static H5GameApi getInstance() {
		if (h5GameApi == null)
			h5GameApi = new H5GameApi();

		return h5GameApi;
	}

	/**
	 * 获得游戏版本号（versionCode），获取失败时返回 1
	 */
	public int getAppVersionCode(Activity ctx) {
		// The default of 1 is what callers get when the package lookup throws
		// NameNotFoundException.
		int version_code_ret = 1;
		try {
			PackageInfo info = ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0);
			version_code_ret = info.versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		return version_code_ret;
	}

	/**
	 * 获得应用 meta-data 中的参数，找不到包时返回 null
	 */
	public String getMetadata(Activity ctx, String key) {
		String packageName = ctx.getPackageName();
		Object object = null;
		try {
			ApplicationInfo appInfo = ctx.getPackageManager()
					.getApplicationInfo(packageName, PackageManager.GET_META_DATA);
			// A key absent from meta-data, or no meta-data at all, yields null here, which falls
			// through every instanceof check and ends as an empty string.
			object = appInfo.metaData == null ? null : appInfo.metaData.get(key);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
			return null;
		}
		// Supported boxed types become their string form, e.g. Integer 5 gives "5" and Boolean
		// true gives "true". A value of any other type gives "", the same as a missing key.
		if (object instanceof Integer) {
			return object + "";
		} else if (object instanceof String) {
			return (String) object;
		} else if (object instanceof Double) {
			return object + "";
		} else if (object instanceof Float) {
			return object + "";
		} else if (object instanceof Long) {
			return object + "";
		} else if (object instanceof Boolean) {
			return object + "";
		}
		return "";
	}
}
