/*
 * Part of the stand-in for Google Play Billing (see BillingClient), which no registry here serves.
 */
package com.android.billingclient.api;

import java.util.List;

public interface PurchasesResponseListener {
    void onQueryPurchasesResponse(BillingResult billingResult, List<Purchase> purchases);
}
