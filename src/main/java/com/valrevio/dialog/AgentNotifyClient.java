/*
 * Keeps a single WebSocket alive while a token is stored, and turns agent replies and error frames
 * into system notifications when the app is not visible. ensureStarted and setToken save the token
 * to shared preferences and call connectIfPossible, which opens the socket; the Listener then
 * sends an auth frame on open and passes each frame from the current socket to onFrame. auth_ok
 * resets the backoff counter, while auth_error sets stopped so no reconnect happens until a new
 * token or start call. Agent replies go through notifyReply's duplicate check and 30-second
 * grouping before post shows them. Failures and closes that the client did not start lead to
 * scheduleReconnect, which retries on the main looper.
 */
package com.valrevio.dialog;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;

import org.json.JSONObject;

/**
 * Holds at most one WebSocket for the whole process and turns agent replies and error frames into
 * system notifications while the app is in the background. The static methods, the socket
 * callbacks and the delayed reconnect lock on the class.
 */
public class AgentNotifyClient {
    private static final String TAG = "ValreVioNativeWS";

    private static final String PREFS = "valrevio_native_ws";

    private static final String KEY_TOKEN = "token";

    private static final String KEY_NAMES = "agentNames";

    private static final String KEY_URL = "url";

    private static final String DEFAULT_URL = "wss://api.notify-service.example/ws";

    private static final String CHANNEL_ID = "ai-reply";

    private static final long PING_MS = 25000L;

    private static final int BASE_NOTIF_ID = 2001;

    /**
     * Volatile because setAppVisible writes it without the class lock. It starts as true, so
     * nothing is posted until the app reports it is hidden.
     */
    private static volatile boolean appVisible = true;

    private static AgentNotifyClient instance;

    private final Context appCtx;

    /**
     * Runs only the delayed reconnect tasks, so connectIfPossible can clear all of its pending
     * callbacks at once.
     */
    private final Handler main = new Handler(Looper.getMainLooper());

    /**
     * Maps an agent id, or a conversation id when the agent id is empty, to {count, time of last
     * reply in ms}.
     */
    private final Map<String, long[]> groupCount = new HashMap<>();

    /**
     * Insertion order lets notifyReply evict the oldest key first.
     */
    private final LinkedHashMap<String, Long> seenHashes = new LinkedHashMap<>();

    private OkHttpClient http;

    private WebSocket ws;

    /**
     * Set by stop, clearToken and auth_error. Cleared again only by ensureStarted and setToken.
     * While it is true, connectIfPossible and scheduleReconnect return at once.
     */
    private boolean stopped;

    private boolean authorized;

    /**
     * Backoff exponent. Only auth_ok sets it back to 0, so a socket that opens but never
     * authenticates keeps growing the delay.
     */
    private int attempt;

    /**
     * Read by onOpen to build the auth frame.
     */
    private String currentToken;

    private AgentNotifyClient(Context ctx) {
        // Keeps the application context, so the long-lived singleton holds no Activity.
        this.appCtx = ctx.getApplicationContext();
    }

    /**
     * Clears a previous stop. Does nothing more if a socket already exists or no token is stored.
     */
    public static synchronized void ensureStarted(Context ctx) {
        if (instance == null)
            instance = new AgentNotifyClient(ctx);
        instance.stopped = false;
        instance.connectIfPossible();
    }

    public static synchronized boolean isAuthorized() {
        return instance != null && instance.authorized;
    }

    public static synchronized void stop() {
        if (instance == null)
            return;
        instance.stopped = true;
        instance.closeQuietly();
    }

    /**
     * A null or blank token changes nothing. The token is saved before connecting because
     * connectIfPossible reads it from preferences, not from this parameter. The socket is rebuilt
     * only when the token differs or no socket exists.
     */
    public static synchronized void setToken(Context ctx, String token) {
        String t = token == null ? "" : token.trim();
        if (t.isEmpty())
            return;
        prefs(ctx).edit().putString(KEY_TOKEN, t).apply();
        if (instance == null)
            instance = new AgentNotifyClient(ctx);
        instance.stopped = false;
        if (!t.equals(instance.currentToken) || instance.ws == null) {
            Log.i(TAG, "收到 token（长度 " + t.length() + "）→ 建立/重建原生 WS 连接");
            instance.closeQuietly();
            instance.connectIfPossible();
        }
    }

