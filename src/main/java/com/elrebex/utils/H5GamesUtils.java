/*
 * Builds the game's launch URL and resource locations once at startup and publishes them through
 * public static fields that other code reads later. initGameConfig first reads local key/value
 * pairs, then queries a remote config endpoint with the game id. It fills the fields from one of
 * three branches: remote type 0 (local values plus the remote engine version), any other remote
 * type (non-empty remote data overrides local values), or a failed request (local values only).
 * The work runs on a single-thread executor, but the caller blocks until it finishes, so the
 * fields are settled when the method returns. getResourcePrefix and getResourcePath combine
 * URL_SCHEME, URL_DOMAIN and RESOURCE_PATH as left by the last init.
 */
package com.elrebex.utils;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.json.JSONObject;

/**
 * 游戏初始化配置类
 */
public class H5GamesUtils {

	public static String LOGIN_TYPE = "";// 登陆模式
	public static String Game_ID = "";// 游戏id
	public static String Game_Channel_Type = "";// 渠道类型
	public static String GAME_URL = "";// 游戏地址

	/**
	 * Stays "https" until an init branch overwrites it with the protocol parsed from the built
	 * game URL.
	 */
	public static String URL_SCHEME = "https";// 域名前缀

	public static String URL_DOMAIN = ""; // 域名

	public static String RESOURCE_PATH = ""; // 资源路径

	public static String GAME_DICT = "";// 游戏目录

	public static final String CACHE_PATH = "cache/"; // 缓存目录

	/**
	 * Holds the game URL path without its leading slash and with slashes turned into dots.
	 */
	public static String STORAGE_PATH = ""; // 存储路径名
	public static String tempGameUrl = ""; // 临时游戏地址
	public static boolean isCan = false;

	// 预加载查询接口
	public static String catchURl = "https://config.example/v2/Query/ProjectCdnConf";

