/* Stand-in for Amazon in-app purchasing (billing, not available here): the store's user. */
package com.amazon.device.iap.model;

import org.json.JSONException;
import org.json.JSONObject;

public final class UserData {
    private final String mUserId;
    private final String mMarketplace;

    /**
     * Public and unchecked here; the Amazon SDK's store creates user data itself.
     */
    public UserData(String userId, String marketplace) {
        mUserId = userId;
        mMarketplace = marketplace;
    }

    public String getUserId() {
        return mUserId;
    }

    public String getMarketplace() {
        return mMarketplace;
    }

    public JSONObject toJSON() {
        try {
            return new JSONObject().put("userId", mUserId).put("marketplace", mMarketplace);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }
}
