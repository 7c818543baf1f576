/*
 * Launches the shell against a local HTTP server and checks what the shell's server clients send.
 * The checks cover analytics events with fixed type codes, console-log upload that depends on a
 * per-trace check, box-button data pushed to the page after init, and a run with the server gone.
 * Each test builds a fresh ShellStart in setUp, and tearDown stops that shell's server. Waits go
 * through Loop, so the main looper keeps running while background requests finish.
 */
package com.elrebex.cache;

import android.content.Context;
import android.content.SharedPreferences;

import com.elrebex.utils.H5GamesUtils;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import standin.Loop;
import standin.ShellStart;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/** Analytics events, console-log upload and the drainage buttons, against the server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class ServerClientsTest {
    private ShellStart shell;

    @Before
    public void setUp() throws Exception {
        // A static flag, so it keeps its value between tests in the same JVM; it is reset before
        // every shell is built.
        H5GamesUtils.isCan = false;
        shell = new ShellStart(null);
    }

    @After
    public void tearDown() {
        shell.server.stop();
    }

    private List<Integer> eventTypes() {
        List<Integer> types = new ArrayList<>();
        // The server's handler threads add events while this copy is taken, so the list's own lock
        // is held for the whole walk.
        synchronized (shell.server.events) {
            // optInt gives 0 for an event that has no type.
            shell.server.events.forEach(event -> types.add(event.optInt("type")));
        }
        return types;
    }

    private SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("PlayerPrefs", Context.MODE_PRIVATE);
    }

    private void launchWithTrace(String trace) {
        // commit() writes at once, so the shell can read the trace as soon as it launches.
        prefs().edit().putString("hexTrac", trace).commit();
        shell.launch();
        // The shell stores the log-check answer under sendLogTag; waiting for it means later
        // console messages are judged with that answer in hand.
        assertTrue(Loop.until(() -> prefs().contains("sendLogTag"), 5000));
    }

    @Test
    public void eventsOfTheStartAndThePageReachTheServer() throws Exception {
        shell.launch();
        shell.play("init {}");
        shell.play("login {}");
        shell.play("buridPointsData {\"type\":7,\"data\":\"x\"}");
        assertTrue(Loop.until(() -> eventTypes().contains(701), 5000));
        // An exact list checks both order and no duplicates: the page's type 7 arrives as 701, and
        // the six events before it come from launch, init and login.
        assertEquals(Arrays.asList(101, 201, 301, 401, 501, 601, 701), eventTypes());
        // Index 6 is the seventh event, the one the page sent through buridPointsData.
        JSONObject last = shell.server.events.get(6);
        assertEquals("x", last.getString("data"));
        assertEquals(shell.activity.getMd5Trace(), last.getString("trace"));
        assertEquals("1001", last.getString("game_id"));
        assertEquals("游戏打开", shell.server.events.get(0).getString("data"));
    }

    @Test
    public void consoleMessagesGoToTheServerWhenLogsAreWantedForThisTrace() throws Exception {
        // The server answers 1 for any trace in logTraces and 0 for any other, as the next test
        // shows.
        shell.server.logTraces.add("trace-wanted");
        launchWithTrace("trace-wanted");
        assertEquals(1, prefs().getInt("sendLogTag", 0));
        shell.play("console boss loaded");
        assertTrue(Loop.until(() -> !shell.server.logs.isEmpty(), 5000));
        JSONObject log = shell.server.logs.get(0);
        assertTrue(log.getString("log").startsWith("boss loaded---from line  1 of "));
        assertEquals("trace-wanted", log.getString("trace"));
        assertTrue(log.getString("device").startsWith("robolectric-"));
    }

    @Test
    public void consoleMessagesOnlyGoToTheLogWhenLogsAreNotWanted() throws Exception {
        launchWithTrace("trace-other");
        assertEquals(0, prefs().getInt("sendLogTag", 1));
        shell.play("console boss loaded");
        // Idles half a second so any upload would have had time to land; an empty list then shows
        // none was sent.
        Loop.idle(500);
        assertTrue(shell.server.logs.isEmpty());
        // Even without upload, the message is still written to the Android log under this tag.
        assertTrue(ShadowLog.getLogsForTag("H5Game ConsoleMessage").get(0).msg.contains("boss loaded"));
    }

    @Test
    public void boxButtonsReachThePageAfterInitAndOnlyIdsStartingWithOneOpen() throws Exception {
        shell.launch();
        // No box data reaches the page before init.
        assertTrue(shell.urls("setBoxTopBtnData(").isEmpty());
        shell.play("init {}");
        // Strips the javascript:setBoxTopBtnData( prefix and the final ")" to leave the JSON
        // argument.
        JSONObject box = new JSONObject(shell.awaitUrl("setBoxTopBtnData(").replaceFirst("^javascript:setBoxTopBtnData\\(", "").replaceFirst("\\)$", ""));
        assertEquals("h5_android", box.getString("channel"));
        JSONObject first = box.getJSONArray("data").getJSONObject(0);
        JSONObject second = box.getJSONArray("data").getJSONObject(1);
        // The server lists id 101 first and 201 second, so clicking 201 must start no activity,
        // while 101 opens its jump_url.
        shell.play("reqBoxBtnClick " + second);
        assertTrue(shell.started.isEmpty());
        shell.play("reqBoxBtnClick " + first);
        assertEquals(shell.server.url("/site/home.html"), shell.started.get(0).getDataString());
    }

    @Test
    public void withTheServerStoppedNothingCrashesOrBlocksTheMainThread() throws Exception {
        shell.server.logTraces.add("trace-wanted");
        launchWithTrace("trace-wanted");
        // Stopped only after the log check, so logs are wanted but every later request fails.
        shell.server.stop();
        long start = System.currentTimeMillis();
        shell.play("init {}");
        shell.play("login {}");
        shell.play("buridPointsData {\"type\":7,\"data\":\"x\"}");
        shell.play("console boss loaded");
        assertNotNull(shell.awaitUrl("setLoginInfo("));
        // Ten seconds bounds the run, showing that failing requests do not hold the main thread.
        assertTrue(System.currentTimeMillis() - start < 10000);
        // The box request failed, so the page never gets setBoxTopBtnData.
        assertTrue(shell.urls("setBoxTopBtnData(").isEmpty());
        // Event sends still leave at least four lines under the buridPoints tag while the server
        // is gone.
        assertTrue(Loop.until(() -> ShadowLog.getLogsForTag("buridPoints").size() >= 4, 5000));
        assertFalse(shell.activity.isFinishing());
    }
}
