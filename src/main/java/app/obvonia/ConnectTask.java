package app.obvonia;

import android.util.Log;

/**
 * The reconnect that MessageHandler starts on -1: after a short pause the client connects again,
 * which registers it again. Reconnecting is left first, so that a failed try posts -1 and is
 * retried.
 */
public final class ConnectTask implements Runnable {
    public static final long PAUSE_MS = 1000L;
    public final MessageHandler handler;

    public ConnectTask(MessageHandler handler) {
        this.handler = handler;
    }

    @Override
    public final void run() {
        try {
            Thread.sleep(PAUSE_MS);
        } catch (InterruptedException e) {
            return;
        }
        ObvoNiaClient client = this.handler.client;
        try {
            client.socket.close();
        } catch (Exception ignored) {
        }
        client.clearReconnecting();
        Log.d("NZ_MSG_TRANS", "reconnect");
        client.connect();
    }
}
