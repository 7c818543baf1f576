/*
 * Runs an ObvoNiaClient against a MsgTransService that listens on the socket name the client
 * connects to. The tests check registration, delivery, heartbeats, reconnecting and the cases init
 * refuses. The callback records each message and counts send successes, and each test waits with
 * Loop.until up to a limit in milliseconds. tearDown halts the client's tasks before the service
 * stops.
 */
package app.obvonia;

import com.nz.msgtranslib.NzMsgObj;
import com.nz.msgtranslib.NzObvoNiaSdk;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import standin.Loop;
import standin.MsgTransService;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The local-socket message client against the message-transfer service stand-in. */
@RunWith(RobolectricTestRunner.class)
public class ObvoNiaClientTest {
    private MsgTransService service;
    /**
     * JUnit makes a new test instance for each test, so every test gets a new client.
     */
    private final ObvoNiaClient client = new ObvoNiaClient();
    private final List<NzMsgObj> received = new ArrayList<>();
    /**
     * Counts onMsgSendSuccess calls; the first test waits for 1 before it reads the register
     * frame.
     */
    private int sendSuccesses;
    private final NzObvoNiaSdk.NzObvoNiaInterface callback = new NzObvoNiaSdk.NzObvoNiaInterface() {
        @Override
        public void onReceiveMsg(NzMsgObj msg) {
            received.add(msg);
        }

        @Override
        public void onMsgSendSuccess() {
            sendSuccesses++;
        }
    };

    @Before
    public void setUp() throws Exception {
        // A new service for each test, on the name the client connects to.
        service = new MsgTransService("msg_trans_app_socket");
    }

    @After
    public void tearDown() throws Exception {
        // this test's client must not reconnect to the next test's service
        if (client.executor != null) {
            // The flag is set before shutdownNow interrupts the running tasks, so the failures
            // that the interruption causes find it already set.
            ObvoNiaClient.setReconnecting(client, true);
            client.executor.shutdownNow();
        }
        service.stop();
    }

    @Test
    public void initConnectsAndRegistersWithAFrameOfTheBodysLength() throws Exception {
        assertTrue(client.init("game_service", callback));
        assertTrue(Loop.until(() -> sendSuccesses == 1, 5000));
        Packet register = service.frames.get(0);
        assertEquals(100, register.type);
        // The length field must be the UTF-8 byte count of the body, not its character count.
        assertEquals(register.body.getBytes(StandardCharsets.UTF_8).length, register.length);
        assertEquals("game_service", new JSONObject(register.body).getString("service"));
        assertEquals("register", new JSONObject(register.body).getString("msg"));
    }

    @Test
    public void deliveredMessagesReachTheCallbackInOrder() throws Exception {
        client.init("game_service", callback);
        assertTrue(Loop.until(() -> service.count(100) == 1, 5000));
        long before = System.currentTimeMillis();
        assertTrue(service.deliver("game_service", "first"));
        // The text contains multi-byte characters, so a length counted in chars instead of bytes
        // would break ReceiveTask's readFully.
        assertTrue(service.deliver("game_service", "second 第二"));
        assertTrue(Loop.until(() -> received.size() == 2, 5000));
        assertEquals("first", received.get(0).getMsg());
        assertEquals("second 第二", received.get(1).getMsg());
        assertEquals("game_service", received.get(1).getService());
        // ts comes from the frame's JSON, so it cannot predate the time taken before delivery.
        assertTrue(received.get(0).getTs() >= before);
    }

    @Test
    public void heartbeatsArriveWhileConnected() {
        client.init("game_service", callback);
        // HeartbeatTask sleeps one interval before its first send, so the wait allows three
        // intervals, 3 × 2000 = 6000 ms.
        assertTrue(Loop.until(() -> service.count(101) >= 1, HeartbeatTask.INTERVAL_MS * 3));
    }

    @Test
    public void aDroppedConnectionReconnectsAndAMissingServiceIsRetriedUntilItIsBack() throws Exception {
        client.init("game_service", callback);
        assertTrue(Loop.until(() -> service.count(100) == 1, 5000));
        service.dropConnections();
        // After the drop, ReceiveTask posts -1 and ConnectTask reconnects after its 1000 ms pause,
        // which registers again, so the count of type-100 frames goes from 1 to 2.
        assertTrue(Loop.until(() -> service.count(100) == 2, 10000));
        assertTrue(service.deliver("game_service", "after reconnect"));
        assertTrue(Loop.until(() -> received.size() == 1, 5000));

        service.stop();
        // With the service gone each try fails; two "connect fail" logs show that the retry
        // repeats and does not stop after the first failure.
        assertTrue(Loop.until(() -> ShadowLog.getLogsForTag("NZ_MSG_TRANS").stream()
                .filter(log -> log.msg.startsWith("connect fail")).count() >= 2, 10000));
        // A new service on the same name; the next retry registers with it, so its own count of
        // type-100 frames reaches 1.
        service = new MsgTransService("msg_trans_app_socket");
        assertTrue(Loop.until(() -> service.count(100) == 1, 10000));
        assertTrue(service.deliver("game_service", "back again"));
        assertTrue(Loop.until(() -> received.size() == 2, 5000));
    }

    @Test
    public void secondInitEmptyServiceAndNullCallbackAreRefused() {
        // An empty service name, a null callback and a second init on a client that is already
        // running all return false.
        assertFalse(new ObvoNiaClient().init("", callback));
        assertFalse(new ObvoNiaClient().init("game_service", null));
        assertTrue(client.init("game_service", callback));
        assertFalse(client.init("game_service", callback));
    }
}
