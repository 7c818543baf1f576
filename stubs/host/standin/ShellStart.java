// The start of the game shell (README). It plays the host, since Android runs under Robolectric
// here: it starts the game-server stand-in, points the shell at it, launches the real
// H5GameActivity, plays the page's opening calls android.init and android.login as the game page
// does, then each line of the file named by -Dshell.calls, and prints the activity's log, every
// URL that the WebView loads, its reloads, the splash, the activities it starts, its toasts and
// its dialogs.
//
// A line of the calls file is "<bridge method> <argument>" (the page's android.* calls), or one of
// the host's own acts: "console <text>" (a console message of the page), "back" (the back key),
// "dialog <button text>" (a tap on the latest dialog), "network" (Wi-Fi comes up), "request
// <path>" (the WebView asks for the game's resource at <path> under its resource prefix),
// "contrast <version> <manifest base>" (CatchManifestDetail.contrastLatestMinafestWithUrl),
// "customDialog", "stopServer", "sh <command>" (changes the served folder, say) and "wait <ms>". "{server}" stands for the server's address.
package standin;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.BatteryManager;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ConsoleMessage;
import android.webkit.JavascriptInterface;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.widget.TextView;

import com.elrebex.cache.CatchManifestDetail;
import com.elrebex.cache.CustomDailog;
import com.elrebex.h5main.H5GameActivity;
import com.elrebex.utils.H5GameApi;
import com.elrebex.utils.H5GamesUtils;
import com.mlbbjxaz.hy.R;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNetwork;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import static org.robolectric.Shadows.shadowOf;

public class ShellStart {
    public final GameServer server;
    public final List<Intent> started = new ArrayList<>();
    public ActivityController<H5GameActivity> controller;
    public H5GameActivity activity;
    private int urlsShown;
    private int toastsShown;
    private Dialog dialogShown;
    private int reloadsShown;
    private int splashShown = -1;

    public static void main(String[] args) {
        runAndExit(Run.class);
    }