	/**
	 * 读取config文件数据
	 * 
	 * @param context
	 *            上下文
	 * @param filename
	 *            文件名称（当前固定读取 game_config.xml）
	 * @return 配置是否初始化成功
	 */
	public static boolean initGameConfig(final Context context, final String filename) {
		// Only the flag is reset. When a run fails, the other static fields keep what they held
		// before, including values from earlier calls or values partly written before the
		// exception.
		isCan = false;

		ExecutorService executorService = Executors.newSingleThreadExecutor();
		Future<?> future = executorService.submit(new Runnable() {
			public void run() {
				try {

					// 读取游戏配置信息
					HashMap<String, String> map = XmlTools.readXml(context, "game_config.xml"); // 哈希集合中读取数据

					// A missing or empty Game_ID throws here, before any network call, and the
					// outer catch makes init return false.
					String gameId = validateValue(map.get("Game_ID"));

					String apiUrl = String.format("%s?game_id=%s", H5GamesUtils.catchURl, gameId);
					URL url = new URL(apiUrl);
					HttpURLConnection connection = (HttpURLConnection) url.openConnection();
					connection.setRequestMethod("GET");

					connection.setRequestMethod("GET");
					int responseCode;
					try {
						// getResponseCode sends the request. An IOException becomes -1, so the
						// local-config branch runs instead of the outer catch.
						responseCode = connection.getResponseCode();
					} catch (IOException e) {
						responseCode = -1; // 连不上接口时同样使用本地配置
					}
					// Only a 200 response reads and parses the body. Any other code, including -1,
					// takes the local branch.
					if (responseCode == HttpURLConnection.HTTP_OK) {

						InputStream inputStream = connection.getInputStream();

						BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));
						StringBuilder stringBuilder = new StringBuilder();
						String line;

						// 将服务器返回的所有内容循环赋值给变量并转成json形式
						while ((line = reader.readLine()) != null) {
							stringBuilder.append(line);
						}
						reader.close();

						// 将stringBuilder中内容传给json的对象
						JSONObject responseObject = new JSONObject(stringBuilder.toString());

						// 赋值给变量
						int configType = responseObject.getInt("type");

						String engineVersion = responseObject.getString("engine_version");

						// With type 0, the response contributes only engine_version. Every other
						// value comes from the local map.
						if (configType == 0) {
							LogUtil.OPEN_LOG = "true".equals(map.get("Game_Show_Log"));

							Game_ID = validateValue(map.get("Game_ID"));
							LOGIN_TYPE = validateValue(map.get("Login_Type"));
							Game_Channel_Type = validateValue(map.get("Game_Channel_Type"));
							// For example, Game_URL X and Game_Dictory "g1" give tempGameUrl
							// "X/g1/". That always ends with "/", so GAME_URL becomes
							// "X/g1/index.html?channel=...&game_id=...&ver=...".
							tempGameUrl = String.format("%s/%s/", validateValue(map.get("Game_URL")),
									validateValue(map.get("Game_Dictory")));
							// 游戏地址+H5渠道ID+游戏ID拼接URL
							GAME_URL = String.format("%sindex.html?channel=%s&game_id=%s&ver=%s", tempGameUrl,
									Game_Channel_Type, Game_ID, engineVersion);

							// new URL throws MalformedURLException for an unparsable Game_URL,
							// which again ends in the outer catch.
							URL channelUrl = new URL(tempGameUrl);
							URL_SCHEME = channelUrl.getProtocol();
							URL_DOMAIN = channelUrl.getAuthority();
							// 拼接本地地址
							String path = channelUrl.getPath();
							// Because tempGameUrl ends with "/", the path normally does too. For
							// example, the path "/games/g1/" gives RESOURCE_PATH
							// "/games/g1/res/assets/".
							if (path.endsWith("/")) {
								RESOURCE_PATH = path + "res/assets/";
							} else {
								RESOURCE_PATH = path + "/res/assets/";
							}
							// For example, "/games/g1/" becomes "games.g1.", and the trailing dot
							// is kept.
							STORAGE_PATH = channelUrl.getPath().substring(1).replace("/", ".");

							isCan = true;

						} else {
							// The "data" object and all three keys must be present, or
							// JSONException aborts the run. Empty strings are allowed and fall
							// back to local values below.
							String gameUrl = responseObject.getJSONObject("data").getString("gamUrl");
							String directory = responseObject.getJSONObject("data").getString("directory");
							String gameIdRepsonse = responseObject.getJSONObject("data").getString("gameId");

							// In this branch, local Game_URL, Game_Dictory and Game_ID are
							// validated only when the remote value is empty. A local config
							// lacking them still succeeds if the response supplies them.
							LogUtil.OPEN_LOG = "true".equals(map.get("Game_Show_Log"));
							Game_Channel_Type = validateValue(map.get("Game_Channel_Type"));
							LOGIN_TYPE = validateValue(map.get("Login_Type"));
							// 接口返回为空时使用本地配置
							String gameUrlTemp;
							if (!TextUtils.isEmpty(gameUrl)) {
								gameUrlTemp = gameUrl;
							} else {
								gameUrlTemp = validateValue(map.get("Game_URL"));
							}
							if (!TextUtils.isEmpty(directory)) {
								// GAME_DICT is assigned only in this branch. The other two
								// branches leave it unchanged.
								GAME_DICT = directory;
							} else {
								GAME_DICT = validateValue(map.get("Game_Dictory"));
							}

							// 预加载接口赋值gameID
							if (!TextUtils.isEmpty(gameIdRepsonse)) {
								Game_ID = gameIdRepsonse;
							} else {
								Game_ID = validateValue(map.get("Game_ID"));
							}

							// The URL, scheme, domain and paths are derived exactly as in the
							// type-0 branch, but from the merged remote/local values.
							tempGameUrl = String.format("%s/%s/", gameUrlTemp, GAME_DICT);
							GAME_URL = String.format("%sindex.html?channel=%s&game_id=%s&ver=%s", tempGameUrl,
									Game_Channel_Type, Game_ID, engineVersion);

							URL cdnUrl = new URL(tempGameUrl);
							URL_SCHEME = cdnUrl.getProtocol();
							URL_DOMAIN = cdnUrl.getAuthority();

							// 拼接本地地址
							String cdnPath = cdnUrl.getPath();
							if (cdnPath.endsWith("/")) {
								RESOURCE_PATH = cdnPath + "res/assets/";
							} else {
								RESOURCE_PATH = cdnPath + "/res/assets/";
							}
							STORAGE_PATH = cdnUrl.getPath().substring(1).replace("/", ".");
							// 转化成功
							isCan = true;
						}

					} else {
						// 接口请求失败时使用本地配置数据赋值
						LogUtil.OPEN_LOG = "true".equals(map.get("Game_Show_Log"));
						// Each local key is required here. A missing one throws, so starting
						// without the endpoint needs a complete local config.
						Game_ID = validateValue(map.get("Game_ID"));
						LOGIN_TYPE = validateValue(map.get("Login_Type"));
						Game_Channel_Type = validateValue(map.get("Game_Channel_Type"));
						// On a non-200 response, or none, the version parameter is a fixed literal,
						// because no engine_version is available.
						tempGameUrl = String.format("%s/%s/", validateValue(map.get("Game_URL")),
								validateValue(map.get("Game_Dictory")));
						// 游戏地址+H5渠道ID+游戏ID拼接URL
						GAME_URL = String.format("%sindex.html?channel=%s&game_id=%s&ver=%s", tempGameUrl,
								Game_Channel_Type, Game_ID, "2.10.220.44");

						URL localUrl = new URL(tempGameUrl);
						URL_SCHEME = localUrl.getProtocol();
						URL_DOMAIN = localUrl.getAuthority();
						// 拼接本地地址
						String path = localUrl.getPath();
						if (path.endsWith("/")) {
							RESOURCE_PATH = path + "res/assets/";
						} else {
							RESOURCE_PATH = path + "/res/assets/";
						}
						STORAGE_PATH = localUrl.getPath().substring(1).replace("/", ".");
						// 转化成功
						isCan = true;
					}

				} catch (Exception e) {
					Log.e("H5Games", "游戏参数有配置为空项!");
				}
			}
		});
		future.isDone();
		try { // 这段代码保证线程完全结束之后再继续下一步
			// get blocks until run has finished. run catches its own exceptions, so get normally
			// returns without throwing and isCan is final when read below.
			future.get();
			executorService.shutdown();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			// Runs even when get throws, e.g. on interruption, so the worker thread is always
			// released. A repeated shutdown has no further effect.
			executorService.shutdown();
		}

		// isCan is reset at the start, so it tells whether this call succeeded.
		return isCan;

	}

	/**
	 * Rejects both null and "" via TextUtils.isEmpty. The RuntimeException propagates to the catch
	 * in run, which logs and leaves isCan false.
	 */
	private static String validateValue(String value) {
		if (TextUtils.isEmpty(value)) {
			throw new RuntimeException("参数为空!");
		}
		return value;
	}

	public static String getResourcePrefix() {
		return URL_SCHEME + "://" + URL_DOMAIN + RESOURCE_PATH;
	}

	// 获取全url路径
	public static String getResourcePath(String path) {
		return getResourcePrefix() + path;
	}

	/**
	 * 求字符串的MD5，失败时返回空字符串
	 */
	public static String md5(String info) {
		// Each digest byte is masked to 0..255 and written as two lowercase hex digits,
		// zero-padded below 0x10. For example, byte -1 gives "ff" and byte 10 gives "0a", so the
		// result has 32 characters. getBytes uses the platform default charset.
		String ret = "";
		try {
			MessageDigest md = MessageDigest.getInstance("MD5");
			md.update(info.getBytes());
			byte[] bytes = md.digest();
			int i;
			StringBuilder builder = new StringBuilder(bytes.length * 2);
			for (byte b : bytes) {
				i = b & 0xFF;
				if (i < 0x10)
					builder.append("0");
				builder.append(Integer.toHexString(i));
			}
			ret = builder.toString();

		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		}
		return ret;
	}
}
