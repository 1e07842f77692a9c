/*
 * Stand-in for the billing library's connector: no store is reached, so it answers unpaid. No
 * price and no purchase reaches a listener unless a test's own call has set testPrices or
 * testPurchase; then the prices go to each listener as it is added, and subscribe hands a purchase
 * with that token and order id, for the id asked for, to onSubscriptionPurchased.
 */
package com.limerse.iap;

import android.app.Activity;
import android.content.Context;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class IapConnector {
    public static Map<String, String> testPrices;
    public static DataWrappers.PurchaseInfo testPurchase;
    private final List<SubscriptionServiceListener> listeners = new ArrayList<>();

    public IapConnector(Context context, List<String> consumableKeys, List<String> nonConsumableKeys,
                        List<String> subscriptionKeys, String key, boolean enableLogging) {
    }

    public void addSubscriptionListener(SubscriptionServiceListener listener) {
        listeners.add(listener);
        if (testPrices != null) {
            listener.onPricesUpdated(testPrices);
        }
    }

    public void subscribe(Activity activity, String sku) {
        if (testPurchase == null) {
            return;
        }
        for (SubscriptionServiceListener listener : listeners) {
            listener.onSubscriptionPurchased(new DataWrappers.PurchaseInfo(
                    sku, testPurchase.getPurchaseToken(), testPurchase.getOrderId()));
        }
    }
}
