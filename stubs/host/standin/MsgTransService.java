// Stand-in for the device's message-transfer service (not rebuilt): see README. It listens on
// 127.0.0.1 under a local-socket name (LocalSocketOverTcp finds it through the system property
// "localsocket.<name>"), takes frames, registers each client under its service (type 100),
// acknowledges every frame but heartbeats (103), delivers messages (102) to the client registered
// under a service, and can drop its connections.
package standin;

import app.obvonia.Packet;

import org.json.JSONObject;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class MsgTransService {
    public final List<Packet> frames = Collections.synchronizedList(new ArrayList<>());
    private final Map<String, Socket> clients = new ConcurrentHashMap<>();
    private final Set<Socket> open = ConcurrentHashMap.newKeySet();
    private final ServerSocket server;
    private final String name;

    public MsgTransService(String name) throws IOException {
        this.name = name;
        server = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        System.setProperty("localsocket." + name, String.valueOf(server.getLocalPort()));
        daemon(this::accept);
        System.out.println("[msg-trans] listening as " + name);
    }

    private static void daemon(Runnable runnable) {
        Thread thread = new Thread(runnable);
        thread.setDaemon(true);
        thread.start();
    }

    private void accept() {
        while (!server.isClosed()) {
            try {
                Socket socket = server.accept();
                open.add(socket);
                daemon(() -> serve(socket));
            } catch (IOException e) {
                return;
            }
        }
    }

    private void serve(Socket socket) {
        try {
            DataInputStream in = new DataInputStream(socket.getInputStream());
            while (true) {
                Packet packet = new Packet();
                packet.type = in.readInt();
                packet.length = in.readInt();
                byte[] body = new byte[packet.length];
                in.readFully(body);
                packet.body = new String(body, StandardCharsets.UTF_8);
                // registered before the frame is counted, so a caller that saw the register can deliver
                if (packet.type == 100) {
                    clients.put(new JSONObject(packet.body).getString("service"), socket);
                }
                frames.add(packet);
                System.out.println("[msg-trans] got " + packet);
                if (packet.type != 101) {
                    write(socket, 103, packet.body);
                }
            }
        } catch (Exception e) {
            open.remove(socket);
        }
    }

    private static void write(Socket socket, int type, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        synchronized (socket) {
            DataOutputStream out = new DataOutputStream(socket.getOutputStream());
            out.writeInt(type);
            out.writeInt(bytes.length);
            out.write(bytes);
            out.flush();
        }
    }

    /** Sends msg to the client registered under service; false when there is none. */
    public boolean deliver(String service, String msg) throws Exception {
        Socket socket = clients.get(service);
        if (socket == null) {
            return false;
        }
        String body = new JSONObject().put("service", service).put("msg", msg)
                .put("ts", System.currentTimeMillis()).toString();
        write(socket, 102, body);
        return true;
    }

    public int count(int type) {
        synchronized (frames) {
            return (int) frames.stream().filter(p -> p.type == type).count();
        }
    }

    public void dropConnections() {
        System.out.println("[msg-trans] dropping " + open.size() + " connection(s)");
        for (Socket socket : open) {
            try {
                socket.close();
            } catch (IOException ignored) {
            }
        }
        open.clear();
        clients.clear();
    }

    public void stop() throws IOException {
        System.clearProperty("localsocket." + name);
        server.close();
        dropConnections();
    }
}
