/*
 * Hosts an H5 game in a full-screen WebView and connects it to the JuHeSdk channel SDK, an
 * analytics client and a local resource cache. onCreate reads game_config.xml and starts SDK init.
 * The WebView is built only after init succeeds, and at that point a persistent device trace is
 * computed and environment info is pushed to the page. Page script calls the @JavascriptInterface
 * methods through the "android" object, and native code answers by loading "javascript:fn(json)"
 * URLs on the UI thread. Role fields cached by sendRoleInfo serve as fallbacks for recharge, and
 * each sendBuridPointsData call is tagged with the timer-refreshed md5Trace.
 */
package com.elrebex.h5main;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.NetworkRequest;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.ConsoleMessage;
import android.webkit.JavascriptInterface;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.RequiresApi;
import androidx.webkit.WebViewAssetLoader;

import com.bumptech.glide.Glide;
import com.elrebex.cache.CacheManager;
import com.elrebex.cache.CatchManifestDetail;
import com.elrebex.cache.CustomPathHandler;
import com.elrebex.cache.HttpCallback;
import com.elrebex.cache.buridPointsNetWork;
import com.elrebex.cache.universalNetWorkRequset;
import com.elrebex.utils.EmutorUtils;
import com.elrebex.utils.H5GamesUtils;
import com.elrebex.utils.LogUtil;
import com.elrebex.utils.XmlTools;
import com.elrebex.web.EngineWebSetting;
import com.jaredrummler.android.device.DeviceName;
import com.mlbbjxaz.hy.R;
import com.sjjh.callback.OnAppExitCallBack;
import com.sjjh.callback.OnInitCallBack;
import com.sjjh.callback.OnLoginCallBack;
import com.sjjh.callback.OnLogoutCallBack;
import com.sjjh.callback.OnPayCallBack;
import com.sjjh.juhesdk.JuHeSdk;
import com.sjjh.utils.JuHeConstants;
import com.sjjh.utils.JuHeGameData;
import com.sjjh.utils.JuHePayInfo;
import com.sjjh.utils.JuHeUserInfo;

import java.io.File;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 游戏主页面
 */
public class H5GameActivity extends Activity implements HttpCallback {
    /**
     * Prepended by withLogPrefix to the log messages that pass through it, so this activity's
     * lines can be filtered together.
     */
    private static final String LOG_PREFIX = "[NA-H5] ";
    private ProgressBar myProgressBar;
    private TextView game_tv_loading1;
    private TextView game_tv_loading2;
    private ImageView game_iv_logo;
    private int initProcess;
    /**
     * Stays empty until SDK init succeeds, then becomes "1". It is sent as "type" in both the
     * setInitInfo and setLoginInfo payloads.
     */
    private String juhe_type = "";
    private WebView mWebView;
    /**
     * Alias of this, assigned first in onCreate. Inner classes and SDK callbacks use it for
     * context and for posting work to the UI thread.
     */
    private Activity activity;
    /**
     * Analytics client. Every sendBuridPointsData call in this class passes getMd5Trace() so
     * events can be grouped by session.
     */
    private buridPointsNetWork buridPointsNetWork;
    /**
     * Last role and server values parsed by sendRoleInfo. They start empty, and recharge falls
     * back to them when its own payload lacks a field.
     */
    private String roleid = "";
    private String rolename = "";
    private String serverid = "";
    private String servername = "";
    private String rolelevel = "";
    /**
     * Set from the SDK user id on login success and echoed in the role and pay trace logs.
     */
    public String QsUserId = "";
    /**
     * Filled from JuHe_Package_Id in juhe_config.xml, either by ensurePackageIdLoaded or on login
     * success. It is sent to the page as package_id.
     */
    public String packageId = "";
    /**
     * Device market name, written asynchronously by the DeviceName callback and empty until then.
     * It feeds the device trace, console-log uploads and the login device info.
     */
    public String markName = "";
    private View viewAge;
    AudioManager audioManager;
    AudioManager.OnAudioFocusChangeListener listener;
    /**
     * Overlay views inflated from my_imgaeview in onCreate. The splash and loading gif stay
     * visible until page script calls login, and reloadTag shows the splash and label again.
     */
    public ImageView splashImg;
    public ImageView gifImg;
    /**
     * Its text colour is transparent but the text is selectable. It holds hexTracStr once
     * initWebView runs, and sendRoleInfo hides it.
     */
    public TextView textView;
    /**
     * Reruns gameStart with a 300,000 ms (5-minute) delay between runs; cancelled in onDestroy.
     */
    private Timer initTimer;
    /**
     * Set true in onInitSuccess. The init bridge method polls it before it answers the page.
     */
    private boolean isInitSuccess;
    /**
     * Scratch flag shared by versionManifestUrl and case 3 of downResource. It records whether the
     * current manifest URL was found in the stored version list.
     */
    private boolean isFound = false;
    /**
     * Session trace id, replaced on every gameStart tick. It is null until the first tick has run
     * on the timer thread.
     */
    private String md5Trace;
    /**
     * Device-bound trace id from creatTrac, persisted under hexTrac in PlayerPrefs so later
     * launches reuse the same value. It is used for console-log uploads and shown in textView.
     */
    public String hexTracStr = "";
    /**
     * Base URL from the last versionManifestUrl or downResource call. Together with localVersion
     * it is read back when the manifest request is built.
     */
    private String manifestURL;
    /**
     * Version name matched in the stored list. A lookup that finds no match leaves the previous
     * value in place.
     */
    private String localVersion;

    private static String withLogPrefix(String message) {
        return LOG_PREFIX + message;
    }

    /**
     * Returns the first argument that is non-null and not blank, unchanged with its spaces kept.
     * For example ("  ", "7") gives "7", and all-blank or null input gives "".
     */
    private static String firstNonEmpty(String... values) {
        if (values == null) {
            return "";
        }
        for (String value : values) {
            if (value != null && !value.trim().isEmpty()) {
                return value;
            }
        }
        return "";
    }

    /**
     * Looks up each key in order with optString, which yields "" for a missing key, and returns
     * the first non-blank value, so an earlier key wins. Example: {"roleId":"9","role_id":"3"}
     * with keys role_id, roleId gives "3". Null or blank keys are skipped.
     */
    private static String optFirstNonEmpty(JSONObject params, String... keys) {
        if (params == null || keys == null) {
            return "";
        }
        for (String key : keys) {
            if (key == null || key.trim().isEmpty()) {
                continue;
            }
            String value = params.optString(key);
            if (value != null && !value.trim().isEmpty()) {
                return value;
            }
        }
        return "";
    }

    /**
     * Same scan as optFirstNonEmpty but returns the key that matched instead of its value, so
     * callers can log where a field came from. Returns "" when no key holds a non-blank value.
     */
    private static String findMatchedKey(JSONObject params, String... keys) {
        if (params == null || keys == null) {
            return "";
        }
        for (String key : keys) {
            if (key == null || key.trim().isEmpty()) {
                continue;
            }
            String value = params.optString(key);
            if (value != null && !value.trim().isEmpty()) {
                return key;
            }
        }
        return "";
    }

    /**
     * Builds a source label for trace logs. A matched payload key wins ("payload:roleId"), else
     * cacheLabel when fallbackValue is non-blank, else "empty". Example: key "", label
     * "cache:roleid", fallback "88" gives "cache:roleid".
     */
    private static String sourceOrFallback(String jsKey, String cacheLabel, String fallbackValue) {
        if (jsKey != null && !jsKey.trim().isEmpty()) {
            return "payload:" + jsKey;
        }
        if (fallbackValue != null && !fallbackValue.trim().isEmpty()) {
            return cacheLabel;
        }
        return "empty";
    }

    /**
     * Reads juhe_config.xml only while packageId is empty, so repeated calls cost nothing; stage
     * only tags the log. A missing JuHe_Package_Id makes validateValue throw, which is caught and
     * logged, and packageId stays empty for the next attempt.
     */
    private void ensurePackageIdLoaded(String stage) {
        if (!TextUtils.isEmpty(packageId)) {
            Log.d("h5game", withLogPrefix("package_trace " + stage + " packageId(already)=" + packageId));
            return;
        }
        try {
            HashMap<String, String> juhe_config = XmlTools.readXml(activity, "juhe_config.xml");
            packageId = validateValue(juhe_config.get("JuHe_Package_Id"));
            Log.d("h5game", withLogPrefix("package_trace " + stage + " packageId(load_xml)=" + packageId));
        } catch (Exception e) {
            Log.e("h5game", withLogPrefix("package_trace " + stage + " load failed"), e);
        }
    }



