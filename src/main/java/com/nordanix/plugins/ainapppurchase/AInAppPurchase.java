package com.nordanix.plugins.ainapppurchase;

import java.util.List;

/**
 * An app store's in-app purchases, as the game uses them.
 */
public interface AInAppPurchase {

    /**
     * What the store reports to the game.
     */
    interface Callbacks {

        void onConnected();

        void onFailed(Throwable error);

        void onUserPromoEligibleUpdated(boolean eligible);

        void onQueryStoreItemsSuccessful(List<String> skus, List<ItemDescription> items);

        void onQueryStoreItemsFailed(Throwable error);

        /**
         * ResponseOrigin has a single value, PURCHASE_REQUEST, so origin is that or null.
         */
        void onPurchaseSuccessful(Receipt receipt, ResponseOrigin origin);

        void onPurchaseFailed(Throwable error, String token, String sku, ResponseOrigin origin);

        /**
         * A cancel by the player is reported apart from onPurchaseFailed and carries only the sku.
         */
        void onPurchaseCancelled(String sku);

        /**
         * @param errors the receipts that could not be read.
         */
        void onQueryOwnedItemsSuccessful(List<Receipt> owned, List<Throwable> errors);

        void onQueryOwnedItemsFailed(Throwable error);
    }

    void validateSkus(List<String> skus);

    boolean isSupported(StoreCapability capability);

    String getUserId();

    boolean isUserPromoEligible();

    void init();

    void destroy();

    void queryStoreItems(List<String> skus);

    void requestPurchase(String sku, InAppPurchaseType type, String developerPayload);

    void confirm(String token, String sku, InAppPurchaseType type);

    void queryOwnedItems();
}
