package app.obvonia;

import android.net.LocalSocket;

import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

/**
 * Queues a heartbeat frame (type 101) every INTERVAL_MS while the client is ready on the socket
 * it started with; ends when the client is not ready or has moved to another socket.
 */
public final class HeartbeatTask implements Runnable {
    public static final long INTERVAL_MS = 2000L;
    public final ObvoNiaClient client;
    private final LocalSocket socket;

    public HeartbeatTask(ObvoNiaClient client) {
        this.client = client;
        this.socket = client.socket;
    }

    private boolean alive() {
        synchronized (this.client) {
            return this.client.ready && this.client.socket == this.socket;
        }
    }

    @Override
    public final void run() {
        try {
            while (alive()) {
                Thread.sleep(INTERVAL_MS);
                if (!alive()) {
                    return;
                }
                Packet packet = new Packet();
                packet.type = 101;
                packet.body = new JSONObject().put("service", this.client.service)
                        .put("ts", System.currentTimeMillis()).toString();
                packet.length = packet.body.getBytes(StandardCharsets.UTF_8).length;
                this.client.executor.execute(new SendTask(this.client, packet));
            }
        } catch (Exception e) {
            // interrupted or the executor is gone: the heartbeat ends
        }
    }
}
