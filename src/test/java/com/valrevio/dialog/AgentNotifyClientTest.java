/*
 * Drives AgentNotifyClient end to end under Robolectric. Each test resets the client's singleton,
 * starts a NotifyServer on a free local port and stores its URL in the client's preferences. It
 * then launches MainActivity, signs in through setToken and pushes JSON frames from the server.
 * Results are read back from the shadow NotificationManager, the client's log tag and the main
 * looper's scheduled tasks. The socket runs on other threads, so every check polls through await;
 * timers on the main looper fire only when idle advances its clock.
 */
package com.valrevio.dialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.os.SystemClock;

import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.locks.LockSupport;
import java.util.function.BooleanSupplier;

import notifyserver.NotifyServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

/** The jobs of shared/JOBS.md, each through MainActivity and the client, against the stand-in. */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.valrevio.dialog")
public class AgentNotifyClientTest {
    private final Application app = RuntimeEnvironment.getApplication();

    private NotifyServer server;

    @Before
    public void setUp() throws Exception {
        // On a phone each run is a new process; here each test starts from no client.
        Field instance = AgentNotifyClient.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        // Static visibility would otherwise carry over from a test that backgrounded the activity;
        // tests that want notifications call background themselves.
        AgentNotifyClient.setAppVisible(true);
        // A port given, not 0, lets the reconnect test bind it again while its old connections wait
        // out TIME_WAIT.
        int port;
        // Binding port 0 and closing at once yields a free port number, which the test keeps so a
        // second server can start at the same stored URL.
        try (ServerSocket free = new ServerSocket(0)) {
            port = free.getLocalPort();
        }
        server = startServer(port);
        // commit, unlike apply, writes synchronously, so the URL is in place before launch starts
        // the client.
        prefs().edit().putString("url", "ws://127.0.0.1:" + server.getPort()).commit();
    }

    @After
    public void tearDown() throws Exception {
        AgentNotifyClient.stop();
        server.stop();
    }

    @Test
    public void startConnectsWithStoredToken() {
        prefs().edit().putString("token", "A").commit();
        launch();
        // No setToken call here: the token written to preferences before launch is enough to sign
        // in.
        await(AgentNotifyClient::isAuthorized);
    }

    @Test
    public void setTokenSignsInOnceForTheSameToken() {
        launch();
        assertFalse(AgentNotifyClient.isAuthorized());
        signIn("A");
        assertEquals("A", prefs().getString("token", null));
        // Repeating the current token keeps the session, and attempts() stays at 1, so no second
        // connection opens.
        AgentNotifyClient.setToken(app, "A");
        assertTrue(AgentNotifyClient.isAuthorized());
        assertEquals(1, attempts());
    }

    @Test
    public void wrongTokenStopsReconnectingUntilSetToken() {
        launch();
        AgentNotifyClient.setToken(app, "wrong");
        awaitClosed();
        // Sixty seconds is past the 30 s backoff cap, so a single attempt afterwards shows
        // auth_error scheduled no reconnect.
        idle(60);
        assertFalse(AgentNotifyClient.isAuthorized());
        assertEquals(1, attempts());
        signIn("A");
    }

    @Test
    public void agentNamesNameTheTitle() {
        background(launch());
        signIn("A");
        AgentNotifyClient.setAgentNames(app, "{\"a1\":\"Writer\"}");
        send(reply("a1", "c1", "one"));
        // Names are keyed by agentId; a2 has none and gets the default title.
        assertEquals("Writer 回复了", title(awaitText("one")));
        send(reply("a2", "c2", "two"));
        assertEquals("AI 助手 回复了", title(awaitText("two")));
        AgentNotifyClient.setAgentNames(app, "not json");
        send(reply("a1", "c3", "three"));
        // Unparsable names drop the old mapping instead of keeping it. The count is per agent:
        // a1's second reply gets 2 even in conversation c3, while a2's first reply got none.
        assertEquals("AI 助手 回复了", title(awaitText("共 2 条 · three")));
    }

    @Test
    public void agentReplyInBackgroundIsNotified() {
        background(launch());
        signIn("A");
        // agent_working, ping and user-role messages post nothing; the later size check of 1
        // proves it.
        send("{'type':'agent_working','agentId':'a1'}");
        send("{'type':'ping'}");
        send("{'type':'message','role':'user','agentId':'a1','convId':'c1','content':'mine'}");
        // The escaped \n becomes a newline once JSON is parsed; runs of whitespace collapse and
        // ends are trimmed, giving "Hello world" in both text and big text.
        send(reply("a1", "c1", " Hello \\n\\t world "));
        Notification n = awaitText("Hello world");
        assertEquals(1, posted().size());
        assertEquals("AI 助手 回复了", title(n));
        assertEquals("Hello world", n.extras.getCharSequence(Notification.EXTRA_BIG_TEXT).toString());
    }

