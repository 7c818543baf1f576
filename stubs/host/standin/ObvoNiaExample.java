// Example of the local-socket message client (README): starts the message-transfer service
// stand-in, calls new ObvoNiaClient().init(...) with a callback that prints what arrives, has the
// service deliver two messages, drops the connection once, and shows the client reconnect,
// register and receive again; then stops the service, so that the client's connects fail and are
// retried until it is back. Android runs under Robolectric here.
package standin;

import app.obvonia.ObvoNiaClient;

import com.nz.msgtranslib.NzMsgObj;
import com.nz.msgtranslib.NzObvoNiaSdk;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

public class ObvoNiaExample {

    public static void main(String[] args) {
        ShellStart.runAndExit(Run.class);
    }

    @RunWith(RobolectricTestRunner.class)
    public static class Run {
        @Test
        public void example() throws Exception {
            ShadowLog.stream = System.out;
            MsgTransService service = new MsgTransService("msg_trans_app_socket");
            ObvoNiaClient client = new ObvoNiaClient();
            boolean ok = client.init("demo_game", new NzObvoNiaSdk.NzObvoNiaInterface() {
                @Override
                public void onReceiveMsg(NzMsgObj msg) {
                    System.out.println("[client] onReceiveMsg service=" + msg.getService() + " msg=" + msg.getMsg()
                            + " ts=" + msg.getTs());
                }

                @Override
                public void onMsgSendSuccess() {
                    System.out.println("[client] onMsgSendSuccess");
                }
            });
            System.out.println("[example] init -> " + ok);
            Loop.until(() -> service.count(100) == 1, 10000);
            service.deliver("demo_game", "hello 1");
            service.deliver("demo_game", "hello 2");
            Loop.idle(2500);
            service.dropConnections();
            Loop.until(() -> service.count(100) == 2, 10000);
            service.deliver("demo_game", "hello again");
            Loop.idle(1000);
            System.out.println("[example] registers seen: " + service.count(100) + ", heartbeats seen: "
                    + service.count(101) + ", second init -> " + client.init("demo_game", null));
            System.out.println("[example] the service stops; the client's connects fail and are retried");
            service.stop();
            Loop.idle(2500);
            MsgTransService back = new MsgTransService("msg_trans_app_socket");
            Loop.until(() -> back.count(100) == 1, 10000);
            back.deliver("demo_game", "hello once the service is back");
            Loop.idle(1000);
            back.stop();
        }
    }
}
