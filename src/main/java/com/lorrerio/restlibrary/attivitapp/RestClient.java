/*
 * The app's single client of the shop server: init builds Retrofit (Gson) over one OkHttp client
 * against LorrerioParams.BASE_URL, which the system property "attivitapp.base_url" overrides at
 * init. Each call takes the shop's stored JWT, runs the RestService call and reports to a
 * GenericCallback on the main thread: success with the answer, or failure with the HTTP code (null
 * when no answer arrived) and the server's "message". Events, pings and the other queued calls go
 * through RestQueuePersistManager.
 * A 401 to a call that carried the token makes OkHttp's authenticator refresh the token once
 * (REFRESH_URL) and repeat the call. When the refresh is refused (401) or the fresh token is
 * refused too, authentication is lost: the stored tokens are cleared, isAuthenticationLost turns
 * true and the listener hears the AuthFailureReason read from the answer's "reason", until a
 * new token is stored (resetAuthenticationLostState).
 */
package com.lorrerio.restlibrary.attivitapp;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import androidx.preference.PreferenceManager;

import com.auth0.android.jwt.JWT;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.lorrerio.restlibrary.LorrerioParams;
import com.lorrerio.restlibrary.attivitapp.httpQueue.PostEventJob;
import com.lorrerio.restlibrary.attivitapp.httpQueue.PostPingJob;
import com.lorrerio.restlibrary.attivitapp.httpQueue.RestQueuePersistManager;
import com.lorrerio.restlibrary.communications.DataActionHandler;
import com.lorrerio.restlibrary.communications.DateDeserializer;
import com.lorrerio.restlibrary.communications.StatusManager;
import com.lorrerio.restlibrary.model.AttivitappAuthPost;
import com.lorrerio.restlibrary.model.AuthFailureReason;
import com.lorrerio.restlibrary.model.Cover;
import com.lorrerio.restlibrary.model.CurrentDevice;
import com.lorrerio.restlibrary.model.CurrentShop;
import com.lorrerio.restlibrary.model.CurrentUser;
import com.lorrerio.restlibrary.model.DeliverPairingCodePost;
import com.lorrerio.restlibrary.model.DeliverPairingCodeResponse;
import com.lorrerio.restlibrary.model.DevicePairingRequestPost;
import com.lorrerio.restlibrary.model.DevicePairingRequestResponse;
import com.lorrerio.restlibrary.model.GenericError;
import com.lorrerio.restlibrary.model.GiftcardPass;
import com.lorrerio.restlibrary.model.LoginUser;
import com.lorrerio.restlibrary.model.Pass;
import com.lorrerio.restlibrary.model.Ping;
import com.lorrerio.restlibrary.model.PrizePost;
import com.lorrerio.restlibrary.model.Product;
import com.lorrerio.restlibrary.model.PromoPost;
import com.lorrerio.restlibrary.model.Receipt;
import com.lorrerio.restlibrary.model.ReceiptPost;
import com.lorrerio.restlibrary.model.ReceiptResponse;
import com.lorrerio.restlibrary.model.RefreshToken;
import com.lorrerio.restlibrary.model.RegisterTablet;
import com.lorrerio.restlibrary.model.ReplacePass;
import com.lorrerio.restlibrary.model.RightRedeemPost;
import com.lorrerio.restlibrary.model.Shop;
import com.lorrerio.restlibrary.model.SubscriptionProduct;
import com.lorrerio.restlibrary.model.Token;
import com.lorrerio.restlibrary.model.User;
import com.lorrerio.restlibrary.model.Version;
import com.lorrerio.restlibrary.model.WalletSendEmail;
import com.lorrerio.restlibrary.model.event.Event;
import com.lorrerio.restlibrary.utils.BatteryInfos;
import com.lorrerio.restlibrary.utils.GenericCallback;
import com.lorrerio.restlibrary.utils.Logger;
import com.lorrerio.restlibrary.utils.NetworkInfos;

