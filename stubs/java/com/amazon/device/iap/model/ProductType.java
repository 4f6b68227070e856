/* Stand-in for Amazon in-app purchasing (billing, not available here): kinds of product. */
package com.amazon.device.iap.model;

public enum ProductType {
    CONSUMABLE, ENTITLED, SUBSCRIPTION
}
