/*
 * Stand-in for the shop's paired smartphone (another app, which can't be had here): joins the
 * shop's realtime channel (named by the shop id, as AblyHandler subscribes it) through ably-java
 * itself, as the paired device (the shop's tablet entry's "paired_device" in the seed, or
 * --device), enters presence, prints every message and presence change it sees, and publishes each
 * line read on stdin: "command <json>" as a "command" message, "data <json>" or a bare JSON line
 * as a "data" message. Run it with a class path without android-all (ably-java then takes the
 * plain-Java path).
 * Options: --shop ID, --device ID, --host H (127.0.0.1), --port P (8766), --seed FILE.
 */
package stubs.hosts;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import io.ably.lib.realtime.AblyRealtime;
import io.ably.lib.realtime.Channel;
import io.ably.lib.realtime.CompletionListener;
import io.ably.lib.realtime.ConnectionState;
import io.ably.lib.types.ClientOptions;
import io.ably.lib.types.ErrorInfo;
import io.ably.lib.types.Message;

import java.io.BufferedReader;
import java.io.InputStreamReader;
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
        channel.subscribe(message -> System.out.println("[phone] << " + message.name + " from " + message.clientId + ": " + message.data));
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
