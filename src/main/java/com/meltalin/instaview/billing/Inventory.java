/*
 * Filled only by IabHelper through the package-private addPurchase. A second purchase of the same
 * sku replaces the first, and an unknown sku gives null.
 */
package com.meltalin.instaview.billing;

import java.util.HashMap;
import java.util.Map;

// the owned purchases whose signature verified, by sku
public class Inventory {
    private final Map<String, Purchase> purchases = new HashMap<String, Purchase>();

    public Purchase getPurchase(String sku) {
        return purchases.get(sku);
    }

    void addPurchase(Purchase purchase) {
        purchases.put(purchase.getSku(), purchase);
    }
}
