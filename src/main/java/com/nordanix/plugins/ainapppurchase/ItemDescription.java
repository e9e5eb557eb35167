/*
 * Immutable description of one item the store sells, with every field set once in the constructor.
 * toString shows the sku, type, price text, numeric value and currency, but leaves out the title
 * and description.
 */
package com.nordanix.plugins.ainapppurchase;

/**
 * An item the store sells.
 */
public final class ItemDescription {

    public final String sku;
    public final String title;
    public final String description;
    public final InAppPurchaseType type;
    public final String price;
    /** May be null. */
    public final Double priceValue;
    public final String currencyCode;

    public ItemDescription(String sku, String title, String description, InAppPurchaseType type, String price,
                           Double priceValue, String currencyCode) {
        this.sku = sku;
        this.title = title;
        this.description = description;
        this.type = type;
        this.price = price;
        this.priceValue = priceValue;
        this.currencyCode = currencyCode;
    }

    @Override
    public String toString() {
        // A null priceValue prints as "null" before the currency code.
        return "ItemDescription{sku=" + sku + ", type=" + type + ", price=" + price + ", value=" + priceValue
                + " " + currencyCode + "}";
    }
}
