/*
 * Sells one lifetime in-app product through Google Play Billing and keeps whether the user owns it
 * in a private "play" preferences file. connect() opens the billing connection, then runs
 * restore() and loadPrice(). restore() queries purchases, checks each against the RSA license key,
 * acknowledges new ones and stores the owned flag, re-rendering the page through activity.script
 * when that flag flips. buy() fetches product details and opens checkout; Play reports the result
 * to onPurchasesUpdated, which calls restore() again and uses verifyingPurchase to carry the
 * purchase outcome across that asynchronous query.
 */
package app.britezo;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.PendingPurchasesParams;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryPurchasesParams;

import java.security.KeyFactory;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.Collections;
import java.util.List;

final class Edition implements PurchasesUpdatedListener {
    /**
     * Product id used both in every query and to filter returned purchases, so purchases of any
     * other product are ignored.
     */
    static final String PRODUCT = "dressing_room_lifetime";

    private final MirrorActivity activity;
    private final SharedPreferences access;
    private final BillingClient client;
    /**
     * Volatile because the details callback in loadPrice writes it while price() may read it from
     * another thread; it stays empty until a details query succeeds.
     */
    private volatile String formattedPrice = "";
    /**
     * Stops a second startConnection while one is in flight; both callbacks clear it so a later
     * connect() can retry.
     */
    private boolean connecting;
    /**
     * Set by onPurchasesUpdated when a PURCHASED state arrives, so the next restore result reports
     * purchase_outcome once and then clears it.
     */
    private boolean verifyingPurchase;

    Edition(MirrorActivity activity) {
        this.activity = activity;
        // The "owned" flag here persists across launches, so owned() answers from the last stored
        // value until a successful restore overwrites it.
        access = activity.getSharedPreferences("play", Context.MODE_PRIVATE);
        client = BillingClient.newBuilder(activity)
            .setListener(this)
            .enablePendingPurchases(PendingPurchasesParams.newBuilder().enableOneTimeProducts().build())
            .build();
    }

    String price() { return formattedPrice; }
    boolean owned() { return access.getBoolean("owned", false); }
    String label() { return "Lifetime access"; }

    void close() { client.endConnection(); }

    void connect() {
        if (client.isReady()) {
            restore();
            loadPrice();
            return;
        }
        if (connecting) return;
        connecting = true;
        client.startConnection(new BillingClientStateListener() {
            @Override public void onBillingSetupFinished(BillingResult result) {
                connecting = false;
                // A failed setup changes nothing, so owned() keeps the last cached value.
                if (ok(result)) {
                    restore();
                    loadPrice();
                }
            }

            @Override public void onBillingServiceDisconnected() {
                connecting = false;
            }
        });
    }

    private boolean ok(BillingResult result) {
        return result.getResponseCode() == BillingClient.BillingResponseCode.OK;
    }

    /**
     * Verifies Play's signature over the raw purchase JSON with the Base64 X.509 RSA public key
     * from the string resource, and requires the purchase's package name to match this app. Any
     * exception, such as an undecodable key or signature, returns false, so that purchase grants
     * no access.
     */
    private boolean valid(Purchase purchase) {
        try {
            String key = activity.getString(R.string.play_license_key);
            Signature signature = Signature.getInstance("SHA1withRSA");
            signature.initVerify(KeyFactory.getInstance("RSA")
                .generatePublic(new X509EncodedKeySpec(Base64.decode(key, Base64.DEFAULT))));
            signature.update(purchase.getOriginalJson().getBytes("UTF-8"));
            return activity.getPackageName().equals(purchase.getPackageName())
                && signature.verify(Base64.decode(purchase.getSignature(), Base64.DEFAULT));
        } catch (Exception ignored) {
            return false;
        }
    }

    void restore() { restore(false); }

