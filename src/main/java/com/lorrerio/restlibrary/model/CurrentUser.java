/*
 * The customer being served at the counter: a process-wide singleton that the check-in, Tapp,
 * sign-up and dialog screens read and update. It is parsed by Gson from the server's (or the
 * paired device's) user JSON, and the field names are the JSON names. Beside the profile of User
 * it holds the pass the customer showed, the wallet, rights, campaign promos, subscriptions and
 * the flags that tell where the user came from (cache, network, numpad, scan, QR code).
 * copy() replaces the singleton with a copy of the given user; setNull() clears it.
 */
package com.lorrerio.restlibrary.model;

import com.lorrerio.restlibrary.communications.StatusManager;
import com.lorrerio.restlibrary.utils.GenericCallback;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CurrentUser extends User {

    /**
     * The singleton. Public so Kotlin callers can read CurrentUser.instance as Java callers use
     * getInstance(); static, so Gson neither writes nor reads it.
     */
    public static CurrentUser instance;

    private String language;

    // the pass the customer showed: its hash, content (code) and type
    private String pass;
    private String code;
    private String hash_type;
    private Pass pass_object;

    private WalletUser wallet;
    private List<Right> rights;
    // promo tags of the user, e.g. "campaign"
    private List<String> promos;
    private List<String> campaign_promo_ids;
    // expiry (yyyy-MM-dd'T'HH:mm:ss.SSS'Z', UTC) of each campaign promo, by product id
    private Map<String, String> campaign_promos_expire_at;
    private List<String> member_audience_list_ids;
    // ids of the limited prizes the user already got inside their limit window
    private List<String> prizes_get;
    private int shop_visited;
    private List<SubscriptionProductUser> subscription_products;
    private SignupAssigned signup_assigned;
    private boolean will_replace_pass;

    private boolean from_cache;
    private boolean from_network;
    private boolean from_numpad;
    private boolean from_scan;
    private boolean from_qr_code;
    private boolean email_exists;
    private boolean should_set_email;
    private boolean should_set_birthday;
    private boolean justRegistered;
    private boolean merged;
    private boolean merging;
    private boolean giftcard_waiting;
    private boolean benefits_disallawed;
    private boolean update_from_previous;

    // where a dialog (phone number, amount, birthday) hands its result; never serialized
    private transient GenericCallback<Object> profile_callback;

    public static CurrentUser getInstance() {
        return instance;
    }

    public static void setNull() {
        instance = null;
    }

    /**
     * The singleton becomes a new CurrentUser holding the values of u (its lists copied too, so
     * later changes to the singleton leave u alone). The profile callback is not carried over.
     */
    public static void copy(CurrentUser u) {
        CurrentUser c = new CurrentUser();
        c.id = u.id;
        c.first_name = u.first_name;
        c.last_name = u.last_name;
        c.avatar_url = u.avatar_url;
        c.avatar = u.avatar;
        c.unipoint = u.unipoint;
        c.coins = u.coins;
        c.friends_counter = u.friends_counter;
        c.receipts_counter = u.receipts_counter;
        c.last_receipt_at = u.last_receipt_at;
        c.last_prize_at = u.last_prize_at;
        c.prizes_counter = u.prizes_counter;
        c.gender = u.gender;
        c.email = u.email;
        c.phone = u.phone;
        c.password = u.password;
        c.birthday = u.birthday;
        c.full_name = u.full_name;
        c.privacy = u.privacy;
        c.language = u.language;
        c.pass = u.pass;
        c.code = u.code;
        c.hash_type = u.hash_type;
        c.pass_object = u.pass_object;
        c.wallet = u.wallet;
        c.rights = copyOf(u.rights);
        c.promos = copyOf(u.promos);
        c.campaign_promo_ids = copyOf(u.campaign_promo_ids);
        c.campaign_promos_expire_at = u.campaign_promos_expire_at != null ? new HashMap<>(u.campaign_promos_expire_at) : null;
        c.member_audience_list_ids = copyOf(u.member_audience_list_ids);
        c.prizes_get = copyOf(u.prizes_get);
        c.shop_visited = u.shop_visited;
        c.subscription_products = copyOf(u.subscription_products);
        c.signup_assigned = u.signup_assigned;
        c.will_replace_pass = u.will_replace_pass;
        c.from_cache = u.from_cache;
        c.from_network = u.from_network;
        c.from_numpad = u.from_numpad;
        c.from_scan = u.from_scan;
        c.from_qr_code = u.from_qr_code;
        c.email_exists = u.email_exists;
        c.should_set_email = u.should_set_email;
        c.should_set_birthday = u.should_set_birthday;
        c.justRegistered = u.justRegistered;
        c.merged = u.merged;
        c.merging = u.merging;
        c.giftcard_waiting = u.giftcard_waiting;
        c.benefits_disallawed = u.benefits_disallawed;
        c.update_from_previous = u.update_from_previous;
        instance = c;
    }

    private static <T> List<T> copyOf(List<T> list) {
        return list != null ? new ArrayList<>(list) : null;
    }

    // ── pass ──

    public String getPass() {
        return pass;
    }

    public void setPass(String pass) {
        this.pass = pass;
    }

    public String getCode() {
        return code;
    }

    public String getHash_type() {
        return hash_type;
    }

    public Pass getPass_object() {
        return pass_object;
    }

    public void setPass_object(Pass pass_object) {
        this.pass_object = pass_object;
    }

    /**
     * The search answered 404 for this pass: the user keeps the pass the server sent back, so
     * the sign-up can register it.
     */
    public void setNotFoundPass(Pass notFound) {
        this.pass_object = notFound;
        if (notFound != null) {
            this.pass = notFound.getHash_pass();
            this.code = notFound.getPass_content();
            this.hash_type = notFound.getHash_type();
        }
    }

    public boolean will_replace_pass() {
        return will_replace_pass;
    }

    public void setIsWill_replace_pass(boolean will_replace_pass) {
        this.will_replace_pass = will_replace_pass;
    }

    // ── wallet ──

    public WalletUser getWallet() {
        return wallet;
    }

    /**
     * A wallet message from the paired device: the user's wallet takes the new balance and
     * expiry, and a user without a wallet gets one.
     */
    public void addNewOrUpdateWallet(double current_balance, String expire_at) {
        if (wallet == null) {
            wallet = new WalletUser(current_balance, expire_at, false, null);
        } else {
            wallet = new WalletUser(current_balance, expire_at, wallet.getTemporary_disabled(), wallet.getGitcard_created_by());
        }
    }

    // ── rights, campaign promos and prizes ──

    public List<Right> getRights() {
        if (rights == null) rights = new ArrayList<>();
        return rights;
    }

    public void removeRight(String right_id) {
        if (rights == null) return;
        for (int i = rights.size() - 1; i >= 0; i--) {
            if (rights.get(i).getId().equals(right_id)) rights.remove(i);
        }
    }

    public List<String> getPromos() {
        return promos;
    }

    public List<String> getCampaign_promo_ids() {
        return campaign_promo_ids;
    }

    public void removeCampaign_promo_id(String product_id) {
        if (campaign_promo_ids != null) campaign_promo_ids.remove(product_id);
    }

    /**
     * The visible products of the current shop that are campaign promos of this user and open to
     * the user's audience lists; empty without a shop.
     */
    public List<Product> getCampaignPromosForTablet() {
        CurrentShop shop = StatusManager.INSTANCE.getCurrentShopData().getValue();
        if (shop == null || shop.getShop_prizes() == null) return Collections.emptyList();
        List<Product> list = new ArrayList<>();
        for (Product p : shop.getShop_prizes()) {
            if (p.isUserCampaignPromo(this) && p.isAvailableFor(this)) list.add(p);
        }
        return list;
    }

    /**
     * The expiry of the campaign promo on the given product, or null when it has none.
     */
    public String campaignExpireAt(String product_id) {
        if (campaign_promos_expire_at == null || product_id == null) return null;
        return campaign_promos_expire_at.get(product_id);
    }

    public List<String> getMember_audience_list_ids() {
        return member_audience_list_ids;
    }

    /**
     * A product without a prize limit can always be got; a limited one only when the user has not
     * got it inside the limit's window yet.
     */
    public boolean canGetPrize(Product product) {
        if (product.getPrize_limit() == null) return true;
        return prizes_get == null || !prizes_get.contains(product.getId());
    }

    /**
     * Records a prize just got, so canGetPrize refuses the product while its limit holds.
     */
    public void setPrizeGet(String product_id) {
        if (prizes_get == null) prizes_get = new ArrayList<>();
        if (!prizes_get.contains(product_id)) prizes_get.add(product_id);
    }

    // ── subscriptions ──

    public List<SubscriptionProductUser> getSubscription_products() {
        return subscription_products;
    }

    /**
     * The user's entry for the given shop product, or null when the user holds none.
     */
    public SubscriptionProductUser getSubscription_product(SubscriptionProduct product) {
        if (product == null || subscription_products == null) return null;
        for (SubscriptionProductUser s : subscription_products) {
            if (s.subscription_id != null && s.subscription_id.equals(product.getId())) return s;
        }
        return null;
    }

    /**
     * The user bought the subscription: an entry already held starts again from zero, otherwise
     * a new entry is added.
     */
    public void addNewSubscription_products(String subscription_id) {
        if (subscription_products == null) subscription_products = new ArrayList<>();
        for (SubscriptionProductUser s : subscription_products) {
            if (subscription_id != null && subscription_id.equals(s.subscription_id)) {
                s.quantity_get = 0;
                s.completedNow = false;
                return;
            }
        }
        subscription_products.add(new SubscriptionProductUser(subscription_id));
    }

    /**
     * One subscription of the user: how many of the product's units were used (quantity_get),
     * and whether the last use completed it.
     */
    public static class SubscriptionProductUser implements Serializable {
        private String subscription_id;
        private int quantity_get;
        private boolean completedNow;

        public SubscriptionProductUser(String subscription_id) {
            this.subscription_id = subscription_id;
        }

        public String getSubscription_id() {
            return subscription_id;
        }

        public int getQuantity_get() {
            return quantity_get;
        }

        public boolean isCompletedNow() {
            return completedNow;
        }

        public void setCompletedNow(boolean completedNow) {
            this.completedNow = completedNow;
        }

        /**
         * A receipt used one unit of a subscription of quantity units; the use that reaches the
         * quantity completes it.
         */
        public void addQuantity(int quantity) {
            quantity_get++;
            if (quantity_get >= quantity) completedNow = true;
        }
    }

    // ── profile ──

    public String getLanguage() {
        return language;
    }

    public int getShop_visited() {
        return shop_visited;
    }

    public SignupAssigned getSignup_assigned() {
        return signup_assigned;
    }

    public GenericCallback<Object> getProfileCallback() {
        return profile_callback;
    }

    public void setProfileCallback(GenericCallback<Object> profile_callback) {
        this.profile_callback = profile_callback;
    }

    // ── flags ──

    public boolean isFrom_cache() {
        return from_cache;
    }

    public void setFrom_cache(boolean from_cache) {
        this.from_cache = from_cache;
    }

    public boolean isFrom_network() {
        return from_network;
    }

    public boolean isFrom_numpad() {
        return from_numpad;
    }

    public void setFrom_numpad(boolean from_numpad) {
        this.from_numpad = from_numpad;
    }

    public boolean isFrom_scan() {
        return from_scan;
    }

    public void setFrom_scan(boolean from_scan) {
        this.from_scan = from_scan;
    }

    public boolean isFrom_qr_code() {
        return from_qr_code;
    }

    public boolean isEmail_exists() {
        return email_exists;
    }

    public void setEmail_exists(boolean email_exists) {
        this.email_exists = email_exists;
    }

    public boolean isShould_set_email() {
        return should_set_email;
    }

    public boolean isShould_set_birthday() {
        return should_set_birthday;
    }

    public boolean isJustRegistered() {
        return justRegistered;
    }

    public boolean isMerged() {
        return merged;
    }

    public void setMerged(boolean merged) {
        this.merged = merged;
    }

    public void setMerging(boolean merging) {
        this.merging = merging;
    }

    public boolean isGiftcard_waiting() {
        return giftcard_waiting;
    }

    public void setGiftcard_waiting(boolean giftcard_waiting) {
        this.giftcard_waiting = giftcard_waiting;
    }

    public boolean isBenefits_disallawed() {
        return benefits_disallawed;
    }

    public void setBenefits_disallawed(boolean benefits_disallawed) {
        this.benefits_disallawed = benefits_disallawed;
    }

    public boolean isUpdate_from_previous() {
        return update_from_previous;
    }

    public void setUpdate_from_previous(boolean update_from_previous) {
        this.update_from_previous = update_from_previous;
    }
}
