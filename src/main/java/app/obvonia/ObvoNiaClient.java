/*
 * Keeps one connection to a local service over an abstract-namespace socket, plus the state its
 * tasks share. init checks its arguments, resets the flags, creates a single-thread executor and a
 * MessageHandler on the main looper, then calls connect, which needs both. A successful connect
 * marks the client ready, queues a register packet and starts the receive and heartbeat threads; a
 * failure posts -1 so the handler schedules a reconnect. The ready and reconnecting flags are
 * changed under this object's lock.
 */
package app.obvonia;

import android.net.LocalSocket;
import android.net.LocalSocketAddress;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import com.nz.msgtranslib.NzMsgObj;
import com.nz.msgtranslib.NzObvoNiaSdk;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONException;
import org.json.JSONObject;

public final class ObvoNiaClient {
    public ExecutorService executor;
    public MessageHandler handler;
    public NzObvoNiaSdk.NzObvoNiaInterface callback;
    public LocalSocket socket;
    public String service;
    public boolean ready;
    public boolean reconnecting;

    public final synchronized void markReady() {
        this.ready = true;
    }

    public final synchronized void clearReconnecting() {
        this.reconnecting = false;
    }

    public static void setReconnecting(ObvoNiaClient client, boolean reconnecting) {
        synchronized (client) {
            client.reconnecting = reconnecting;
        }
    }

    public final boolean init(String service, NzObvoNiaSdk.NzObvoNiaInterface callback) {
        // connect assigns the socket before trying, so a second init is refused even if the first
        // connect failed.
        if (this.socket != null) {
            return false;
        }
        // A null service throws here instead of returning false.
        if (service.isEmpty()) {
            Log.e("NZ_MSG_TRANS", "init fail, service is empty");
            return false;
        }
        if (callback == null) {
            Log.e("NZ_MSG_TRANS", "init fail, handler is null");
            return false;
        }

        this.service = service;
        this.callback = callback;
        synchronized (this) {
            this.ready = false;
        }
        this.clearReconnecting();
        // Sends and reconnects share this one thread, so packets are written in the order they
        // were queued.
        this.executor = Executors.newSingleThreadExecutor();
        this.handler = new MessageHandler(this, Looper.getMainLooper());
        this.connect();

        return true;
    }

    public static void clearReady(ObvoNiaClient client) {
        synchronized (client) {
            client.ready = false;
        }
    }

    public final boolean connect() {
        this.socket = new LocalSocket();
        try {
            Log.d("NZ_MSG_TRANS", "socket path:msg_trans_app_socket");
            this.socket.connect(new LocalSocketAddress("msg_trans_app_socket", LocalSocketAddress.Namespace.ABSTRACT));

            Log.d("NZ_MSG_TRANS", "connect server ok");
            // ready is set before sendRegister because SendTask drops any packet while ready is
            // false.
            this.markReady();
            this.sendRegister();
            // begin receive data
            new Thread(new ReceiveTask(this)).start();

            new Thread(new HeartbeatTask(this)).start();
        } catch (Exception e) {
            Log.e("NZ_MSG_TRANS", "connect fail:" + e.toString());
            synchronized (this) {
                this.ready = false;
            }
            // On failure no threads are started; MessageHandler handles the -1 on the main looper.
            Message message = handler.obtainMessage();
            message.what = -1;
            this.handler.sendMessage(message);
            return false;
        }
        return true;
    }

    public final void sendRegister() {
        if (this.socket.isConnected()) {
            Packet packet = new Packet();
            NzMsgObj msg = new NzMsgObj();
            msg.setService(this.service);
            msg.setMsg("register");
            msg.setTs(System.currentTimeMillis());
            JSONObject jo = new JSONObject();

            try {
                jo.put("service", msg.getService());
                jo.put("msg", msg.getMsg());
                jo.put("ts", msg.getTs());
            } catch (JSONException e) {
                Log.e("NZ_MSG_TRANS", "parse msg error", new Throwable(e));
                return;
            }

            String strMsg = jo.toString();
            // length is the byte count: on Android the default charset is UTF-8, so "é" adds 2,
            // matching the bytes SendTask writes.
            byte[] byMsg = strMsg.getBytes();
            packet.type = 100;
            packet.length = byMsg.length;
            packet.body = strMsg;
            this.executor.execute(new SendTask(this, packet));
        }
    }
}
