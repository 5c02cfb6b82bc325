/*
 * Stand-in for the shop's REST server, which can't be had here: com.sun.net.httpserver on
 * 127.0.0.1 (port from the argument or -Dstubs.rest.port, default 8765) serving the paths of
 * LorrerioParams and AttivitAppParams that the app calls, with the app's models as JSON bodies.
 * Its state lives in memory, starting from stubs/hosts/data/seed.json (admins, shops with their
 * devices, products, covers and subscription products, customers): device pairing requests with
 * 6-digit codes (printed here in place of the e-mail), sign-in and refresh (access tokens are
 * HS256 Jwts carrying the shop, the device and the realtime token in "x-ably-token"), the shop's
 * data, customer search and sign-up, receipts (coins from the shop's coins_per_euro), prizes,
 * promos, rights, passes, wallet history, events and pings, and the internal update check (the
 * seed's app_release, offered to a device whose current_version is older). The token comes in
 * the x-access-token header. Errors as the app reads them, with a body {"error": true, "reason", "message"}: 401 for a
 * bad or expired token or refresh token (for a refused grant, "reason" is device_removed_from_shop,
 * admin_removed_from_shop or user_deleted), 404 for an unknown customer, 412 for a missing or
 * malformed input, 429 for too many pairing requests or code attempts; findAdmin answers an
 * unknown e-mail with 401, as the onboarding reads it.
 * Every request is printed. With -Dstubs.rest.state=FILE the state (admins, shops with their
 * devices, customers, refresh tokens) is kept in FILE, as a server keeps it between runs: read in
 * place of the seed when present, written after each change.
 */