    @Test
    public void errorFrameIsNotifiedAsFailure() {
        background(launch());
        signIn("A");
        // The double space in the message collapses the same way, and error frames get their own
        // title.
        send("{'type':'error','convId':'c1','message':'quota  exceeded'}");
        assertEquals("AI 助手 回复失败", title(awaitText("quota exceeded")));
    }

    @Test
    public void tapOpensMainActivityWithTheReply() {
        background(launch());
        signIn("A");
        send(reply("a1", "c1", "hi"));
        Intent intent = shadowOf(awaitText("hi").contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), intent.getComponent().getClassName());
        int reuse = Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP;
        // Masking checks only that both flags are set, whatever other flags the intent carries.
        assertEquals(reuse, intent.getFlags() & reuse);
        assertEquals("a1", intent.getStringExtra("open_agent_id"));
        assertEquals("c1", intent.getStringExtra("open_conv_id"));
    }

    @Test
    public void reconnectBacksOffUpTo30sAndAuthOkResetsIt() throws Exception {
        launch();
        signIn("A");
        int port = server.getPort();
        server.stop();
        // Each idle runs the pending reconnect, which fails while the server is down, so the delay
        // doubles from 1 s and stops at 30.
        for (long delay : new long[] { 1, 2, 4, 8, 16, 30 }) {
            assertEquals(delay * 1000, awaitReconnectDelay());
            idle(delay);
        }
        assertEquals(30000, awaitReconnectDelay());
        server = startServer(port);
        // The restarted server is at the same port, so the pending 30 s reconnect reaches it;
        // after auth_ok a new drop starts again at 1000 ms.
        idle(30);
        await(AgentNotifyClient::isAuthorized);
        server.stop();
        assertEquals(1000, awaitReconnectDelay());
    }

    @Test
    public void clearTokenSignsOutForGood() {
        background(launch());
        signIn("A");
        AgentNotifyClient.clearToken(app);
        assertNull(prefs().getString("token", null));
        assertFalse(AgentNotifyClient.isAuthorized());
        awaitClosed();
        idle(60);
        assertEquals(1, attempts());
        // Zero means the server holds no signed-in connection to deliver to.
        assertEquals(0, send(reply("a1", "c1", "late")));
    }

    @Test
    public void stopClosesAndEnsureStartedResumes() {
        launch();
        signIn("A");
        AgentNotifyClient.stop();
        assertFalse(AgentNotifyClient.isAuthorized());
        awaitClosed();
        idle(60);
        assertEquals(1, attempts());
        AgentNotifyClient.ensureStarted(app);
        await(AgentNotifyClient::isAuthorized);
    }

    @Test
    public void newTokenReplacesTheSocketAndSignOutLeavesNoneOpen() {
        background(launch());
        signIn("A");
        signIn("B");
        awaitClosed();
        // Three seconds covers a 1 s reconnect, so 2 attempts shows the first socket's close did
        // not start another.
        idle(3);
        assertEquals(2, attempts());
        AgentNotifyClient.clearToken(app);
        // hasConnections also counts sockets not yet signed in, so this waits until none remain at
        // all.
        await(() -> !server.hasConnections());
        assertEquals(0, send(reply("a1", "c1", "after sign-out")));
        assertTrue(posted().isEmpty());
    }

    // The rules the jobs rest on.

    @Test
    public void blankTokenIsIgnored() {
        launch();
        signIn("A");
        // Null and whitespace-only tokens change neither the session nor the stored token.
        AgentNotifyClient.setToken(app, null);
        AgentNotifyClient.setToken(app, " \t");
        assertTrue(AgentNotifyClient.isAuthorized());
        assertEquals("A", prefs().getString("token", null));
    }

    @Test
    public void repeatedFrameIsSkipped() {
        background(launch());
        signIn("A");
        send(reply("a1", "c1", "same"));
        // The identical frame is dropped, so "next" carries count 2, not 3.
        send(reply("a1", "c1", "same"));
        send(reply("a1", "c1", "next"));
        awaitText("共 2 条 · next");
    }

    @Test
    public void repliesWithin30sOfThePreviousAreCounted() {
        background(launch());
        signIn("A");
        send(reply("a1", "c1", "r1"));
        awaitText("r1");
        // The window runs from the previous reply, not the first: r2 comes 20 s after r1 and r3 25
        // s after r2, both counted. r4 comes exactly 30 s after r3 and starts over without a
        // count.
        idle(20);
        send(reply("a1", "c1", "r2"));
        awaitText("共 2 条 · r2");
        idle(25);
        send(reply("a1", "c1", "r3"));
        awaitText("共 3 条 · r3");
        idle(30);
        send(reply("a1", "c1", "r4"));
        awaitText("r4");
    }

    @Test
    public void longReplyIsCutAt100InShortTextOnly() {
        background(launch());
        signIn("A");
        String body = "x".repeat(150);
        send(reply("a1", "c1", body));
        // Short text keeps 100 characters plus an ellipsis; big text keeps all 150.
        Notification n = awaitText("x".repeat(100) + "…");
        assertEquals(body, n.extras.getCharSequence(Notification.EXTRA_BIG_TEXT).toString());
    }

    @Test
    public void blankErrorMessagePostsNothing() {
        background(launch());
        signIn("A");
        send("{'type':'error','convId':'c1','message':'  '}");
        send("{'type':'error','convId':'c2','message':'real'}");
        awaitText("real");
        // Size 1 after "real" shows the blank error was dropped, not just delayed.
        assertEquals(1, posted().size());
    }

    @Test
    public void nothingIsPostedInTheForeground() {
        launch();
        signIn("A");
        send(reply("a1", "c1", "seen in the app"));
        // Waiting for the foreground log line proves the frame was handled before checking that
        // nothing was posted.
        await(() -> logged("App 在前台") == 1);
        assertTrue(posted().isEmpty());
    }

    private static NotifyServer startServer(int port) throws Exception {
        // Only A and B sign in; any other token, such as "wrong", gets auth_error.
        NotifyServer s = new NotifyServer(Arrays.asList("A", "B"));
        s.start(port);
        return s;
    }

    private SharedPreferences prefs() {
        return app.getSharedPreferences("valrevio_native_ws", Context.MODE_PRIVATE);
    }

    private static ActivityController<MainActivity> launch() {
        return Robolectric.buildActivity(MainActivity.class).setup();
    }

    private static void background(ActivityController<MainActivity> activity) {
        // Stopping the activity runs MainActivity.onStop, which marks the app invisible.
        activity.pause().stop();
    }

    private void signIn(String token) {
        AgentNotifyClient.setToken(app, token);
        await(AgentNotifyClient::isAuthorized);
    }

    private static String reply(String agentId, String convId, String content) {
        return "{'type':'message','role':'agent','agentId':'" + agentId + "','convId':'" + convId
            + "','content':'" + content + "'}";
    }

    /** Sends a frame, written with ' for ", to every signed-in connection. */
    private int send(String frame) {
        // Frames use ' so they read easily in Java strings; as a result no content here can
        // contain an apostrophe.
        return server.send(frame.replace('\'', '"'));
    }

    private List<Notification> posted() {
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
            .getAllNotifications();
    }

    private Notification awaitText(String text) {
        Notification[] found = new Notification[1];
        // The filter keeps count from skipping peek, so found holds the last matching notification
        // once the stream has run.
        await(() -> posted().stream()
            .filter(n -> text.equals(String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TEXT))))
            .peek(n -> found[0] = n).count() > 0);
        return found[0];
    }

    private static String title(Notification n) {
        return n.extras.getString(Notification.EXTRA_TITLE);
    }

    private static long logged(String start) {
        return ShadowLog.getLogsForTag("ValreVioNativeWS").stream().filter(l -> l.msg.startsWith(start)).count();
    }

    /** The connection attempts, each logged as it starts. */
    private static long attempts() {
        // The trailing space keeps other lines that start with the same word from being counted.
        return logged("连接 ");
    }

    /** Waits for the first socket's close to reach the client, and what that close does. */
    private static void awaitClosed() {
        await(() -> logged("WS 关闭") > 0);
        // After the close is logged, the extra 100 ms lets the client finish acting on it before
        // the test idles the looper.
        LockSupport.parkNanos(100_000_000);
    }

    /** Waits for a reconnect to be scheduled on the main looper and returns its delay in ms. */
    private static long awaitReconnectDelay() {
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        // A zero time means nothing is scheduled; the delay is that time minus the current uptime,
        // for example 1000 after the first failure.
        await(() -> !looper.getNextScheduledTaskTime().isZero());
        return looper.getNextScheduledTaskTime().toMillis() - SystemClock.uptimeMillis();
    }

    private static void idle(long seconds) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    private static void await(BooleanSupplier condition) {
        // Polls every 10 ms for up to 1000 tries, about ten seconds, then asserts once more so a
        // timeout fails on the final value.
        for (int i = 0; i < 1000 && !condition.getAsBoolean(); i++)
            LockSupport.parkNanos(10_000_000);
        assertTrue(condition.getAsBoolean());
    }
}
