/* Stand-in for Amazon in-app purchasing (billing, not available here): the receipt of one purchase. */
package com.amazon.device.iap.model;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Date;

public final class Receipt {
    private final String mReceiptId;
    private final String mSku;
    private final ProductType mProductType;
    private final Date mPurchaseDate;
    private final Date mCancelDate;

    /**
     * Public and unchecked here, so a test can make any receipt, null dates included; in the
     * Amazon SDK, the store creates receipts.
     */
    public Receipt(String receiptId, String sku, ProductType productType, Date purchaseDate, Date cancelDate) {
        mReceiptId = receiptId;
        mSku = sku;
        mProductType = productType;
        mPurchaseDate = purchaseDate;
        mCancelDate = cancelDate;
    }

    public String getReceiptId() {
        return mReceiptId;
    }

    public String getSku() {
        return mSku;
    }

    public ProductType getProductType() {
        return mProductType;
    }

    public Date getPurchaseDate() {
        return mPurchaseDate;
    }

    public Date getCancelDate() {
        return mCancelDate;
    }

    public boolean isCanceled() {
        return mCancelDate != null;
    }

    public JSONObject toJSON() {
        try {
            JSONObject json = new JSONObject().put("receiptId", mReceiptId).put("sku", mSku)
                    .put("itemType", mProductType).put("purchaseDate", mPurchaseDate.getTime());
            return mCancelDate == null ? json : json.put("cancelDate", mCancelDate.getTime());
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }
}
