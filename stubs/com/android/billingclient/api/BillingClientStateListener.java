/*
 * Part of the stand-in for Google Play Billing (see BillingClient), which no registry here serves.
 */
package com.android.billingclient.api;

public interface BillingClientStateListener {
    void onBillingSetupFinished(BillingResult billingResult);
    void onBillingServiceDisconnected();
}
