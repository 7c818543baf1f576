package com.nz.msgtranslib;

public class NzObvoNiaSdk {

    /**
     * Handed to ObvoNiaClient.init by its caller; called on the main looper.
     */
    public interface NzObvoNiaInterface {
        void onReceiveMsg(NzMsgObj msg);

        void onMsgSendSuccess();
    }
}
