/*
 * Holds one purchase's JSON exactly as received, plus its signature, and reads the SKU from
 * productId once at construction. The JSON string is kept unchanged because verification runs over
 * those exact bytes.
 */
package com.alradex.googleutils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A purchase as Google Play reports it: the signed purchase JSON and its signature.
 */
public class Purchase {
    private final String mOriginalJson;
    private final String mSignature;
    private final String mSku;

    public Purchase(String jsonPurchaseInfo, String signature) throws JSONException {
        mOriginalJson = jsonPurchaseInfo;
        mSignature = signature;
        mSku = new JSONObject(jsonPurchaseInfo).getString("productId");
    }

    public String getSku() {
        return mSku;
    }

    public String getOriginalJson() {
        return mOriginalJson;
    }

    public String getSignature() {
        return mSignature;
    }

    @Override
    public String toString() {
        return "Purchase:" + mOriginalJson;
    }
}
