/*
 * Lists the partner API paths the REST client calls, grouped loosely by resource, plus one fully
 * built update-check URL. Most are relative paths that sit after the chosen base URL, and "{id}"
 * segments are placeholders for a resource id.
 */
package com.lorrerio.restlibrary.attivitapp;

import com.lorrerio.restlibrary.LorrerioParams;

public class AttivitAppParams {
    public static final String USER = "/api/partner/v1/users/{id}";
    public static final String SHOP = "api/partner/v1/shops/{id}";
    public static final String GET_SHOP = "/api/partner/v1/shops/{id}/";

    public static final String RECEIPTS_URL = "/api/partner/v1/receipts";
    public static final String PRIZE_URL = "/api/partner/v1/prizes";
    public static final String PRIZE_DELETE_URL = "/api/partner/v1/prizes/{id}";
    public static final String REPLACE_PASS = "/api/partner/v1/pass/replace";
    public static final String ADD_GIFTCARD = "/api/partner/v1/pass/add_giftcard";
    public static final String WALLET_GIFTCARD_URL = "/api/partner/v1/wallet/gift";
    public static final String WALLET_URL_EMAIL = "/api/partner/v1/pass/send_wallet_email";
    public static final String RCHPRODUCTS = "/api/partner/v1/rch/products";
    public static final String SUBSCRIPTION_URL = "/api/partner/v1/subscription_products";
    /**
     * Carries its own query string, so anything extending it must add parameters with "&" rather
     * than a second "?".
     */
    public static final String GET_SUBSCRIPTION_PRODUCTS="/api/partner/v2/subscription_products?w_metrics=false";
    public static final String HOME_STATISTIC_TOTAL = "api/partner/v2/stats";
    public static final String HOME_STATISTIC_PARTIAL = "api/partner/v2/stats/partial_mobile";
    public static final String GET_PRODUCTS = "/api/partner/v1/products";
    public static final String PROMO = "/api/partner/v1/promos";
    public static final String WALLET_HISTORYç_URL = "/api/partner/v1/wallet/history";
    public static final String WALLET_URL = "/api/partner/v1/wallet";
    /**
     * Both pairing-request paths share one base segment: the collection, and its deliver-code
     * action.
     */
    public static final String DEVICE_PAIRING_REQUESTS = "/api/partner/v1/device-pairing-requests";
    public static final String DEVICE_PAIRING_REQUESTS_DELIVER_CODE = "/api/partner/v1/device-pairing-requests/deliver-code";
    public static final String USER_SEARCH_URL = "/api/partner/v1/search/user";

    /**
     * Pings go to the devices collection, and LOGCAT below is a sub-path of the same resource.
     */
    public static final String PING = "/api/partner/v1/devices";
    public static final String UPDATES = "/api/partner/v1/updates";
    public static final String UPDATES_UPDATER = "/api/partner/v1/updates/updater";
    /**
     * Unlike the rest, this is an absolute URL and a String.format template, whose four %s fill
     * device_id, current_version, device_type and check_paired_device in that order. BASE_URL is
     * read once when this class loads, so a later change to it is not seen here.
     */
    public static final String INTERNAL_UPDATES = LorrerioParams.BASE_URL + "/api/partner/v1/internal_updates?device_id=%s&current_version=%s&device_type=%s&check_paired_device=%s&include_md5=true";

    public static final String EVENT = "/api/partner/v1/events";
    public static final String LOGCAT = "/api/partner/v1/devices/logcat";
    public static final String PROMO_REDEEM_V2 = "/api/partner/v2/promos/redeem";
    public static final String REGISTER = "/api/partner/v1/users";
    public static final String AUTOMATIONS_RUNTIME = "/api/partner/v2/automations/runtime";
    public static final String FIND_ADMIN = "/api/partner/v1/users/find";
    /**
     * Here and in CHANGE_EMAIL and EMAIL_APP, {id} names the user whose sub-resource is addressed.
     */
    public static final String BIRTHDAY = "/api/partner/v1/users/{id}/birthday";

    public static final String COVERS = "api/partner/v1/tablet_covers";

    public static final String CHANGE_EMAIL = "/api/partner/v1/users/{id}/email";
    public static final String EMAIL_APP = "/api/partner/v1/users/{id}/email/app";
    public static final String USERS_INDEX = "/api/partner/v1/users/attivitapp";
    public static final String POST_NEWSHOP = "/api/partner/v1/shops";
    public static final String POST_NEWPRODUCT = "/api/partner/v1/products";
    public static final String POST_NEWADMIN = "/api/partner/v1/users/admin";
}
