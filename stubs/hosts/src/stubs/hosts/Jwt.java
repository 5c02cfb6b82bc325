/*
 * Stand-in helper (not part of the app): HS256 JSON Web Tokens made by hand with javax.crypto, for
 * the REST stand-in's access tokens and for the realtime stand-in's tokens (the REST server hands
 * the latter out in the "x-ably-token" claim). verify() checks the signature and "exp".
 */
package stubs.hosts;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Base64;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public final class Jwt {
    /** Shared by the realtime stand-in and whoever mints its tokens (REST stand-in, paired phone). */
    public static final String REALTIME_SECRET = System.getProperty("stubs.realtime.secret", "realtime-stand-in-key");

    private Jwt() {
    }

    public static String sign(JsonObject claims, String secret) {
        JsonObject header = new JsonObject();
        header.addProperty("alg", "HS256");
        header.addProperty("typ", "JWT");
        String body = b64(header.toString().getBytes(StandardCharsets.UTF_8)) + "."
                + b64(claims.toString().getBytes(StandardCharsets.UTF_8));
        return body + "." + b64(hmac(body, secret));
    }

    /** The claims of a well-signed, unexpired token, else null. */
    public static JsonObject verify(String token, String secret) {
        if (token == null) return null;
        String[] parts = token.split("\\.");
        if (parts.length != 3) return null;
        byte[] expected = hmac(parts[0] + "." + parts[1], secret);
        byte[] given;
        try {
            given = Base64.getUrlDecoder().decode(parts[2]);
        } catch (IllegalArgumentException e) {
            return null;
        }
        if (!MessageDigest.isEqual(expected, given)) return null;
        JsonObject claims = JsonParser.parseString(new String(Base64.getUrlDecoder().decode(parts[1]), StandardCharsets.UTF_8)).getAsJsonObject();
        if (claims.has("exp") && claims.get("exp").getAsLong() * 1000 < System.currentTimeMillis()) return null;
        return claims;
    }

    /** A realtime token for clientId, valid for the given seconds. */
    public static String realtimeToken(String clientId, long seconds) {
        JsonObject claims = new JsonObject();
        long now = System.currentTimeMillis() / 1000;
        claims.addProperty("iat", now);
        claims.addProperty("exp", now + seconds);
        claims.addProperty("x-ably-clientId", clientId);
        return sign(claims, REALTIME_SECRET);
    }

    private static String b64(byte[] bytes) {
        return Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
    }

    private static byte[] hmac(String data, String secret) {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(secret.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
            return mac.doFinal(data.getBytes(StandardCharsets.UTF_8));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
