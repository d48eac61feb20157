/*
 * Stand-in for the notify server, which can't be reached here. A WebSocket server on 127.0.0.1:
 * it answers {"type":"auth","token":T} with auth_ok when T is one of the tokens it was given and
 * with auth_error otherwise, and sends each line typed on its standard input, one JSON frame a
 * line, to every signed-in connection.
 *
 * Run: NotifyServer PORT TOKEN...
 */
package notifyserver;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;
import org.json.JSONObject;

public class NotifyServer extends WebSocketServer {
    private final Set<String> tokens;

    public NotifyServer(int port, List<String> tokens) {
        super(new InetSocketAddress("127.0.0.1", port));
        this.tokens = new HashSet<>(tokens);
        setReuseAddr(true);
    }

    public static void main(String[] args) throws Exception {
        List<String> all = Arrays.asList(args);
        NotifyServer server = new NotifyServer(Integer.parseInt(args[0]), all.subList(1, all.size()));
        server.start();
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line; (line = in.readLine()) != null;)
            if (!line.isBlank())
                System.out.println("sent to " + server.send(line.trim()) + " connection(s)");
        server.stop();
        System.exit(0);
    }

    /** Sends one frame to every signed-in connection and returns how many it reached. */
    public int send(String frame) {
        int n = 0;
        for (WebSocket conn : getConnections())
            if (conn.getAttachment() != null) {
                conn.send(frame);
                n++;
            }
        return n;
    }

    @Override
    public void onMessage(WebSocket conn, String message) {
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
            conn.setAttachment(frame.optString("token"));
            reply = "{\"type\":\"auth_ok\"}";
        }
        System.out.println(conn.getRemoteSocketAddress() + ": " + reply);
        conn.send(reply);
    }

    @Override
    public void onOpen(WebSocket conn, ClientHandshake handshake) {
    }

    @Override
    public void onClose(WebSocket conn, int code, String reason, boolean remote) {
    }

    @Override
    public void onError(WebSocket conn, Exception e) {
        System.err.println("notify server: " + e);
    }

    @Override
    public void onStart() {
        System.out.println("notify server on ws://127.0.0.1:" + getPort());
    }
}
