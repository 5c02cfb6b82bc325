/*
 * Retrofit description of the shop server's partner API: one method per endpoint, paths from
 * AttivitAppParams and LorrerioParams, bodies and answers as the project's models (Gson). Calls
 * made for the shop carry its JWT in the TOKEN_HEADER header; the sign-in and pairing calls made
 * before there is one carry none. RestClient builds it and runs the calls; its checkInternet
 * also GETs the base URL itself ("/") and takes any 2xx as internet available. An error answers
 * its HTTP status with a GenericError body, {"error": true, "message": "..."}: callers show or
 * match the message.
 */
package com.lorrerio.restlibrary.attivitapp;

import com.google.gson.JsonObject;
import com.lorrerio.restlibrary.LorrerioParams;
import com.lorrerio.restlibrary.model.AttivitappAuthPost;
import com.lorrerio.restlibrary.model.Cover;
import com.lorrerio.restlibrary.model.CurrentShop;
import com.lorrerio.restlibrary.model.CurrentUser;
import com.lorrerio.restlibrary.model.DeliverPairingCodePost;
import com.lorrerio.restlibrary.model.DeliverPairingCodeResponse;
import com.lorrerio.restlibrary.model.DevicePairingRequestPost;
import com.lorrerio.restlibrary.model.DevicePairingRequestResponse;
import com.lorrerio.restlibrary.model.GenericError;
import com.lorrerio.restlibrary.model.GiftcardPass;
import com.lorrerio.restlibrary.model.LoginUser;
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
import com.lorrerio.restlibrary.model.RightRedeemResponse;
import com.lorrerio.restlibrary.model.SubscriptionProduct;
import com.lorrerio.restlibrary.model.Token;
import com.lorrerio.restlibrary.model.UpdateResponse;
import com.lorrerio.restlibrary.model.User;
import com.lorrerio.restlibrary.model.WalletSendEmail;
import com.lorrerio.restlibrary.model.event.Event;

import java.util.List;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.HTTP;
import retrofit2.http.Header;
import retrofit2.http.POST;
import retrofit2.http.PUT;
import retrofit2.http.Path;
import retrofit2.http.Query;

public interface RestService {

    /**
     * The shop's JWT, sent as is (no "Bearer " prefix).
     */
    String TOKEN_HEADER = "x-access-token";
    /**
     * Who sends a ping: "sid:" followed by the shop id.
     */
    String SENDER_HEADER = "x-sender-id";

    // --- sign-in and pairing (no token yet) ---

    /**
     * The admin accounts registered under an email, each with the shops it manages. 401 when none.
     */
    @GET(AttivitAppParams.FIND_ADMIN)
    Call<List<LoginUser>> findAdmin(@Query("email") String email);

    /**
     * Asks the server to issue a 6-digit pairing code for this device and shop and send it to the
     * admin.
     */
    @POST(AttivitAppParams.DEVICE_PAIRING_REQUESTS)
    Call<DevicePairingRequestResponse> requestDevicePairing(@Body DevicePairingRequestPost body);

    /**
     * Sends the pending pairing code again; the answer lists the channels it went through.
     */
    @POST(AttivitAppParams.DEVICE_PAIRING_REQUESTS_DELIVER_CODE)
    Call<DeliverPairingCodeResponse> deliverPairingCode(@Body DeliverPairingCodePost body);

    /**
     * Trades the pairing code for the shop's token, refresh token and shop data.
     */
    @POST(LorrerioParams.LOGIN_URL)
    Call<Token> postAuthenticate(@Body AttivitappAuthPost body);

    /**
     * Body {"refresh_token": ...}; answers a new token and refresh token, or 401 with the reason
     * in "reason": admin_removed_from_shop, device_removed_from_shop, admin_permissions_invalid,
     * user_deleted, or anything else for an expired refresh token. A call refused for its token
     * answers 401 the same way.
     */
    @POST(LorrerioParams.REFRESH_URL)
    Call<RefreshToken> refreshToken(@Body JsonObject body);

    // --- shop ---

    @GET(AttivitAppParams.GET_SHOP)
    Call<CurrentShop> getShop(@Header(TOKEN_HEADER) String token, @Path("id") String shopId);

    @GET(AttivitAppParams.GET_PRODUCTS)
    Call<List<Product>> getProducts(@Header(TOKEN_HEADER) String token, @Query("w_metrics") boolean withMetrics);

    @GET(AttivitAppParams.COVERS)
    Call<List<Cover>> getTabletCovers(@Header(TOKEN_HEADER) String token);

    @GET(AttivitAppParams.GET_SUBSCRIPTION_PRODUCTS)
    Call<List<SubscriptionProduct>> getSubscriptionProducts(@Header(TOKEN_HEADER) String token);