    /** Runs a Robolectric-hosted class of the host, then ends the JVM (threads of the shell may stay). */
    public static void runAndExit(Class<?> hosted) {
        Result result = new JUnitCore().run(hosted);
        for (Failure failure : result.getFailures()) {
            System.out.println(failure.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @RunWith(RobolectricTestRunner.class)
    public static class Run {
        @Test
        public void start() throws Exception {
            ShadowLog.stream = System.out;
            String root = System.getProperty("shell.root", "");
            ShellStart shell = new ShellStart(root.isEmpty() ? null : new File(root));
            for (String trace : System.getProperty("shell.logtraces", "").split(",")) {
                if (!trace.isEmpty()) {
                    shell.server.logTraces.add(trace);
                }
            }
            if ("off".equals(System.getProperty("shell.server"))) {
                shell.server.stop();
            }
            shell.launch();
            if (!H5GamesUtils.isCan) {
                return;
            }
            shell.play("init {}");
            shell.play("login {}");
            String calls = System.getProperty("shell.calls", "");
            for (String line : calls.isEmpty() ? Collections.<String>emptyList() : Files.readAllLines(Paths.get(calls))) {
                if (!line.isBlank() && !line.startsWith("#")) {
                    shell.play(line);
                }
            }
            shell.controller.pause().stop().destroy();
            shell.settle();
        }
    }

    /** Serves root, or a new folder holding the game page, on a new game-server stand-in. */
    public ShellStart(File root) throws IOException {
        if (root == null) {
            root = Files.createTempDirectory("h5game-site").toFile();
            File page = new File(root, "game/h5/index.html");
            page.getParentFile().mkdirs();
            Files.writeString(page.toPath(), "<html><body><canvas id=\"game\"></canvas></body></html>\n");
        }
        server = new GameServer(root);
        server.pointShellHere();
    }

    public void launch() {
        // the device's battery state, which Android keeps as a sticky broadcast
        RuntimeEnvironment.getApplication().sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, 80).putExtra(BatteryManager.EXTRA_SCALE, 100));
        controller = Robolectric.buildActivity(H5GameActivity.class).setup();
        activity = controller.get();
        settle();
        System.out.println("[host] H5GameApi versionCode = " + H5GameApi.getInstance().getAppVersionCode(activity));
    }

    public WebView webView() {
        return activity.findViewById(R.id.forum_context);
    }

    public void play(String line) throws Exception {
        line = line.replace("{server}", server.url(""));
        int space = line.indexOf(' ');
        String name = space < 0 ? line : line.substring(0, space);
        String arg = space < 0 ? "" : line.substring(space + 1);
        System.out.println("[host] play: " + line);
        switch (name) {
            case "console":
                shadowOf(webView()).getWebChromeClient().onConsoleMessage(new ConsoleMessage(arg,
                        server.url("/game/h5/index.html"), 1, ConsoleMessage.MessageLevel.LOG));
                break;
            case "back":
                activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
                break;
            case "dialog":
                find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), arg).performClick();
                break;
            case "network":
                network();
                break;
            case "request":
                request(arg);
                break;
            case "contrast":
                String[] parts = arg.split(" ");
                CatchManifestDetail detail = new CatchManifestDetail();
                detail.Contexts(activity);
                onBridgeThread(() -> {
                    detail.contrastLatestMinafestWithUrl(parts[0], parts[1] + "latest/gm_init_assets_version.manifest", parts[1]);
                    return null;
                });
                break;
            case "customDialog":
                CustomDailog.initCustomDialogNew(activity);
                break;
            case "stopServer":
                server.stop();
                break;
            case "sh":
                new ProcessBuilder("sh", "-c", arg).inheritIO().start().waitFor();
                break;
            case "wait":
                Loop.idle(Long.parseLong(arg));
                break;
            default:
                bridge(name, arg);
        }
        settle();
    }

    /** Calls android.<name>(arg) on a thread of its own, as the WebView's JavaScript bridge does. */
    public void bridge(String name, String arg) throws Exception {
        for (Method method : H5GameActivity.class.getMethods()) {
            if (method.getName().equals(name) && method.isAnnotationPresent(JavascriptInterface.class)) {
                Class<?> type = method.getParameterTypes()[0];
                Object value = type == boolean.class ? Boolean.parseBoolean(arg)
                        : type == int.class ? Integer.parseInt(arg) : arg;
                onBridgeThread(() -> method.invoke(activity, value));
                return;
            }
        }
        throw new IllegalArgumentException("no android." + name + " on the bridge");
    }

    private interface Call<T> {
        T call() throws Exception;
    }

    private static <T> T onBridgeThread(Call<T> call) throws Exception {
        Object[] result = new Object[2];
        Thread thread = new Thread(() -> {
            try {
                result[0] = call.call();
            } catch (Exception e) {
                result[1] = e;
            }
        }, "JavaBridge");
        thread.start();
        Loop.until(() -> !thread.isAlive(), 120000);
        if (result[1] != null) {
            throw (Exception) result[1];
        }
        @SuppressWarnings("unchecked") T value = (T) result[0];
        return value;
    }

    /** The WebView asks for the game's resource at path (under the resource prefix). */
    public WebResourceResponse request(String path) throws Exception {
        Uri uri = Uri.parse(H5GamesUtils.getResourcePrefix() + path);
        WebView webView = webView();
        WebResourceRequest request = new WebResourceRequest() {
            public Uri getUrl() { return uri; }
            public boolean isForMainFrame() { return false; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return false; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return Collections.emptyMap(); }
        };
        WebResourceResponse response = onBridgeThread(() ->
                shadowOf(webView).getWebViewClient().shouldInterceptRequest(webView, request));
        if (response == null || response.getData() == null) {
            System.out.println("[host] request " + uri + " -> not answered by the shell");
            return null;
        }
        byte[] body = response.getData().readAllBytes();
        System.out.println("[host] request " + uri + " -> answered from the cache: " + new String(body, StandardCharsets.UTF_8));
        return new WebResourceResponse(response.getMimeType(), response.getEncoding(), new ByteArrayInputStream(body));
    }

    /** Wi-Fi comes up with a good signal: the shell's network callbacks hear of it. */
    public void network() {
        ConnectivityManager connectivity = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        WifiManager wifi = (WifiManager) activity.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        WifiInfo info = wifi.getConnectionInfo();
        shadowOf(info).setRssi(-50);
        shadowOf(wifi).setConnectionInfo(info);
        NetworkCapabilities capabilities = ShadowNetworkCapabilities.newInstance();
        for (ConnectivityManager.NetworkCallback callback : shadowOf(connectivity).getNetworkCallbacks()) {
            callback.onCapabilitiesChanged(ShadowNetwork.newInstance(1), capabilities);
        }
    }

    private static View find(View view, String text) {
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Every URL that the game's WebView has been given so far, in order. */
    public List<String> loaded() {
        WebView webView = activity == null ? null : webView();
        return webView == null ? Collections.emptyList() : ((RecordingWebView) Shadow.extract(webView)).loaded;
    }

    /** The URLs loaded so far that contain the text. */
    public List<String> urls(String text) {
        List<String> loaded = loaded();
        synchronized (loaded) {
            return loaded.stream().filter(url -> url.contains(text)).collect(Collectors.toList());
        }
    }

    /** Runs the main looper until a URL with the text is loaded (20 s at most); the last such. */
    public String awaitUrl(String text) {
        Loop.until(() -> !urls(text).isEmpty(), 20000);
        report();
        List<String> found = urls(text);
        return found.isEmpty() ? null : found.get(found.size() - 1);
    }

    /** Runs the main looper until nothing new shows for 600 ms (15 s at most), printing what shows. */
    public void settle() {
        long end = System.currentTimeMillis() + 15000;
        long quietSince = System.currentTimeMillis();
        while (System.currentTimeMillis() < end && System.currentTimeMillis() - quietSince < 600) {
            Loop.idle(50);
            if (report()) {
                quietSince = System.currentTimeMillis();
            }
        }
    }

    private boolean report() {
        boolean changed = false;
        List<String> loaded = loaded();
        while (urlsShown < loaded.size()) {
            System.out.println("[host] WebView.loadUrl: " + loaded.get(urlsShown++));
            changed = true;
        }
        if (activity != null && webView() != null && shadowOf(webView()).getReloadInvocations() > reloadsShown) {
            reloadsShown = shadowOf(webView()).getReloadInvocations();
            System.out.println("[host] WebView.reload");
            changed = true;
        }
        if (activity != null && activity.splashImg != null && activity.splashImg.getVisibility() != splashShown) {
            splashShown = activity.splashImg.getVisibility();
            System.out.println("[host] splash " + (splashShown == View.VISIBLE ? "shown" : "hidden"));
            changed = true;
        }
        Intent intent;
        while (activity != null && (intent = shadowOf(activity).getNextStartedActivity()) != null) {
            System.out.println("[host] startActivity: " + intent + " " + intent.getData());
            started.add(intent);
            changed = true;
        }
        while (toastsShown < ShadowToast.shownToastCount()) {
            toastsShown++;
            System.out.println("[host] Toast: " + ShadowToast.getTextOfLatestToast());
            changed = true;
        }
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog != dialogShown) {
            dialogShown = dialog;
            System.out.println("[host] Dialog shown: " + texts(dialog.getWindow().getDecorView()));
            changed = true;
        }
        return changed;
    }

    private static String texts(View view) {
        if (view instanceof TextView) {
            return "[" + ((TextView) view).getText() + "]";
        }
        StringBuilder builder = new StringBuilder();
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                builder.append(texts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return builder.toString();
    }
}
