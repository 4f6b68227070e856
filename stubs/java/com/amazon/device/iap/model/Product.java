/* Stand-in for Amazon in-app purchasing (billing, not available here): one product of the catalogue. */
package com.amazon.device.iap.model;

public final class Product {
    private final String mSku;
    private final ProductType mProductType;

    public Product(String sku, ProductType productType) {
        mSku = sku;
        mProductType = productType;
    }

    public String getSku() {
        return mSku;
    }

    public ProductType getProductType() {
        return mProductType;
    }
}
