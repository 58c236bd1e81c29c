// Stand-in for Google Play Billing and its Play Store service: a purchase, read from its JSON.
package com.android.billingclient.api;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The library's Purchase takes its acknowledged flag from its JSON, but this one keeps a field
 * that the stub BillingClient sets when a purchase with the same token is acknowledged.
 */
public final class Purchase {
    private final String json, signature;
    private final JSONObject fields;
    volatile boolean acknowledged;

    public Purchase(String json, String signature) throws JSONException {
        this.json = json;
        this.signature = signature;
        this.fields = new JSONObject(json);
        this.acknowledged = fields.optBoolean("acknowledged");
    }

    public String getOriginalJson() { return json; }
    public String getSignature() { return signature; }
    public String getPackageName() { return fields.optString("packageName"); }
    public String getPurchaseToken() { return fields.optString("purchaseToken"); }
    public int getPurchaseState() { return fields.optInt("purchaseState"); }
    public boolean isAcknowledged() { return acknowledged; }

    public List<String> getProducts() {
        List<String> products = new ArrayList<>();
        JSONArray ids = fields.optJSONArray("productIds");
        for (int index = 0; ids != null && index < ids.length(); index++) products.add(ids.optString(index));
        return products;
    }

    public static final class PurchaseState {
        public static final int UNSPECIFIED_STATE = 0;
        public static final int PURCHASED = 1;
        public static final int PENDING = 2;
        private PurchaseState() {}
    }
}