    /**
     * Sets up analytics, the device-name lookup, the trace timer, the full-screen window and the
     * overlay views, then starts SDK init. The WebView itself is built later by initWebView, and
     * only once SDK init succeeds.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must come before ensurePackageIdLoaded and the SDK calls, which read activity.
        activity = this;
        ensurePackageIdLoaded("onCreate");

        buridPointsNetWork = new buridPointsNetWork();
        buridPointsNetWork.RequestQueueManager();
        DeviceName.init(this);

        // The callback fills markName later. Code that reads markName before it fires sees the
        // empty initial value.
        DeviceName.with(activity).request(new DeviceName.Callback() {
            @Override
            public void onFinished(DeviceName.DeviceInfo info, Exception error) {
                // 市场名称
                markName = info.marketName;
                Log.d("h5game", withLogPrefix("loginStr = " + info));
            }
        });
        // 定时器 每300秒执行一次
        initTimer = new Timer();
        // First run is immediate on the timer thread, then every 1000 * 300 = 300,000 ms after the
        // previous run. Each run replaces md5Trace, so events logged after a tick carry a new
        // trace.
        initTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                gameStart();
            }
        }, 0, 1000 * 300);

        // requestFeature has to run before setContentView below, because Android throws if a
        // window feature is requested after content has been added.
        this.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        this.getWindow().setFlags(
                WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN
        );
        //保持屏幕长亮
        this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        this.getWindow().setFormat(PixelFormat.TRANSLUCENT); //透明
        this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE
                | WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);

        // Layout and view ids are resolved by name through getIdentifier. A name that does not
        // exist in this package yields 0, and findViewById then returns null.
        setContentView(this.getResources().getIdentifier("game_main", "layout", this.getPackageName()));
        myProgressBar = findViewById(this.getResources().getIdentifier("game_pb_loading", "id", this.getPackageName()));
        myProgressBar.setVisibility(View.GONE);
        game_iv_logo = findViewById(this.getResources().getIdentifier("game_iv_logo", "id", this.getPackageName()));
        game_tv_loading1 = findViewById(this.getResources().getIdentifier("game_tv_loading1", "id", this.getPackageName()));
        game_tv_loading2 = findViewById(this.getResources().getIdentifier("game_tv_loading2", "id", this.getPackageName()));
        this.showInitProcessBar();
        // Lifecycle forwarding to the SDK starts here; the override methods near the end of the
        // class forward the remaining callbacks.
        JuHeSdk.getInstance().onCreate(activity);

        hideBottomUIMenu();

        //初始化bp服务
        buridPointsNetWork = new buridPointsNetWork();
        //请求队列
        buridPointsNetWork.RequestQueueManager();

        // The overlay is added with addContentView, so it draws above the main layout and the
        // WebView until its views are hidden.
        LayoutInflater inflacer = LayoutInflater.from(this);
        View view = inflacer.inflate(R.layout.my_imgaeview, null);
        splashImg = view.findViewById(R.id.imageView);
        splashImg.setScaleType(ImageView.ScaleType.CENTER_CROP);
        gifImg = view.findViewById(R.id.dynamicImageView);
        textView = view.findViewById(R.id.labels);
        textView.setTextColor(Color.TRANSPARENT);
        textView.setTextIsSelectable(true);
        // Glide decodes the loading drawable as an animated GIF into gifImg.
        Glide.with(activity).asGif().load(R.drawable.loading).into(gifImg);
        addContentView(view, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
        splashImg.setVisibility(View.VISIBLE);
        gifImg.setVisibility(View.VISIBLE);
        // Game_Channel_Type is required: validateValue throws on empty, and the catch turns any
        // failure here into a RuntimeException that aborts onCreate. SDK init starts only when
        // initGameConfig reports success; otherwise a toast is shown and the WebView is never
        // built.
        try {
            HashMap<String, String> game_config = XmlTools.readXml(activity, "game_config.xml");
            boolean gameInitSuccess = H5GamesUtils.initGameConfig(activity.getApplicationContext(), validateValue(game_config.get("Game_Channel_Type")));
            if (gameInitSuccess) {
                initSDK();
            } else {
                Toast.makeText(activity, "读取游戏配置错误", Toast.LENGTH_LONG).show();
            }
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Produces the device trace id. It reuses hexTrac from PlayerPrefs when present, or else
     * derives it from Project_ID, Game_ID, ANDROID_ID and brand plus market name. Either way the
     * id goes into hexTracStr and checkCanOpenSendLog. Any exception, including missing config
     * values, is printed and leaves hexTracStr unchanged.
     */
    public void creatTrac() {
        try {
            SharedPreferences prefs = activity.getSharedPreferences("PlayerPrefs", Context.MODE_PRIVATE);
            String hexTrac = prefs.getString("hexTrac", "");
            if (TextUtils.isEmpty(hexTrac)) {
                HashMap<String, String> game_config = XmlTools.readXml(activity, "game_config.xml");
                String appid = validateValue(game_config.get("Project_ID"));
                String gameId = validateValue(game_config.get("Game_ID"));
                String androidID = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
                String dev = String.format("%s-%s", Build.BRAND, markName);
                // Fields are joined with dashes: appid P, gameId G, androidID A, brand B and
                // market M give "P-G-A-B-M". markName can still be empty here if the DeviceName
                // callback has not fired yet.
                String baseString = String.format("%s-%s-%s-%s", appid, gameId, androidID, dev);

                MessageDigest digest = MessageDigest.getInstance("SHA-256");
                byte[] hash = digest.digest(baseString.getBytes());
                StringBuilder hexString = new StringBuilder();
                // Hex-encodes the 32-byte SHA-256 digest into 64 characters. Masking with 0xff
                // reads each byte as unsigned, so -1 becomes "ff", and single digits get a leading
                // zero, so 10 becomes "0a".
                for (int i = 0; i < hash.length; i++) {
                    String hex = Integer.toHexString(0xff & hash[i]);
                    if (hex.length() == 1) hexString.append('0');
                    hexString.append(hex);
                }
                // The hex digest is hashed again through H5GamesUtils.md5. This local shadows the
                // field, which is assigned a few lines below.
                String hexTracStr = H5GamesUtils.md5(hexString.toString());
                // Persisting the id sends later launches into the else branch, so they keep the
                // same id.
                SharedPreferences.Editor editor = activity.getSharedPreferences("PlayerPrefs", Context.MODE_PRIVATE).edit();
                editor.putString("hexTrac", hexTracStr);
                editor.apply();
                this.hexTracStr = hexTracStr;
                buridPointsNetWork.checkCanOpenSendLog(activity, hexTracStr);
            } else {
                this.hexTracStr = hexTrac;
                buridPointsNetWork.checkCanOpenSendLog(activity, hexTrac);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Hashes the package name, a SecureRandom double and the current millis, concatenated without
     * separators, so each tick yields a new trace. Runs on the Timer thread, not the UI thread.
     */
    public void gameStart() {
        String packageName = activity.getPackageName();
        SecureRandom secureRandom = new SecureRandom();
        double randomDouble = secureRandom.nextDouble();
        // 获得时间戳
        long timestamp = System.currentTimeMillis();
        String result = String.format("%s%s%s", packageName, randomDouble, timestamp);
        this.md5Trace = H5GamesUtils.md5(result);
    }

    public void setMd5Trace(String md5Trace) {
        this.md5Trace = md5Trace;

    }

    public String getMd5Trace() {
        return this.md5Trace;
    }

    /**
     * Creates the request helper with this activity, which implements HttpCallback, then calls
     * getDrainageData. The init bridge calls this right after setInitInfo is sent.
     */
    public void dynamics() {
        universalNetWorkRequset universal = new universalNetWorkRequset(this);
        universalNetWorkRequset.getDrainageData(activity);

    }

    /**
     * Inserts the response text unquoted into a setBoxTopBtnData call, so it must be a valid JS
     * expression such as a JSON object. loadUrl is posted because WebView methods must run on the
     * UI thread.
     */
    @Override
    public void onHttpResponse(String jsonResponse) {
        final String jsRequest = "javascript:setBoxTopBtnData(" + jsonResponse + ")";
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mWebView.loadUrl(jsRequest);
            }
        });
    }

    @Override
    public void onHttpFailure(String errorResponse) {

    }