import java.io.IOException;
import java.util.Date;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public class RestClient {

    /**
     * Told once each time authentication goes from valid to lost, on the thread that found out.
     */
    public interface AuthenticationLostListener {
        void onAuthenticationLost(AuthFailureReason reason);
    }

    public static final String BASE_URL_PROPERTY = "attivitapp.base_url";

    private static RestClient instance;
    private static volatile boolean authenticationLost = false;
    private static AuthenticationLostListener authenticationLostListener;

    private final Application mContext;
    private final RestService mService;
    private final OkHttpClient mHttpClient;
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());
    /**
     * Runs, one at a time and in order, the calls made synchronously off the main thread: token
     * refreshes, user updates and ping snapshots.
     */
    private final ExecutorService mExecutor = Executors.newSingleThreadExecutor();
    private final Object mRefreshLock = new Object();

    private RestClient(Application context) {
        mContext = context;
        mHttpClient = new OkHttpClient.Builder()
                .authenticator((route, response) -> authenticate(response))
                .build();
        Gson gson = new GsonBuilder().registerTypeAdapter(Date.class, new DateDeserializer()).create();
        mService = new Retrofit.Builder()
                .baseUrl(LorrerioParams.BASE_URL + "/")
                .client(mHttpClient)
                .addConverterFactory(GsonConverterFactory.create(gson))
                // Retrofit delivers to the main thread by itself only on Android's own VM.
                .callbackExecutor(mMainHandler::post)
                .build()
                .create(RestService.class);
    }

    /**
     * Reads the base URL setting, then builds the client; a later call rebuilds it.
     */
    public static void init(Context context) {
        String baseUrl = System.getProperty(BASE_URL_PROPERTY);
        if (baseUrl != null && !baseUrl.trim().isEmpty()) {
            baseUrl = baseUrl.trim();
            LorrerioParams.BASE_URL = baseUrl.endsWith("/") ? baseUrl.substring(0, baseUrl.length() - 1) : baseUrl;
        }
        instance = new RestClient((Application) context.getApplicationContext());
    }

    public static RestClient getInstance() {
        if (instance == null) {
            throw new IllegalStateException("Rest client not initialized");
        }
        return instance;
    }

    public RestService getService() {
        return mService;
    }

    // --- authentication state ---

    public static void setAuthenticationLostListener(AuthenticationLostListener listener) {
        authenticationLostListener = listener;
    }

    public static boolean isAuthenticationLost() {
        return authenticationLost;
    }

    public static void resetAuthenticationLostState() {
        authenticationLost = false;
    }

    /**
     * Clears the stored tokens, so that isAuthenticated is false and onboarding asks for a new
     * pairing code, and tells the listener only on the first loss.
     */
    private void loseAuthentication(AuthFailureReason reason) {
        boolean first;
        synchronized (RestClient.class) {
            first = !authenticationLost;
            authenticationLost = true;
        }
        Logger.info("Authentication lost: " + reason.getClass().getSimpleName());
        PreferenceManager.getDefaultSharedPreferences(mContext).edit()
                .remove("token").remove("refresh_token").apply();
        CurrentShop shop = StatusManager.INSTANCE.getCurrentShopData().getValue();
        if (shop != null) {
            shop.setToken(null);
            shop.setRefresh_token(null);
            shop.setAblyToken(null);
        }
        StatusManager.isAuthenticated(mContext);
        AuthenticationLostListener listener = authenticationLostListener;
        if (first && listener != null) listener.onAuthenticationLost(reason);
    }

    /**
     * The "reason" of a refused token's answer; any other reason, or none, is an expired refresh
     * token.
     */
    static AuthFailureReason reasonOf(String errorBody) {
        String code = "";
        try {
            JsonElement json = JsonParser.parseString(errorBody);
            if (json.isJsonObject() && json.getAsJsonObject().has("reason")
                    && json.getAsJsonObject().get("reason").isJsonPrimitive()) {
                code = json.getAsJsonObject().get("reason").getAsString();
            }
        } catch (RuntimeException e) {
            // not JSON: no reason given
        }
        switch (code) {
            case "admin_removed_from_shop":
                return AuthFailureReason.AdminRemovedFromShop.INSTANCE;
            case "device_removed_from_shop":
                return AuthFailureReason.DeviceRemovedFromShop.INSTANCE;
            case "admin_permissions_invalid":
                return AuthFailureReason.AdminPermissionsInvalid.INSTANCE;
            case "user_deleted":
                return AuthFailureReason.UserDeleted.INSTANCE;
            default:
                return AuthFailureReason.RefreshTokenExpired.INSTANCE;
        }
    }

    /**
     * OkHttp's answer to a 401. Calls without the token (sign-in, pairing) keep their 401. A call
     * refused with a token is repeated once with a refreshed one; refused again, authentication
     * is lost.
     */
    private Request authenticate(okhttp3.Response response) throws IOException {
        String usedToken = response.request().header(RestService.TOKEN_HEADER);
        if (usedToken == null || usedToken.isEmpty() || authenticationLost) return null;
        if (response.priorResponse() != null) {
            loseAuthentication(reasonOf(response.peekBody(4096).string()));
            return null;
        }
        String token = refreshSync(usedToken);
        if (token == null) return null;
        return response.request().newBuilder().header(RestService.TOKEN_HEADER, token).build();
    }

    /**
     * Trades the stored refresh token for a new pair and stores it, returning the new token; null
     * when it failed. A caller holding a token that another thread already replaced gets the
     * stored one without a second refresh.
     */
    private String refreshSync(String staleToken) {
        synchronized (mRefreshLock) {
            String current = StatusManager.getToken(mContext);
            if (staleToken != null && !current.isEmpty() && !current.equals(staleToken)) {
                return current;
            }
            String refreshToken = CurrentShop.getRefresh_token(mContext);
            if (refreshToken.isEmpty()) {
                loseAuthentication(AuthFailureReason.RefreshTokenExpired.INSTANCE);
                return null;
            }
            JsonObject body = new JsonObject();
            body.addProperty("refresh_token", refreshToken);
            try {
                Response<RefreshToken> response = mService.refreshToken(body).execute();
                RefreshToken answer = response.body();
                if (response.isSuccessful() && answer != null && answer.getToken() != null
                        && !answer.getToken().isEmpty()) {
                    // A refresh token is kept until the server hands out a new one.
                    CurrentShop.persistTokens(mContext, answer.getToken(),
                            answer.getRefresh_token() != null ? answer.getRefresh_token() : refreshToken);
                    CurrentShop shop = StatusManager.INSTANCE.getCurrentShopData().getValue();
                    if (shop != null) shop.setAblyToken(ablyTokenOf(answer.getToken()));
                    return answer.getToken();
                }
                Logger.info("refresh token refused, code=" + response.code());
                if (response.code() == 401) {
                    loseAuthentication(reasonOf(response.errorBody() != null ? response.errorBody().string() : ""));
                }
            } catch (IOException e) {
                Logger.info("refresh token failed: " + e.getMessage());
            }
            return null;
        }
    }

    private static String ablyTokenOf(String jwt) {
        try {
            return new JWT(jwt).getClaim("x-ably-token").asString();
        } catch (RuntimeException e) {
            return null;
        }
    }

    /**
     * Refreshes the token off the main thread; success hands back the stored pair.
     */
    public void refreshTokenAbly(GenericCallback<RefreshToken> callback) {
        mExecutor.execute(() -> {
            String token = refreshSync(null);
            mMainHandler.post(() -> {
                if (token != null) {
                    callback.success(new Gson().fromJson(tokensJson(), RefreshToken.class));
                } else {
                    callback.failure(authenticationLost ? 401 : null, "Refresh token failed");
                }
            });
        });
    }

    private JsonObject tokensJson() {
        JsonObject json = new JsonObject();
        json.addProperty("token", StatusManager.getToken(mContext));
        json.addProperty("refresh_token", CurrentShop.getRefresh_token(mContext));
        return json;
    }

    /**
     * For Ably's token callback, on a background thread: refreshes the token and returns the Ably
     * token it carries, null when the refresh failed.
     */
    public String refreshTokenAblySync() {
        String token = refreshSync(null);
        return token != null ? ablyTokenOf(token) : null;
    }

    // --- answers ---

    private String token() {
        return StatusManager.getToken(mContext);
    }

    /**
     * The "message" (or "error") text of an error answer, else the HTTP reason; never null.
     */
    public static String errorMessage(Response<?> response) {
        try {
            if (response.errorBody() != null) {
                String body = response.errorBody().string();
                JsonElement json = JsonParser.parseString(body);
                if (json.isJsonObject()) {
                    for (String key : new String[]{"message", "error"}) {
                        JsonElement value = json.getAsJsonObject().get(key);
                        if (value != null && value.isJsonPrimitive() && value.getAsJsonPrimitive().isString()) {
                            return value.getAsString();
                        }
                    }
                }
            }
        } catch (IOException | RuntimeException e) {
            // no readable body
        }
        return response.message() != null ? response.message() : "";
    }

    private <T> Callback<T> answer(GenericCallback<? super T> callback) {
        return new Callback<T>() {
            @Override
            public void onResponse(Call<T> call, Response<T> response) {
                if (response.isSuccessful() && response.body() != null) {
                    callback.success(response.body());
                } else {
                    callback.failure(response.code(), errorMessage(response));
                }
            }

            @Override
            public void onFailure(Call<T> call, Throwable t) {
                Logger.info("REST failure " + call.request().url() + ": " + t);
                callback.failure(null, t.getMessage() != null ? t.getMessage() : "");
            }
        };
    }

    private <T> GenericCallback<T> logOnly(String what) {
        return new GenericCallback<T>() {
            @Override
            public void success(T t) {
                Logger.debug(what + " ok");
            }

            @Override
            public void failure(Integer error_code, String error_string) {
                Logger.info(what + " failed, code=" + error_code + " " + error_string);
            }
        };
    }

    // --- sign-in and pairing ---

    public void findAdmin(String email, GenericCallback<List<LoginUser>> callback) {
        mService.findAdmin(email).enqueue(answer(callback));
    }

    public void requestDevicePairing(String deviceId, String shopId, String email, GenericCallback<DevicePairingRequestResponse> callback) {
        mService.requestDevicePairing(new DevicePairingRequestPost(deviceId, shopId, email, null)).enqueue(answer(callback));
    }

    public void deliverPairingCode(String shopId, String email, GenericCallback<DeliverPairingCodeResponse> callback) {
        mService.deliverPairingCode(new DeliverPairingCodePost(shopId, email, null)).enqueue(answer(callback));
    }

    public void postAuthenticate(String deviceId, String email, Shop shop, String code, GenericCallback<Token> callback) {
        AttivitappAuthPost body = new AttivitappAuthPost(deviceId, email, null, shop != null ? shop.getId() : null, code);
        mService.postAuthenticate(body).enqueue(answer(callback));
    }

    // --- shop ---

    public void getShop(Callback<CurrentShop> callback) {
        mService.getShop(token(), StatusManager.getId(mContext)).enqueue(callback);
    }

    /**
     * The products replace the current shop's before the callback hears them.
     */
    public void getProducts(boolean withMetrics, GenericCallback<List<Product>> callback) {
        mService.getProducts(token(), withMetrics).enqueue(answer(new GenericCallback<List<Product>>() {
            @Override
            public void success(List<Product> products) {
                CurrentShop shop = StatusManager.INSTANCE.getCurrentShopData().getValue();
                if (shop != null) shop.setProducts(products);
                callback.success(products);
            }

            @Override
            public void failure(Integer error_code, String error_string) {
                callback.failure(error_code, error_string);
            }
        }));
    }

    /**
     * The covers replace the current shop's, which broadcasts ACTION_TABLET_COVER_UPDATED.
     */
    public void getTabletCovers(GenericCallback<Object> callback) {
        mService.getTabletCovers(token()).enqueue(answer(new GenericCallback<List<Cover>>() {
            @Override
            public void success(List<Cover> covers) {
                CurrentShop shop = StatusManager.INSTANCE.getCurrentShopData().getValue();
                if (shop != null) shop.setTablet_covers(mContext, covers);
                callback.success(covers);
            }

            @Override
            public void failure(Integer error_code, String error_string) {
                callback.failure(error_code, error_string);
            }
        }));
    }

    public void getSubscriptionProducts(GenericCallback<Object> callback) {
        mService.getSubscriptionProducts(token()).enqueue(answer(new GenericCallback<List<SubscriptionProduct>>() {
            @Override
            public void success(List<SubscriptionProduct> products) {
                CurrentShop shop = StatusManager.INSTANCE.getCurrentShopData().getValue();
                if (shop != null) shop.setSubscription_products(products);
                callback.success(products);
            }

            @Override
            public void failure(Integer error_code, String error_string) {
                callback.failure(error_code, error_string);
            }
        }));
    }

    // --- device ---

    public void postPing(boolean async) {
        postPing(async, "periodic");
    }

    /**
     * Takes a snapshot of the device and queues it as a PostPingJob. With async the snapshot
     * (battery metrics, root and network readings) is taken on the client's executor, for callers
     * on the main thread; without it, on the caller's thread.
     */
    public void postPing(boolean async, String trigger) {
        Runnable ping = () -> {
            Ping snapshot = Ping.Companion.create(BatteryInfos.getInstance(mContext), NetworkInfos.getInstance(),
                    CurrentDevice.getInstance(), mContext, trigger);
            RestQueuePersistManager.getInstance(mContext).getJobManager()
                    .addJobInBackground(new PostPingJob(mService, snapshot, logOnly("ping " + trigger)));
        };
        if (async) mExecutor.execute(ping);
        else ping.run();
    }

    /**
     * Stores whether this device shows the floating window; once the server has it,
     * StatusManager.isFloatingWindows follows.
     */
    public void postDevice(boolean floatingWindows) {
        CurrentDevice device = CurrentDevice.getInstance();
        JsonObject body = new JsonObject();
        body.addProperty("device_id", device.getDevice_id());
        body.addProperty("device_type", device.getDevice_type());
        body.addProperty("device_name", device.getDevice_name());
        body.addProperty("platform", "android");
        body.addProperty("app_version", Version.getName(mContext));
        body.addProperty("app_code", Version.getCode(mContext));
        body.addProperty("is_floating_windows", floatingWindows);
        mService.putDevice(token(), body).enqueue(answer(new GenericCallback<GenericError<Object>>() {
            @Override
            public void success(GenericError<Object> result) {
                StatusManager.INSTANCE.updateIsFloatingWindows(floatingWindows);
            }

            @Override
            public void failure(Integer error_code, String error_string) {
                Logger.info("postDevice failed, code=" + error_code);
            }
        }));
    }

    /**
     * Queued: sent when there is a token and network, kept across restarts.
     */
    public void postEvent(Event event) {
        RestQueuePersistManager.getInstance(mContext).getJobManager()
                .addJobInBackground(new PostEventJob(event, logOnly("event queued")));
    }

    /**
     * Sends the event now, on the caller's thread.
     */
    public Response<GenericError<Object>> postEventHttp(String token, Event event) throws IOException {
        return mService.postEvent(token, event).execute();
    }

    /**
     * Calls back with any answer, also an error answer; an IOException reaches onFailure.
     */
    public void checkInternet(okhttp3.Callback callback) {
        mHttpClient.newCall(new Request.Builder().url(LorrerioParams.BASE_URL + "/").build()).enqueue(callback);
    }

    // --- customers ---

    /**
     * The search for the card or phone of the current user.
     */
    public Call<CurrentUser> getSearchUserHttp(boolean checkin) {
        CurrentUser user = CurrentUser.getInstance();
        Pass pass = user != null ? user.getPass_object() : null;
        return mService.searchUser(token(), user != null ? user.getPass() : null,
                pass != null ? pass.getPass_content() : null,
                user != null ? user.getRawPhone() : null, null, checkin);
    }

    /**
     * Searches now and hands the outcome to the handler as PostSearchJob does: the user found, or
     * on 404 the current user marked "404" with the Pass to register; 412 broadcasts
     * INTENT_SEARCH_CODE_ERROR.
     */
    public void getSearchUser(boolean checkin, DataActionHandler handler) {
        getSearchUserHttp(checkin).enqueue(new Callback<CurrentUser>() {
            @Override
            public void onResponse(Call<CurrentUser> call, Response<CurrentUser> response) {
                Gson gson = new Gson();
                if (response.isSuccessful() && response.body() != null) {
                    handler.isUser(gson.toJsonTree(response.body()).getAsJsonObject(), null);
                } else if (response.code() == 404 && CurrentUser.getInstance() != null) {
                    CurrentUser user = CurrentUser.getInstance();
                    user.setId("404");
                    user.setFirst_name("404");
                    try {
                        JsonElement body = JsonParser.parseString(response.errorBody().string());
                        user.setNotFoundPass(gson.fromJson(body.getAsJsonObject().get("data"), Pass.class));
                    } catch (IOException | RuntimeException e) {
                        Logger.info("search 404 without pass: " + e.getMessage());
                    }
                    handler.isUser(gson.toJsonTree(user).getAsJsonObject(), null);
                } else if (response.code() == 412) {
                    Intent i = new Intent(LorrerioParams.INTENT_SEARCH_CODE_ERROR);
                    i.setPackage(mContext.getPackageName());
                    mContext.sendBroadcast(i);
                } else {
                    Logger.info("search failed, code=" + response.code());
                }
            }

            @Override
            public void onFailure(Call<CurrentUser> call, Throwable t) {
                Logger.info("search failed: " + t);
            }
        });
    }

    public void getSearchUserByPhone(String phone, boolean checkin, GenericCallback<CurrentUser> callback) {
        mService.searchUser(token(), null, null, phone, null, checkin).enqueue(answer(callback));
    }

    public void getSearchUserByEmail(String email, boolean checkin, GenericCallback<CurrentUser> callback) {
        mService.searchUser(token(), null, null, null, email, checkin).enqueue(answer(callback));
    }

    public void postRegisterFromTablet(RegisterTablet registerTablet, GenericCallback<CurrentUser> callback) {
        mService.postRegisterFromTablet(token(), registerTablet).enqueue(answer(callback));
    }

    /**
     * Updates the fields set on user (profile, consents).
     */
    public void postUser(String userId, User user, GenericCallback<GenericError> callback) {
        mService.putUser(token(), userId, user).enqueue(answer(callback));
    }

    /**
     * Like postUser, but run on the client's executor, after any earlier update or refresh has
     * finished: used when the email or phone changes, whose answer the caller waits for.
     */
    public void postUserSync(String userId, User user, GenericCallback<GenericError> callback) {
        Callback<GenericError<Object>> answer = answer(callback);
        Call<GenericError<Object>> call = mService.putUser(token(), userId, user);
        mExecutor.execute(() -> {
            try {
                Response<GenericError<Object>> response = call.execute();
                mMainHandler.post(() -> answer.onResponse(call, response));
            } catch (IOException e) {
                mMainHandler.post(() -> answer.onFailure(call, e));
            }
        });
    }

    public void postReplacePass(ReplacePass replacePass, GenericCallback<CurrentUser> callback) {
        mService.postReplacePass(token(), replacePass).enqueue(answer(callback));
    }

    public void postGiftcardPass(GiftcardPass giftcardPass, GenericCallback<CurrentUser> callback) {
        mService.postGiftcardPass(token(), giftcardPass).enqueue(answer(callback));
    }

    // --- receipts, prizes, promos ---

    public void postReceipts(ReceiptPost receipt, GenericCallback<ReceiptResponse> callback) {
        mService.postReceipts(token(), receipt).enqueue(answer(callback));
    }

    public void postGift(PrizePost prize, GenericCallback<GenericError> callback) {
        mService.postPrize(token(), prize).enqueue(answer(callback));
    }

    public void postPromo(PromoPost promo, GenericCallback<GenericError> callback) {
        mService.postPromo(token(), promo).enqueue(answer(callback));
    }

    public void postRightRedeem(RightRedeemPost post, GenericCallback<GenericError> callback) {
        mService.postRightRedeem(token(), post).enqueue(answer(callback));
    }

    // --- wallet ---

    public void getWalletHistory(String userId, GenericCallback<List<Receipt>> callback) {
        mService.getWalletHistory(token(), userId).enqueue(answer(callback));
    }

    public void postWalletEmail(String userId) {
        mService.postWalletEmail(token(), new WalletSendEmail(userId)).enqueue(answer(logOnly("wallet email")));
    }
}
