/*
 * Reads the product id and purchase token from Play's purchase JSON. productId is required and
 * throws JSONException when it is missing, while a missing purchaseToken becomes an empty string.
 */
package com.meltalin.instaview.billing;

import org.json.JSONException;
import org.json.JSONObject;

// a purchase as Google Play describes it in INAPP_PURCHASE_DATA
public class Purchase {
    private final String sku;
    private final String token;

    public Purchase(String json) throws JSONException {
        JSONObject data = new JSONObject(json);
        sku = data.getString("productId");
        token = data.optString("purchaseToken");
    }

    public String getSku() {
        return sku;
    }

    public String getToken() {
        return token;
    }
}
