/*
 * A subscription the shop sells: a bundle of quantity products, each worth coins_per_product
 * coins, bought at discounted_price. A "discount" product is cheaper than its value; the others
 * give quantity_free of the products for free. The name has German and Spanish overrides, picked
 * by LocaleHelper's locale like Product's. Serializable, as it travels in parcels and intents.
 */
package com.lorrerio.restlibrary.model;

import android.content.Context;

import com.lorrerio.restlibrary.utils.LocaleHelper;

import java.io.Serializable;
import java.math.BigDecimal;

public class SubscriptionProduct implements Serializable {

    private String id;
    private String name;
    private String image_url;
    private String type;
    private Integer coins_per_product;
    private int quantity;
    private Integer quantity_free;
    // Kept as the server wrote it (10, 9.90), as the offer shows it.
    private BigDecimal discounted_price;
    private boolean visible;
    private Translation de;
    private Translation es;

    public String getId() {
        return id;
    }

    public String getName(Context context) {
        String locale = LocaleHelper.getLocale(context);
        if (locale.equals("de") && de != null && de.name != null) return de.name;
        if (locale.equals("es") && es != null && es.name != null) return es.name;
        return name;
    }

    public String getImage_url() {
        return image_url;
    }

    public String getType() {
        return type;
    }

    public Integer getCoins_per_product() {
        return coins_per_product;
    }

    public int getQuantity() {
        return quantity;
    }

    public Integer getQuantity_free() {
        return quantity_free == null ? 0 : quantity_free;
    }

    public BigDecimal getDiscounted_price() {
        return discounted_price;
    }

    public boolean isVisible() {
        return visible;
    }

    /**
     * The saving as a whole percentage of the bundle's value in euro (its coins at coinsPerEuro
     * coins a euro): a bundle worth 50 sold at 40 gives 20. 0 when value or price are missing.
     */
    public int getDiscountPercent(int coinsPerEuro) {
        if (coins_per_product == null || discounted_price == null || coinsPerEuro <= 0) return 0;
        double value = (double) coins_per_product * quantity / coinsPerEuro;
        if (value <= 0) return 0;
        return (int) Math.round((value - discounted_price.doubleValue()) * 100 / value);
    }

    private static class Translation implements Serializable {
        private String name;
    }
}
