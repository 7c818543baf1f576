// Stand-in for the channel SDK's callback (sign-in and billing service, not rebuilt): see README.
package com.sjjh.callback;

import org.json.JSONObject;

public interface OnInitCallBack {
    void onInitSuccess(JSONObject info);

    void onInitFailed(String errorCode, String errorMsg, String extra);
}