package stubs.hosts;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.SecureRandom;
import java.time.Instant;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class RestServer {
    static final String API = "/api/partner/v1";
    static final long TOKEN_SECONDS = Long.getLong("stubs.rest.token_seconds", 3600);
    static final long REFRESH_SECONDS = 30L * 24 * 3600;
    static final long CODE_MILLIS = 15 * 60 * 1000;
    /** Pairing requests a device may make per hour, and wrong codes a request takes. */
    static final int MAX_REQUESTS_PER_HOUR = 5, MAX_CODE_ATTEMPTS = 5;
    static final long DELIVER_COOLDOWN_MILLIS = 60 * 1000;
    static final Pattern USER_ID = Pattern.compile(API + "/users/([^/]+)");
    static final Pattern SHOP_ID = Pattern.compile(API + "/shops/([^/]+)/?");
    static final Pattern PRIZE_ID = Pattern.compile(API + "/prizes/([^/]+)");

    private static final Gson GSON = new GsonBuilder().serializeNulls().create();
    /** Signs the access tokens; shared with the paired phone, which holds a token of its own. */
    static final String SECRET = System.getProperty("stubs.rest.secret", "rest-stand-in-key");
    private final SecureRandom random = new SecureRandom();
    private final Path state = System.getProperty("stubs.rest.state") == null ? null : Path.of(System.getProperty("stubs.rest.state"));
    private final HttpServer http;
    private final JsonArray admins, shops, users, giftcards;
    /** The tablet app's latest release (version_name, file_url, md5), offered to a device that runs an older version. */
    private final JsonObject appRelease;
    private final List<JsonObject> pairingRequests = new ArrayList<>();
    private final Map<String, JsonObject> refreshTokens = new HashMap<>();
    private final Map<String, List<Long>> adminLookups = new HashMap<>(), pairingLog = new HashMap<>();
    private final JsonArray receipts = new JsonArray(), prizes = new JsonArray(), promos = new JsonArray(),
            rightsRedeemed = new JsonArray(), events = new JsonArray(), pings = new JsonArray(), rchProducts = new JsonArray();

    /** An answer other than 2xx. */
    static final class ApiError extends Exception {
        final int status;
        final JsonObject body = new JsonObject();

        ApiError(int status, String error, String message) {
            super(message);
            this.status = status;
            body.addProperty("error", true);
            body.addProperty("error_code", status);
            body.addProperty("reason", error);
            body.addProperty("message", message);
        }

        ApiError data(JsonElement data) {
            body.add("data", data);
            return this;
        }
    }

    /** Who calls, from the access token. */
    static final class Caller {
        String deviceId, adminId;
        JsonObject shop;
    }

    public RestServer(int port, Path seed) throws IOException {
        JsonObject db = JsonParser.parseString(Files.readString(state != null && Files.exists(state) ? state : seed)).getAsJsonObject();
        admins = db.getAsJsonArray("admins");
        shops = db.getAsJsonArray("shops");
        users = db.getAsJsonArray("users");
        giftcards = db.has("giftcards") ? db.getAsJsonArray("giftcards") : new JsonArray();
        appRelease = db.has("app_release") ? db.getAsJsonObject("app_release") : null;
        if (db.has("refresh_tokens"))
            for (Map.Entry<String, JsonElement> e : db.getAsJsonObject("refresh_tokens").entrySet()) refreshTokens.put(e.getKey(), e.getValue().getAsJsonObject());
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        http.createContext("/", this::handle);
    }

    public static int defaultPort() {
        return Integer.getInteger("stubs.rest.port", 8765);
    }

    public static Path defaultSeed() {
        return Path.of(System.getProperty("stubs.rest.seed", "stubs/hosts/data/seed.json"));
    }

    public void start() {
        http.start();
        log("listening on http://127.0.0.1:" + port());
        for (JsonElement a : admins) log("admin " + str(a.getAsJsonObject(), "email") + " of shops " + a.getAsJsonObject().get("shop_ids"));
        for (JsonElement s : shops)
            for (JsonElement d : s.getAsJsonObject().getAsJsonArray("devices"))
                log("shop " + str(s.getAsJsonObject(), "id") + " device " + str(d.getAsJsonObject(), "device_id") + " paired with " + str(d.getAsJsonObject(), "paired_device"));
    }

    private void save() throws IOException {
        JsonObject db = new JsonObject();
        db.add("admins", admins);
        db.add("shops", shops);
        db.add("users", users);
        db.add("giftcards", giftcards);
        db.add("refresh_tokens", GSON.toJsonTree(refreshTokens));
        Files.createDirectories(state.toAbsolutePath().getParent());
        Files.writeString(state, GSON.toJson(db));
    }

    public int port() {
        return http.getAddress().getPort();
    }

    public void stop() {
        http.stop(0);
    }

    private void handle(HttpExchange ex) throws IOException {
        String method = ex.getRequestMethod();
        String path = ex.getRequestURI().getRawPath();
        Map<String, String> query = RealtimeServer.query(ex.getRequestURI().getRawQuery() == null ? "" : "?" + ex.getRequestURI().getRawQuery());
        String raw = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        log(method + " " + ex.getRequestURI() + (raw.isEmpty() ? "" : " " + raw));
        int status = 200;
        JsonElement answer;
        try {
            JsonElement parsed = raw.isBlank() ? new JsonObject() : JsonParser.parseString(raw);
            JsonObject body = parsed.isJsonObject() ? parsed.getAsJsonObject() : new JsonObject();
            if (!parsed.isJsonObject()) body.add("items", parsed);
            synchronized (this) {
                answer = route(method, path, query, body, ex);
                if (state != null && !method.equals("GET")) save();
            }
        } catch (ApiError e) {
            status = e.status;
            answer = e.body;
        } catch (RuntimeException e) {
            status = 412;
            answer = new ApiError(412, "invalid_input", String.valueOf(e.getMessage())).body;
        }
        byte[] out = GSON.toJson(answer).getBytes(StandardCharsets.UTF_8);
        log("  -> " + status + " " + (out.length > 300 ? new String(out, 0, 300, StandardCharsets.UTF_8) + "..." : new String(out, StandardCharsets.UTF_8)));
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(status, out.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(out);
        }
    }

    private JsonElement route(String method, String path, Map<String, String> query, JsonObject body, HttpExchange ex) throws ApiError {
        boolean get = method.equals("GET");
        // Calls made before sign-in.
        if (path.equals(API + "/users/find")) return findAdmin(param(query, body, "email"));
        if (path.equals(API + "/device-pairing-requests") && !get) return requestPairing(body);
        if (path.equals(API + "/device-pairing-requests/deliver-code") && !get) return deliverCode(body);
        if (path.equals("/auth/attivitapp_sign_in") && !get) return signIn(body);
        if (path.equals("/auth/refresh_token") && !get) return refresh(body, ex);
        if (path.equals("/") && get) return ok(null);

        Caller caller = authenticate(ex);
        JsonObject shop = caller.shop;
        Matcher m;
        if ((m = SHOP_ID.matcher(path)).matches() && get) {
            if (!m.group(1).equals(str(shop, "id"))) throw new ApiError(404, "shop_not_found", "Unknown shop " + m.group(1));
            return shop;
        }
        if (path.equals(API + "/products") && get) return arr(shop, "products");
        if (path.equals("/api/partner/v1/tablet_covers") && get) return arr(shop, "tablet_covers");
        if (path.equals("/api/partner/v2/subscription_products") && get) return arr(shop, "subscription_products");
        if (path.equals(API + "/devices") && !get) return device(caller, body);
        if (path.equals(API + "/events") && !get) return record(events, caller, body);
        if (path.equals(API + "/search/user")) return searchUser(shop, query, body);
        if (path.equals(API + "/users/attivitapp") && get) return usersIndex(shop);
        if (path.equals(API + "/users") && !get) return register(shop, body);
        if ((m = USER_ID.matcher(path)).matches() && !get) return updateUser(shop, m.group(1), body);
        if (path.equals(API + "/receipts") && !get) return receipt(shop, body);
        if (path.equals(API + "/prizes") && !get) return prize(shop, body);
        if ((m = PRIZE_ID.matcher(path)).matches() && method.equals("DELETE")) return deletePrize(shop, m.group(1), body);
        if (path.equals(API + "/promos") && !get) return promo(shop, body);
        if (path.equals("/api/partner/v2/promos/redeem") && !get) return redeemRight(shop, body);
        if (path.equals(API + "/pass/replace") && !get) return replacePass(shop, body);
        if (path.equals(API + "/pass/add_giftcard") && !get) return addGiftcard(shop, body);
        if (path.equals(API + "/pass/send_wallet_email") && !get) return walletEmail(shop, body);
        if (path.equals(API + "/wallet/history") && get) return walletHistory(shop, param(query, body, "user_id"));
        if (path.equals(API + "/rch/products") && !get) return record(rchProducts, caller, body);
        if (path.equals(API + "/internal_updates")) return internalUpdate(param(query, body, "current_version"));
        if (path.equals(API + "/updates") || path.equals(API + "/updates/updater")) return noUpdate();
        throw new ApiError(404, "not_found", "No route for " + method + " " + path);
    }

    // ---- pairing and authentication

    private JsonElement findAdmin(String email) throws ApiError {
        if (email == null || !email.contains("@")) throw new ApiError(412, "invalid_input", "A valid e-mail is needed");
        tooMany(adminLookups, email.toLowerCase(), 10, 60_000);
        JsonObject admin = adminByEmail(email);
        if (admin == null) throw new ApiError(401, "user_not_found", "No admin with e-mail " + email);
        JsonObject login = admin.deepCopy();
        JsonArray shopList = new JsonArray();
        for (JsonElement id : admin.getAsJsonArray("shop_ids")) {
            JsonObject s = shopById(id.getAsString());
            if (s == null) continue;
            JsonObject brief = new JsonObject();
            for (String k : new String[]{"id", "name", "images", "address", "path_name", "city"}) brief.add(k, s.get(k));
            shopList.add(brief);
        }
        login.remove("shop_ids");
        login.add("shops", shopList);
        JsonArray list = new JsonArray();
        list.add(login);
        return list;
    }

    private JsonElement requestPairing(JsonObject body) throws ApiError {
        String deviceId = str(body, "device_id"), shopId = str(body, "shop_id"), email = str(body, "email");
        if (deviceId == null || shopId == null || email == null) throw new ApiError(412, "invalid_input", "device_id, shop_id and email are needed");
        JsonObject admin = adminOf(email, shopId);
        tooMany(pairingLog, deviceId, MAX_REQUESTS_PER_HOUR, 3600_000);
        long now = System.currentTimeMillis();
        JsonObject request = new JsonObject();
        request.addProperty("device_id", deviceId);
        request.addProperty("shop_id", shopId);
        request.addProperty("email", str(admin, "email"));
        request.addProperty("code", String.format("%06d", random.nextInt(1_000_000)));
        request.addProperty("created_at", now);
        request.addProperty("attempts", 0);
        pairingRequests.add(request);
        log("PAIRING CODE " + str(request, "code") + " for device " + deviceId + " at shop " + shopId
                + " (in place of an e-mail to " + str(admin, "email") + ")");
        JsonObject answer = new JsonObject();
        answer.addProperty("requested", true);
        return answer;
    }

    private JsonElement deliverCode(JsonObject body) throws ApiError {
        String shopId = str(body, "shop_id"), email = str(body, "email");
        if (shopId == null || email == null) throw new ApiError(412, "invalid_input", "shop_id and email are needed");
        JsonObject admin = adminOf(email, shopId);
        JsonObject request = null;
        for (JsonObject r : pairingRequests) if (shopId.equals(str(r, "shop_id")) && email.equalsIgnoreCase(str(r, "email")) && live(r)) request = r;
        if (request == null) throw new ApiError(404, "pairing_request_not_found", "No pending pairing request");
        long now = System.currentTimeMillis();
        if (request.has("delivered_at") && now - request.get("delivered_at").getAsLong() < DELIVER_COOLDOWN_MILLIS)
            throw new ApiError(429, "too_many_requests", "The code was just sent");
        request.addProperty("delivered_at", now);
        JsonArray channels = new JsonArray();
        channels.add("email");
        if (str(admin, "phone") != null) channels.add("rcs");
        log("PAIRING CODE " + str(request, "code") + " delivered again by " + channels + " to " + str(admin, "email"));
        JsonObject answer = new JsonObject();
        answer.add("channels", channels);
        return answer;
    }

    private JsonElement signIn(JsonObject body) throws ApiError {
        String deviceId = str(body, "device_id"), shopId = str(body, "shop_id"), email = str(body, "email"), code = str(body, "pairing_code");
        if (deviceId == null || shopId == null || email == null || code == null || !code.matches("\\d{6}"))
            throw new ApiError(412, "invalid_input", "device_id, shop_id, email and a 6-digit pairing_code are needed");
        JsonObject admin = adminOf(email, shopId);
        JsonObject request = null;
        for (JsonObject r : pairingRequests)
            if (deviceId.equals(str(r, "device_id")) && shopId.equals(str(r, "shop_id")) && email.equalsIgnoreCase(str(r, "email")) && live(r)) request = r;
        if (request == null) throw new ApiError(401, "pairing_request_not_found", "No pending pairing request for this device");
        if (request.get("attempts").getAsInt() >= MAX_CODE_ATTEMPTS) throw new ApiError(429, "too_many_attempts", "Too many wrong codes: ask a new one");
        if (!code.equals(str(request, "code"))) {
            request.addProperty("attempts", request.get("attempts").getAsInt() + 1);
            throw new ApiError(401, "wrong_code", "Wrong pairing code");
        }
        pairingRequests.remove(request);
        JsonObject shop = shopById(shopId);
        JsonArray devices = shop.getAsJsonArray("devices");
        if (deviceEntry(shop, deviceId) == null) {
            // A new tablet of the shop is paired with the smartphone its other devices use.
            JsonObject device = new JsonObject();
            device.addProperty("device_id", deviceId);
            device.addProperty("device_type", "tablet");
            device.add("paired_device", JsonNull.INSTANCE);
            for (JsonElement d : devices) {
                JsonObject other = d.getAsJsonObject();
                if ("tablet".equals(str(other, "device_type")) && str(other, "paired_device") != null && device.get("paired_device").isJsonNull())
                    device.add("paired_device", other.get("paired_device"));
            }
            device.addProperty("is_standalone", false);
            device.addProperty("is_standalone_checkin", false);
            devices.add(device);
        }
        JsonObject token = tokens(deviceId, shopId, str(admin, "id"));
        token.add("shop", shop);
        token.addProperty("is_christmas", Boolean.TRUE.equals(bool(shop, "is_christmas")));
        token.addProperty("is_fun", Boolean.TRUE.equals(bool(shop, "is_fun")));
        log("device " + deviceId + " signed in to shop " + shopId);
        return token;
    }

    private JsonElement refresh(JsonObject body, HttpExchange ex) throws ApiError {
        String refresh = str(body, "refresh_token");
        if (refresh == null) refresh = bearer(ex);
        JsonObject grant = refresh == null ? null : refreshTokens.remove(refresh);
        if (grant == null || grant.get("exp").getAsLong() < System.currentTimeMillis())
            throw new ApiError(401, "refresh_token_expired", "Refresh token unknown or expired");
        String deviceId = str(grant, "device_id"), shopId = str(grant, "shop_id"), adminId = str(grant, "admin_id");
        checkGrant(deviceId, shopId, adminId);
        return tokens(deviceId, shopId, adminId);
    }

    /** A new access token (a Jwt) and refresh token for the device in the shop. */
    private JsonObject tokens(String deviceId, String shopId, String adminId) {
        String refresh = UUID.randomUUID().toString();
        JsonObject grant = new JsonObject();
        grant.addProperty("device_id", deviceId);
        grant.addProperty("shop_id", shopId);
        grant.addProperty("admin_id", adminId);
        grant.addProperty("exp", System.currentTimeMillis() + REFRESH_SECONDS * 1000);
        refreshTokens.put(refresh, grant);
        JsonObject token = new JsonObject();
        token.addProperty("token", accessToken(deviceId, shopId, adminId));
        token.addProperty("refresh_token", refresh);
        return token;
    }

    /** An access token (a Jwt) of the device in the shop, carrying its realtime token in x-ably-token. */
    static String accessToken(String deviceId, String shopId, String adminId) {
        long now = System.currentTimeMillis() / 1000;
        JsonObject claims = new JsonObject();
        claims.addProperty("sub", deviceId);
        claims.addProperty("device_id", deviceId);
        claims.addProperty("shop_id", shopId);
        claims.addProperty("admin_id", adminId);
        claims.addProperty("iat", now);
        claims.addProperty("exp", now + TOKEN_SECONDS);
        claims.addProperty("x-ably-token", Jwt.realtimeToken(deviceId, TOKEN_SECONDS));
        return Jwt.sign(claims, SECRET);
    }

    private Caller authenticate(HttpExchange ex) throws ApiError {
        JsonObject claims = Jwt.verify(bearer(ex), SECRET);
        if (claims == null) throw new ApiError(401, "invalid_token", "Token missing, invalid or expired");
        Caller caller = new Caller();
        caller.deviceId = str(claims, "device_id");
        caller.adminId = str(claims, "admin_id");
        caller.shop = checkGrant(caller.deviceId, str(claims, "shop_id"), caller.adminId);
        return caller;
    }

    /** The shop, while the device is still one of its devices and the admin still its admin. */
    private JsonObject checkGrant(String deviceId, String shopId, String adminId) throws ApiError {
        JsonObject shop = shopById(shopId);
        if (shop == null || deviceEntry(shop, deviceId) == null) throw new ApiError(401, "device_removed_from_shop", "The device is no longer in the shop");
        JsonObject admin = null;
        for (JsonElement a : admins) if (adminId != null && adminId.equals(str(a.getAsJsonObject(), "id"))) admin = a.getAsJsonObject();
        if (admin == null) throw new ApiError(401, "user_deleted", "The admin no longer exists");
        if (!hasShop(admin, shopId))
            throw new ApiError(401, "admin_removed_from_shop", "The admin is no longer in the shop");
        return shop;
    }

    /** The token of the x-access-token header (as the app sends it) or of Authorization, with or without a scheme word. */
    private static String bearer(HttpExchange ex) {
        String header = ex.getRequestHeaders().getFirst("x-access-token");
        if (header == null) header = ex.getRequestHeaders().getFirst("Authorization");
        if (header == null || header.isBlank()) return null;
        header = header.trim();
        int space = header.lastIndexOf(' ');
        return space < 0 ? header : header.substring(space + 1);
    }

    // ---- shop data and devices

    private JsonElement device(Caller caller, JsonObject body) {
        JsonObject device = deviceEntry(caller.shop, caller.deviceId);
        for (String k : new String[]{"device_name", "device_type", "app_version", "app_code", "updater_version", "is_floating_windows", "battery_protection_mode"})
            if (body.has(k)) device.add(k, body.get(k));
        if (body.has("battery_level")) {
            device.addProperty("last_ping_at", Instant.now().toString());
            record(pings, caller, body);
        }
        return ok(device);
    }

    private JsonElement record(JsonArray log, Caller caller, JsonObject body) {
        JsonObject entry = body.deepCopy();
        entry.addProperty("id", UUID.randomUUID().toString());
        entry.addProperty("device_id", caller.deviceId);
        entry.addProperty("shop_id", str(caller.shop, "id"));
        entry.addProperty("received_at", Instant.now().toString());
        log.add(entry);
        return ok(null);
    }

    private JsonElement internalUpdate(String currentVersion) {
        boolean newer = appRelease != null && currentVersion != null && compareVersions(str(appRelease, "version_name"), currentVersion) > 0;
        JsonObject answer = newer ? appRelease.deepCopy() : new JsonObject();
        answer.addProperty("new_version_available", newer);
        return answer;
    }

    /** Compares dotted version names part by part, as numbers ("1.10" is newer than "1.9"). */
    private static int compareVersions(String a, String b) {
        String[] x = a.split("\\."), y = b.split("\\.");
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            int p = i < x.length ? Integer.parseInt(x[i]) : 0, q = i < y.length ? Integer.parseInt(y[i]) : 0;
            if (p != q) return Integer.compare(p, q);
        }
        return 0;
    }

    private static JsonElement noUpdate() {
        JsonObject answer = new JsonObject();
        answer.addProperty("new_version_avaiable", false);
        return answer;
    }

    // ---- customers

    private JsonElement searchUser(JsonObject shop, Map<String, String> query, JsonObject body) throws ApiError {
        // A card is its hash ("pass") and content ("pass_content"), kept on the customer as pass and code.
        String pass = param(query, body, "pass"), content = param(query, body, "pass_content");
        String phone = param(query, body, "phone"), email = param(query, body, "email");
        if (pass == null && content == null && phone == null && email == null) throw new ApiError(412, "invalid_input", "pass, phone or email is needed");
        if (phone != null && !phone.replaceAll("[\\s-]", "").matches("\\+?\\d{6,15}")) throw new ApiError(412, "invalid_input", "Malformed phone " + phone);
        if (email != null && !email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) throw new ApiError(412, "invalid_input", "Malformed e-mail " + email);
        for (JsonElement e : users) {
            JsonObject u = e.getAsJsonObject();
            if (!str(shop, "id").equals(str(u, "shop_id"))) continue;
            if ((pass != null && pass.equals(str(u, "pass"))) || (pass == null && content != null && content.equals(str(u, "code"))) || (phone != null && samePhone(phone, str(u, "phone")))
                    || (email != null && email.equalsIgnoreCase(str(u, "email")))) {
                JsonObject found = visible(u);
                // whether taking a new card there replaces the account's card
                found.addProperty("will_replace_pass", str(u, "pass") != null);
                return found;
            }
        }
        JsonObject notFound = new JsonObject();
        notFound.addProperty("hash_pass", pass);
        notFound.addProperty("pass_content", content);
        notFound.addProperty("hash_type", param(query, body, "hash_type"));
        throw new ApiError(404, "user_not_found", "No customer found").data(notFound);
    }

    private JsonElement usersIndex(JsonObject shop) {
        JsonArray list = new JsonArray();
        for (JsonElement e : users) if (str(shop, "id").equals(str(e.getAsJsonObject(), "shop_id"))) list.add(visible(e.getAsJsonObject()));
        return list;
    }

    private JsonElement register(JsonObject shop, JsonObject body) throws ApiError {
        String email = str(body, "email"), phone = str(body, "phone");
        if (email == null && phone == null) throw new ApiError(412, "invalid_input", "An e-mail or a phone is needed");
        for (JsonElement e : users) {
            JsonObject u = e.getAsJsonObject();
            if ((email != null && email.equalsIgnoreCase(str(u, "email"))) || (phone != null && samePhone(phone, str(u, "phone"))))
                throw new ApiError(412, "already_registered", "A customer with this e-mail or phone exists");
        }
        JsonObject user = new JsonObject();
        user.addProperty("id", UUID.randomUUID().toString());
        user.addProperty("shop_id", str(shop, "id"));
        for (String k : new String[]{"email", "phone", "first_name", "last_name", "birthday", "language", "settings", "origin_via"})
            if (body.has(k)) user.add(k, body.get(k));
        JsonObject pass = body.has("pass") && body.get("pass").isJsonObject() ? body.getAsJsonObject("pass") : new JsonObject();
        user.addProperty("pass", pass.has("hash_pass") ? str(pass, "hash_pass") : UUID.randomUUID().toString().substring(0, 12));
        user.add("hash_type", pass.get("hash_type"));
        user.addProperty("code", body.has("code") ? str(body, "code") : str(pass, "pass_content"));
        user.addProperty("coins", 0);
        user.addProperty("prizes_counter", 0);
        user.addProperty("receipts_counter", 0);
        user.add("rights", new JsonArray());
        users.add(user);
        log("registered customer " + str(user, "id") + " " + email + " " + phone);
        return visible(user);
    }

    private JsonElement updateUser(JsonObject shop, String id, JsonObject body) throws ApiError {
        JsonObject user = user(shop, id);
        for (Map.Entry<String, JsonElement> e : body.entrySet())
            if (!e.getKey().equals("id") && !e.getKey().equals("shop_id") && !e.getKey().equals("coins")) user.add(e.getKey(), e.getValue());
        return ok(visible(user));
    }

    private JsonElement replacePass(JsonObject shop, JsonObject body) throws ApiError {
        JsonObject user = user(shop, str(body, "user_id"));
        setPass(user, body);
        return visible(user);
    }

    private JsonElement addGiftcard(JsonObject shop, JsonObject body) throws ApiError {
        // The giftcard sold on the card of the body's pass (once: it then is the customer's), else the shop's.
        JsonObject giftcard = shop.has("user_giftcard") && shop.get("user_giftcard").isJsonObject() ? shop.getAsJsonObject("user_giftcard") : null;
        JsonObject pass = body.has("pass") && body.get("pass").isJsonObject() ? body.getAsJsonObject("pass") : new JsonObject();
        for (JsonElement g : giftcards)
            if (str(shop, "id").equals(str(g.getAsJsonObject(), "shop_id")) && str(g.getAsJsonObject(), "pass") != null && str(g.getAsJsonObject(), "pass").equals(str(pass, "hash_pass")))
                giftcard = g.getAsJsonObject();
        if (giftcard == null) throw new ApiError(412, "no_giftcard", "The shop has no giftcard to add");
        String email = str(body, "email"), phone = str(body, "phone");
        JsonObject user = null;
        for (JsonElement e : users) {
            JsonObject u = e.getAsJsonObject();
            if (str(shop, "id").equals(str(u, "shop_id")) && ((email != null && email.equalsIgnoreCase(str(u, "email"))) || (phone != null && samePhone(phone, str(u, "phone")))))
                user = u;
        }
        if (user == null) throw new ApiError(404, "user_not_found", "No customer with this e-mail or phone");
        setPass(user, body);
        JsonObject wallet = wallet(user);
        double credit = giftcard.has("current_balance") ? giftcard.get("current_balance").getAsDouble() : 0;
        wallet.addProperty("current_balance", wallet.get("current_balance").getAsDouble() + credit);
        if (giftcard.has("expire_at")) wallet.add("expire_at", giftcard.get("expire_at"));
        giftcards.remove(giftcard);
        return visible(user);
    }

    private JsonElement walletEmail(JsonObject shop, JsonObject body) throws ApiError {
        JsonObject user = user(shop, str(body, "user_id"));
        if (str(user, "email") == null) throw new ApiError(412, "no_email", "The customer has no e-mail");
        log("WALLET E-MAIL to " + str(user, "email") + " (in place of sending it): balance " + wallet(user).get("current_balance"));
        return ok(null);
    }

    private JsonElement walletHistory(JsonObject shop, String userId) throws ApiError {
        user(shop, userId);
        JsonArray history = new JsonArray();
        for (JsonElement e : receipts) {
            JsonObject r = e.getAsJsonObject();
            if (!userId.equals(str(r, "user_id")) || !r.has("wallet_amount") || r.get("wallet_amount").isJsonNull()) continue;
            // A movement of the wallet: what a receipt took from it (given back when cancelled).
            JsonObject movement = new JsonObject();
            double amount = r.get("wallet_amount").getAsDouble();
            movement.addProperty("amount", r.get("cancelled").getAsBoolean() ? amount : -amount);
            movement.add("created_at", r.get("generated_at"));
            history.add(movement);
        }
        return history;
    }

    // ---- receipts, prizes, promos, rights

    private JsonElement receipt(JsonObject shop, JsonObject body) throws ApiError {
        JsonObject user = user(shop, str(body, "user_id"));
        double amount = body.get("amount").getAsDouble();
        if (amount < 0) throw new ApiError(412, "invalid_input", "A receipt amount can't be negative");
        int perEuro = shop.has("package") && shop.get("package").isJsonObject() && shop.getAsJsonObject("package").has("coins_per_euro")
                ? shop.getAsJsonObject("package").get("coins_per_euro").getAsInt() : 10;
        int base = (int) Math.floor(amount * perEuro);
        double multiplier = body.has("multiplier") && !body.get("multiplier").isJsonNull() ? body.get("multiplier").getAsDouble() : 1;
        int addition = body.has("addition") && !body.get("addition").isJsonNull() ? body.get("addition").getAsInt() : 0;
        int total = (int) Math.round(base * multiplier) + addition;
        boolean cancelled = Boolean.TRUE.equals(bool(body, "cancelled"));
        JsonObject wallet = wallet(user);
        Double walletAmount = body.has("wallet_amount") && !body.get("wallet_amount").isJsonNull() ? body.get("wallet_amount").getAsDouble() : null;
        if (walletAmount != null) {
            double balance = wallet.get("current_balance").getAsDouble() + (cancelled ? walletAmount : -walletAmount);
            if (balance < 0) throw new ApiError(412, "wallet_insufficient", "The wallet holds less than " + walletAmount);
            wallet.addProperty("current_balance", balance);
        }
        user.addProperty("coins", Math.max(0, user.get("coins").getAsInt() + (cancelled ? -total : total)));
        user.addProperty("receipts_counter", user.get("receipts_counter").getAsInt() + (cancelled ? -1 : 1));
        String at = body.has("generated_at") ? str(body, "generated_at") : Instant.now().toString();
        if (!cancelled) user.addProperty("last_receipt_at", at);
        JsonObject r = new JsonObject();
        r.addProperty("id", UUID.randomUUID().toString());
        r.addProperty("user_id", str(user, "id"));
        r.addProperty("amount", amount);
        r.addProperty("receipt_amount", amount);
        r.addProperty("receipt_coins", cancelled ? -total : total);
        r.addProperty("receipt_coinsWithoutExtra", cancelled ? -base : base);
        r.addProperty("wallet_amount", walletAmount);
        r.addProperty("generated_at", at);
        r.addProperty("last_receipt_at", str(user, "last_receipt_at"));
        r.add("subscription_id", body.get("subscription_id"));
        r.addProperty("cancelled", cancelled);
        receipts.add(r);
        JsonObject answer = r.deepCopy();
        answer.add("coins", user.get("coins"));
        answer.add("wallet", wallet);
        answer.add("user", visible(user));
        return answer;
    }

    private JsonElement prize(JsonObject shop, JsonObject body) throws ApiError {
        JsonObject user = user(shop, str(body, "user_id"));
        String productId = str(body, "product_id");
        JsonObject product = null;
        for (JsonElement p : arr(shop, "products")) if (productId != null && productId.equals(str(p.getAsJsonObject(), "id"))) product = p.getAsJsonObject();
        if (product == null) throw new ApiError(404, "product_not_found", "Unknown product " + productId);
        int cost = product.get("coins").getAsInt();
        if (user.get("coins").getAsInt() < cost) throw new ApiError(412, "not_enough_coins", "The customer has fewer than " + cost + " coins");
        user.addProperty("coins", user.get("coins").getAsInt() - cost);
        user.addProperty("prizes_counter", user.get("prizes_counter").getAsInt() + 1);
        user.addProperty("last_prize_at", body.has("generated_at") ? str(body, "generated_at") : Instant.now().toString());
        JsonObject p = body.deepCopy();
        p.addProperty("id", UUID.randomUUID().toString());
        p.addProperty("prize_coins", cost);
        p.addProperty("user_coins", user.get("coins").getAsInt());
        prizes.add(p);
        return ok(p);
    }

    /** The prize {id}, or the prize of product {id} that the body's user got at the body's generated_at. */
    private JsonElement deletePrize(JsonObject shop, String id, JsonObject body) throws ApiError {
        for (int i = prizes.size() - 1; i >= 0; i--) {
            JsonObject p = prizes.get(i).getAsJsonObject();
            boolean same = id.equals(str(p, "id")) || (id.equals(str(p, "product_id")) && str(p, "user_id").equals(str(body, "user_id"))
                    && (str(body, "generated_at") == null || str(body, "generated_at").equals(str(p, "generated_at"))));
            if (!same) continue;
            JsonObject user = user(shop, str(p, "user_id"));
            user.addProperty("coins", user.get("coins").getAsInt() + p.get("prize_coins").getAsInt());
            user.addProperty("prizes_counter", Math.max(0, user.get("prizes_counter").getAsInt() - 1));
            prizes.remove(i);
            return ok(visible(user));
        }
        throw new ApiError(404, "prize_not_found", "Unknown prize " + id);
    }

    private JsonElement promo(JsonObject shop, JsonObject body) throws ApiError {
        JsonObject user = user(shop, str(body, "user_id"));
        JsonObject product = body.has("product") && body.get("product").isJsonObject() ? body.getAsJsonObject("product") : null;
        if (product == null) throw new ApiError(412, "invalid_input", "A promo names its product");
        // A campaign promo is redeemed once: it leaves the customer's list.
        if (user.has("campaign_promo_ids") && product.has("id")) user.getAsJsonArray("campaign_promo_ids").remove(product.get("id"));
        JsonObject p = body.deepCopy();
        p.addProperty("id", UUID.randomUUID().toString());
        promos.add(p);
        return ok(p);
    }

    private JsonElement redeemRight(JsonObject shop, JsonObject body) throws ApiError {
        JsonObject user = user(shop, str(body, "user_id"));
        String rightId = str(body, "right_id");
        JsonArray rights = user.has("rights") ? user.getAsJsonArray("rights") : new JsonArray();
        for (int i = 0; i < rights.size(); i++) {
            JsonObject right = rights.get(i).getAsJsonObject();
            if (!str(right, "id").equals(rightId)) continue;
            rights.remove(i);
            JsonObject redeemed = body.deepCopy();
            redeemed.add("right", right);
            rightsRedeemed.add(redeemed);
            JsonObject answer = new JsonObject();
            answer.addProperty("prize_id", UUID.randomUUID().toString());
            answer.add("promo", right.get("key"));
            return ok(answer);
        }
        throw new ApiError(404, "right_not_found", "The customer has no right " + rightId);
    }

    // ---- helpers

    private JsonObject user(JsonObject shop, String id) throws ApiError {
        for (JsonElement e : users) {
            JsonObject u = e.getAsJsonObject();
            if (id != null && id.equals(str(u, "id")) && str(shop, "id").equals(str(u, "shop_id"))) return u;
        }
        throw new ApiError(404, "user_not_found", "Unknown customer " + id);
    }

    private static void setPass(JsonObject user, JsonObject body) throws ApiError {
        JsonObject pass = body.has("pass") && body.get("pass").isJsonObject() ? body.getAsJsonObject("pass") : null;
        if (pass == null || str(pass, "hash_pass") == null) throw new ApiError(412, "invalid_input", "A pass is needed");
        user.add("pass", pass.get("hash_pass"));
        user.add("code", pass.get("pass_content"));
        user.add("hash_type", pass.get("hash_type"));
    }

    private static JsonObject wallet(JsonObject user) {
        if (!user.has("wallet") || !user.get("wallet").isJsonObject()) {
            JsonObject wallet = new JsonObject();
            wallet.addProperty("current_balance", 0.0);
            user.add("wallet", wallet);
        }
        return user.getAsJsonObject("wallet");
    }

    private static JsonObject visible(JsonObject user) {
        JsonObject copy = user.deepCopy();
        copy.remove("shop_id");
        copy.addProperty("email_exists", str(user, "email") != null && !str(user, "email").isEmpty());
        return copy;
    }

    private static JsonObject ok(JsonElement data) {
        JsonObject answer = new JsonObject();
        answer.addProperty("error_code", 0);
        answer.addProperty("error", false);
        if (data != null) answer.add("data", data);
        return answer;
    }

    private JsonObject shopById(String id) {
        for (JsonElement s : shops) if (id != null && id.equals(str(s.getAsJsonObject(), "id"))) return s.getAsJsonObject();
        return null;
    }

    private static JsonObject deviceEntry(JsonObject shop, String deviceId) {
        for (JsonElement d : shop.getAsJsonArray("devices")) if (deviceId != null && deviceId.equals(str(d.getAsJsonObject(), "device_id"))) return d.getAsJsonObject();
        return null;
    }

    private JsonObject adminByEmail(String email) {
        for (JsonElement a : admins) if (email.equalsIgnoreCase(str(a.getAsJsonObject(), "email"))) return a.getAsJsonObject();
        return null;
    }

    /** The admin with this e-mail, who must be an admin of the shop. */
    private JsonObject adminOf(String email, String shopId) throws ApiError {
        JsonObject admin = adminByEmail(email);
        if (admin == null) throw new ApiError(404, "user_not_found", "No admin with e-mail " + email);
        if (shopById(shopId) == null || !hasShop(admin, shopId))
            throw new ApiError(404, "shop_not_found", "The admin has no shop " + shopId);
        return admin;
    }

    private static boolean hasShop(JsonObject admin, String shopId) {
        for (JsonElement id : admin.getAsJsonArray("shop_ids")) if (id.getAsString().equals(shopId)) return true;
        return false;
    }

    private static boolean live(JsonObject request) {
        return System.currentTimeMillis() - request.get("created_at").getAsLong() < CODE_MILLIS;
    }

    private static void tooMany(Map<String, List<Long>> log, String key, int max, long windowMillis) throws ApiError {
        long now = System.currentTimeMillis();
        List<Long> times = log.computeIfAbsent(key, k -> new ArrayList<>());
        times.removeIf(t -> now - t > windowMillis);
        if (times.size() >= max) throw new ApiError(429, "too_many_requests", "Too many requests, retry later");
        times.add(now);
    }

    private static boolean samePhone(String a, String b) {
        if (b == null) return false;
        String da = a.replaceAll("\\D", ""), db = b.replaceAll("\\D", "");
        return da.endsWith(db) || db.endsWith(da);
    }

    private static JsonArray arr(JsonObject o, String key) {
        return o.has(key) && o.get(key).isJsonArray() ? o.getAsJsonArray(key) : new JsonArray();
    }

    private static String param(Map<String, String> query, JsonObject body, String key) {
        return query.containsKey(key) ? query.get(key) : str(body, key);
    }

    static String str(JsonObject o, String key) {
        JsonElement e = o == null ? null : o.get(key);
        return e == null || e.isJsonNull() ? null : e.isJsonPrimitive() ? e.getAsString() : e.toString();
    }

    private static Boolean bool(JsonObject o, String key) {
        JsonElement e = o.get(key);
        return e == null || e.isJsonNull() ? null : e.getAsBoolean();
    }

    private static void log(String line) {
        System.out.println("[rest] " + line);
    }

    public static void main(String[] args) throws IOException {
        new RestServer(args.length > 0 ? Integer.parseInt(args[0]) : defaultPort(), args.length > 1 ? Path.of(args[1]) : defaultSeed()).start();
    }
}
