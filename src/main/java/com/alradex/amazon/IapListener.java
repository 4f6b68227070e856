/*
 * Receives the purchasing library's asynchronous responses for product data, purchases, purchase
 * updates and user data, and routes each into the IapManager passed to the constructor. Each
 * callback logs the status and request id, then branches on the status. On success, it records the
 * response's user with setUserId before handling any receipts, so the receipts are handled under
 * that user. On failure, product data and purchase-update responses disable all products, purchase
 * failures are reported per SKU, and a user-data failure clears the user.
 */
package com.alradex.amazon;

import android.util.Log;

import com.amazon.device.iap.PurchasingListener;
import com.amazon.device.iap.model.ProductDataResponse;
import com.amazon.device.iap.model.PurchaseResponse;
import com.amazon.device.iap.model.PurchaseUpdatesResponse;
import com.amazon.device.iap.model.Receipt;
import com.amazon.device.iap.model.RequestId;
import com.amazon.device.iap.model.UserData;
import com.amazon.device.iap.model.UserDataResponse;

import java.util.List;
import java.util.Set;

class IapListener implements PurchasingListener {
    private static final String TAG = "Telltale";
    private final IapManager iapManager;

    IapListener(IapManager iapManager) {
        this.iapManager = iapManager;
    }

    @Override
    public void onProductDataResponse(final ProductDataResponse response) {
        final ProductDataResponse.RequestStatus status = response.getRequestStatus();
        RequestId requestId = response.getRequestId();
        Log.v(TAG, "IapListener.onProductDataResponse: " + status + "; requestId \"" + requestId + "\"");
        switch (status) {
            case SUCCESSFUL:
                // The keys of the product data map are the SKUs that can be bought; SKUs the store
                // reports as unavailable are disabled next.
                final Set<String> productSkus = response.getProductData().keySet();
                final Set<String> unavailableSkus = response.getUnavailableSkus();
                iapManager.enablePurchaseForSkus(productSkus);
                iapManager.disablePurchaseForSkus(unavailableSkus);
                iapManager.refreshProductPurchases();
                break;
            default:
                iapManager.disableAllProducts();
                break;
        }
        // Runs after both the success and the failure branch, so product data is marked finished
        // even when the request failed.
        iapManager.setProductDataFinished();
        // Pending receipt verifications are retried after every product-data response, whatever
        // its status.
        iapManager.retryReceiptVerifications();
    }

    @Override
    public void onPurchaseResponse(final PurchaseResponse response) {
        final Receipt receipt = response.getReceipt();
        final RequestId requestId = response.getRequestId();
        final PurchaseResponse.RequestStatus status = response.getRequestStatus();
        Log.v(TAG, "IapListener.onPurchaseResponse: " + status + "; requestId \"" + requestId + "\"");

        // Resolved before the switch, so the pending request is looked up for every status and
        // each failure handler receives the SKU.
        final String sku = iapManager.resolvePendingPurchaseSku(requestId);

        switch (status) {
            case SUCCESSFUL:
                final UserData userData = response.getUserData();
                final String newUserId = userData.getUserId();
                final String newMarketplace = userData.getMarketplace();

                Log.v(TAG, "IapListener.onPurchaseResponse:     sku \"" + sku + "\"");
                Log.v(TAG, "IapListener.onPurchaseResponse:     userId \"" + newUserId + "\"");
                Log.v(TAG, "IapListener.onPurchaseResponse:     marketplace \"" + newMarketplace + "\"");

                // The user is recorded before the receipt is handled, so the receipt is processed
                // for the buyer named in this response.
                iapManager.setUserId(newUserId, newMarketplace);

                // process the receipt we got back from purchase flow.
                iapManager.handlePurchaseReceipt(receipt, userData);
                break;
            case ALREADY_PURCHASED:
                iapManager.handlePurchaseAlreadyPurchased(sku);
                break;
            case INVALID_SKU:
                iapManager.handlePurchaseInvalidSku(sku);
                break;
            default:
                iapManager.handlePurchaseGeneralFailure(sku);
                break;
        }
    }

    @Override
    public void onPurchaseUpdatesResponse(final PurchaseUpdatesResponse response) {
        final RequestId requestId = response.getRequestId();
        final PurchaseUpdatesResponse.RequestStatus status = response.getRequestStatus();
        Log.v(TAG, "IapListener.onPurchaseUpdatesResponse: " + status + "; requestId \"" + requestId + "\"");
        // Each page of updates arrives as its own call to this method; gotSomePurchaseUpdates runs
        // once per successful page.
        switch (status) {
            case SUCCESSFUL:
                final List<Receipt> receipts = response.getReceipts();
                final UserData userData = response.getUserData();
                final String newUserId = userData.getUserId();
                final String newMarketplace = userData.getMarketplace();

                Log.v(TAG, "IapListener.onPurchaseUpdatesResponse:     userId \"" + newUserId + "\"");
                Log.v(TAG, "IapListener.onPurchaseUpdatesResponse:     marketplace \"" + newMarketplace + "\"");
                Log.v(TAG, "IapListener.onPurchaseUpdatesResponse:     " + receipts.size() + " receipt(s)");

                iapManager.setUserId(newUserId, newMarketplace);

                // Every receipt in the page goes through the same handler as a direct purchase,
                // under the user set just above.
                for (Receipt receipt : receipts) {
                    iapManager.handlePurchaseReceipt(receipt, userData);
                }
                iapManager.gotSomePurchaseUpdates();

                // fetch the next batch of updates
                if (response.hasMore()) {
                    // Requesting again makes the next page arrive as another call here; a failed
                    // page stops the paging and disables all products.
                    iapManager.requestPurchaseUpdates();
                }
                break;
            default:
                iapManager.disableAllProducts();
            break;
        }
    }

    @Override
    public void onUserDataResponse(final UserDataResponse response) {
        final UserDataResponse.RequestStatus status = response.getRequestStatus();
        final RequestId requestId = response.getRequestId();
        Log.v(TAG, "IapListener.onUserDataResponse: " + status + "; requestId \"" + requestId + "\"");
        switch (status) {
            case SUCCESSFUL:
                final UserData userData = response.getUserData();
                final String newUserId = userData.getUserId();
                final String newMarketplace = userData.getMarketplace();
                Log.v(TAG, "IapListener.onUserDataResponse:     userId \"" + newUserId + "\"");
                Log.v(TAG, "IapListener.onUserDataResponse:     marketplace \"" + newMarketplace + "\"");
                iapManager.setUserId(newUserId, newMarketplace);
                // Verifications are retried once a user id is known, since unverified receipts are
                // looked up per user.
                iapManager.retryReceiptVerifications();
                break;
            default:
                // no user data; clear the current user
                iapManager.setUserId(null, null);
                break;
        }
    }

}
