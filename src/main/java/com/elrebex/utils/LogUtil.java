/*
 * Writes Android log lines under one fixed tag, gated by the public OPEN_LOG switch that the
 * config init sets. Each static level method goes through print. print creates the single instance
 * on first use and prefixes the message with the caller's thread, file, line and method, found by
 * walking the current stack trace.
 */
package com.elrebex.utils;

import android.util.Log;

/**
 * Log 日志工具类
 */
public class LogUtil {

	private static LogUtil log;

	private String mClassName;

	private static String tag = "***h5engine***";
	private static final String USER_NAME = "@elrebex@";

	private LogUtil(String name) {
		mClassName = name;
	}

	public static boolean OPEN_LOG = false;

	/**
	 * 获取调用处的线程、文件、行号和方法名
	 */
	private String getFunctionName() {
		StackTraceElement[] sts = Thread.currentThread().getStackTrace();

		if (sts == null) {
			return null;
		}

		// Skips native frames, Thread frames (getStackTrace itself) and LogUtil's own frames. The
		// first remaining frame is the code that called i, d, v, w, e or printLog.
		for (StackTraceElement st : sts) {
			if (st.isNativeMethod()) {
				continue;
			}

			if (st.getClassName().equals(Thread.class.getName())) {
				continue;
			}

			if (st.getClassName().equals(this.getClass().getName())) {
				continue;
			}

			// The result looks like "@elrebex@[ main: Foo.java:42 run ]", since mClassName is
			// USER_NAME here.
			return mClassName + "[ " + Thread.currentThread().getName() + ": " + st.getFileName() + ":"
					+ st.getLineNumber() + " " + st.getMethodName() + " ]";
		}

		return null;
	}

	/**
	 * 以级别为 i 的形式输出LOG
	 * 
	 * @param msg
	 *            内容
	 */
	public static void i(Object msg) {
		print(Log.INFO, msg);
	}

	public static void d(Object msg) {
		print(Log.DEBUG, msg);
	}

	public static void v(Object msg) {
		print(Log.VERBOSE, msg);
	}

	public static void w(Object msg) {
		print(Log.WARN, msg);
	}

	public static void e(Object msg) {
		print(Log.ERROR, msg);
	}

	/**
	 * All three lines go out at ERROR level, so the separators and message appear together under
	 * the same filter.
	 */
	public static void printLog(Object msg) {
		e("=====================================");
		e(msg);
		e("=====================================");
	}

	private static void print(int level, Object msg) {
		// When OPEN_LOG is false, print returns without building the caller prefix or calling
		// msg.toString.
		if (OPEN_LOG) {
			if (log == null) {
				log = new LogUtil(USER_NAME);
			}

			String fname = log.getFunctionName();
			if (fname != null) {
				msg = fname + " - " + msg;
			}
			// Only the five Log level constants used by the public methods produce output. Any
			// other level prints nothing.
			if (level == Log.VERBOSE) {
				Log.v(tag, msg.toString());
				return;
			}
			if (level == Log.DEBUG) {
				Log.d(tag, msg.toString());
				return;
			}
			if (level == Log.INFO) {
				Log.i(tag, msg.toString());
				return;
			}
			if (level == Log.WARN) {
				Log.w(tag, msg.toString());
				return;
			}
			if (level == Log.ERROR) {
				Log.e(tag, msg.toString());
				return;
			}
		}

	}
}
