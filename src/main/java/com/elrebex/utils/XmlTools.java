/*
 * Flattens an XML file from the assets into a map from element name to its trimmed text; nesting
 * is lost and a repeated name keeps its last text.
 */
package com.elrebex.utils;

import android.content.Context;
import android.util.Xml;

import org.xmlpull.v1.XmlPullParser;

import java.io.InputStream;
import java.util.HashMap;

/**
 * 读取 assets 中的配置文件
 */
public class XmlTools {

	/**
	 * 读取 assets 中名为 filename 的 xml，每个元素的名称与文本作为一条配置返回
	 */
	public static HashMap<String, String> readXml(Context context, String filename) throws Exception {
		HashMap<String, String> map = new HashMap<>();
		// The stream is closed on every path; a missing file or a parse error is thrown to the
		// caller.
		try (InputStream in = context.getAssets().open(filename)) {
			XmlPullParser parser = Xml.newPullParser();
			parser.setInput(in, "UTF-8");
			// Name of the element just opened; it is cleared at each end tag, so text after a
			// closing tag is not stored.
			String name = null;
			for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
				if (event == XmlPullParser.START_TAG) {
					name = parser.getName();
				} else if (event == XmlPullParser.TEXT && name != null) {
					// For <a> <b>x</b></a> this gives {"a":"", "b":"x"}: the whitespace after <a>
					// is stored trimmed.
					map.put(name, parser.getText().trim());
				} else if (event == XmlPullParser.END_TAG) {
					name = null;
				}
			}
		}
		return map;
	}
}
