/*
 * Stand-in for the realtime service (Ably), which can't be had here: a websocket server on
 * 127.0.0.1 speaking the JSON realtime protocol that io.ably:ably-java uses with
 * useBinaryProtocol=false. The client connects with ?access_token=<token>&format=json&v=..., the
 * token being a Jwt signed with Jwt.REALTIME_SECRET whose "x-ably-clientId" becomes the
 * connection's clientId. It answers CONNECTED, ATTACH/ATTACHED (with the presence SYNC),
 * DETACH/DETACHED, publishes (ACK, fan-out to the other attached connections, or to all when the
 * connection asked for echo), presence enter/update/leave (ACK, fan-out, members kept per channel,
 * members of a lost connection leave), HEARTBEAT, AUTH (a new token) and CLOSE/CLOSED. When the
 * token ends the connection gets DISCONNECTED with error 40142, and the client asks a new one.
 */
package stubs.hosts;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;

import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class RealtimeServer extends WebSocketServer {
    // Protocol actions (ProtocolMessage.Action ordinals) and presence actions.
    static final int HEARTBEAT = 0, ACK = 1, NACK = 2, CONNECTED = 4, DISCONNECT = 5, DISCONNECTED = 6, CLOSE = 7,
            CLOSED = 8, ERROR = 9, ATTACH = 10, ATTACHED = 11, DETACH = 12, DETACHED = 13, PRESENCE = 14,
            MESSAGE = 15, SYNC = 16, AUTH = 17;
    static final int P_PRESENT = 1, P_ENTER = 2, P_LEAVE = 3, P_UPDATE = 4;
    static final int FLAG_HAS_PRESENCE = 1;
    static final long MAX_IDLE_MS = 15000;

    /** One client connection. */
    static final class Conn {
        final WebSocket ws;
        final String id = UUID.randomUUID().toString().replace("-", "").substring(0, 10);
        final String key = id + "!" + UUID.randomUUID().toString().substring(0, 8);
        String clientId;
        /** When the token ends, in ms; then the connection is dropped with 40142 so the client renews it. */
        long expiresAt;
        boolean echo = true;
        long serial = -1;

        Conn(WebSocket ws) {
            this.ws = ws;
        }
    }

    /** A channel: its attached connections and its presence members keyed by connectionId:clientId. */
    static final class Chan {
        final List<Conn> attached = new ArrayList<>();
        final Map<String, JsonObject> members = new LinkedHashMap<>();
        long serial;
    }

    private final Map<String, Chan> channels = new HashMap<>();
    // Guards the channels; not the server itself, which WebSocketServer.stop locks.
    private final Object lock = new Object();
    private final ScheduledExecutorService heartbeats = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread t = new Thread(r, "realtime-heartbeat");
        t.setDaemon(true);
        return t;
    });

    public RealtimeServer(int port) {
        super(new InetSocketAddress("127.0.0.1", port));
        setReuseAddr(true);
    }

    public static int defaultPort() {
        return Integer.getInteger("stubs.realtime.port", 8766);
    }

    @Override
    public void onStart() {
        log("listening on ws://127.0.0.1:" + getPort());
        heartbeats.scheduleAtFixedRate(() -> {
            JsonObject hb = new JsonObject();
            hb.addProperty("action", HEARTBEAT);
            long now = System.currentTimeMillis();
            for (WebSocket ws : getConnections()) {
                Conn conn = ws.getAttachment();
                if (conn == null) continue;
                // Expiry is checked only on this tick, every MAX_IDLE_MS / 2 (7500 ms), so a
                // connection can outlive its token's exp by up to that long. Ably disconnects the
                // connection when the token expires.
                if (conn.expiresAt < now) {
                    log("token of " + conn.id + " (" + conn.clientId + ") expired");
                    JsonObject disconnected = new JsonObject();
                    disconnected.addProperty("action", DISCONNECTED);
                    disconnected.add("error", error(40142, 401, "Token expired"));
                    send(ws, disconnected);
                    dropConnection(conn);
                    ws.close();
                } else {
                    send(ws, hb);
                }
            }
        }, MAX_IDLE_MS / 2, MAX_IDLE_MS / 2, TimeUnit.MILLISECONDS);
    }

    @Override
    public void stop(int timeout) throws InterruptedException {
        heartbeats.shutdownNow();
        super.stop(timeout);
    }

    @Override
    public void onOpen(WebSocket ws, ClientHandshake handshake) {
        // Only the token and echo parameters are read here. The resume and recover parameters are
        // ignored, so a reconnecting client always gets a new connection id and key. Ably instead
        // continues the old connection when the client resumes within connectionStateTtl.
        Map<String, String> query = query(handshake.getResourceDescriptor());
        Conn conn = new Conn(ws);
        String token = query.containsKey("accessToken") ? query.get("accessToken") : query.get("access_token");
        if (!authorize(conn, token)) {
            log("refused connection: bad or expired token");
            sendError(ws, null, token == null ? 40101 : 40142, "Token invalid or expired");
            ws.close();
            return;
        }
        conn.echo = !"false".equals(query.get("echo"));
        ws.setAttachment(conn);
        log("connected " + conn.id + " clientId=" + conn.clientId);
        sendConnected(conn);
    }

    /** Takes the token's clientId ("*" when it names none) and end; false for a bad or expired token. */
    private static boolean authorize(Conn conn, String token) {
        JsonObject claims = Jwt.verify(token, Jwt.REALTIME_SECRET);
        if (claims == null) return false;
        conn.clientId = claims.has("x-ably-clientId") ? claims.get("x-ably-clientId").getAsString() : "*";
        conn.expiresAt = claims.has("exp") ? claims.get("exp").getAsLong() * 1000 : Long.MAX_VALUE;
        return true;
    }

    private void sendConnected(Conn conn) {
        JsonObject details = new JsonObject();
        if (!"*".equals(conn.clientId)) details.addProperty("clientId", conn.clientId);
        details.addProperty("connectionKey", conn.key);
        details.addProperty("serverId", "stand-in");
        details.addProperty("maxMessageSize", 65536);
        details.addProperty("maxFrameSize", 524288);
        details.addProperty("maxInboundRate", 250);
        details.addProperty("maxIdleInterval", MAX_IDLE_MS);
        details.addProperty("connectionStateTtl", 120000);
        JsonObject msg = new JsonObject();
        msg.addProperty("action", CONNECTED);
        msg.addProperty("connectionId", conn.id);
        msg.addProperty("connectionSerial", -1);
        msg.add("connectionDetails", details);
        send(conn.ws, msg);
    }

    @Override
    public void onMessage(WebSocket ws, String text) {
        Conn conn = ws.getAttachment();
        if (conn == null) return;
        JsonObject msg = JsonParser.parseString(text).getAsJsonObject();
        int action = msg.get("action").getAsInt();
        String name = msg.has("channel") ? msg.get("channel").getAsString() : null;
        synchronized (lock) {
            switch (action) {
                case HEARTBEAT:
                    send(ws, msg);
                    break;
                case ATTACH:
                    attach(conn, name);
                    break;
                case DETACH:
                    detach(conn, name);
                    break;
                case MESSAGE:
                    publish(conn, name, msg);
                    break;
                case PRESENCE:
                    presence(conn, name, msg);
                    break;
                case AUTH: {
                    JsonObject auth = msg.has("auth") ? msg.getAsJsonObject("auth") : new JsonObject();
                    if (!authorize(conn, auth.has("accessToken") ? auth.get("accessToken").getAsString() : null)) {
                        sendError(ws, null, 40142, "Token invalid or expired");
                    } else {
                        sendConnected(conn);
                    }
                    break;
                }
                case CLOSE:
                case DISCONNECT: {
                    dropConnection(conn);
                    JsonObject reply = new JsonObject();
                    reply.addProperty("action", action == CLOSE ? CLOSED : DISCONNECTED);
                    send(ws, reply);
                    ws.close();
                    break;
                }
                default:
                    log("ignored action " + action + " from " + conn.id);
            }
        }
    }

    /** ably-java sends its JSON protocol messages as binary frames of UTF-8 text. */
    @Override
    public void onMessage(WebSocket ws, ByteBuffer bytes) {
        onMessage(ws, StandardCharsets.UTF_8.decode(bytes).toString());
    }

    private void attach(Conn conn, String name) {
        // Any channel is attached for any valid token, because the token's capability is never
        // checked here. Ably refuses an attach that the token's capability does not grant.
        Chan chan = channels.computeIfAbsent(name, n -> new Chan());
        if (!chan.attached.contains(conn)) chan.attached.add(conn);
        log("attach " + conn.clientId + " to " + name + " (" + chan.members.size() + " present)");
        JsonObject attached = new JsonObject();
        attached.addProperty("action", ATTACHED);
        attached.addProperty("channel", name);
        attached.addProperty("channelSerial", name + ":" + chan.serial);
        attached.addProperty("flags", chan.members.isEmpty() ? 0 : FLAG_HAS_PRESENCE);
        send(conn.ws, attached);
        if (!chan.members.isEmpty()) {
            JsonArray present = new JsonArray();
            for (JsonObject member : chan.members.values()) {
                JsonObject copy = member.deepCopy();
                copy.addProperty("action", P_PRESENT);
                present.add(copy);
            }
            JsonObject sync = new JsonObject();
            sync.addProperty("action", SYNC);
            sync.addProperty("channel", name);
            // An empty cursor after the colon tells the client the sync is complete.
            sync.addProperty("channelSerial", "sync" + chan.serial + ":");
            sync.add("presence", present);
            send(conn.ws, sync);
        }
    }

    private void detach(Conn conn, String name) {
        Chan chan = channels.get(name);
        if (chan != null) {
            leaveAll(conn, name, chan);
            chan.attached.remove(conn);
        }
        log("detach " + conn.clientId + " from " + name);
        JsonObject detached = new JsonObject();
        detached.addProperty("action", DETACHED);
        detached.addProperty("channel", name);
        send(conn.ws, detached);
    }

    private void publish(Conn conn, String name, JsonObject msg) {
        Chan chan = channels.get(name);
        long msgSerial = msg.has("msgSerial") ? msg.get("msgSerial").getAsLong() : 0;
        if (chan == null || !chan.attached.contains(conn)) {
            nack(conn, msgSerial, 90001, "Channel " + name + " is not attached");
            return;
        }
        long now = System.currentTimeMillis();
        JsonArray messages = msg.getAsJsonArray("messages");
        for (int i = 0; i < messages.size(); i++) {
            JsonObject m = messages.get(i).getAsJsonObject();
            if (!m.has("id")) m.addProperty("id", conn.id + ":" + msgSerial + ":" + i);
            // A clientId set in the message itself is passed on unchanged, even when it differs
            // from the connection's clientId. Ably rejects a message whose clientId conflicts with
            // an identified connection.
            if (!m.has("clientId") && !"*".equals(conn.clientId)) m.addProperty("clientId", conn.clientId);
            m.addProperty("connectionId", conn.id);
            m.addProperty("timestamp", now);
            log("message on " + name + " from " + conn.clientId + ": name=" + str(m, "name") + " data=" + str(m, "data"));
        }
        ack(conn, msgSerial);
        JsonObject out = new JsonObject();
        out.addProperty("action", MESSAGE);
        out.addProperty("channel", name);
        out.addProperty("id", conn.id + ":" + msgSerial);
        out.addProperty("connectionId", conn.id);
        out.addProperty("timestamp", now);
        out.add("messages", messages);
        fanOut(chan, name, out, conn.echo ? null : conn);
    }

    private void presence(Conn conn, String name, JsonObject msg) {
        Chan chan = channels.get(name);
        long msgSerial = msg.has("msgSerial") ? msg.get("msgSerial").getAsLong() : 0;
        if (chan == null || !chan.attached.contains(conn)) {
            nack(conn, msgSerial, 91001, "Unable to enter presence channel (channel not attached)");
            return;
        }
        long now = System.currentTimeMillis();
        JsonArray presence = msg.getAsJsonArray("presence");
        for (int i = 0; i < presence.size(); i++) {
            JsonObject p = presence.get(i).getAsJsonObject();
            // Any clientId given in the presence message is accepted. Ably lets a connection enter
            // presence on behalf of another clientId only when its token carries the wildcard
            // clientId.
            String clientId = p.has("clientId") ? p.get("clientId").getAsString() : conn.clientId;
            if (clientId == null || "*".equals(clientId)) {
                nack(conn, msgSerial, 40012, "Presence needs a clientId");
                return;
            }
            p.addProperty("clientId", clientId);
            p.addProperty("id", conn.id + ":" + msgSerial + ":" + i);
            p.addProperty("connectionId", conn.id);
            p.addProperty("timestamp", now);
            int pAction = p.get("action").getAsInt();
            String memberKey = conn.id + ":" + clientId;
            if (pAction == P_LEAVE) {
                chan.members.remove(memberKey);
            } else {
                // Entering twice is an update for the others; the stored member keeps its data.
                if (pAction == P_ENTER && chan.members.containsKey(memberKey)) p.addProperty("action", P_UPDATE);
                chan.members.put(memberKey, p);
            }
            log("presence on " + name + ": " + clientId + " action=" + p.get("action").getAsInt());
        }
        ack(conn, msgSerial);
        broadcastPresence(chan, name, presence, conn.id, msgSerial);
    }

    private void broadcastPresence(Chan chan, String name, JsonArray presence, String connectionId, long msgSerial) {
        chan.serial++;
        JsonObject out = new JsonObject();
        out.addProperty("action", PRESENCE);
        out.addProperty("channel", name);
        out.addProperty("id", connectionId + ":" + msgSerial);
        out.addProperty("connectionId", connectionId);
        out.addProperty("timestamp", System.currentTimeMillis());
        out.add("presence", presence);
        fanOut(chan, name, out, null);
    }

    /** Members of conn on the channel leave, and the others hear of it. */
    private void leaveAll(Conn conn, String name, Chan chan) {
        JsonArray leaves = new JsonArray();
        long now = System.currentTimeMillis();
        for (var it = chan.members.entrySet().iterator(); it.hasNext(); ) {
            var entry = it.next();
            if (!entry.getKey().startsWith(conn.id + ":")) continue;
            JsonObject leave = entry.getValue().deepCopy();
            leave.addProperty("action", P_LEAVE);
            leave.addProperty("timestamp", now);
            leave.addProperty("id", conn.id + ":" + now + ":" + leaves.size());
            leaves.add(leave);
            it.remove();
            log("presence on " + name + ": " + str(leave, "clientId") + " left");
        }
        chan.attached.remove(conn);
        if (leaves.size() > 0) broadcastPresence(chan, name, leaves, conn.id, now);
    }

    private void fanOut(Chan chan, String name, JsonObject out, Conn except) {
        chan.serial++;
        out.addProperty("channelSerial", name + ":" + chan.serial);
        for (Conn other : chan.attached) {
            if (other == except) continue;
            out.addProperty("connectionSerial", ++other.serial);
            send(other.ws, out);
        }
    }

    private void ack(Conn conn, long msgSerial) {
        JsonObject ack = new JsonObject();
        ack.addProperty("action", ACK);
        ack.addProperty("msgSerial", msgSerial);
        ack.addProperty("count", 1);
        send(conn.ws, ack);
    }

    private void nack(Conn conn, long msgSerial, int code, String message) {
        JsonObject nack = new JsonObject();
        nack.addProperty("action", NACK);
        nack.addProperty("msgSerial", msgSerial);
        nack.addProperty("count", 1);
        nack.add("error", error(code, 400, message));
        send(conn.ws, nack);
    }

    private static void sendError(WebSocket ws, String channel, int code, String message) {
        JsonObject msg = new JsonObject();
        msg.addProperty("action", ERROR);
        if (channel != null) msg.addProperty("channel", channel);
        msg.add("error", error(code, 401, message));
        send(ws, msg);
    }

    private static JsonObject error(int code, int status, String message) {
        JsonObject error = new JsonObject();
        error.addProperty("code", code);
        error.addProperty("statusCode", status);
        error.addProperty("message", message);
        return error;
    }

    private void dropConnection(Conn conn) {
        synchronized (lock) {
            for (Map.Entry<String, Chan> e : channels.entrySet()) {
                if (e.getValue().attached.contains(conn)) leaveAll(conn, e.getKey(), e.getValue());
            }
            conn.ws.setAttachment(null);
        }
    }

    @Override
    public void onClose(WebSocket ws, int code, String reason, boolean remote) {
        Conn conn = ws.getAttachment();
        if (conn != null) {
            log("connection " + conn.id + " (" + conn.clientId + ") lost");
            // The lost connection's presence members leave at once. Ably keeps the members of an
            // abruptly lost connection for about 15 seconds before they leave, so that a quick
            // reconnect does not show a leave and re-enter.
            dropConnection(conn);
        }
    }

    @Override
    public void onError(WebSocket ws, Exception ex) {
        log("error: " + ex);
    }

    private static void send(WebSocket ws, JsonObject msg) {
        if (ws.isOpen()) ws.send(msg.toString());
    }

    private static String str(JsonObject o, String key) {
        JsonElement e = o.get(key);
        return e == null ? null : e.isJsonPrimitive() ? e.getAsString() : e.toString();
    }

    static Map<String, String> query(String resource) {
        Map<String, String> out = new HashMap<>();
        int q = resource.indexOf('?');
        if (q < 0) return out;
        for (String pair : resource.substring(q + 1).split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) out.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                    URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
        return out;
    }

    private static void log(String line) {
        System.out.println("[realtime] " + line);
    }

    public static void main(String[] args) throws Exception {
        new RealtimeServer(args.length > 0 ? Integer.parseInt(args[0]) : defaultPort()).start();
    }
}