    /**
     * Setting stopped as well as closing keeps a pending reconnect or a late close event from
     * opening a new socket.
     */
    public static synchronized void clearToken(Context ctx) {
        prefs(ctx).edit().remove(KEY_TOKEN).apply();
        if (instance != null) {
            instance.stopped = true;
            instance.closeQuietly();
        }
    }

    private static SharedPreferences prefs(Context ctx) {
        return ctx.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /**
     * Callers hold the class lock. Because it returns when ws is set, anyone who wants a fresh
     * connection must null ws first, as closeQuietly does.
     */
    private void connectIfPossible() {
        if (stopped)
            return;
        if (ws != null)
            return;
        // Drops any pending reconnect, so only this attempt runs.
        main.removeCallbacksAndMessages(null);
        String token = prefs(appCtx).getString(KEY_TOKEN, "");
        if (token == null || token.isEmpty()) {
            Log.i(TAG, "暂无 token，等待 JS 桥注入后再连");
            return;
        }
        this.currentToken = token;
        String url = prefs(appCtx).getString(KEY_URL, DEFAULT_URL);
        try {
            // Built once and reused. A read timeout of 0 disables it, so a quiet socket stays open
            // while the 25-second pings keep it checked.
            if (http == null) {
                http = new OkHttpClient.Builder()
                    .pingInterval(PING_MS, TimeUnit.MILLISECONDS)
                    .connectTimeout(15, TimeUnit.SECONDS)
                    .readTimeout(0, TimeUnit.MILLISECONDS)
                    .build();
            }
            Request req = new Request.Builder().url(url).build();

            Log.i(TAG, "连接 " + url + "（第 " + (attempt + 1) + " 次尝试）");
            // newWebSocket returns before the connection is made. Storing the socket in ws at once
            // lets the callbacks recognise it as the current one.
            ws = http.newWebSocket(req, new Listener());
        } catch (Exception e) {
            Log.w(TAG, "建连异常: " + e.getMessage());
            // A bad URL in preferences, for example, ends up here and is retried with backoff.
            scheduleReconnect();
        }
    }

    /**
     * ws is nulled before close, so the Listener events for this socket fail the webSocket == ws
     * check and do not reconnect. Code 1000 means a normal closure.
     */
    private void closeQuietly() {
        authorized = false;
        WebSocket w = ws;
        ws = null;
        if (w != null) {
            try {
                w.close(1000, "client stop");
            } catch (Exception ignored) {
            }
        }
    }

    private void scheduleReconnect() {
        if (stopped)
            return;
        // Exponential backoff: 1s, 2s, 4s ... capped at 30s
        long delay = Math.min(30000L, 1000L << Math.min(attempt, 5));
        attempt++;
        Log.i(TAG, "将在 " + (delay / 1000) + "s 后重连（第 " + attempt + " 次）");
        main.postDelayed(() -> {
            // The task takes the lock again and rechecks stopped, because stop or clearToken may
            // have run during the delay.
            synchronized (AgentNotifyClient.class) {
                if (!stopped) { ws = null; connectIfPossible(); }
            }
        }, delay);
    }

    /**
     * Called from onMessage under the class lock, and only for frames from the current socket.
     */
    private void onFrame(JSONObject obj) {
        String type = obj.optString("type", "");
        if ("auth_ok".equals(type)) {
            authorized = true;
            attempt = 0;
            Log.i(TAG, "✅ 认证成功（native WS 已就绪）");
            return;
        }
        if ("auth_error".equals(type)) {
            authorized = false;
            Log.w(TAG, "认证失败：" + obj.optString("message") + " → 停止重连（等用户重新登录注入新 token）");
            stopped = true;
            closeQuietly();
            return;
        }
        // Only message frames with role agent produce a reply notification. Other frame types are
        // ignored.
        if ("message".equals(type) && "agent".equals(obj.optString("role", ""))) {
            String agentId = obj.optString("agentId", "");
            String convId = obj.optString("convId", "");
            String content = obj.optString("content", "");
            Log.i(TAG, "收到 agent 回复 agentId=" + agentId + " convId=" + convId + " len=" + content.length());
            notifyReply(agentId, convId, content);
        } else if ("error".equals(type)) {
            String convId = obj.optString("convId", "");
            String msg = obj.optString("message", "");
            Log.i(TAG, "收到失败帧 convId=" + convId + " msg=" + msg);
            notifyFailure(convId, msg);
        }
    }

    public static void setAppVisible(boolean visible) {
        appVisible = visible;
    }

    /**
     * Does nothing before API 26. An existing channel is returned early and left unchanged.
     */
    private void ensureChannel(NotificationManager nm) {
        try {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O)
                return;
            if (nm.getNotificationChannel(CHANNEL_ID) != null)
                return;
            NotificationChannel ch = new NotificationChannel(CHANNEL_ID, "AI 回复提醒",
                NotificationManager.IMPORTANCE_HIGH);
            ch.setDescription("助手回复完成时提醒");
            ch.enableVibration(true);
            ch.setShowBadge(true);
            nm.createNotificationChannel(ch);
        } catch (Exception e) {
            Log.w(TAG, "建通知渠道失败: " + e.getMessage());
        }
    }

