package com.alradex.googleutils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Store listing of one SKU, from the JSON Google Play returns.
 */
public class SkuDetails {
    private final String mSku;
    private final String mDescription;

    public SkuDetails(String json) throws JSONException {
        JSONObject object = new JSONObject(json);
        mSku = object.getString("productId");
        mDescription = object.optString("description");
    }

    public String getSku() {
        return mSku;
    }

    public String getDescription() {
        return mDescription;
    }
}
