/*
 * Connects to the billing client, restores an owned one-time "pro" product on every successful
 * connection, and starts that product's purchase flow on request. start opens the connection and,
 * once setup reports OK, queries owned in-app purchases and passes them to onPurchasesUpdated;
 * when asked, it then calls launchPurchaseFlow. launchPurchaseFlow looks up the product details
 * and shows the billing screen, connecting first if the client is not ready. onPurchasesUpdated
 * sets the shared active flag, acknowledges the purchase and redraws the launcher.
 */
package com.selvidex.ap15;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.ProductDetailsResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.QueryProductDetailsParams;

import java.util.Collections;
import java.util.List;

/**
 * The PRO purchase. Only a purchase that the billing client reports turns active on.
 */
public class InAppBilling {
    /**
     * The product id used both for the product-details query and for matching owned purchases.
     * Both must agree for a purchase to turn active on.
     */
    private static final String PRO = "pro";

    /**
     * Only onPurchasesUpdated sets this, and nothing in this class sets it back to false.
     */
    public boolean active = false;
    public BillingClient billingClient;

    public InAppBilling(LauncherActivity launcher) {
        // The launcher itself is the purchases-updated listener, so the result of
        // launchBillingFlow is delivered to the launcher, not to this class directly.
        billingClient = BillingClient.newBuilder(launcher).setListener(launcher).enablePendingPurchases().build();
        // Connecting at construction lets an earlier purchase restore active as soon as the query
        // answers.
        start(launcher, false, false);
    }

    /**
     * Connects and asks which purchases are owned. With purchase set, the purchase flow follows
     * the connection. A lost connection is tried once more, and retry marks that second try.
     */
    public void start(final LauncherActivity launcher, final boolean purchase, final boolean retry) {
        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                // If setup fails, nothing else happens: active stays as it was, and a purchase
                // requested through start is dropped without a message.
                if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK) return;
                // Owned purchases take the same path as fresh ones, so a restored purchase turns
                // active on and gets acknowledged too. This query and the purchase flow below run
                // at the same time, with no order between their answers.
                billingClient.queryPurchasesAsync(BillingClient.ProductType.INAPP, new PurchasesResponseListener() {
                    @Override
                    public void onQueryPurchasesResponse(BillingResult result, List<Purchase> purchases) {
                        onPurchasesUpdated(launcher, result, purchases);
                    }
                });
                // Passing true skips the readiness check in launchPurchaseFlow, so the flow does
                // not start another connection from here.
                if (purchase) launchPurchaseFlow(launcher, true);
            }

            @Override
            public void onBillingServiceDisconnected() {
                // The retry flag limits reconnecting to one attempt. A first disconnect calls
                // start again with retry true; a second disconnect stops there.
                if (!retry) start(launcher, purchase, true);
            }
        });
    }

    /**
     * Without a connection, connects first (unless this call follows a connection already) and
     * comes back here.
     */
    public void launchPurchaseFlow(final LauncherActivity launcher, boolean connected) {
        // Example: a call with connected false on a client that is not ready runs start(launcher,
        // true, false). Once setup reports OK, start calls back here with connected true and
        // continues below.
        if (!connected && !billingClient.isReady()) {
            start(launcher, true, false);
            return;
        }
        QueryProductDetailsParams.Product product = QueryProductDetailsParams.Product.newBuilder()
                .setProductId(PRO).setProductType(BillingClient.ProductType.INAPP).build();
        billingClient.queryProductDetailsAsync(QueryProductDetailsParams.newBuilder().setProductList(Collections.singletonList(product)).build(),
                new ProductDetailsResponseListener() {
                    @Override
                    public void onProductDetailsResponse(BillingResult billingResult, List<ProductDetails> productDetailsList) {
                        // An error or an empty list ends quietly with no billing screen. The
                        // isEmpty check is what makes get(0) safe.
                        if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK || productDetailsList.isEmpty()) return;
                        BillingFlowParams.ProductDetailsParams params = BillingFlowParams.ProductDetailsParams.newBuilder()
                                .setProductDetails(productDetailsList.get(0)).build();
                        billingClient.launchBillingFlow(launcher, BillingFlowParams.newBuilder().setProductDetailsParamsList(Collections.singletonList(params)).build());
                    }
                });
    }

    /**
     * A bought PRO turns active on, is acknowledged when it is not yet, and the launcher is drawn
     * again. A cancel, an error or no purchase changes nothing.
     */
    public void onPurchasesUpdated(LauncherActivity launcher, BillingResult billingResult, List<Purchase> purchases) {
        // A cancel, an error or a null list leaves active and the screen unchanged.
        if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK || purchases == null) return;
        for (Purchase purchase : purchases) {
            // A pending purchase is skipped until a later update reports it as PURCHASED.
            if (purchase.getProducts().contains(PRO) && purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
                if (!purchase.isAcknowledged()) {
                    // The acknowledgement result is ignored, and active is set whether or not it
                    // succeeds.
                    billingClient.acknowledgePurchase(AcknowledgePurchaseParams.newBuilder().setPurchaseToken(purchase.getPurchaseToken()).build(),
                            new AcknowledgePurchaseResponseListener() {
                                @Override
                                public void onAcknowledgePurchaseResponse(BillingResult result) {
                                }
                            });
                }
                // The redraw runs once for each matching purchase in the list.
                active = true;
                launcher.refreshAll();
            }
        }
    }
}
