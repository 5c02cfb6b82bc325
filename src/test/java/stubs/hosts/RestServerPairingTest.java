/*
 * Pairs a new tablet through the REST stand-in over HTTP, as the onboarding does: find the admin,
 * request pairing (the code is printed in place of the e-mail), a wrong code is refused, the right
 * one signs in with a token that carries the realtime token and a shop that now lists the device
 * with the shop's smartphone as its pair; the token opens the shop, and the refresh token works
 * once; a sixth pairing request within the hour is refused.
 */
package stubs.hosts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Path;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class RestServerPairingTest {
    private RestServer server;
    private final HttpClient http = HttpClient.newHttpClient();

    @Before
    public void start() throws Exception {
        server = new RestServer(0, Path.of("stubs/hosts/data/seed.json"));
        server.start();
    }

    @After
    public void stop() {
        server.stop();
    }

    private HttpResponse<String> call(String method, String path, String body, String token) throws Exception {
        HttpRequest.Builder b = HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + server.port() + path))
                .method(method, body == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofString(body))
                .header("Content-Type", "application/json");
        if (token != null) b.header("x-access-token", token);
        return http.send(b.build(), HttpResponse.BodyHandlers.ofString());
    }

    private static JsonObject json(HttpResponse<String> r) {
        return JsonParser.parseString(r.body()).getAsJsonObject();
    }

    @Test
    public void pairsADeviceAndSignsItIn() throws Exception {
        assertEquals(401, call("GET", "/api/partner/v1/users/find?email=nobody@x.test", null, null).statusCode());
        HttpResponse<String> found = call("GET", "/api/partner/v1/users/find?email=admin@bottega.test", null, null);
        assertEquals("shop-1", JsonParser.parseString(found.body()).getAsJsonArray().get(0).getAsJsonObject()
                .getAsJsonArray("shops").get(0).getAsJsonObject().get("id").getAsString());

        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        System.setOut(new PrintStream(printed, true));
        try {
            HttpResponse<String> requested = call("POST", "/api/partner/v1/device-pairing-requests",
                    "{\"device_id\":\"tab-new\",\"shop_id\":\"shop-1\",\"email\":\"admin@bottega.test\"}", null);
            assertTrue(json(requested).get("requested").getAsBoolean());
        } finally {
            System.setOut(out);
        }
        Matcher m = Pattern.compile("PAIRING CODE (\\d{6}) for device tab-new").matcher(printed.toString());
        assertTrue(printed.toString(), m.find());
        String code = m.group(1);
        String wrong = String.format("%06d", (Integer.parseInt(code) + 1) % 1_000_000);

        String signIn = "{\"device_id\":\"tab-new\",\"shop_id\":\"shop-1\",\"email\":\"admin@bottega.test\",\"pairing_code\":\"%s\"}";
        assertEquals(401, call("POST", "/auth/attivitapp_sign_in", String.format(signIn, wrong), null).statusCode());
        assertEquals(412, call("POST", "/auth/attivitapp_sign_in", String.format(signIn, "12"), null).statusCode());
        HttpResponse<String> signed = call("POST", "/auth/attivitapp_sign_in", String.format(signIn, code), null);
        assertEquals(200, signed.statusCode());
        JsonObject token = json(signed);
        String[] parts = token.get("token").getAsString().split("\\.");
        JsonObject claims = JsonParser.parseString(new String(java.util.Base64.getUrlDecoder().decode(parts[1]))).getAsJsonObject();
        assertNotNull(Jwt.verify(claims.get("x-ably-token").getAsString(), Jwt.REALTIME_SECRET));
        String paired = null;
        for (JsonElement d : token.getAsJsonObject("shop").getAsJsonArray("devices"))
            if (d.getAsJsonObject().get("device_id").getAsString().equals("tab-new")) paired = d.getAsJsonObject().get("paired_device").getAsString();
        assertEquals("phone-demo-1", paired);
        // The code is spent.
        assertEquals(401, call("POST", "/auth/attivitapp_sign_in", String.format(signIn, code), null).statusCode());

        String access = token.get("token").getAsString();
        assertEquals(401, call("GET", "/api/partner/v1/shops/shop-1/", null, null).statusCode());
        assertEquals(401, call("GET", "/api/partner/v1/shops/shop-1/", null, access + "x").statusCode());
        assertEquals("Bottega Demo", json(call("GET", "/api/partner/v1/shops/shop-1/", null, access)).get("name").getAsString());

        String refreshBody = "{\"refresh_token\":\"" + token.get("refresh_token").getAsString() + "\"}";
        HttpResponse<String> refreshed = call("POST", "/auth/refresh_token", refreshBody, null);
        assertEquals(200, refreshed.statusCode());
        assertEquals(200, call("GET", "/api/partner/v1/products", null, json(refreshed).get("token").getAsString()).statusCode());
        HttpResponse<String> again = call("POST", "/auth/refresh_token", refreshBody, null);
        assertEquals(401, again.statusCode());
        assertEquals("refresh_token_expired", json(again).get("reason").getAsString());

        // Five pairing requests a device per hour, the one above included.
        String request = "{\"device_id\":\"tab-new\",\"shop_id\":\"shop-1\",\"email\":\"admin@bottega.test\"}";
        for (int i = 0; i < 4; i++) assertEquals(200, call("POST", "/api/partner/v1/device-pairing-requests", request, null).statusCode());
        assertEquals(429, call("POST", "/api/partner/v1/device-pairing-requests", request, null).statusCode());
    }
}
