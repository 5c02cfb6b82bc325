/*
 * Stand-in for the shop's paired smartphone (another app, which can't be had here): joins the
 * shop's realtime channel (named by the shop id, as AblyHandler subscribes it) through ably-java
 * itself, as the paired device (the shop's tablet entry's "paired_device" in the seed, or
 * --device), enters presence, prints every message and presence change it sees, and publishes each
 * line read on stdin: "command <json>" as a "command" message, "data <json>" or a bare JSON line
 * as a "data" message. Run it with a class path without android-all (ably-java then takes the
 * plain-Java path).
 * A tablet's check-in it answers as the shop's phone does: to a user_identified (the blank user a
 * tablet's search publishes, id "" and from_cache, addressed back to it by recipient_id) it sends
 * the ACK of an interaction_id, searches the customer by the pass or phone at the REST server
 * with an access token of its own (of the form the server signs for a paired device of the shop)
 * and publishes the user found, or the not-found user (id "404" with the pass of the server's 404)
 * that opens the sign-up.
 * Options: --shop ID, --device ID, --host H (127.0.0.1), --port P (8766), --seed FILE,
 * --rest URL (http://127.0.0.1:8765).
 */
package stubs.hosts;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import io.ably.lib.realtime.AblyRealtime;
import io.ably.lib.realtime.Channel;
import io.ably.lib.realtime.CompletionListener;
import io.ably.lib.realtime.ConnectionState;
import io.ably.lib.types.AblyException;
import io.ably.lib.types.ClientOptions;
import io.ably.lib.types.ErrorInfo;
import io.ably.lib.types.Message;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;

public class PairedPhone {
    public static void main(String[] args) throws Exception {
        Map<String, String> opt = new HashMap<>();
        for (int i = 0; i + 1 < args.length; i += 2) opt.put(args[i].replaceFirst("^--", ""), args[i + 1]);
        JsonObject seed = JsonParser.parseString(Files.readString(Path.of(opt.getOrDefault("seed", RestServer.defaultSeed().toString())))).getAsJsonObject();
        JsonObject shop = seed.getAsJsonArray("shops").get(0).getAsJsonObject();
        for (JsonElement s : seed.getAsJsonArray("shops"))
            if (s.getAsJsonObject().get("id").getAsString().equals(opt.get("shop"))) shop = s.getAsJsonObject();
        String shopId = shop.get("id").getAsString();
        String deviceId = opt.get("device");
        for (JsonElement d : shop.getAsJsonArray("devices")) {
            JsonObject device = d.getAsJsonObject();
            if (deviceId == null && "tablet".equals(RestServer.str(device, "device_type"))) deviceId = RestServer.str(device, "paired_device");
        }
        if (deviceId == null) throw new IllegalStateException("No paired device in shop " + shopId + ": give --device");
        String adminId = null;
        for (JsonElement a : seed.getAsJsonArray("admins"))
            if (adminId == null && a.getAsJsonObject().getAsJsonArray("shop_ids").contains(shop.get("id"))) adminId = RestServer.str(a.getAsJsonObject(), "id");
        String rest = opt.getOrDefault("rest", "http://127.0.0.1:" + RestServer.defaultPort());

        ClientOptions options = new ClientOptions();
        options.realtimeHost = opt.getOrDefault("host", "127.0.0.1");
        options.restHost = options.realtimeHost;
        options.port = Integer.parseInt(opt.getOrDefault("port", String.valueOf(RealtimeServer.defaultPort())));
        options.tls = false;
        options.useBinaryProtocol = false;
        options.clientId = deviceId;
        options.token = Jwt.realtimeToken(deviceId, 24 * 3600);
        options.echoMessages = false;
        AblyRealtime ably = new AblyRealtime(options);
        final String me = deviceId;
        ably.connection.on(state -> System.out.println("[phone] connection " + state.current));
        Channel channel = ably.channels.get(shopId);
        CheckIns checkIns = new CheckIns(channel, me, shopId, adminId, rest);
        channel.subscribe(message -> {
            System.out.println("[phone] << " + message.name + " from " + message.clientId + ": " + message.data);
            if ("data".equals(message.name) && message.data instanceof String) checkIns.answer((String) message.data);
        });
        channel.presence.subscribe(p -> System.out.println("[phone] presence " + p.action + " " + p.clientId));
        channel.presence.enterClient(me, null, listener("entered presence of channel " + shopId + " as " + me));

        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        System.out.println("[phone] type JSON lines to publish as \"data\", or \"command <json>\"; end with EOF");
        for (String line; (line = in.readLine()) != null; ) {
            line = line.trim();
            if (line.isEmpty()) continue;
            String name = "data";
            if (line.startsWith("command ") || line.startsWith("data ")) {
                name = line.substring(0, line.indexOf(' '));
                line = line.substring(line.indexOf(' ') + 1).trim();
            }
            try {
                JsonParser.parseString(line);
            } catch (RuntimeException e) {
                System.out.println("[phone] not JSON, not sent: " + line);
                continue;
            }
            channel.publish(new Message(name, line, me), listener("sent " + name + ": " + line));
        }
        ably.close();
        while (ably.connection.state != ConnectionState.closed && ably.connection.state != ConnectionState.failed) Thread.sleep(50);
    }

