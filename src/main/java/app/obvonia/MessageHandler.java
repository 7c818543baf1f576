/*
 * Turns message codes on its looper into client callbacks: 1 hands the NzMsgObj to onReceiveMsg, 2
 * reports a finished send, and -1, posted after a connect or write failure, queues a ConnectTask
 * on the client's executor.
 */
package app.obvonia;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.nz.msgtranslib.NzMsgObj;

public final class MessageHandler extends Handler {
    public final ObvoNiaClient client;

    public MessageHandler(ObvoNiaClient client, Looper looper) {
        super(looper);
        this.client = client;
    }

    @Override
    public final void handleMessage(Message message) {
        if (message.what == 1) {
            this.client.callback.onReceiveMsg((NzMsgObj)message.obj);
        } else if (message.what == 2) {
            this.client.callback.onMsgSendSuccess();
        } else if (message.what == -1) {
            // connection lost: start a reconnect unless one is already running
            boolean reconnecting;
            // Messages run one at a time on the looper, so while the flag stays set a second -1
            // starts no second ConnectTask.
            synchronized (this.client) {
                reconnecting = this.client.reconnecting;
            }
            if (!reconnecting) {
                ObvoNiaClient.clearReady(this.client);
                ObvoNiaClient.setReconnecting(this.client, true);
                this.client.executor.execute(new ConnectTask(this));
            }
        }
    }
}
