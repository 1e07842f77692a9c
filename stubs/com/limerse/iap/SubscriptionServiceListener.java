/*
 * Stand-in for the billing library's subscription listener (the library is not served by any
 * registry here). Only the callbacks that ActivityPre implements.
 */
package com.limerse.iap;

import java.util.Map;

public interface SubscriptionServiceListener {
    void onPricesUpdated(Map<String, String> map);

    void onSubscriptionPurchased(DataWrappers.PurchaseInfo purchaseInfo);

    void onSubscriptionRestored(DataWrappers.PurchaseInfo purchaseInfo);
}
