// Stand-in for Google Play Billing and its Play Store service: a product's details. The stand-in has no product.
package com.android.billingclient.api;

import java.util.List;

public final class ProductDetails {
    private final List<OneTimePurchaseOfferDetails> offers;

    private ProductDetails(List<OneTimePurchaseOfferDetails> offers) { this.offers = offers; }

    public List<OneTimePurchaseOfferDetails> getOneTimePurchaseOfferDetailsList() { return offers; }

    public static final class OneTimePurchaseOfferDetails {
        private final String price, token;

        private OneTimePurchaseOfferDetails(String price, String token) {
            this.price = price;
            this.token = token;
        }

        public String getFormattedPrice() { return price; }
        public String getOfferToken() { return token; }
    }
}
