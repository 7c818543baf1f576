// Stand-in for the channel SDK's callback (sign-in and billing service, not rebuilt): see README.
package com.sjjh.callback;

import com.sjjh.utils.JuHeUserInfo;

public interface OnLoginCallBack {
    void onLoginSuccess(JuHeUserInfo userInfo);

    void onLoginFailed(String errorCode, String errorMsg, String extra);

    void onLogoutSuccess(String msg);
}
