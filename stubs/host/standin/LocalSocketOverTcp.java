// Stand-in for the device's local sockets under Robolectric (which cannot open LocalSocket): a
// LocalSocket named N reaches the local service that listens on 127.0.0.1 at the port held in the
// system property "localsocket.N" (see MsgTransService). See README.
package standin;

import android.net.LocalSocket;
import android.net.LocalSocketAddress;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;

@Implements(LocalSocket.class)
public class LocalSocketOverTcp {
    private Socket socket;

    @Implementation
    protected void connect(LocalSocketAddress endpoint) throws IOException {
        String port = System.getProperty("localsocket." + endpoint.getName());
        if (port == null) {
            throw new IOException("connection refused: no service listens on " + endpoint.getName());
        }
        socket = new Socket(InetAddress.getLoopbackAddress(), Integer.parseInt(port));
    }

    @Implementation
    protected boolean isConnected() {
        return socket != null && !socket.isClosed();
    }

    @Implementation
    protected InputStream getInputStream() throws IOException {
        if (socket == null) {
            throw new IOException("not connected");
        }
        return socket.getInputStream();
    }

    @Implementation
    protected OutputStream getOutputStream() throws IOException {
        if (socket == null) {
            throw new IOException("not connected");
        }
        return socket.getOutputStream();
    }

    @Implementation
    protected void close() throws IOException {
        if (socket != null) {
            socket.close();
        }
    }
}
