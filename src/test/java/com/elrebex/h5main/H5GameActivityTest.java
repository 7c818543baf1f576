/*
 * Drives the game shell activity from launch through page calls that are replayed with play. It
 * checks the URLs loaded into the WebView, SDK calls that show up as log lines under JuHeSdk, and
 * the dialogs, toasts and started intents. The tests cover config loading and its local fallback,
 * the emulator flag, the init and login answers, reloads on logout, role data and payment passed
 * to the SDK, the browser, battery and network, and the back key and dialogs. Every test works on
 * a fresh shell and server and stops that server afterwards.
 */
package com.elrebex.h5main;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.webkit.WebView;

import com.elrebex.utils.H5GameApi;
import com.elrebex.utils.H5GamesUtils;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.util.List;
import java.util.stream.Collectors;

import standin.Loop;
import standin.ShellStart;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The shell's jobs, each from the start as the game page plays it. */
@RunWith(RobolectricTestRunner.class)
public class H5GameActivityTest {
    private ShellStart shell;

    @Before
    public void setUp() throws Exception {
        // The same static flag is reset here, since it outlives each test.
        H5GamesUtils.isCan = false;
        shell = new ShellStart(null);
    }

    @After
    public void tearDown() {
        shell.server.stop();
    }

    static JSONObject argument(String jsUrl) throws Exception {
        // Takes the text between the first "(" and the last ")", so nested parentheses inside the
        // JSON survive. For example, javascript:setInitInfo({"a":1}) gives {"a":1}.
        return new JSONObject(jsUrl.substring(jsUrl.indexOf('(') + 1, jsUrl.lastIndexOf(')')));
    }

    private List<String> sdkCalls(String prefix) {
        // The SDK records each call as a log line that begins with the method name, so filtering
        // by prefix picks out one method's calls.
        return ShadowLog.getLogsForTag("JuHeSdk").stream().map(log -> log.msg)
                .filter(msg -> msg.startsWith(prefix)).collect(Collectors.toList());
    }

    @Test
    public void startLoadsTheGameUrlOfTheConfigAnswerWithSplashAndLoadingGif() throws Exception {
        shell.launch();
        String game = shell.urls("index.html").get(0);
        // The server's config answer has gamUrl /game, directory h5 and engine_version 1.0.0,
        // which gives /game/h5/index.html with ver=1.0.0. The time parameter varies, so only the
        // prefix is compared.
        assertTrue(game, game.startsWith(shell.server.url("/game/h5/index.html?channel=h5_android&game_id=1001&ver=1.0.0&time=")));
        assertEquals(View.VISIBLE, shell.activity.splashImg.getVisibility());
        assertEquals(View.VISIBLE, shell.activity.gifImg.getVisibility());
        // The loading gif gets its drawable later than the launch, so the test waits for it.
        assertTrue(Loop.until(() -> shell.activity.gifImg.getDrawable() != null, 5000));
        // The default Robolectric build is not seen as an emulator.
        assertEquals(0, argument(shell.awaitUrl("setCurrencyTransfer(")).getJSONObject("info").getInt("emulator"));
        assertTrue(shell.webView().getSettings().getJavaScriptEnabled());
        assertTrue(shell.webView().getSettings().getDomStorageEnabled());
    }

    @Test
    public void configAnswerWithoutItsFieldsShowsTheToastInsteadOfTheGame() {
        // The Drainage answer has no type or data fields of a config, so the shell shows the toast
        // and loads no game.
        H5GamesUtils.catchURl = shell.server.url("/v2/Query/Drainage");
        shell.launch();
        assertEquals("读取游戏配置错误", ShadowToast.getTextOfLatestToast());
        assertTrue(shell.urls("index.html").isEmpty());
    }

    @Test
    public void failedOrUnreachableConfigServerFallsBackToTheLocalConfig() throws Exception {
        // The local config gives its own address and version; both a dead server and a 404 must
        // lead to it.
        String local = "https://game.example/games/h5/index.html?channel=h5_android&game_id=1001&ver=2.10.220.44&time=";
        shell.server.stop();
        shell.launch();
        assertTrue(shell.urls("index.html").get(0).startsWith(local));
        // A new shell is needed for a second launch, and tearDown then stops this new shell's
        // server.
        shell = new ShellStart(null);
        // No handler matches /v2/missing, so the catch-all file handler answers 404.
        H5GamesUtils.catchURl = shell.server.url("/v2/missing");
        shell.launch();
        assertTrue(shell.urls("index.html").get(0).startsWith(local));
    }

