/*
 * Stand-in for the game's anti-addiction server (the WebSocket endpoint at EVDELIX_WEBSOCKET_URL), for
 * the tests and the example only. It serves on 127.0.0.1 through okhttp's MockWebServer, keeps account
 * records and answers each "verify" message from them.
 */
package antiaddiction;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;

import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;
import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Each account record holds union_app_id, access_token, user_type, auth, wallow {status, pre_time,
 * times}, heartbeat (seconds), last_login_time (seconds) and online_time, the online time at the start.
 * A reply's online_time grows by heartbeat for each getUserWallow received for that token. Each
 * message got and sent, and each connection that ends, is handed to the log.
 */
public class AntiAddictionServer {
    private MockWebServer server;
    private int port;
    private final JSONArray accounts;
    private final Consumer<String> log;
    private final Map<String, Integer> heartbeats = new ConcurrentHashMap<>();

    public AntiAddictionServer(JSONArray accounts, Consumer<String> log) {
        this.accounts = accounts;
        this.log = log;
    }

    /** Starts serving and returns the address to give EVDELIX_WEBSOCKET_URL. */
    public String start() throws IOException {
        // A fixed port is bound with SO_REUSEADDR, so drop() can serve again at it at once.
        try (ServerSocket free = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
            port = free.getLocalPort();
        }
        listen(port);
        return "ws://127.0.0.1:" + port + "/ws/";
    }

    private void listen(int port) throws IOException {
        server = new MockWebServer();
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                return new MockResponse().withWebSocketUpgrade(new Listener());
            }
        });
        server.start(InetAddress.getByName("127.0.0.1"), port);
    }

    /** Drops every open connection, as a network failure would, and serves again at the same address. */
    public void drop() throws IOException {
        server.shutdown();
        listen(port);
    }

    public void shutdown() throws IOException {
        server.shutdown();
    }

    private String reply(String text) {
        try {
            JSONObject verify = new JSONObject(text).getJSONObject("verify");
            String action = verify.getString("action");
            String token = verify.getString("access_token");
            for (int i = 0; i < accounts.length(); i++) {
                JSONObject account = accounts.getJSONObject(i);
                if (account.getString("union_app_id").equals(verify.getString("union_app_id"))
                        && account.getString("access_token").equals(token)) {
                    int count = heartbeats.merge(token, action.equals("getUserWallow") ? 1 : 0, Integer::sum);
                    JSONObject content = new JSONObject(account.toString());
                    content.put("action", action);
                    content.put("online_time", account.getInt("online_time") + count * account.optInt("heartbeat"));
                    return new JSONObject().put("ret", 1).put("content", content).toString();
                }
            }
            return new JSONObject().put("ret", 0).put("msg", "unknown app id or access token").toString();
        } catch (JSONException e) {
            return "{\"ret\":0,\"msg\":\"bad request\"}";
        }
    }

    private class Listener extends WebSocketListener {
        @Override
        public void onMessage(WebSocket webSocket, String text) {
            log.accept("got " + text);
            String reply = reply(text);
            log.accept("sent " + reply);
            webSocket.send(reply);
        }

        @Override
        public void onClosing(WebSocket webSocket, int code, String reason) {
            webSocket.close(1000, null);
        }

        @Override
        public void onClosed(WebSocket webSocket, int code, String reason) {
            log.accept("closed");
        }

        @Override
        public void onFailure(WebSocket webSocket, Throwable t, Response response) {
            log.accept("closed");
        }
    }
}
