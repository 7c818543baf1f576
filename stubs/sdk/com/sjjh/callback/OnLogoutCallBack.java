// Stand-in for the channel SDK's callback (sign-in and billing service, not rebuilt): see README.
package com.sjjh.callback;

public interface OnLogoutCallBack {
    void onLogoutSuccess(String msg);

    void onLogoutFailed(String msg);
}
