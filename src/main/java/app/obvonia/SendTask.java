/*
 * Writes one Packet to the client's socket on the executor thread, as type and byte length in
 * 4-byte big-endian ints followed by the UTF-8 body.
 */
package app.obvonia;

import android.net.LocalSocket;
import android.os.Message;
import android.util.Log;

import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

public final class SendTask implements Runnable {
    public final ObvoNiaClient client;
    public final Packet packet;
    
    public SendTask(ObvoNiaClient client, Packet packet) {
        this.client = client;
        this.packet = packet;
    }

    @Override
    public final void run() {
        LocalSocket socket = this.client.socket;
        // A missing or unconnected socket, or a client not marked ready, drops the packet after a
        // log line, with no retry.
        if (socket == null || !socket.isConnected()) {
            Log.e("NZ_MSG_TRANS", "socket is not connect");
            return;
        }
        boolean ready;
        synchronized (this.client) {
           ready = this.client.ready;
        }
        if (!ready) {
            Log.e("NZ_MSG_TRANS", "socket is not connect");
            return;
        }

        try {
            Log.i("NZ_MSG_TRANS", "send msg:" + this.packet.toString());
            // DataOutputStream adds no buffer, so each write goes straight to the socket stream
            // and flush is passed through.
            DataOutputStream dos = new DataOutputStream(this.client.socket.getOutputStream());
            dos.writeInt(this.packet.type);
            dos.writeInt(this.packet.length);
            dos.write(this.packet.body.getBytes(StandardCharsets.UTF_8));
            dos.flush();
        } catch (IOException e) {
            Log.e("NZ_MSG_TRANS", "get outputstream fail", new Throwable(e));
            // A write failure clears ready first, so packets queued after it are dropped, then
            // posts -1 for MessageHandler to reconnect.
            ObvoNiaClient.clearReady(this.client);
            Message message = this.client.handler.obtainMessage();
            message.what = -1;
            this.client.handler.sendMessage(message);
        }
    }
}
