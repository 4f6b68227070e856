/* Stand-in for Amazon in-app purchasing (billing, not available here): what the app did with a receipt. */
package com.amazon.device.iap.model;

public enum FulfillmentResult {
    FULFILLED, UNAVAILABLE
}