    /** The phone's part of a tablet's check-in. */
    static final class CheckIns {
        final Channel channel;
        final String me, shopId, adminId, rest;
        final HttpClient http = HttpClient.newHttpClient();
        /** The interaction last looked up: the tablet sends it again until the ACK comes. */
        String lastInteraction;

        CheckIns(Channel channel, String me, String shopId, String adminId, String rest) {
            this.channel = channel;
            this.me = me;
            this.shopId = shopId;
            this.adminId = adminId;
            this.rest = rest;
        }

        void answer(String data) {
            JsonObject asked;
            try {
                asked = JsonParser.parseString(data).getAsJsonObject();
            } catch (RuntimeException e) {
                return;
            }
            if (!"".equals(RestServer.str(asked, "id")) || !"true".equals(RestServer.str(asked, "from_cache"))) return;
            String tablet = RestServer.str(asked, "recipient_id"), interaction = RestServer.str(asked, "interaction_id");
            if (interaction != null) {
                JsonObject ack = new JsonObject();
                ack.addProperty("user_identified_ack", true);
                ack.addProperty("interaction_id", interaction);
                if (tablet != null) ack.addProperty("recipient_id", tablet);
                send(ack, "ACK of " + interaction);
                if (interaction.equals(lastInteraction)) return;
                lastInteraction = interaction;
            }
            JsonObject pass = asked.has("pass_object") && asked.get("pass_object").isJsonObject() ? asked.getAsJsonObject("pass_object") : new JsonObject();
            StringBuilder query = new StringBuilder("checkin=true");
            String[][] params = {{"pass", RestServer.str(asked, "pass")}, {"pass_content", RestServer.str(pass, "pass_content")}, {"phone", RestServer.str(asked, "phone")}};
            for (String[] p : params) if (p[1] != null) query.append('&').append(p[0]).append('=').append(URLEncoder.encode(p[1], StandardCharsets.UTF_8));
            HttpRequest search = HttpRequest.newBuilder(URI.create(rest + RestServer.API + "/search/user?" + query))
                    .header("x-access-token", RestServer.accessToken(me, shopId, adminId)).GET().build();
            http.sendAsync(search, HttpResponse.BodyHandlers.ofString(StandardCharsets.UTF_8)).whenComplete((response, error) -> {
                if (error != null) {
                    System.out.println("[phone] search of " + query + " failed: " + error);
                    return;
                }
                JsonObject body = JsonParser.parseString(response.body()).getAsJsonObject();
                if (response.statusCode() == 200) {
                    body.addProperty("recipient_id", tablet);
                    send(body, "found " + RestServer.str(body, "first_name") + " " + RestServer.str(body, "last_name") + " (" + RestServer.str(body, "id") + ") for " + query);
                } else if (response.statusCode() == 404 && body.has("data") && body.get("data").isJsonObject()) {
                    // The blank user with id and name "404" and the pass the server sent back, that the sign-up registers.
                    JsonObject notFound = asked.deepCopy(), serverPass = new JsonObject();
                    notFound.remove("interaction_id");
                    notFound.addProperty("id", "404");
                    notFound.addProperty("first_name", "404");
                    String[][] fields = {{"pass", "hash_pass"}, {"code", "pass_content"}, {"hash_type", "hash_type"}};
                    for (String[] f : fields) {
                        JsonElement value = body.getAsJsonObject("data").get(f[1]);
                        notFound.remove(f[0]);
                        if (value != null && !value.isJsonNull()) {
                            notFound.add(f[0], value);
                            serverPass.add(f[1], value);
                        }
                    }
                    notFound.add("pass_object", serverPass);
                    send(notFound, "no customer for " + query + ": the not-found user");
                } else {
                    System.out.println("[phone] search of " + query + " answered " + response.statusCode() + ", nothing sent: " + response.body());
                }
            });
        }

        void send(JsonObject json, String what) {
            try {
                channel.publish(new Message("data", json.toString(), me), listener("answered " + what + ": " + json));
            } catch (AblyException e) {
                System.out.println("[phone] not sent (" + e.getMessage() + "): " + json);
            }
        }
    }

    private static CompletionListener listener(String done) {
        return new CompletionListener() {
            @Override
            public void onSuccess() {
                System.out.println("[phone] " + done);
            }

            @Override
            public void onError(ErrorInfo reason) {
                System.out.println("[phone] failed: " + reason);
            }
        };
    }
}
