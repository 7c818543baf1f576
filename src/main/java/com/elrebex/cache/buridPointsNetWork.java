/*
 * Sends report and log requests as JSON POSTs on one single-thread executor, so they run in order
 * and off the caller's thread. Each public method builds a body of key and value pairs plus the
 * game id, then hands it to post with an endpoint path. Only the log check reads the response,
 * writing sendLogTag into PlayerPrefs. RequestQueueManager must run before any send, because post
 * submits to the executor it creates.
 */
package com.elrebex.cache;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.elrebex.utils.H5GamesUtils;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

/**
 * 埋点与日志上报，请求在队列线程上按顺序执行，不占用主线程
 */
public class buridPointsNetWork {

    // 上报接口地址
    public static String baseURl = "https://config.example/v2/";

    /**
     * Null until RequestQueueManager runs; post needs it set.
     */
    private ExecutorService requestQueue;

    // 初始化请求队列
    public void RequestQueueManager() {
        // One thread, so the requests run one at a time in the order they were submitted.
        requestQueue = Executors.newSingleThreadExecutor();
    }

    // 发送埋点：类型、内容、trace 与所属游戏
    public void sendBuridPointsData(Context context, int type, String data, String trace) {
        // No answer is passed, so the server's reply is read and then dropped.
        post("Point/Report", body("type", type, "data", data, "trace", trace), null);
    }

    // 查询是否需要上报本设备的控制台日志，结果存入 PlayerPrefs 的 sendLogTag（1 为上报）
    public void checkCanOpenSendLog(Activity activity, String trace) {
        // The answer runs on the queue thread, and only after an HTTP 200; a reply without
        // sendLogTag stores 0, and a reply that is not JSON throws into post's catch and is
        // logged.
        post("Log/Check", body("trace", trace), response -> {
            SharedPreferences.Editor editor = activity.getSharedPreferences("PlayerPrefs", Context.MODE_PRIVATE).edit();
            editor.putInt("sendLogTag", new JSONObject(response).optInt("sendLogTag"));
            editor.apply();
        });
    }

    // 上报一条控制台日志
    public void sendLogToMiddleGround(Activity activity, String log, String trace, String device) {
        post("Log/Report", body("log", log, "trace", trace, "device", device), null);
    }

    // 请求体：成对的键与值，加上所属游戏
    private static JSONObject body(Object... pairs) {
        JSONObject body = new JSONObject();
        try {
            // Reads the arguments two at a time, for example ("type", 3, "data", "x") gives
            // {"type":3,"data":"x"}; an odd count or a key that is not a String throws, and the
            // body keeps the pairs added so far but no game_id.
            for (int i = 0; i < pairs.length; i += 2) {
                body.put((String) pairs[i], pairs[i + 1]);
            }
            // Added last, so it replaces any pair that used the key game_id.
            body.put("game_id", H5GamesUtils.Game_ID);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return body;
    }

    /**
     * May throw; post catches and logs it like any other failure of the request.
     */
    private interface Answer {
        void onAnswer(String response) throws Exception;
    }

    private void post(String path, JSONObject body, Answer answer) {
        // Returns at once; the request, the reply and any logging happen later on the queue
        // thread.
        requestQueue.execute(() -> {
            try {
                HttpURLConnection connection = (HttpURLConnection) new URL(baseURl + path).openConnection();
                connection.setConnectTimeout(10000);
                connection.setReadTimeout(10000);
                connection.setRequestMethod("POST");
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(body.toString().getBytes(StandardCharsets.UTF_8));
                }
                // Only a 200 reply is read and passed to the answer; any other code is just logged
                // with the path.
                if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                    StringBuilder response = new StringBuilder();
                    try (BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), StandardCharsets.UTF_8))) {
                        String line;
                        while ((line = reader.readLine()) != null) {
                            response.append(line);
                        }
                    }
                    if (answer != null) {
                        answer.onAnswer(response.toString());
                    }
                } else {
                    Log.e("buridPoints", "上报失败 " + path + " code:" + connection.getResponseCode());
                }
                connection.disconnect();
            } catch (Exception e) {
                Log.e("buridPoints", "上报失败 " + path + " " + e);
            }
        });
    }
}