    void restore(boolean explicit) {
        // The explicit flag marks a user-requested restore, which alone logs restore_outcome; the
        // message is shown either way.
        if (!client.isReady()) {
            if (explicit) activity.usageOutcome("restore_outcome", "unavailable");
            activity.message("Google Play is unavailable. Open the Play Store and try again.");
            return;
        }
        client.queryPurchasesAsync(QueryPurchasesParams.newBuilder()
            .setProductType(BillingClient.ProductType.INAPP)
            .build(), (result, purchases) -> {
            // A failed query leaves the stored flag untouched, so losing the network does not
            // revoke access.
            if (!ok(result)) {
                if (explicit) activity.usageOutcome("restore_outcome", "query_failed");
                if (verifyingPurchase) {
                    activity.usageOutcome("purchase_outcome", "verification_unavailable");
                    verifyingPurchase = false;
                }
                return;
            }
            boolean hasAccess = false;
            for (Purchase purchase : purchases) {
                // Access needs all three: the product id, the PURCHASED state (a PENDING purchase
                // does not count) and a valid signature.
                if (purchase.getProducts().contains(PRODUCT)
                    && purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED
                    && valid(purchase)) {
                    // Acknowledgement runs asynchronously and does not gate access: hasAccess is
                    // set whether or not it later succeeds.
                    if (!purchase.isAcknowledged()) {
                        client.acknowledgePurchase(AcknowledgePurchaseParams.newBuilder()
                            .setPurchaseToken(purchase.getPurchaseToken()).build(),
                            acknowledgement -> {
                                activity.usageOutcome("purchase_acknowledgement",
                                    ok(acknowledgement) ? "confirmed" : "failed");
                                if (!ok(acknowledgement)) {
                                    activity.message("Open Pocket Poise again online "
                                        + "to finish confirming your purchase.");
                                }
                            });
                    }
                    hasAccess = true;
                }
            }
            // Compared before the write, because owned() reads the same preference that the next
            // line replaces.
            boolean changed = hasAccess != owned();
            // A successful query with no qualifying purchase stores false, removing cached access.
            access.edit().putBoolean("owned", hasAccess).apply();
            if (explicit) {
                activity.usageOutcome("restore_outcome",
                    hasAccess ? "verified_access" : "no_verified_purchase");
            }
            // Resolves the flag set in onPurchasesUpdated: verified when any qualifying purchase
            // was found in this query.
            if (verifyingPurchase) {
                activity.usageOutcome("purchase_outcome", hasAccess ? "verified" : "not_verified");
                verifyingPurchase = false;
            }
            if (changed) activity.usageOutcome("purchase_entitlement",
                hasAccess ? "verified" : "removed");
            // The page hook runs only when the stored value flips, and only if the page defines
            // refreshAccess.
            if (changed) activity.script("window.refreshAccess && refreshAccess()");
        });
    }

    @Override public void onPurchasesUpdated(BillingResult result, List<Purchase> purchases) {
        if (ok(result)) {
            boolean pending = false;
            boolean purchased = false;
            // The list can be null even when the result is OK, so the loop is guarded.
            if (purchases != null) for (Purchase purchase : purchases) {
                if (!purchase.getProducts().contains(PRODUCT)) continue;
                // Both flags accumulate over all matching purchases, so one update can set both.
                pending = pending || purchase.getPurchaseState() == Purchase.PurchaseState.PENDING;
                purchased = purchased
                    || purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED;
            }
            if (pending) {
                activity.usageOutcome("purchase_outcome", "pending");
                activity.message("Purchase pending in Google Play.");
            }
            // A pending-only update sets this false, so the following restore reports no
            // purchase_outcome for it.
            verifyingPurchase = purchased;
            restore();
        } else if (result.getResponseCode() == BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED) {
            activity.usageOutcome("purchase_outcome", "already_owned");
            // Restores as explicit so restore_outcome is logged and the stored flag is corrected
            // to match Play.
            restore(true);
        } else if (result.getResponseCode() == BillingClient.BillingResponseCode.USER_CANCELED) {
            activity.usageOutcome("purchase_outcome", "cancelled");
        } else {
            activity.usageOutcome("purchase_outcome", "failed");
            activity.message("Google Play could not complete the purchase.");
        }
    }

