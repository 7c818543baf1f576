/*
 * Provides a lazily created shared object that turns on JavaScript and DOM storage in a WebView's
 * settings before the game page loads.
 */
package com.elrebex.web;

import android.webkit.WebSettings;
import android.webkit.WebView;

/**
 * H5 游戏页面所需的 WebView 设置
 */
public class EngineWebSetting {

	private static EngineWebSetting engineWebSetting;

	public static EngineWebSetting instance() {
		// Created on the first call and reused after that.
		if (engineWebSetting == null)
			engineWebSetting = new EngineWebSetting();

		return engineWebSetting;
	}

	/**
	 * 打开游戏运行需要的 JavaScript 与 DOM Storage
	 */
	public void doWebSettings(WebView webView) {
		WebSettings settings = webView.getSettings();
		settings.setJavaScriptEnabled(true);
		settings.setDomStorageEnabled(true);
	}
}