    @Test
    public void emulatorIsToldToThePage() throws Exception {
        // A fingerprint that starts with generic marks the device as an emulator, and the page
        // then gets 1.
        ShadowBuild.setFingerprint("generic/sdk_gphone_x86/generic_x86:11/RSR1/1:userdebug/dev-keys");
        shell.launch();
        assertEquals(1, argument(shell.awaitUrl("setCurrencyTransfer(")).getJSONObject("info").getInt("emulator"));
    }

    @Test
    public void initAnswersSetInitInfoWithPackageIdAndVersionName() throws Exception {
        shell.launch();
        shell.play("init {}");
        JSONObject info = argument(shell.awaitUrl("setInitInfo("));
        assertEquals("3001", info.getString("package_id"));
        assertEquals("1.0.0", info.getString("versionName"));
        // The bundle id is the app's package name.
        assertEquals("com.mlbbjxaz.hy", info.getString("bundle_id"));
    }

    @Test
    public void loginAnswersSetLoginInfoWithTheSdkUser() throws Exception {
        shell.launch();
        shell.play("login {}");
        JSONObject login = argument(shell.awaitUrl("setLoginInfo("));
        // Only prefixes are checked, since the user and channel ids carry a varying suffix.
        assertTrue(login.getString("juhe_user_id").startsWith("standin_user_"));
        assertTrue(login.getString("channel_uid").startsWith("standin_channel_"));
        assertFalse(login.getString("juhe_token").isEmpty());
        assertEquals("4001", login.getString("app_id"));
        assertEquals("1001", login.getString("game_id"));
        assertEquals("h5_android", login.getString("channel"));
        // A completed login hides the splash.
        assertEquals(View.GONE, shell.activity.splashImg.getVisibility());
    }

    @Test
    public void logoutsReloadThePageAndReloadTagFalseShowsTheSplash() throws Exception {
        shell.launch();
        shell.play("login {}");
        WebView webView = shell.webView();
        // Each of these five calls must reload the page exactly once.
        for (String call : new String[]{"logout {}", "generalTrigger Logout", "generalTrigger LOGOFF",
                "generalTrigger SWITCHUSER", "reloadTag true"}) {
            int before = shadowOf(webView).getReloadInvocations();
            shell.play(call);
            assertEquals(call, before + 1, shadowOf(webView).getReloadInvocations());
        }
        // Logging in again hides the splash, so seeing it afterwards proves that reloadTag false
        // showed it.
        shell.play("login {}");
        int before = shadowOf(webView).getReloadInvocations();
        shell.play("reloadTag false");
        assertEquals(before, shadowOf(webView).getReloadInvocations());
        assertEquals(View.VISIBLE, shell.activity.splashImg.getVisibility());
    }

    @Test
    public void roleInfoGoesToTheSdkBySendTypeAndRechargeFallsBackToIt() throws Exception {
        shell.launch();
        // A role template whose sendtype is filled in per call through %s.
        String role = "{\"role_id\":\"r7\",\"role_name\":\"Hero\",\"role_level\":\"3\",\"server_id\":\"s2\","
                + "\"server_name\":\"One\",\"role_create_time\":1700000000,\"sendtype\":\"%s\"}";
        shell.play("sendRoleInfo " + String.format(role, "push_role_create"));
        shell.play("sendRoleInfo " + String.format(role, "push_role_login"));
        shell.play("sendRoleInfo " + String.format(role, "push_role_level"));
        // A sendtype outside the three push_role values is not passed to the SDK, so three
        // submissions are expected.
        shell.play("sendRoleInfo " + String.format(role, "other"));
        List<String> submitted = sdkCalls("doJuHeSubmitGameData");
        assertEquals(3, submitted.size());
        // Create, login and level map to types 1, 2 and 3.
        assertTrue(submitted.get(0), submitted.get(0).startsWith("doJuHeSubmitGameData type=1 roleId=r7 roleName=Hero roleLevel=3 serverId=s2"));
        assertTrue(submitted.get(1).startsWith("doJuHeSubmitGameData type=2 "));
        assertTrue(submitted.get(2).startsWith("doJuHeSubmitGameData type=3 "));
        // The recharge carries no role fields, so the pay call takes them from the last
        // sendRoleInfo.
        shell.play("recharge {\"amount\":\"6\",\"product_id\":\"p1\",\"cp_order\":\"o1\"}");
        String pay = sdkCalls("doJuHePay").get(0);
        assertTrue(pay, pay.endsWith("roleId=r7 roleName=Hero roleLevel=3 serverId=s2 serverName=One"));
    }