    /**
     * Uses only the first offer of the first product returned; the price stays empty if there is
     * none.
     */
    private void loadPrice() {
        if (!client.isReady()) return;
        QueryProductDetailsParams.Product product = QueryProductDetailsParams.Product.newBuilder()
            .setProductId(PRODUCT)
            .setProductType(BillingClient.ProductType.INAPP)
            .build();
        client.queryProductDetailsAsync(QueryProductDetailsParams.newBuilder()
            .setProductList(Collections.singletonList(product))
            .build(), (result, details) -> {
            if (ok(result) && !details.getProductDetailsList().isEmpty()) {
                List<ProductDetails.OneTimePurchaseOfferDetails> offers = details.getProductDetailsList()
                    .get(0).getOneTimePurchaseOfferDetailsList();
                if (offers != null && !offers.isEmpty()) {
                    formattedPrice = offers.get(0).getFormattedPrice();
                    // Signals the page to read price() again, if it defines updatePurchasePrice.
                    activity.script("window.updatePurchasePrice&&updatePurchasePrice()");
                }
            }
        });
    }

    void buy() {
        activity.usageOutcome("purchase_attempt", "requested");
        String key = activity.getString(R.string.play_license_key);
        // With an empty key resource the purchase is refused before any billing call, since
        // valid() could not verify a purchase without a key.
        if (key.isEmpty()) {
            activity.usageOutcome("purchase_outcome", "not_configured");
            activity.message("Purchases open when Pocket Poise launches on Google Play.");
            return;
        }
        if (!client.isReady()) {
            activity.usageOutcome("purchase_outcome", "unavailable");
            // connect() retries in the background, but this request is dropped; the user must tap
            // again.
            connect();
            activity.message("Reconnect to Google Play and try again.");
            return;
        }
        QueryProductDetailsParams.Product product = QueryProductDetailsParams.Product.newBuilder()
            .setProductId(PRODUCT)
            .setProductType(BillingClient.ProductType.INAPP)
            .build();
        client.queryProductDetailsAsync(QueryProductDetailsParams.newBuilder()
            .setProductList(Collections.singletonList(product))
            .build(), (result, details) -> {
            // Fresh ProductDetails are queried because launchBillingFlow needs the object itself,
            // not the cached price.
            if (!ok(result) || details.getProductDetailsList().isEmpty()) {
                activity.usageOutcome("purchase_outcome", "product_unavailable");
                activity.message("The Dressing Room is unavailable for purchase on this account.");
                return;
            }
            ProductDetails item = details.getProductDetailsList().get(0);
            BillingFlowParams.ProductDetailsParams.Builder parameters =
                BillingFlowParams.ProductDetailsParams.newBuilder()
                    .setProductDetails(item);
            List<ProductDetails.OneTimePurchaseOfferDetails> offers =
                item.getOneTimePurchaseOfferDetailsList();
            if (offers != null && !offers.isEmpty()) {
                parameters.setOfferToken(offers.get(0).getOfferToken());
            }
            // Checkout is launched from the activity's UI thread rather than the query callback's
            // thread.
            activity.runOnUiThread(() -> {
                BillingResult started = client.launchBillingFlow(activity, BillingFlowParams
                    .newBuilder()
                    .setProductDetailsParamsList(Collections.singletonList(
                        parameters.build()))
                    .build());
                activity.usageOutcome(
                    "purchase_checkout", ok(started) ? "opened" : "failed");
                // started only says whether checkout opened; the purchase result arrives later in
                // onPurchasesUpdated.
                if (!ok(started)) {
                    activity.message("Google Play could not open checkout.");
                }
            });
        });
    }
}
