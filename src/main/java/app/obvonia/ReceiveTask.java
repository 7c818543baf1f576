package app.obvonia;

import android.net.LocalSocket;
import android.os.Message;
import android.util.Log;

import com.nz.msgtranslib.NzMsgObj;

import java.io.DataInputStream;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

/**
 * Reads frames from the socket that was connected when it started. A message (102) is posted to
 * the handler with code 1, an acknowledgement (103) with code 2. The end of the stream or a read
 * failure marks the client not ready and posts -1.
 */
public final class ReceiveTask implements Runnable {
    public final ObvoNiaClient client;
    private final LocalSocket socket;

    public ReceiveTask(ObvoNiaClient client) {
        this.client = client;
        this.socket = client.socket;
    }

    @Override
    public final void run() {
        try {
            DataInputStream dis = new DataInputStream(this.socket.getInputStream());
            while (true) {
                int type = dis.readInt();
                byte[] body = new byte[dis.readInt()];
                dis.readFully(body);
                String text = new String(body, StandardCharsets.UTF_8);
                Log.i("NZ_MSG_TRANS", "recv msg type:" + type + " body:" + text);
                Message message = this.client.handler.obtainMessage();
                if (type == 102) {
                    JSONObject jo = new JSONObject(text);
                    NzMsgObj msg = new NzMsgObj();
                    msg.setService(jo.optString("service"));
                    msg.setMsg(jo.optString("msg"));
                    msg.setTs(jo.optLong("ts"));
                    message.what = 1;
                    message.obj = msg;
                } else if (type == 103) {
                    message.what = 2;
                } else {
                    continue;
                }
                this.client.handler.sendMessage(message);
            }
        } catch (Exception e) {
            Log.e("NZ_MSG_TRANS", "receive fail:" + e.toString());
            ObvoNiaClient.clearReady(this.client);
            Message message = this.client.handler.obtainMessage();
            message.what = -1;
            this.client.handler.sendMessage(message);
        }
    }
}
