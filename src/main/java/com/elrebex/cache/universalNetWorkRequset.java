/*
 * Fetches drainage data with a GET that carries the game id and the channel as query parameters,
 * on a new thread for each call. The body goes to the callback's onHttpResponse, while a non-200
 * code or any exception goes to onHttpFailure. The callback is static: the constructor stores it
 * and getDrainageData uses the one stored by the latest construction, so an instance must exist
 * before the call.
 */
package com.elrebex.cache;

import android.app.Activity;

import com.elrebex.utils.H5GamesUtils;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

/**
 * 导流数据（页面盒子按钮）请求，结果交给构造时传入的回调
 */
public class universalNetWorkRequset {

    // 导流数据接口地址
    public static String drainageURl = "https://config.example/v2/Query/Drainage";

    /**
     * Shared by every instance; each construction replaces it.
     */
    private static HttpCallback httpCallback;

    public universalNetWorkRequset(HttpCallback callback) {
        httpCallback = callback;
    }

    // 在后台线程获取本游戏与渠道的盒子按钮数据
    public static void getDrainageData(Activity activity) {
        // Read once when the call is made, so constructing another instance later does not
        // redirect a request already running.
        final HttpCallback callback = httpCallback;
        new Thread(() -> {
            try {
                // Both values are URL-encoded, for example a space becomes "+".
                String apiUrl = String.format("%s?game_id=%s&channel=%s", drainageURl,
                        URLEncoder.encode(H5GamesUtils.Game_ID, "UTF-8"),
                        URLEncoder.encode(H5GamesUtils.Game_Channel_Type, "UTF-8"));
                HttpURLConnection connection = (HttpURLConnection) new URL(apiUrl).openConnection();
                connection.setConnectTimeout(10000);
                connection.setReadTimeout(10000);
                connection.setRequestMethod("GET");
                int responseCode = connection.getResponseCode();
                // A non-200 code ends the request here without reading a body.
                if (responseCode != HttpURLConnection.HTTP_OK) {
                    callback.onHttpFailure("导流数据请求失败 code:" + responseCode);
                    return;
                }
                StringBuilder response = new StringBuilder();
                try (BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), StandardCharsets.UTF_8))) {
                    String line;
                    while ((line = reader.readLine()) != null) {
                        response.append(line);
                    }
                }
                connection.disconnect();
                // Lines are joined without their line breaks. The callback runs on this worker
                // thread, not on the main thread.
                callback.onHttpResponse(response.toString());
            } catch (Exception e) {
                callback.onHttpFailure("导流数据请求失败 " + e);
            }
        }).start();
    }
}
