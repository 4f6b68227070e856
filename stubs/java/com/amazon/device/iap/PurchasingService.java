/*
 * Stand-in for Amazon in-app purchasing's PurchasingService (billing, not available here). It
 * answers unpaid, each response delivered to the registered listener on the main thread: the user
 * is one local user, every SKU asked for is a product, there are no receipts, and a purchase fails.
 */
package com.amazon.device.iap;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.amazon.device.iap.model.FulfillmentResult;
import com.amazon.device.iap.model.Product;
import com.amazon.device.iap.model.ProductDataResponse;
import com.amazon.device.iap.model.ProductType;
import com.amazon.device.iap.model.PurchaseResponse;
import com.amazon.device.iap.model.PurchaseUpdatesResponse;
import com.amazon.device.iap.model.Receipt;
import com.amazon.device.iap.model.RequestId;
import com.amazon.device.iap.model.UserData;
import com.amazon.device.iap.model.UserDataResponse;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public final class PurchasingService {

    private static final String TAG = "AmazonIap";
    private static final UserData LOCAL_USER = new UserData("local-user", "US");
    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    // The listener the app registered; the store answers to it
    static PurchasingListener listener;

    private interface Answer {
        void deliver(PurchasingListener listener);
    }

    private static void answer(final Answer answer) {
        MAIN.post(new Runnable() {
            @Override
            public void run() {
                answer.deliver(listener);
            }
        });
    }

    /**
     * The context is unused here; the real service sends requests to the Amazon Appstore.
     */
    public static void registerListener(Context context, PurchasingListener purchasingListener) {
        listener = purchasingListener;
    }

    public static RequestId getUserData() {
        final RequestId requestId = new RequestId();
        answer(new Answer() {
            @Override
            public void deliver(PurchasingListener listener) {
                listener.onUserDataResponse(new UserDataResponse(requestId, UserDataResponse.RequestStatus.SUCCESSFUL, LOCAL_USER));
            }
        });
        return requestId;
    }

    public static RequestId getProductData(Set<String> skus) {
        final RequestId requestId = new RequestId();
        final Map<String, Product> products = new HashMap<>();
        for (String sku : skus) {
            // Every SKU comes back as an ENTITLED product and none as unavailable, unlike the real
            // catalogue lookup.
            products.put(sku, new Product(sku, ProductType.ENTITLED));
        }
        answer(new Answer() {
            @Override
            public void deliver(PurchasingListener listener) {
                listener.onProductDataResponse(new ProductDataResponse(requestId,
                        ProductDataResponse.RequestStatus.SUCCESSFUL, products, Collections.<String>emptySet()));
            }
        });
        return requestId;
    }

    public static RequestId getPurchaseUpdates(boolean reset) {
        final RequestId requestId = new RequestId();
        answer(new Answer() {
            @Override
            public void deliver(PurchasingListener listener) {
                listener.onPurchaseUpdatesResponse(new PurchaseUpdatesResponse(requestId,
                        PurchaseUpdatesResponse.RequestStatus.SUCCESSFUL, LOCAL_USER,
                        Collections.<Receipt>emptyList(), false));
            }
        });
        return requestId;
    }

    public static RequestId purchase(String sku) {
        final RequestId requestId = new RequestId();
        answer(new Answer() {
            @Override
            public void deliver(PurchasingListener listener) {
                // Always fails without a receipt here, while the real service lets the user buy
                // through the Appstore.
                listener.onPurchaseResponse(new PurchaseResponse(requestId, PurchaseResponse.RequestStatus.FAILED, LOCAL_USER, null));
            }
        });
        return requestId;
    }

    public static void notifyFulfillment(String receiptId, FulfillmentResult result) {
        // Only logs here; the real service reports the fulfillment to Amazon.
        Log.i(TAG, "notifyFulfillment " + receiptId + " " + result);
    }
}
