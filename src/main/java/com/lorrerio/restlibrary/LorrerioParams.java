/*
 * Holds app-wide constants: broadcast action and extra names, auth endpoint paths, the server base
 * URLs with the one currently chosen, and a few fixed flags and timings read elsewhere.
 */
package com.lorrerio.restlibrary;

public class LorrerioParams {

    /**
     * Each action or extra string equals its own constant name, so no two of them share a value,
     * and sender and receiver must use the same constant.
     */
    public static final String ACTION_CURR_USER_UPDATED = "ACTION_CURR_USER_UPDATED";
    public static final String ACTION_RECEIPT_EVENT = "ACTION_RECEIPT_EVENT";
    public static final String EXTRA_RECEIPT_AMOUNT = "EXTRA_RECEIPT_AMOUNT";
    public static final String ACTION_RCH_RECEIPT_EVENT = "ACTION_RCH_RECEIPT_EVENT";
    public static final String EXTRA_RCH_RECEIPT_AMOUNT = "EXTRA_RCH_RECEIPT_AMOUNT";
    public static final String ACTION_CLOSE_ACTION_PENDING = "ACTION_CLOSE_ACTION_PENDING";
    public static final String ACTION_ERROR = "ACTION_ERROR";
    public static final String ACTION_POWER_ERROR = "ACTION_POWER_ERROR";

    public static final String ACTION_SUBSCRIPTION_RECEIVER = "ACTION_SUBSCRIPTION_RECEIVER";

    public static final String ACTION_SUBSCRIPTION_POST_RECEIVER = "ACTION_SUBSCRIPTION_POST_RECEIVER";

    public static final String ACTION_WALLET_POST_RECEIVER = "ACTION_WALLET_POST_RECEIVER";

    public static final String ACTION_WALLET_GIFTCARD_POST_RECEIVER = "ACTION_WALLET_GIFTCARD_POST_RECEIVER";
    public static final String ACTION_WALLET_GIFTCARD_NFC_RECEIVER = "ACTION_WALLET_GIFTCARD_NFC_RECEIVER";

    public static final String LOGIN_URL = "/auth/attivitapp_sign_in";
    public static final String REFRESH_URL = "/auth/refresh_token";

    public static final String RESET_PASSWORD = "/auth/reset_password";

    public static final String BASE_URL_MIO = "http://192.168.1.3:5000";
    public static final String BASE_URL_STAGING = "https://staging.shopapp.example";
    public static final String BASE_URL_PRODUCTION = "https://api.shopapp.example";

    /**
     * Not final, so it can be switched at runtime, but constants built from it while a class
     * loads, such as AttivitAppParams.INTERNAL_UPDATES, keep whatever value it had then.
     */
    public static String BASE_URL = BASE_URL_PRODUCTION;

    /**
     * Ends with "?" so query parameters can be appended straight after it.
     */
    public static final String BASE_QR_URL = "http://link.shopapp.example/app?";

    public static final boolean DEBUG = false;

    public static final boolean CACHE_ENABLED = true;

    public static final long PRIZE_DELAY = 40000;

    public static final String INTENT_UPDATER_WAKE_UP = "INTENT_UPDATER_WAKE_UP";

    public static final String INTENT_UPDATER_INFOS = "INTENT_UPDATER_INFOS";

    public static final String INTENT_PROJECT0_UPDATE = "INTENT_PROJECT0_UPDATE";

    public static final String ACTION_TABLET_COVER_UPDATED = "ACTION_TABLET_COVER_UPDATED";

    /**
     * PostSearchJob broadcasts this, limited to this app's package, when the user search returns
     * HTTP 412.
     */
    public static final String INTENT_SEARCH_CODE_ERROR = "INTENT_SEARCH_CODE_ERROR";


}