    // --- device ---

    @POST(AttivitAppParams.PING)
    Call<GenericError<Object>> postPingSync(@Header(TOKEN_HEADER) String token, @Header(SENDER_HEADER) String sender, @Body Ping ping);

    /**
     * Updates this device's record (matched by its device_id) with the fields of the body.
     */
    @PUT(AttivitAppParams.PING)
    Call<GenericError<Object>> putDevice(@Header(TOKEN_HEADER) String token, @Body JsonObject device);

    @POST(AttivitAppParams.EVENT)
    Call<GenericError<Object>> postEvent(@Header(TOKEN_HEADER) String token, @Body Event event);

    @GET(AttivitAppParams.UPDATES)
    Call<UpdateResponse> getAppUpdate(@Header(TOKEN_HEADER) String token, @Query("device_id") String deviceId, @Query("current_version") String currentVersion);

    @GET(AttivitAppParams.UPDATES_UPDATER)
    Call<UpdateResponse> getUpdaterUpdate(@Header(TOKEN_HEADER) String token, @Query("device_id") String deviceId, @Query("current_version") String currentVersion);

    // --- customers ---

    /**
     * Looks a customer up by card (pass hash and/or content), phone or email; null parameters are
     * left out. checkin is true when this tablet itself checks the customer in. 404 carries in
     * "data" the Pass to register the unknown card with; 412 means the card can't be used.
     */
    @GET(AttivitAppParams.USER_SEARCH_URL)
    Call<CurrentUser> searchUser(@Header(TOKEN_HEADER) String token, @Query("pass") String pass,
                                 @Query("pass_content") String passContent, @Query("phone") String phone,
                                 @Query("email") String email, @Query("checkin") boolean checkin);

    /**
     * The shop's customers, for the local cache.
     */
    @GET(AttivitAppParams.USERS_INDEX)
    Call<List<CurrentUser>> getUsersIndex(@Header(TOKEN_HEADER) String token);

    @POST(AttivitAppParams.REGISTER)
    Call<CurrentUser> postRegisterFromTablet(@Header(TOKEN_HEADER) String token, @Body RegisterTablet body);

    /**
     * Updates the fields set in the body; 412 with a message naming the field when an email or
     * phone is taken or invalid.
     */
    @PUT(AttivitAppParams.USER)
    Call<GenericError<Object>> putUser(@Header(TOKEN_HEADER) String token, @Path("id") String userId, @Body User user);

    @POST(AttivitAppParams.REPLACE_PASS)
    Call<CurrentUser> postReplacePass(@Header(TOKEN_HEADER) String token, @Body ReplacePass body);

    @POST(AttivitAppParams.ADD_GIFTCARD)
    Call<CurrentUser> postGiftcardPass(@Header(TOKEN_HEADER) String token, @Body GiftcardPass body);

    // --- receipts, prizes, promos ---

    @POST(AttivitAppParams.RECEIPTS_URL)
    Call<ReceiptResponse> postReceipts(@Header(TOKEN_HEADER) String token, @Body ReceiptPost body);

    @POST(AttivitAppParams.PRIZE_URL)
    Call<GenericError<Object>> postPrize(@Header(TOKEN_HEADER) String token, @Body PrizePost body);

    /**
     * Cancels the prize of the body's user and generated_at for the product {id}, giving the coins
     * back.
     */
    @HTTP(method = "DELETE", path = AttivitAppParams.PRIZE_DELETE_URL, hasBody = true)
    Call<GenericError<Object>> deletePrize(@Header(TOKEN_HEADER) String token, @Path("id") String productId, @Body PrizePost body);

    @POST(AttivitAppParams.PROMO)
    Call<GenericError<Object>> postPromo(@Header(TOKEN_HEADER) String token, @Body PromoPost body);

    @POST(AttivitAppParams.PROMO_REDEEM_V2)
    Call<GenericError<RightRedeemResponse>> postRightRedeem(@Header(TOKEN_HEADER) String token, @Body RightRedeemPost body);

    /**
     * Hands the shop's products to its RCH cash register.
     */
    @POST(AttivitAppParams.RCHPRODUCTS)
    Call<GenericError<Object>> postRchProducts(@Header(TOKEN_HEADER) String token, @Body List<Product> products);

    // --- wallet ---

    @GET(AttivitAppParams.WALLET_HISTORYç_URL)
    Call<List<Receipt>> getWalletHistory(@Header(TOKEN_HEADER) String token, @Query("user_id") String userId);

    @POST(AttivitAppParams.WALLET_URL_EMAIL)
    Call<GenericError<Object>> postWalletEmail(@Header(TOKEN_HEADER) String token, @Body WalletSendEmail body);
}
