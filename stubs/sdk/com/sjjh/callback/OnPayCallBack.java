// Stand-in for the channel SDK's callback (sign-in and billing service, not rebuilt): see README.
package com.sjjh.callback;

public interface OnPayCallBack {
    void onPaySuccess(String msg);

    void onPayFailed(String errorCode, String errorMsg, String extra);
}