    /**
     * Rolls a 31-based hash with int overflow and maps it into 1000 slots above 2001. For example,
     * key "a" gives h = 97 and id 2098. The same key always gets the same id, so a newer
     * notification for the same agent and conversation replaces the older one.
     */
    private static int notifIdFor(String key) {
        int h = 0;
        for (int i = 0; i < key.length(); i++)
            h = h * 31 + key.charAt(i);
        return BASE_NOTIF_ID + (Math.abs(h) % 1000);
    }

    private void notifyReply(String agentId, String convId, String content) {

        if (appVisible) {

            Log.i(TAG, "App 在前台 → 原生不发通知（JS 负责）");
            return;
        }
        // Collapses whitespace, so "hi\n  there" becomes "hi there".
        String text = content == null ? "" : content.replaceAll("\\s+", " ").trim();
        if (text.isEmpty())
            return;

        // Skip duplicate frames; remember only the 50 most recent
        String h = convId + "|" + text.hashCode() + "|" + text.length();
        if (seenHashes.containsKey(h)) {
            Log.i(TAG, "重复帧，跳过通知");
            return;
        }
        seenHashes.put(h, System.currentTimeMillis());
        while (seenHashes.size() > 50) {
            Iterator<String> it = seenHashes.keySet().iterator();
            if (it.hasNext()) {
                it.next();
                it.remove();
            }
        }

        // Replies from the same agent within 30s are counted together
        String aid = agentId.isEmpty() ? convId : agentId;
        long now = System.currentTimeMillis();
        long[] rec = groupCount.get(aid);
        int count = (rec != null && (now - rec[1]) < 30000L) ? (int) rec[0] + 1 : 1;
        groupCount.put(aid, new long[] { count, now });
        // Names are parsed from preferences on each call. An unknown id falls back to the default
        // name.
        String name = agentNames().optString(aid, "AI 助手");
        String title = name + " 回复了";
        String body = count > 1 ? ("共 " + count + " 条 · " + text) : text;
        post(title, body, agentId, convId, false);
    }

    /**
     * Failure notifications have an empty agent id, so their id comes from convId alone.
     */
    private void notifyFailure(String convId, String msg) {
        if (appVisible || msg == null || msg.trim().isEmpty())
            return;
        String text = msg.replaceAll("\\s+", " ").trim();
        post("AI 助手 回复失败", text, "", convId, true);
    }

