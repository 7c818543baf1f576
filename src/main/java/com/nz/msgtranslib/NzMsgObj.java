package com.nz.msgtranslib;

/**
 * One message of the local message-transfer service: the service it belongs to, its text and its
 * time in milliseconds.
 */
public class NzMsgObj {
    private String service;
    private String msg;
    private long ts;

    public String getService() {
        return service;
    }

    public void setService(String service) {
        this.service = service;
    }

    public String getMsg() {
        return msg;
    }

    public void setMsg(String msg) {
        this.msg = msg;
    }

    public long getTs() {
        return ts;
    }

    public void setTs(long ts) {
        this.ts = ts;
    }
}