    /**
     * Returns value unchanged and throws RuntimeException for null or "" (TextUtils.isEmpty).
     * Whitespace-only text passes.
     */
    private static String validateValue(String value) {
        if (TextUtils.isEmpty(value)) {
            throw new RuntimeException("参数为空!");
        } else {
            return value;
        }
    }

    /**
     * Builds the WebView: an asset loader for cached resources, a client that rewrites resource
     * requests into cache keys and recreates the activity if the renderer dies, a chrome client
     * that routes console output, and the "android" bridge. It then loads GAME_URL. Must run on
     * the UI thread after creatTrac.
     */
    private void initWebView() {

        // hexTracStr is already set here, because onInitSuccess calls creatTrac before it posts
        // this method.
        textView.setText(hexTracStr);
        buridPointsNetWork.sendBuridPointsData(activity.getApplicationContext(), 301, "闪屏展示", getMd5Trace());
        // Requests under RESOURCE_PATH on URL_DOMAIN go to CustomPathHandler. setHttpAllowed also
        // lets http URLs on that domain match.
        WebViewAssetLoader assetLoader = new WebViewAssetLoader.Builder()
                .setHttpAllowed(true)
                .setDomain(H5GamesUtils.URL_DOMAIN)
                .addPathHandler(H5GamesUtils.RESOURCE_PATH, new CustomPathHandler(activity))
                .build();

        mWebView = findViewById(this.getResources().getIdentifier("forum_context", "id", this.getPackageName()));

        mWebView.setWebViewClient(new WebViewClient() {
            // Returning true tells WebView the loss is handled, which keeps the app process alive.
            // The dead WebView is detached, destroyed and nulled first, then recreate() rebuilds
            // the activity and reruns onCreate.
            @TargetApi(Build.VERSION_CODES.O)
            @Override
            public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
                // RenderProcessGoneDetail accessors need API 26, hence the guard.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    Log.e("h5game", withLogPrefix("onRenderProcessGone didCrash=" + detail.didCrash()
                            + " rendererPriorityAtExit=" + detail.rendererPriorityAtExit()));
                }
                if (mWebView != null) {
                    ViewGroup parent = (ViewGroup) mWebView.getParent();
                    if (parent != null) {
                        parent.removeView(mWebView);
                    }
                    mWebView.destroy();
                    mWebView = null;
                }
                recreate();
                return true;
            }

            // Only logs. The default result lets the WebView load the URL itself.
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                Log.i("h5game", withLogPrefix("setWebViewClient shouldOverrideUrlLoading url = " + url));
                return super.shouldOverrideUrlLoading(view, url);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                Log.i("h5game", withLogPrefix("setWebViewClient onPageFinished url = " + url));
            }

            // Runs on a WebView background thread for every request. It stores the X-Version
            // header in the static ver, which is null when the header is absent. URLs containing
            // RESOURCE_PATH are mapped to a hashed cache key, registered in CacheManager and
            // offered to the asset loader. A null answer falls through to the network.
            @RequiresApi(Build.VERSION_CODES.LOLLIPOP)
            @Override
            public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
                Log.d("h5gameCache", withLogPrefix("RequestURL" + request.getUrl()));
                String url = request.getUrl().toString();
                Map<String, String> mapLink = request.getRequestHeaders();
                String ver = mapLink.get("X-Version");
                setVer(ver);
                if (url.contains(H5GamesUtils.RESOURCE_PATH)) {
                    // Stripping the prefix makes the key depend only on the relative path; for
                    // example prefix + "img/a.png" becomes "img/a.png".
                    String newUrl = url.replaceFirst(H5GamesUtils.getResourcePrefix(), "");
                    String md5 = H5GamesUtils.md5(newUrl);
                    if (md5.length() > 2) {
                        // 取前两位和完整 MD5 作为路径
                        String key = md5.substring(0, 2) + File.separator + md5;
                        CacheManager.getInstance().put(key, newUrl);

                        // 用虚拟路径触发 CustomPathHandler 处理
                        Uri newUri = Uri.parse(H5GamesUtils.getResourcePrefix() + "cache/" + key);
                        WebResourceResponse cachedResponse = assetLoader.shouldInterceptRequest(newUri);
                        if (cachedResponse != null) {
                            LogUtil.i("\n 拦截资源:" + request.getUrl() + "\n 编码后地址:" + newUri.toString());
                            return cachedResponse;
                        }
                    }
                }
                Log.d("h5gameCache", withLogPrefix("RequestURLEnd" + request.getUrl()));
                return super.shouldInterceptRequest(view, request);
            }
        });

        mWebView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                super.onProgressChanged(view, newProgress);
                if (newProgress == 100) {
                    Log.d("h5game", withLogPrefix("网页加载完成" + newProgress));
                } else if (newProgress == 0) {
                    Log.d("h5game", withLogPrefix("开始加载" + newProgress));
                } else {
                    Log.d("h5game", withLogPrefix("加载中" + newProgress));
                }

            }

            // Reads sendLogTag from PlayerPrefs on every message. A value of 1 uploads the message
            // with its source line, hexTracStr and brand plus market name; any other value only
            // logs locally. The default return value is kept.
            @Override
            public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
                SharedPreferences prefs = activity.getSharedPreferences("PlayerPrefs", Context.MODE_PRIVATE);
                int sendLogTag = prefs.getInt("sendLogTag", 0);
                if (sendLogTag == 1) {
                    buridPointsNetWork.sendLogToMiddleGround(activity,
                            consoleMessage.message() + "---from line  " + consoleMessage.lineNumber() + " of " + consoleMessage.sourceId(),
                            hexTracStr,
                            Build.BRAND + "-" + markName
                    );
                } else {
                    Log.d("H5Game ConsoleMessage", withLogPrefix(consoleMessage.message() + "---from line  " + consoleMessage.lineNumber() + " of " + consoleMessage.sourceId()));
                }

                return super.onConsoleMessage(consoleMessage);
            }

            @Override
            public void onReceivedTitle(WebView view, String title) {
                Log.d("WebView Title:", withLogPrefix("Title:" + title));
            }

        });


        // setWebContentsDebuggingEnabled is static and applies to every WebView in the process.
        mWebView.setWebContentsDebuggingEnabled(true);
        // Exposes this activity's @JavascriptInterface methods to page script as window.android.
        // Those methods run on a WebView bridge thread, which is why they post UI and WebView work
        // through runOnUiThread.
        mWebView.addJavascriptInterface(activity, "android");
        mWebView.setBackgroundResource(this.getResources().getIdentifier("webview_bg", "drawable", this.getPackageName()));

        // The transparent colour set after the resource replaces that background. The view stays
        // INVISIBLE until the second UI runnable in onInitSuccess shows it.
        mWebView.setBackgroundColor(Color.argb(0, 0, 0, 0));
        mWebView.setVisibility(View.INVISIBLE);
        EngineWebSetting.instance().doWebSettings(mWebView);
        // Appending the current millis gives each load a distinct URL. The "&" assumes GAME_URL
        // already carries a query part.
        mWebView.loadUrl(H5GamesUtils.GAME_URL + "&time=" + System.currentTimeMillis());
    }

    /**
     * Static so other classes can read the last X-Version header through getVer. Each intercepted
     * request overwrites it.
     */
    public static String ver = "";

    public static String getVer() {
        return ver;
    }

    public void setVer(String ver) {
        H5GameActivity.ver = ver;
    }


    /**
     * Starts SDK init. Success runs the main boot sequence; failure offers a retry dialog that
     * calls initSDK again with a fresh callback. The callbacks post their UI work with
     * runOnUiThread.
     */
    private void initSDK() {
        JuHeSdk.getInstance().doJuHeInit(activity, new OnInitCallBack() {

            // Order matters here. creatTrac sets hexTracStr before initWebView reads it, and
            // initWebView is posted before the second runnable, so mWebView exists when that
            // runnable shows it. getNetWorkStatus clears isCanSendNetWork, and the flag is set
            // true just after, so setNetworkStatus then pushes whatever the callback had captured.
            @Override
            public void onInitSuccess(JSONObject info) {
                //初始化成功后可以接着进行登陆或其他逻辑
                creatTrac();
                buridPointsNetWork.sendBuridPointsData(activity.getApplicationContext(), 101, "游戏打开", getMd5Trace());

                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        buridPointsNetWork.sendBuridPointsData(activity.getApplicationContext(), 201, "SDK初始化成功", getMd5Trace());
                        initWebView();
                    }
                });
                getNetWorkStatus();

                Log.d("h5game", withLogPrefix("onInitSuccess , info = " + info));
                // Releases the polling thread in the init bridge method.
                isInitSuccess = true;
                isCanSendNetWork = true;
                // networkName is still null if the network callback has not reported yet. org.json
                // drops a key put with null, so type is then left out of the payload.
                setNetworkStatus(networkStatus, networkName);
                juhe_type = "1";
                Log.d("h5game", withLogPrefix("juhe_type === " + juhe_type));

                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        hideInitProcessBar();
                        mWebView.setVisibility(View.VISIBLE);
                        // Sends {"type":0,"info":{"emulator":1 or 0,"androidVersion":release}}.
                        // The init bridge sends the same payload again.
                        boolean isEmulator = EmutorUtils.isEmulator(activity);
                        String androidVersion = Build.VERSION.RELEASE;

                        JSONObject jsonObject = new JSONObject();
                        JSONObject infoObject = new JSONObject();
                        try {
                            if (isEmulator) {
                                infoObject.put("emulator", 1);
                            } else {
                                infoObject.put("emulator", 0);
                            }
                            infoObject.put("androidVersion", androidVersion);
                            jsonObject.put("type", 0);
                            jsonObject.put("info", infoObject);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                        String loadJSURL = "javascript:setCurrencyTransfer(" + jsonObject + ")";
                        mWebView.loadUrl(loadJSURL);

                    }
                });

            }


            // Retry builds a new init attempt; the dialog can be cancelled, which leaves the
            // activity without a WebView.
            @Override
            public void onInitFailed(String errorcode, String errorMsg, String arg2) {
                hideInitProcessBar();
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                        builder.setTitle("提示");
                        builder.setMessage("初始化失败！");
                        builder.setPositiveButton("重试", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                initSDK();
                            }
                        });
                        builder.setCancelable(true);
                        builder.show();
                    }
                });
            }
        });
    }

    /**
     * Signal level from the network callback, in -1..3 after the minus one applied there. It is
     * reset to 0 after each push to the page.
     */
    private int networkStatus;//网络信号强度
    private String networkName;//网络类型 WIFI mobile
    /**
     * Gate for setNetworkStatus. It is false until SDK init succeeds, so earlier network events
     * are only stored.
     */
    private boolean isCanSendNetWork;//是否能向webview发送数据
    /**
     * Kept so onDestroy can unregister it.
     */
    private ConnectivityManager.NetworkCallback networkCallback;

    /**
     * Registers a callback for networks with internet capability. On each capability change it
     * reads the active network and, for Wi-Fi or mobile, turns the signal into a level and pushes
     * it through setNetworkStatus. The callback runs off the UI thread.
     */
    private void getNetWorkStatus() {
        // 定义网络状态变化的监听接口
        isCanSendNetWork = false;
        final ConnectivityManager connMgr = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkRequest.Builder builder = new NetworkRequest.Builder();
        builder.addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        connMgr.registerNetworkCallback(builder.build(), networkCallback = new ConnectivityManager.NetworkCallback() {


            @Override
            public void onAvailable(Network network) {
                //网络可用
                super.onAvailable(network);
            }

            @Override
            public void onLost(Network network) {
                //网络不可用
            }

            @Override
            public void onCapabilitiesChanged(Network network, NetworkCapabilities networkCapabilities) {
                // Uses the system's active network rather than the callback's network argument, so
                // the reported type follows the current default connection.
                NetworkInfo info = connMgr.getActiveNetworkInfo();
                if (info == null || !info.isConnected()) {
                    // 网络不可用执行的操作
                } else {// 网络可用执行的操作
                    if (info.getType() == ConnectivityManager.TYPE_WIFI) {
                        WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
                        // calculateSignalLevel with 5 levels returns 0..4, so subtracting one
                        // gives -1..3; a top reading of 4 reports 3.
                        int level = wifiManager.calculateSignalLevel(wifiManager.getConnectionInfo().getRssi(), 5);
                        networkStatus = level - 1;
                        networkName = "WIFI";

                        setNetworkStatus(networkStatus, networkName);
                        Log.d("M+++++", withLogPrefix(wifiManager.getConnectionInfo().getLinkSpeed() + ""));


                    } else if (info.getType() == ConnectivityManager.TYPE_MOBILE) {
                        TelephonyManager tm = (TelephonyManager) getApplicationContext().getSystemService(Context.TELEPHONY_SERVICE);
                        // SignalStrength access needs API 28, so on older versions a mobile
                        // connection pushes nothing.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                            // getLevel returns 0..4, shifted to -1..3 to match the Wi-Fi scale.
                            networkStatus = tm.getSignalStrength().getLevel() - 1;
                            networkName = "mobile";
                            setNetworkStatus(networkStatus, networkName);
                        }
                        int networkType = tm.getDataState();
                    }
                }
            }

        });
    }


    /**
     * Any exception, such as a missing phone-state permission, yields "".
     */
    public static String getIMEI(Context context) {
        try {
            TelephonyManager manager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            return manager.getDeviceId();
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * Called by page script at game boot. A helper thread sleeps in 500 ms steps until
     * isInitSuccess is true. It then, on the UI thread, restarts the cache-clean cycle, logs event
     * 401, ensures packageId, sends setInitInfo, starts dynamics and re-sends setCurrencyTransfer.
     * Until SDK init succeeds, the thread keeps waiting.
     */
    @JavascriptInterface
    public void init(String params) {
        Log.d("h5game", withLogPrefix("js ----- init, " + params));

        new Thread(new Runnable() {
            @Override
            public void run() {
                while (!isInitSuccess) {
                    try {
                        Thread.sleep(500);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }

                }
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // A repeated init cancels the earlier chain first, so only one clean cycle
                        // runs at a time.
                        cleanUpManager(0);
                        buridPointsNetWork.sendBuridPointsData(activity.getApplicationContext(), 401, "游戏初始化成功", getMd5Trace());
                        ensurePackageIdLoaded("init");

                        JSONObject jsonObject = new JSONObject();

                        // getPackageInfo is the first call. If it throws, the object stays empty
                        // but is still sent.
                        try {
                            String versionName = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0).versionName;
                            jsonObject.put("type", juhe_type);
                            jsonObject.put("bundle_id", activity.getPackageName());
                            jsonObject.put("app_version", activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0).versionName);
                            jsonObject.put("device_id", getIMEI(activity));
                            jsonObject.put("package_id", packageId);
                            jsonObject.put("versionName", versionName);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }


                        String initStr = "javascript:setInitInfo(" + jsonObject + ")";
                        Log.d("h5game", withLogPrefix("initStr = " + initStr));
                        Log.d("h5game", withLogPrefix("package_trace init -> setInitInfo package_id=" + packageId));
                        mWebView.loadUrl(initStr);
                        dynamics();

                        boolean isEmulator = EmutorUtils.isEmulator(activity);

                        String androidVersion = Build.VERSION.RELEASE;

                        JSONObject transferJsonObject = new JSONObject();
                        JSONObject infoObject = new JSONObject();
                        try {
                            if (isEmulator) {
                                infoObject.put("emulator", 1);
                            } else {
                                infoObject.put("emulator", 0);
                            }
                            infoObject.put("androidVersion", androidVersion);
                            transferJsonObject.put("type", 0);
                            transferJsonObject.put("info", infoObject);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                        String loadJSURL = "javascript:setCurrencyTransfer(" + transferJsonObject + ")";
                        mWebView.loadUrl(loadJSURL);
                    }
                });
            }
        }).start();
    }

    /**
     * The event log and sdkLogin run on the bridge thread, while hiding the splash overlay is
     * posted to the UI thread.
     */
    @JavascriptInterface
    public void login(String msg) {
        Log.d("h5game", withLogPrefix("js ----- login, " + msg));
        buridPointsNetWork.sendBuridPointsData(activity.getApplicationContext(), 501, "开始登录SDK", getMd5Trace());
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                splashImg.setVisibility(View.GONE);
                gifImg.setVisibility(View.GONE);
            }
        });
        sdkLogin();
    }

    /**
     * Starts SDK login. On success it reads JuHe_AppId and JuHe_Package_Id, where a missing value
     * throws and is rethrown as RuntimeException. It then builds the setLoginInfo payload, logs it
     * as event 601 and sends it to the page. Failure shows a retry dialog, and logout success
     * reloads the page.
     */
    public void sdkLogin() {
        //调用登陆时无需再设置登陆的回调,只需要调用登陆方法即可
        JuHeSdk.getInstance().doJuHeLogin(new OnLoginCallBack() {

            @Override
            public void onLoginSuccess(final JuHeUserInfo userInfo) {
                //登陆成功
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            QsUserId = userInfo.getJuhe_userid();
                            HashMap<String, String> juhe_config = XmlTools.readXml(activity, "juhe_config.xml");
                            String appId = validateValue(juhe_config.get("JuHe_AppId"));
                            packageId = validateValue(juhe_config.get("JuHe_Package_Id"));

                            // channelId is always sent empty, and channel comes from
                            // H5GamesUtils.Game_Channel_Type.
                            JSONObject jsonObject = new JSONObject();

                            try {

                                jsonObject.put("juhe_user_id", userInfo.getJuhe_userid());
                                jsonObject.put("channel_uid", userInfo.getChannel_userid()); // channelUid -- channel_userid
                                jsonObject.put("juhe_token", userInfo.getJuhe_token());
                                jsonObject.put("package_id", packageId);
                                jsonObject.put("type", juhe_type);
                                jsonObject.put("app_id", appId);
                                jsonObject.put("game_id", H5GamesUtils.Game_ID);
                                jsonObject.put("channelId", ""); // channel_id
                                jsonObject.put("channel", H5GamesUtils.Game_Channel_Type); // juhe_channel
                                jsonObject.put("bundle_id", activity.getPackageName());
                                jsonObject.put("app_version", activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0).versionName);

                            } catch (JSONException e) {
                                e.printStackTrace();
                            }

                            // device_Info is nested as a JSON string, not as an object. The model
                            // uses Build.MODEL for one exact brand match and the DeviceName market
                            // name for every other brand.
                            JSONObject deviceInfo = new JSONObject();


                            // 检查是否为华为设备
                            if (android.os.Build.BRAND.equals("HUAWEI")) {
                                deviceInfo.put("DevicePatform", "安卓");
                                deviceInfo.put("DeviceSysVersion", Build.VERSION.RELEASE);
                                deviceInfo.put("DeviceModel", Build.BRAND + "-" + android.os.Build.MODEL);
                                jsonObject.put("device_Info", deviceInfo.toString());
                            } else {
                                deviceInfo.put("DevicePatform", "安卓");
                                deviceInfo.put("DeviceSysVersion", Build.VERSION.RELEASE);
                                deviceInfo.put("DeviceModel", Build.BRAND + "-" + markName);
                                jsonObject.put("device_Info", deviceInfo.toString());
                            }

                            // Already on the UI thread here, so runOnUiThread runs this at once.
                            activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    String loginStr = "javascript:setLoginInfo(" + jsonObject + ")";
                                    Log.d("h5game", withLogPrefix("loginStr = " + loginStr));
                                    Log.d("h5game", withLogPrefix("package_trace login -> setLoginInfo package_id=" + packageId));
                                    buridPointsNetWork.sendBuridPointsData(activity.getApplicationContext(), 601, jsonObject.toString(), getMd5Trace());
                                    mWebView.loadUrl(loginStr);
                                }
                            });
                        } catch (Exception e) {
                            throw new RuntimeException(e);
                        }

                    }
                });
            }

            // The dialog shows the SDK's error message, and Retry simply calls sdkLogin again.
            @Override
            public void onLoginFailed(String arg0, final String errorMsg, String arg2) {
                //登陆失败
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                        builder.setTitle("提示");
                        builder.setMessage("登录失败！" + errorMsg);
                        builder.setPositiveButton("重试", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                sdkLogin();
                            }
                        });
                        builder.setCancelable(true);
                        builder.show();
                    }
                });
            }

            @Override
            public void onLogoutSuccess(String msg) {
                //登出成功,重新加载页面
                Log.d("kxd", withLogPrefix("onLogoutSuccess, msg = " + msg));
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        mWebView.reload();
                    }
                });

            }
        });
    }

    @JavascriptInterface
    public void logout(String msg) {
        Log.d("h5game", withLogPrefix("js ----- logout, " + msg));

        this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                sdkLogout();
            }
        });
    }

    /**
     * Both the success and failure callbacks reload the page, so it restarts whatever the outcome.
     */
    public void sdkLogout() {
        JuHeSdk.getInstance().doJuHeLogout(new OnLogoutCallBack() {

            @Override
            public void onLogoutSuccess(String message) {
                //登出成功,重新加载页面
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        mWebView.reload();
                    }
                });

            }

            @Override
            public void onLogoutFailed(String message) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        mWebView.reload();
                    }
                });

            }
        });
    }

    /**
     * Both values show the splash and trace label again; true additionally logs out, which reloads
     * the page.
     */
    @JavascriptInterface
    public void reloadTag(boolean arg0) {
        if (!arg0) {
            this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    splashImg.setVisibility(View.VISIBLE);
                    textView.setVisibility(View.VISIBLE);
                }
            });
        } else {
            this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    splashImg.setVisibility(View.VISIBLE);
                    textView.setVisibility(View.VISIBLE);
                    sdkLogout();
                }
            });

        }
    }

    /**
     * Parses role data from page script, accepting several key spellings per field. Unlike
     * recharge, it overwrites the cached fields outright, so a field missing from the payload
     * becomes empty. It logs the source and old/new values, then submits to the SDK according to
     * sendtype. Invalid JSON is printed and ignored.
     */
    @JavascriptInterface
    public void sendRoleInfo(String msg) {
        Log.d("h5game", withLogPrefix("js ----- sendRoleInfo, " + msg));
        this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                textView.setVisibility(View.GONE);
            }
        });
        try {
            JSONObject jsonObject = new JSONObject(msg);
            // The old values are kept only for the before/after trace log.
            String cacheRoleId = roleid;
            String cacheRoleName = rolename;
            String cacheRoleLevel = rolelevel;
            String cacheServerId = serverid;
            String cacheServerName = servername;

            // Example: {"roleId":"88","level":"5"} matches roleId and level, so role_id logs as
            // payload:roleId. role_name is absent and now empty, so it logs as empty.
            String matchedRoleIdKey = findMatchedKey(jsonObject, "role_id", "roleId", "playerid", "playerId");
            String matchedRoleNameKey = findMatchedKey(jsonObject, "role_name", "roleName", "playername", "playerName");
            String matchedRoleLevelKey = findMatchedKey(jsonObject, "role_level", "roleLevel", "level");
            String matchedServerIdKey = findMatchedKey(jsonObject, "server_id", "serverId", "serverid");
            String matchedServerNameKey = findMatchedKey(jsonObject, "server_name", "serverName");

            roleid = optFirstNonEmpty(jsonObject, "role_id", "roleId", "playerid", "playerId");
            rolename = optFirstNonEmpty(jsonObject, "role_name", "roleName", "playername", "playerName");
            rolelevel = optFirstNonEmpty(jsonObject, "role_level", "roleLevel", "level");
            serverid = optFirstNonEmpty(jsonObject, "server_id", "serverId", "serverid");
            servername = optFirstNonEmpty(jsonObject, "server_name", "serverName");
            String sendtype = optFirstNonEmpty(jsonObject, "sendtype", "sendType");

            Log.d("h5game", withLogPrefix("role_trace sendRoleInfo source role_id="
                    + sourceOrFallback(matchedRoleIdKey, "cache:roleid", roleid)
                    + ", role_name=" + sourceOrFallback(matchedRoleNameKey, "cache:rolename", rolename)
                    + ", role_level=" + sourceOrFallback(matchedRoleLevelKey, "cache:rolelevel", rolelevel)
                    + ", server_id=" + sourceOrFallback(matchedServerIdKey, "cache:serverid", serverid)
                    + ", server_name=" + sourceOrFallback(matchedServerNameKey, "cache:servername", servername)));
            Log.d("h5game", withLogPrefix("role_trace sendRoleInfo cache old/new role_id="
                    + cacheRoleId + " -> " + roleid
                    + ", role_name=" + cacheRoleName + " -> " + rolename
                    + ", role_level=" + cacheRoleLevel + " -> " + rolelevel
                    + ", server_id=" + cacheServerId + " -> " + serverid
                    + ", server_name=" + cacheServerName + " -> " + servername
                    + ", sendtype=" + sendtype
                    + ", package_id=" + packageId
                    + ", juhe_user_id=" + QsUserId));

            JuHeGameData data = new JuHeGameData();

            // optInt gives 0 when role_create_time is absent or not numeric, so "0" is sent.
            int roleCreateTime = jsonObject.optInt("role_create_time");

            data.setRoleCreateTime(String.valueOf(roleCreateTime));
            data.setRoleId(roleid);
            data.setRoleLevel(rolelevel);
            data.setRoleName(rolename);
            data.setServerId(serverid);
            data.setServerName(servername);
            // Fields the page does not supply are sent as fixed "0" values, and the extend info as
            // null.
            data.setRoleVip("0");
            data.setRolePower("0");
            data.setRoleParty("0");
            data.setRoleBalance("0");
            data.setRoleReincarnation("0");
            data.setExtendInfo(null);


            // Only these three sendtype values submit anything. Any other value, including an
            // empty one, skips the SDK call.
            if (sendtype.equals("push_role_create")) {
                JuHeSdk.getInstance().doJuHeSubmitGameData(data, JuHeConstants.JUHE_DATA_CREATE_ROLE);
            } else if (sendtype.equals("push_role_login")) {
                JuHeSdk.getInstance().doJuHeSubmitGameData(data, JuHeConstants.JUHE_DATA_ROLE_LOGIN);
            } else if (sendtype.equals("push_role_level")) {
                JuHeSdk.getInstance().doJuHeSubmitGameData(data, JuHeConstants.JUHE_DATA_ROLE_LEVELUP);
            }


        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds a JuHePayInfo from the page's order JSON on the UI thread and starts SDK payment,
     * whose results are only logged. Role and server fields prefer the payload and fall back to
     * the values cached by sendRoleInfo.
     */
    @JavascriptInterface
    public void recharge(String str) {
        Log.d("h5game", withLogPrefix("js ----- recharge, " + str));

        this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    JSONObject JsonObject = new JSONObject(str);


                    // The amount is cut at the first dot without rounding: "6.00" becomes "6" and
                    // "12.9" becomes "12". A missing amount gives "".
                    String price = JsonObject.optString("amount");

                    if (price.contains(".")) {
                        int dotIndex = price.indexOf(".");
                        price = price.substring(0, dotIndex);

                    }
                    Log.d("h5game", withLogPrefix("price = " + price));
                    String ext = JsonObject.optString("ext");

                    // An empty ext is replaced with "0" before it is passed through.
                    if (ext.isEmpty()) {
                        ext = "0";
                    }

                    JuHePayInfo juhePayInfo = new JuHePayInfo();

                    juhePayInfo.setProductName(JsonObject.optString("product_name"));
                    juhePayInfo.setProductId(JsonObject.optString("product_id"));
                    juhePayInfo.setCpOrderId(JsonObject.optString("cp_order"));
                    // product_name doubles as the description, and the quantity is fixed at 1.
                    juhePayInfo.setProductDesc(JsonObject.optString("product_name"));
                    juhePayInfo.setProductPrice(price);
                    juhePayInfo.setProductNumber("1");

                    juhePayInfo.setExtra(ext);  // 游戏透传信息

                    // Example: a payload without role fields and a cached roleid of "88" give
                    // jsPayRoleId "88", and its source logs as cache:roleid.
                    String jsPayRoleId = firstNonEmpty(optFirstNonEmpty(JsonObject, "role_id", "roleId", "playerid", "playerId"), roleid);
                    String jsPayRoleIdKey = findMatchedKey(JsonObject, "role_id", "roleId", "playerid", "playerId");

                    String jsPayRoleName = firstNonEmpty(optFirstNonEmpty(JsonObject, "role_name", "roleName", "playername", "playerName"), rolename);
                    String jsPayRoleNameKey = findMatchedKey(JsonObject, "role_name", "roleName", "playername", "playerName");

                    String jsPayRoleLevel = firstNonEmpty(optFirstNonEmpty(JsonObject, "role_level", "roleLevel", "level"), rolelevel);
                    String jsPayRoleLevelKey = findMatchedKey(JsonObject, "role_level", "roleLevel", "level");

                    String jsPayServerId = firstNonEmpty(optFirstNonEmpty(JsonObject, "server_id", "serverId", "serverid"), serverid);
                    String jsPayServerIdKey = findMatchedKey(JsonObject, "server_id", "serverId", "serverid");

                    String jsPayServerName = firstNonEmpty(optFirstNonEmpty(JsonObject, "server_name", "serverName"), servername);
                    String jsPayServerNameKey = findMatchedKey(JsonObject, "server_name", "serverName");

                    Log.d("h5game", withLogPrefix("pay role_id=" + jsPayRoleId
                            + ", role_name=" + jsPayRoleName
                            + ", role_level=" + jsPayRoleLevel
                            + ", server_id=" + jsPayServerId
                            + ", server_name=" + jsPayServerName));
                    Log.d("h5game", withLogPrefix("role_trace recharge source role_id="
                            + sourceOrFallback(jsPayRoleIdKey, "cache:roleid", roleid)
                            + ", role_name=" + sourceOrFallback(jsPayRoleNameKey, "cache:rolename", rolename)
                            + ", role_level=" + sourceOrFallback(jsPayRoleLevelKey, "cache:rolelevel", rolelevel)
                            + ", server_id=" + sourceOrFallback(jsPayServerIdKey, "cache:serverid", serverid)
                            + ", server_name=" + sourceOrFallback(jsPayServerNameKey, "cache:servername", servername)
                            + ", package_id=" + packageId
                            + ", juhe_user_id=" + QsUserId));
                    juhePayInfo.setRoleId(jsPayRoleId);
                    juhePayInfo.setRoleName(jsPayRoleName);
                    juhePayInfo.setRoleLevel(jsPayRoleLevel);
                    juhePayInfo.setServerId(jsPayServerId);
                    juhePayInfo.setServerName(jsPayServerName);

                    JuHeSdk.getInstance().doJuHePay(juhePayInfo, new OnPayCallBack() {
                        @Override
                        public void onPaySuccess(String msg) {
                            Log.d("kxd", withLogPrefix("H5Game pay success , msg = " + msg));
                        }

                        @Override
                        public void onPayFailed(String errorcode, String errorMsg, String s2) {
                            Log.d("kxd", withLogPrefix("H5Game pay failed, errorcode = " + errorcode + ", errorMsg = " + errorMsg));
                        }
                    });
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });

    }

    /**
     * Opens the JSON's url in an external VIEW activity. Invalid JSON is rethrown as
     * RuntimeException, and a missing url gives "", which parses to an empty Uri.
     */
    @JavascriptInterface
    public void openBrowser(String h5url) {
        Log.d("h5game", withLogPrefix("js ----- openBrowser, " + h5url));
        try {
            JSONObject jsonObject = new JSONObject(h5url);
            String url = jsonObject.optString("url");
            Uri uri = Uri.parse(url);
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            startActivity(intent);
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }

    }

    /**
     * Matches exact, case-sensitive strings. YONGHUZHONGXIN opens the SDK game center, while
     * Logout, LOGOFF and SWITCHUSER all log out on the UI thread. Any other value is ignored.
     */
    @JavascriptInterface
    public void generalTrigger(String trigger) {
        if (trigger.equals("YONGHUZHONGXIN")) {
            JuHeSdk.getInstance().doJuHeShowGameCenter();
        } else if (trigger.equals("Logout")) {
            this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    sdkLogout();
                }
            });

        } else if (trigger.equals("LOGOFF")) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    sdkLogout();
                }
            });
        } else if (trigger.equals("SWITCHUSER")) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    sdkLogout();
                }
            });
        }
    }

    /**
     * 0 hides the SDK age-rating view; any other value shows it.
     */
    @JavascriptInterface
    public void isIconShowOrHide(int ShowOrHide) {
        this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (ShowOrHide == 0) {
                    JuHeSdk.getInstance().hideJuHeAgeFitView();
                } else {
                    JuHeSdk.getInstance().showJuHeAgeFitView();
                }
            }
        });
    }

    /**
     * msg is loaded only when its scheme equals URL_SCHEME and its authority equals URL_DOMAIN
     * exactly. Any other URL, or null, is dropped without notice.
     */
    @JavascriptInterface
    public void switchUrl(String msg) {
        Log.d("h5game", withLogPrefix("js ----- switchUrl, " + msg));
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // 只加载游戏自身域名下的地址
                Uri uri = msg == null ? null : Uri.parse(msg);
                if (uri != null && H5GamesUtils.URL_SCHEME.equals(uri.getScheme()) && H5GamesUtils.URL_DOMAIN.equals(uri.getAuthority())) {
                    mWebView.loadUrl(msg);
                }

            }
        });

    }


    //	     游戏帐号Token刷新
    @JavascriptInterface
    public void gameTokenRefresh(String token) {
        // Logs event 751, then parses the token JSON. Invalid JSON is rethrown as RuntimeException
        // on the bridge thread.
        try {
            buridPointsNetWork.sendBuridPointsData(activity, 751, "二次登录", getMd5Trace());

            JSONObject params = new JSONObject(token);
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Only ids starting with '1' open a link. exData is a JSON string nested inside the payload,
     * and its jump_url opens in an external viewer. Missing keys or bad JSON throw from getString
     * and are printed.
     */
    @JavascriptInterface
    public void reqBoxBtnClick(String btnClick) {
        // 处理按钮点击逻辑
        try {
            JSONObject jsonData = new JSONObject(btnClick);
            String buttonId = jsonData.getString("id");

            if (startsWithOne(buttonId)) {
                String exData = jsonData.getString("exData");
                JSONObject jsex = new JSONObject(exData);
                String jumpUrl = jsex.getString("jump_url");
                Uri uri = Uri.parse(jumpUrl);
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                startActivity(intent);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        Log.d("22222", withLogPrefix("222222"));

    }

    /**
     * True only for a non-empty string whose first char is '1': "105" passes, while "" and "21" do
     * not.
     */
    public boolean startsWithOne(String str) {
        return str != null && !str.isEmpty() && str.charAt(0) == '1';
    }

    /**
     * Sends {level, type} to setNetworkStrength when allowed, then zeroes the shared fields. A
     * later push without a fresh reading therefore sends 0 and no type. The parameters are
     * captured as values, so the reset does not change this message.
     */
    public void setNetworkStatus(int level, String type) {
        if (isCanSendNetWork) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {


                    JSONObject jsonObject = new JSONObject();

                    try {
                        jsonObject.put("level", level);
                        jsonObject.put("type", type);

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }


                    String loginStr = "javascript:setNetworkStrength(" + jsonObject + ")";
                    Log.d("h5game", withLogPrefix("loginStr = " + loginStr));

                    mWebView.loadUrl(loginStr);
                    networkName = "";
                    networkStatus = 0;

                }
            });
        }

    }

    /**
     * Reads the last battery state and sends level divided by scale; for example 57/100 gives
     * 0.57. If both extras are missing, each reads -1 and the fraction is 1.0.
     */
    @JavascriptInterface
    public void batteryLevel(String str) {
        activity.runOnUiThread(new Runnable() {


            @Override
            public void run() {
                // Registering a null receiver returns the sticky ACTION_BATTERY_CHANGED intent
                // without subscribing to later changes.
                Intent batteryIntent = activity.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
                int level = batteryIntent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
                int scale = batteryIntent.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
                float batteryPct = (float) level / scale;

                JSONObject jsonObject = new JSONObject();

                try {
                    jsonObject.put("battery", batteryPct);

                } catch (Exception e) {
                    e.printStackTrace();
                }


                String batteryStr = "javascript:setbatteryLevel(" + jsonObject + ")";
                Log.d("h5game", withLogPrefix("batteryStr = " + batteryStr));

                mWebView.loadUrl(batteryStr);
            }


        });
    }

    @JavascriptInterface
    public void sendLogWithStr(String str) {
        Log.d("Game Log：", withLogPrefix("H5Game Log: " + str));
    }

    /**
     * Maps the page's type to an event code as type * 100 + 1, so 7 becomes 701, and forwards data
     * with the session trace. Missing keys or bad JSON are printed and dropped.
     */
    @JavascriptInterface
    public void buridPointsData(String msg) {
        try {
            JSONObject jsonObject = new JSONObject(msg);
            int eventId = jsonObject.getInt("type");
            int type = eventId * 100 + 1;
            String eventData = jsonObject.getString("data");
            buridPointsNetWork.sendBuridPointsData(activity.getApplicationContext(), type, eventData, getMd5Trace());

        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    @JavascriptInterface
    public void versionManifestUrl(String MainManifestURL) {
        setManifestURLString(MainManifestURL);

        String zipString = GetVersionNumber("version");
        // This branch handles the "" default that GetVersionNumber returns when no list is stored.
        if (zipString == "") {
            String gameInitStr = "gm_init_assets_version.manifest";
            String url = MainManifestURL + gameInitStr;
            CatchManifestDetail catchManifestDetail = new CatchManifestDetail();
            catchManifestDetail.Contexts(activity);
            catchManifestDetail.testVersion(url, "", MainManifestURL);
        } else {
            List<JSONObject> jsonArr = new ArrayList<>();
            try {
                JSONArray jsonArray = new JSONArray(zipString);
                for (int i = 0; i < jsonArray.length(); i++) {
                    jsonArr.add(jsonArray.getJSONObject(i));
                }
                // Reset before each scan so a match from an earlier call cannot carry over.
                isFound = false;
                for (JSONObject anItem : jsonArr) {
                    if (MainManifestURL.equals(anItem.optString("versionUrl"))) {
                        isFound = true;
                        setLocalVersion(anItem.getString("versionName"));
                        break;
                    }
                }
                if (isFound) {
                    String gameInitStr = "gm_init_assets_version.manifest";
                    String url = MainManifestURL + gameInitStr;
                    CatchManifestDetail catchManifestDetail = new CatchManifestDetail();
                    catchManifestDetail.Contexts(activity);
                    catchManifestDetail.testVersion(url, getLocalVersion(), MainManifestURL);

                } else {
                    String gameInitStr = "gm_init_assets_version.manifest";
                    String url = MainManifestURL + gameInitStr;
                    CatchManifestDetail catchManifestDetail = new CatchManifestDetail();
                    catchManifestDetail.Contexts(activity);
                    catchManifestDetail.testVersion(url, "", MainManifestURL);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * isComplete selects the manifest. 1 loads latest/ under the URL. 2 takes the stored
     * versionName for the URL, keeping the previous localVersion if none matches, and loads that
     * version. 3 works like versionManifestUrl but falls back to latest/ instead of an empty
     * version. Other values only log, and any exception is printed.
     */
    @JavascriptInterface
    public void downResource(String jsonData) {
        try {
            JSONObject jsonObject = new JSONObject(jsonData);
            String versionUrl = jsonObject.getString("url");
            int isComplete = jsonObject.getInt("isComplete");
            setManifestURLString(versionUrl);

            String zipString = GetVersionNumber("version");
            switch (isComplete) {
                case 1:
                    //最新包下载 直接读取线上版本
                    String gameInitStr = "latest/gm_init_assets_version.manifest";
                    String url = getManifestURLString() + gameInitStr;
                    CatchManifestDetail catchManifestDetail = new CatchManifestDetail();
                    catchManifestDetail.Contexts(activity);
                    catchManifestDetail.getLastMainManifestWithUrl(getManifestURLString(), url);
                    break;
                case 2:
                    //下载大版本 取最新一小版本号
                    List<JSONObject> jsonArr = new ArrayList<>();
                    try {
                        JSONArray jsonArrays = new JSONArray(zipString);
                        for (int i = 0; i < jsonArrays.length(); i++) {
                            jsonArr.add(jsonArrays.getJSONObject(i));
                        }
                        for (JSONObject anItem : jsonArr) {
                            if (versionUrl.equals(anItem.optString("versionUrl"))) {
                                setLocalVersion(anItem.getString("versionName"));
                                break;
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    String gameInitStr2 = "gm_init_assets_version.manifest";
                    String url1 = getManifestURLString() + gameInitStr2;
                    CatchManifestDetail catchManifestDetail1 = new CatchManifestDetail();
                    catchManifestDetail1.Contexts(activity);
                    catchManifestDetail1.getVersionMainManifestWithUrl(getManifestURLString(), url1, getLocalVersion());
                    break;
                case 3:
                    // 下载小版本

                    if (zipString == "") {
                        String gameInitStr3 = "latest/gm_init_assets_version.manifest";
                        String url2 = getManifestURLString() + gameInitStr3;
                        CatchManifestDetail catchManifestDetail2 = new CatchManifestDetail();
                        catchManifestDetail2.Contexts(activity);
                        catchManifestDetail2.getLastMainManifestWithUrl(getManifestURLString(), url2);
                    } else {
                        List<JSONObject> jsonArr3 = new ArrayList<>();
                        try {
                            JSONArray jsonArray3 = new JSONArray(zipString);
                            for (int i = 0; i < jsonArray3.length(); i++) {
                                jsonArr3.add(jsonArray3.getJSONObject(i));
                            }
                            isFound = false;
                            for (JSONObject anItem : jsonArr3) {
                                if (versionUrl.equals(anItem.optString("versionUrl"))) {
                                    isFound = true;
                                    setLocalVersion(anItem.getString("versionName"));
                                    break;
                                }
                            }
                            if (isFound) {
                                String gameInitStr3 = "gm_init_assets_version.manifest";
                                String url2 = getManifestURLString() + gameInitStr3;
                                CatchManifestDetail catchManifestDetail2 = new CatchManifestDetail();
                                catchManifestDetail2.Contexts(activity);
                                catchManifestDetail2.getVersionMainManifestWithUrl(getManifestURLString(), url2, getLocalVersion());
                            } else {
                                String gameInitStr3 = "latest/gm_init_assets_version.manifest";
                                String url2 = getManifestURLString() + gameInitStr3;
                                CatchManifestDetail catchManifestDetail2 = new CatchManifestDetail();
                                catchManifestDetail2.Contexts(activity);
                                catchManifestDetail2.getLastMainManifestWithUrl(getManifestURLString(), url2);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    break;

                default:
                    Log.d("ERROR", withLogPrefix("SwitchError"));
                    break;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Static entry for code outside the activity. It wraps status, url, downloadData and
     * errorDetail into one object and hands it to the given activity's sendMessage. A null
     * errorDetail or downloadData drops that key.
     */
    public static void setDownloadDataAndStatus(int status, String url, JSONObject downloadData, String errorDetail, H5GameActivity activity) {
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("status", status);
            jsonObject.put("url", url);
            jsonObject.put("downloadData", downloadData);
            jsonObject.put("errorDetail", errorDetail);

            activity.sendMessage(jsonObject);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Posts to the UI thread so download threads may call it; the page receives the object through
     * setDownloadStatus.
     */
    public void sendMessage(JSONObject Data) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                String loadJSURL = "javascript:setDownloadStatus(" + Data + ")";
                mWebView.loadUrl(loadJSURL);
            }
        });
    }

    /**
     * Type "version" reads VersionNumber, and any other type reads ZipStr. Both default to "".
     */
    private String GetVersionNumber(String Type) {
        if (Type.equals("version")) {
            SharedPreferences sharedPreferences = getSharedPreferences("PlayerPrefs", Context.MODE_PRIVATE);
            return sharedPreferences.getString("VersionNumber", "");
        } else {
            SharedPreferences sharedPreferences = getSharedPreferences("PlayerPrefs", Context.MODE_PRIVATE);
            return sharedPreferences.getString("ZipStr", "");
        }
    }

    public String getLocalVersion() {
        return localVersion;
    }

    public void setLocalVersion(String value) {
        localVersion = value;
    }

    public String getManifestURLString() {
        return manifestURL;
    }

    public void setManifestURLString(String value) {
        manifestURL = value;
    }

    /**
     * Returns true until setOpenStatue stores a value in the ApkFirst preferences.
     */
    private boolean isFirstOpen() {
        SharedPreferences prefs = getSharedPreferences("ApkFirst", Context.MODE_PRIVATE);
        return prefs.getBoolean("isFirst", true);
    }

    private void setOpenStatue(boolean isFirst) {
        SharedPreferences prefs = getSharedPreferences("ApkFirst", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("isFirst", isFirst);
        editor.apply();
    }

    /**
     * Created during construction on the main thread, so it is bound to the main looper and its
     * runnables may call WebView methods.
     */
    private final Handler cleanHandler = new Handler();

    // 清理缓存，每两小时重复一次

    private void cleanUpManager(int timeStap) {
        // Clearing pending callbacks first keeps a single chain when init is called repeatedly.
        // The runnable runs at once, then reposts itself every 7,200,000 ms (2 hours).
        // clearCache(false) clears the in-memory cache and leaves disk files in place.
        cleanHandler.removeCallbacksAndMessages(null);
        cleanHandler.post(new Runnable() {
            @Override
            public void run() {
                System.gc();
                mWebView.clearCache(false);
                cleanHandler.postDelayed(this, 7200000L);
                Log.d("h5game", withLogPrefix("cleanCache  "));
            }
        });
    }

    /*******************************************************************************
     *                               各种生命周期方法                                    *
     *******************************************************************************/

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // This and the following lifecycle overrides call the framework first, then forward the
        // same event to JuHeSdk.
        super.onActivityResult(requestCode, resultCode, data);
        JuHeSdk.getInstance().onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        JuHeSdk.getInstance().onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        JuHeSdk.getInstance().onRestart(activity);
    }

    @Override
    protected void onStart() {
        super.onStart();
        JuHeSdk.getInstance().onStart(activity);
    }

    @Override
    protected void onResume() {
        Log.d("h5game", withLogPrefix("Game onResume"));
        super.onResume();
        hideBottomUIMenu();
        JuHeSdk.getInstance().onResume(activity);
    }

    @Override
    protected void onPause() {
        Log.d("h5game", withLogPrefix("Game onPause"));
        super.onPause();
        JuHeSdk.getInstance().onPause(activity);
    }

    @Override
    protected void onStop() {
        super.onStop();
        JuHeSdk.getInstance().onStop(activity);

    }

    @Override
    protected void onDestroy() {
        // Logs the exit event, then stops the trace timer, the clean chain and the network
        // callback before super.onDestroy. JuHeSdk is notified last.
        buridPointsNetWork.sendBuridPointsData(activity.getApplicationContext(), 100, "游戏退出", getMd5Trace());

        Log.d("h5game", withLogPrefix("Game onDestroy"));
        initTimer.cancel();
        cleanHandler.removeCallbacksAndMessages(null);
        if (networkCallback != null) {
            ((ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE)).unregisterNetworkCallback(networkCallback);
        }
        super.onDestroy();
        JuHeSdk.getInstance().onDestroy(activity);
    }


    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        JuHeSdk.getInstance().onNewIntent(intent);
    }

    /**
     * Back is handed to the SDK instead of finishing the activity.
     */
    @Override
    public void onBackPressed() {
        //退出游戏
        JuHeSdk.getInstance().onBackPressed(this.activity);
    }

    /**
     * For BACK, this starts the SDK exit flow and returns false. GameExit shows a confirm dialog,
     * and ChannelSDKExit only logs. Other keys get default handling.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        Log.d("kxd", withLogPrefix("onKeyDown, keyCode = " + keyCode));
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
            Log.d("kxd", withLogPrefix("onKeyDown, KEYCODE_BACK = " + keyCode));
            //点击回退键后调用,弹出退出游戏对话框
            JuHeSdk.getInstance().doJuHeAppExit(new OnAppExitCallBack() {

                @Override
                public void GameExit() {
                    //退出游戏
                    Log.d("h5game", withLogPrefix("GameExit"));

                    AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                    builder.setTitle("退出游戏");
                    builder.setMessage("确认现在退出游戏吗？");
                    // Staying in the game re-hides the system bars.
                    builder.setPositiveButton("再玩一会", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            Log.d("h5game", withLogPrefix("quxiaotuichu"));
                            hideBottomUIMenu();
                        }
                    });
                    // Choosing exit finishes the activity and ends the process.
                    builder.setNegativeButton("确认退出", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            //退出游戏操作
                            activity.finish();
                            android.os.Process.killProcess(android.os.Process.myPid());
                            buridPointsNetWork.sendBuridPointsData(activity.getApplicationContext(), 100, "游戏退出", getMd5Trace());
                            System.exit(0);   //返回值为0代表正常退出
                        }
                    });
                    builder.setCancelable(true);
                    builder.show();
                }


                @Override
                public void ChannelSDKExit() {
                    //渠道SDK退出
                    Log.d("kxd", withLogPrefix("ChannelSDKExit"));
                }
            });
        } else {
            return super.onKeyDown(keyCode, event);
        }
        return false;
    }


    /**
     * IMMERSIVE with HIDE_NAVIGATION and FULLSCREEN hides the status and navigation bars until the
     * user swipes from an edge. The LAYOUT flags keep content laid out full-screen, so it does not
     * shift when the bars return. Re-applied in onResume and from the exit dialog.
     */
    protected void hideBottomUIMenu() {
        // 隐藏虚拟按键，并且全屏
        View decorView = getWindow().getDecorView();
        int uiOptions = View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN
                | View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_IMMERSIVE;
        decorView.setSystemUiVisibility(uiOptions);
        // 半透明导航栏
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
    }

    /**
     * Posts to the UI thread, so it can be called from any thread.
     */
    private void showToast(final String str) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(activity, str, Toast.LENGTH_SHORT).show();
            }
        });
    }

    public void showInitProcessBar() {
    }

    public void hideInitProcessBar() {
    }
}
