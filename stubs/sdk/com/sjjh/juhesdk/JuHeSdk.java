// Stand-in for the channel SDK (a sign-in and billing service, not rebuilt here): see README.
// Init succeeds, login answers a stand-in user, logout succeeds, pay answers unpaid, app exit
// hands over to the game's own exit dialog; lifecycle, game-centre and age-view calls only log.
package com.sjjh.juhesdk;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;

import com.sjjh.callback.OnAppExitCallBack;
import com.sjjh.callback.OnInitCallBack;
import com.sjjh.callback.OnLoginCallBack;
import com.sjjh.callback.OnLogoutCallBack;
import com.sjjh.callback.OnPayCallBack;
import com.sjjh.utils.JuHeGameData;
import com.sjjh.utils.JuHePayInfo;
import com.sjjh.utils.JuHeUserInfo;

import org.json.JSONObject;

import java.util.UUID;

/**
 * Each login call bumps the users counter, so the first call answers standin_user_1 with
 * standin_channel_1, the second standin_user_2, and each call carries a fresh random UUID as its
 * token, unlike the real SDK, whose ids come from the channel's sign-in service; every callback
 * runs before the call returns.
 */
public class JuHeSdk {
    private static final String TAG = "JuHeSdk";
    private static final JuHeSdk INSTANCE = new JuHeSdk();
    private int users;

    public static JuHeSdk getInstance() {
        return INSTANCE;
    }

    public void doJuHeInit(Activity activity, OnInitCallBack callBack) {
        Log.d(TAG, "doJuHeInit");
        callBack.onInitSuccess(new JSONObject());
    }

    public void doJuHeLogin(OnLoginCallBack callBack) {
        users++;
        Log.d(TAG, "doJuHeLogin");
        callBack.onLoginSuccess(new JuHeUserInfo("standin_user_" + users, "standin_channel_" + users,
                UUID.randomUUID().toString()));
    }

    public void doJuHeLogout(OnLogoutCallBack callBack) {
        Log.d(TAG, "doJuHeLogout");
        callBack.onLogoutSuccess("logout");
    }

    public void doJuHeSubmitGameData(JuHeGameData data, int type) {
        Log.d(TAG, "doJuHeSubmitGameData type=" + type + " " + data);
    }

    public void doJuHePay(JuHePayInfo payInfo, OnPayCallBack callBack) {
        Log.d(TAG, "doJuHePay " + payInfo);
        callBack.onPayFailed("-1", "unpaid: billing stand-in", "");
    }

    public void doJuHeAppExit(OnAppExitCallBack callBack) {
        Log.d(TAG, "doJuHeAppExit");
        callBack.GameExit();
    }

    public void doJuHeShowGameCenter() {
        Log.d(TAG, "doJuHeShowGameCenter");
    }

    public void showJuHeAgeFitView() {
        Log.d(TAG, "showJuHeAgeFitView");
    }

    public void hideJuHeAgeFitView() {
        Log.d(TAG, "hideJuHeAgeFitView");
    }

    public void onCreate(Activity activity) {
        Log.d(TAG, "onCreate");
    }

    public void onStart(Activity activity) {
        Log.d(TAG, "onStart");
    }

    public void onRestart(Activity activity) {
        Log.d(TAG, "onRestart");
    }

    public void onResume(Activity activity) {
        Log.d(TAG, "onResume");
    }

    public void onPause(Activity activity) {
        Log.d(TAG, "onPause");
    }

    public void onStop(Activity activity) {
        Log.d(TAG, "onStop");
    }

    public void onDestroy(Activity activity) {
        Log.d(TAG, "onDestroy");
    }

    public void onNewIntent(Intent intent) {
        Log.d(TAG, "onNewIntent");
    }

    public void onBackPressed(Activity activity) {
        Log.d(TAG, "onBackPressed");
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.d(TAG, "onActivityResult");
    }

    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        Log.d(TAG, "onRequestPermissionsResult");
    }
}