    @Test
    public void rechargePaysWholeUnitsAndTheStandInAnswersUnpaid() throws Exception {
        shell.launch();
        shell.play("recharge {\"amount\":\"6.99\",\"product_id\":\"p1\",\"product_name\":\"Gems\",\"cp_order\":\"o1\",\"role_id\":\"r1\"}");
        String pay = sdkCalls("doJuHePay").get(0);
        // An amount of 6.99 is paid as price=6, because only whole units are passed; extra is 0.
        assertTrue(pay, pay.startsWith("doJuHePay productId=p1 productName=Gems price=6 cpOrderId=o1 extra=0 roleId=r1"));
        // The SDK answers the payment as not paid, which the shell logs under kxd.
        assertTrue(ShadowLog.getLogsForTag("kxd").stream().anyMatch(log -> log.msg.contains("H5Game pay failed")));
    }

    @Test
    public void openBrowserViewsTheUrlAndUserCentreAndIconReachTheSdk() throws Exception {
        shell.launch();
        // The URL is opened with an ACTION_VIEW intent.
        shell.play("openBrowser {\"url\":\"https://example.org/help\"}");
        Intent intent = shell.started.get(0);
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals(Uri.parse("https://example.org/help"), intent.getData());
        shell.play("generalTrigger YONGHUZHONGXIN");
        // An argument of 0 hides the age-fit view and 1 shows it, giving one call of each.
        shell.play("isIconShowOrHide 0");
        shell.play("isIconShowOrHide 1");
        assertEquals(1, sdkCalls("doJuHeShowGameCenter").size());
        assertEquals(1, sdkCalls("hideJuHeAgeFitView").size());
        assertEquals(1, sdkCalls("showJuHeAgeFitView").size());
    }

    @Test
    public void switchUrlBatteryAndNetworkReachThePage() throws Exception {
        shell.launch();
        shell.play("switchUrl https://game.example/other.html");
        // An address on a host other than the game's is not loaded.
        assertTrue(shell.urls("other.html").isEmpty());
        shell.play("switchUrl " + shell.server.url("/game/h5/other.html"));
        assertEquals(shell.server.url("/game/h5/other.html"), shadowOf(shell.webView()).getLastLoadedUrl());
        shell.play("batteryLevel {}");
        assertEquals(0.8, argument(shell.awaitUrl("setbatteryLevel(")).getDouble("battery"), 0.001);
        // Several setNetworkStrength calls can reach the page, so the one naming WIFI is picked.
        shell.play("network");
        JSONObject network = argument(shell.urls("setNetworkStrength(").stream()
                .filter(url -> url.contains("WIFI")).findFirst().get());
        assertEquals(3, network.getInt("level"));
    }

    @Test
    public void backKeyAsksTheSdkAndTheExitDialogCanKeepTheGame() throws Exception {
        shell.launch();
        // The back key asks the SDK to exit, and the shell then shows the exit dialog.
        shell.play("back");
        assertEquals(1, sdkCalls("doJuHeAppExit").size());
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("退出游戏", shadowOf(dialog).getTitle().toString());
        // The keep-playing button closes the dialog without finishing the activity.
        shell.play("dialog 再玩一会");
        assertFalse(dialog.isShowing());
        assertFalse(shell.activity.isFinishing());
    }

    @Test
    public void customDialogShowsItsLayoutAndVersionCodeAndMetadataAreAnswered() throws Exception {
        shell.launch();
        shell.play("customDialog");
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertNotNull(ShadowDialog.getLatestDialog().findViewById(com.mlbbjxaz.hy.R.id.btn_left));
        // The confirm button closes the custom dialog and shows the toast.
        shell.play("dialog 确定");
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertEquals("xxxx", ShadowToast.getTextOfLatestToast());
        assertEquals(1, H5GameApi.getInstance().getAppVersionCode(shell.activity));
        // When the channel metadata is absent, the shell answers an empty string.
        assertEquals("", H5GameApi.getInstance().getMetadata(shell.activity, "channel"));
    }
}