    /**
     * The PendingIntent request code and the notification id both come from notifIdFor(agentId +
     * convId). FLAG_UPDATE_CURRENT replaces the extras of an earlier intent with the same code.
     * Any exception is only logged.
     */
    private void post(String title, String body, String agentId, String convId, boolean failure) {
        try {
            NotificationManager nm = (NotificationManager) appCtx
                .getSystemService(Context.NOTIFICATION_SERVICE);
            if (nm == null)
                return;
            ensureChannel(nm);
            Intent intent = new Intent(appCtx, MainActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            intent.putExtra("open_agent_id", agentId == null ? "" : agentId);
            intent.putExtra("open_conv_id", convId == null ? "" : convId);
            PendingIntent pi = PendingIntent.getActivity(appCtx, notifIdFor(agentId + convId), intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

            Notification.Builder b = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                ? new Notification.Builder(appCtx, CHANNEL_ID)
                : new Notification.Builder(appCtx);
            // The collapsed text is cut at 100 characters plus an ellipsis, while the expanded
            // BigTextStyle shows the full body.
            b.setContentTitle(title)
                .setContentText(body.length() > 100 ? body.substring(0, 100) + "…" : body)
                .setStyle(new Notification.BigTextStyle().bigText(body))
                .setSmallIcon(R.drawable.ic_stat_valrevio_logo)
                .setAutoCancel(true)
                .setContentIntent(pi)
                .setWhen(System.currentTimeMillis())
                .setShowWhen(true);
            // Priority only takes effect before API 26; from then on the channel's importance
            // decides.
            if (failure)
                b.setPriority(Notification.PRIORITY_DEFAULT);

            nm.notify(notifIdFor(agentId + convId), b.build());
            Log.i(TAG, "已发原生通知：" + title + "（" + body.length() + " 字）");
        } catch (Exception e) {
            Log.w(TAG, "发原生通知失败: " + e.getMessage());
        }
    }

    /**
     * The string is stored unchecked, and null becomes "{}". Invalid JSON only shows up in
     * agentNames, which falls back to an empty object.
     */
    public static synchronized void setAgentNames(Context ctx, String json) {
        try {
            prefs(ctx).edit().putString(KEY_NAMES, json == null ? "{}" : json).apply();
        } catch (Exception ignored) {
        }
    }

    private JSONObject agentNames() {
        try {
            return new JSONObject(prefs(appCtx).getString(KEY_NAMES, "{}"));
        } catch (Exception e) {
            return new JSONObject();
        }
    }

    /**
     * OkHttp calls these methods on its own threads. Every callback that changes state takes the
     * class lock and ignores sockets other than ws.
     */
    private class Listener extends WebSocketListener {
        @Override
        public void onOpen(WebSocket webSocket, Response response) {
            Log.i(TAG, "WS 已打开，发送认证帧");
            try {
                JSONObject auth = new JSONObject();
                auth.put("type", "auth");
                // Reads currentToken without the lock. The value set by the connectIfPossible that
                // opened this socket is expected.
                auth.put("token", currentToken == null ? "" : currentToken);
                webSocket.send(auth.toString());
            } catch (Exception e) {
                Log.w(TAG, "发送认证帧失败: " + e.getMessage());
            }
        }

        @Override
        public void onMessage(WebSocket webSocket, String text) {
            try {
                JSONObject obj = new JSONObject(text);
                String type = obj.optString("type");
                // This filter only limits logging; every parsed frame still reaches onFrame.
                if (!"agent_working".equals(type) && !"agent_status".equals(type) && !"queue_state".equals(type)
                    && !"ping".equals(type) && !"pong".equals(type)) {
                    Log.i(TAG, "帧 type=" + type + " role=" + obj.optString("role")
                        + " len=" + text.length());
                }
                synchronized (AgentNotifyClient.class) {
                    // A socket that closeQuietly has let go of changes nothing.
                    if (webSocket == ws)
                        onFrame(obj);
                }
            } catch (Exception e) {
                Log.w(TAG, "解析帧失败: " + e.getMessage());
            }
        }

        @Override
        public void onFailure(WebSocket webSocket, Throwable t, Response response) {
            Log.w(TAG, "WS 失败: " + (t == null ? "unknown" : t.getMessage()));
            // connectIfPossible stores its socket in ws under this lock, so even a quick failure
            // finds it there.
            synchronized (AgentNotifyClient.class) {
                if (webSocket != ws)
                    return;
                authorized = false;
                ws = null;
                scheduleReconnect();
            }
        }

        @Override
        public void onClosing(WebSocket webSocket, int code, String reason) {
            // OkHttp calls onClosed only once this side answers the server's close.
            webSocket.close(1000, null);
        }

        @Override
        public void onClosed(WebSocket webSocket, int code, String reason) {
            Log.i(TAG, "WS 关闭 code=" + code + " reason=" + reason);
            synchronized (AgentNotifyClient.class) {
                if (webSocket != ws)
                    return;
                // A close that follows closeQuietly already fails the check above, so only
                // server-side closes reach here and schedule a retry.
                authorized = false;
                ws = null;
                if (!stopped)
                    scheduleReconnect();
            }
        }
    }
}
