package com.valrevio.dialog;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import java.io.IOException;
import java.time.Duration;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * Starts the app under Robolectric, its host here, and does the system's and the web layer's part:
 * points the client at a notify server, launches MainActivity, hands in the token and the agent
 * names, moves the app to the background, and prints whether the client is authorized and each
 * notification it posts, until standard input closes or the given seconds pass.
 *
 * Run: AppLauncher URL TOKEN NAMES_JSON [SECONDS]
 */
@RunWith(RobolectricTestRunner.class)
public class AppLauncher {
    public static void main(String[] args) {
        // The Robolectric-run class lives in another class loader; system properties reach it.
        String[] keys = { "url", "token", "names", "seconds" };
        for (int i = 0; i < args.length && i < keys.length; i++)
            System.setProperty("launcher." + keys[i], args[i]);
        Result result = new JUnitCore().run(AppLauncher.class);
        result.getFailures().forEach(f -> System.err.println(f.getTrace()));
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void run() throws InterruptedException {
        Application app = RuntimeEnvironment.getApplication();
        app.getSharedPreferences("valrevio_native_ws", Context.MODE_PRIVATE).edit()
            .putString("url", System.getProperty("launcher.url")).commit();
        ActivityController<MainActivity> activity = Robolectric.buildActivity(MainActivity.class).setup();
        AgentNotifyClient.setToken(app, System.getProperty("launcher.token"));
        AgentNotifyClient.setAgentNames(app, System.getProperty("launcher.names"));
        activity.pause().stop();

        Thread input = new Thread(() -> {
            try {
                while (System.in.read() >= 0) {
                }
            } catch (IOException ignored) {
            }
        });
        input.setDaemon(true);
        input.start();
        String seconds = System.getProperty("launcher.seconds");
        long last = System.nanoTime();
        long end = seconds == null ? Long.MAX_VALUE : last + Long.parseLong(seconds) * 1_000_000_000L;
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        Set<Notification> printed = Collections.newSetFromMap(new IdentityHashMap<>());
        Boolean authorized = null;
        while (input.isAlive() && System.nanoTime() < end) {
            Thread.sleep(100);
            long now = System.nanoTime();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofNanos(now - last));
            last = now;
            boolean nowAuthorized = AgentNotifyClient.isAuthorized();
            if (authorized == null || authorized != nowAuthorized) {
                authorized = nowAuthorized;
                System.out.println("authorized: " + authorized);
            }
            for (Notification n : shadowOf(nm).getAllNotifications())
                if (printed.add(n))
                    print(n);
        }
    }

    private static void print(Notification n) {
        Intent tap = shadowOf(n.contentIntent).getSavedIntent();
        System.out.println("notification: " + n.extras.getCharSequence(Notification.EXTRA_TITLE)
            + "\n  text: " + n.extras.getCharSequence(Notification.EXTRA_TEXT)
            + "\n  big text: " + n.extras.getCharSequence(Notification.EXTRA_BIG_TEXT)
            + "\n  tap: " + tap.getComponent().getClassName() + " open_agent_id=" + tap.getStringExtra("open_agent_id")
            + " open_conv_id=" + tap.getStringExtra("open_conv_id"));
    }
}
