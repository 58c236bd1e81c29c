// Stand-in for Google Play Billing and its Play Store service: the outcome of a billing call.
package com.android.billingclient.api;

public final class BillingResult {
    private final int code;

    public BillingResult(int code) { this.code = code; }

    public int getResponseCode() { return code; }
}
