// Stand-in for the channel SDK's callback (sign-in and billing service, not rebuilt): see README.
package com.sjjh.callback;

public interface OnAppExitCallBack {
    void GameExit();

    void ChannelSDKExit();
}
