/*
 * Part of the stand-in for Google Play Billing (see BillingClient), which no registry here serves.
 */
package com.android.billingclient.api;

public final class ProductDetails {
    final String productId;
    final String productType;

    ProductDetails(String productId, String productType) {
        this.productId = productId;
        this.productType = productType;
    }
}
