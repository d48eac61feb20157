/*
 * Stand-in for the notify server, which can't be reached here. A WebSocket server on 127.0.0.1,
 * built on OkHttp's MockWebServer, which upgrades each request: it answers
 * {"type":"auth","token":T} with auth_ok when T is one of the tokens it was given and with
 * auth_error otherwise, and sends each line typed on its standard input, one JSON frame a line, to
 * every signed-in connection.
 *
 * Run: NotifyServer PORT TOKEN...
 */
package notifyserver;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;
import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import org.json.JSONObject;

public class NotifyServer extends WebSocketListener {
    private final MockWebServer http = new MockWebServer();

    private final Set<String> tokens;

    /** Each open connection, with the token it signed in with, or "" before it has. */
    private final Map<WebSocket, String> connections = new ConcurrentHashMap<>();

    public NotifyServer(List<String> tokens) {
        this.tokens = new HashSet<>(tokens);
        http.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                return new MockResponse().withWebSocketUpgrade(NotifyServer.this);
            }
        });
    }

    public static void main(String[] args) throws Exception {
        List<String> all = Arrays.asList(args);
        NotifyServer server = new NotifyServer(all.subList(1, all.size()));
        server.start(Integer.parseInt(args[0]));
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line; (line = in.readLine()) != null;)
            if (!line.isBlank())
                System.out.println("sent to " + server.send(line.trim()) + " connection(s)");
        server.stop();
        System.exit(0);
    }

    /** Listens on 127.0.0.1 at the port, or at a free one for 0. */
    public void start(int port) throws IOException {
        http.start(InetAddress.getByName("127.0.0.1"), port);
        System.out.println("notify server on ws://127.0.0.1:" + getPort());
    }

    public int getPort() {
        return http.getPort();
    }

    /** Closes every connection with 1001, waits up to a second for their answers and frees the port. */
    public void stop() throws IOException, InterruptedException {
        for (WebSocket c : connections.keySet())
            c.close(1001, "going away");
        for (int i = 0; i < 100 && !connections.isEmpty(); i++)
            Thread.sleep(10);
        http.shutdown();
    }

    public boolean hasConnections() {
        return !connections.isEmpty();
    }

    /** Sends one frame to every signed-in connection and returns how many it reached. */
    public int send(String frame) {
        int n = 0;
        for (Map.Entry<WebSocket, String> c : connections.entrySet())
            if (!c.getValue().isEmpty() && c.getKey().send(frame))
                n++;
        return n;
    }

    @Override
    public void onOpen(WebSocket webSocket, Response response) {
        connections.put(webSocket, "");
    }

    @Override
    public void onMessage(WebSocket webSocket, String message) {
        JSONObject frame;
        try {
            frame = new JSONObject(message);
        } catch (Exception e) {
            return;
        }
        if (!"auth".equals(frame.optString("type")))
            return;
        String reply = "{\"type\":\"auth_error\",\"message\":\"unknown token\"}";
        if (tokens.contains(frame.optString("token"))) {
            connections.replace(webSocket, frame.optString("token"));
            reply = "{\"type\":\"auth_ok\"}";
        }
        System.out.println(reply);
        webSocket.send(reply);
    }

    @Override
    public void onClosing(WebSocket webSocket, int code, String reason) {
        connections.remove(webSocket);
        webSocket.close(1000, null);
    }

    @Override
    public void onFailure(WebSocket webSocket, Throwable t, Response response) {
        connections.remove(webSocket);
    }
}
