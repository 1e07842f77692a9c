/*
 * Stand-in for the billing library's data wrappers: a purchase as ActivityPre reads it.
 */
package com.limerse.iap;

public class DataWrappers {
    public static class PurchaseInfo {
        private final String sku;
        private final String purchaseToken;
        private final String orderId;

        public PurchaseInfo(String sku, String purchaseToken, String orderId) {
            this.sku = sku;
            this.purchaseToken = purchaseToken;
            this.orderId = orderId;
        }

        public String getSku() {
            return sku;
        }

        public String getPurchaseToken() {
            return purchaseToken;
        }

        public String getOrderId() {
            return orderId;
        }
    }
}
