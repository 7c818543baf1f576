// Stand-in for the channel SDK's user record (sign-in and billing service, not rebuilt): see README.
package com.sjjh.utils;

public class JuHeUserInfo {
    private final String juhe_userid;
    private final String channel_userid;
    private final String juhe_token;

    public JuHeUserInfo(String juhe_userid, String channel_userid, String juhe_token) {
        this.juhe_userid = juhe_userid;
        this.channel_userid = channel_userid;
        this.juhe_token = juhe_token;
    }

    public String getJuhe_userid() {
        return juhe_userid;
    }

    public String getChannel_userid() {
        return channel_userid;
    }

    public String getJuhe_token() {
        return juhe_token;
    }
}
