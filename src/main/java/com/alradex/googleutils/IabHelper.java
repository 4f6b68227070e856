/*
 * Connects to Google Play's in-app billing service and runs three flows over it. startSetup binds
 * the service and checks in-app support; queryInventoryAsync gathers owned purchases and,
 * optionally, SKU details on a worker thread; launchPurchaseFlow and handleActivityResult carry
 * one purchase through Play's purchase screen. All flows share the bound service object mService,
 * so setup must succeed first; until then they answer IABHELPER_NOT_SET_UP. Only signature-checked
 * purchases reach an Inventory or a success result. dispose sets mDisposed, which silences pending
 * setup and inventory callbacks and drops the pending purchase listener.
 */
package com.alradex.googleutils;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;
import android.util.Base64;
import android.util.Log;

import com.alradex.telltale.SigningKey;
import com.android.vending.billing.IInAppBillingService;

import org.json.JSONException;

import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.List;

/**
 * Reaches Google Play's in-app billing service (API version 3) for managed in-app products: setup,
 * inventory queries and the purchase flow. Every purchase signature is verified against
 * SigningKey.base64EncodedPublicKeyDontHack; a purchase that fails it is never reported as owned
 * or bought. Listeners are called on the main thread, and not at all once the helper is disposed.
 */
public class IabHelper {

    /**
     * Play's own response codes; 0 is the only value IabResult.isSuccess accepts.
     */
    public static final int BILLING_RESPONSE_RESULT_OK = 0;
    public static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;

    // The helper's own result codes
    public static final int IABHELPER_REMOTE_EXCEPTION = -1001;
    /**
     * Negative codes the helper uses where Play gave no response code, for example on a
     * RemoteException or a cancelled purchase screen.
     */
    public static final int IABHELPER_BAD_RESPONSE = -1002;
    public static final int IABHELPER_VERIFICATION_FAILED = -1003;
    public static final int IABHELPER_SEND_INTENT_FAILED = -1004;
    public static final int IABHELPER_USER_CANCELLED = -1005;
    public static final int IABHELPER_UNKNOWN_PURCHASE_RESPONSE = -1006;
    public static final int IABHELPER_NOT_SET_UP = -1007;

    private static final String TAG = "IabHelper";
    /**
     * Passed to every service call; setup fails unless the service reports support for this
     * version with in-app items.
     */
    private static final int API_VERSION = 3;
    /**
     * Used as the item type in every call, so only managed in-app products are queried or bought,
     * never subscriptions.
     */
    private static final String ITEM_TYPE_INAPP = "inapp";

    public interface OnIabSetupFinishedListener {
        void onIabSetupFinished(IabResult result);
    }

    public interface QueryInventoryFinishedListener {
        void onQueryInventoryFinished(IabResult result, Inventory inventory);
    }

    public interface OnIabPurchaseFinishedListener {
        void onIabPurchaseFinished(IabResult result, Purchase purchase);
    }

    public interface OnConsumeFinishedListener {
        void onConsumeFinished(Purchase purchase, IabResult result);
    }

    private final Context mContext;
    /**
     * Bound to the main looper: the inventory worker thread posts its result through it so the
     * listener runs on the main thread.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private boolean mDebugLog = false;
    /**
     * Set once by dispose and never cleared; it is checked before the setup and inventory
     * callbacks.
     */
    private boolean mDisposed = false;
    private ServiceConnection mServiceConn;
    /**
     * Set when the service connects and cleared on disconnect or dispose; null means not set up.
     * The inventory thread copies it to a local once, so one query uses one service object
     * throughout.
     */
    private IInAppBillingService mService;

    // The purchase flow in progress
    private int mRequestCode;
    /**
     * Non-null only while a purchase screen is pending; handleActivityResult clears it before
     * calling it, so one result is delivered at most once.
     */
    private OnIabPurchaseFinishedListener mPurchaseListener;

    public IabHelper(Context context) {
        // Keeps the application context, so the binding does not depend on any one Activity and
        // the helper holds no Activity.
        mContext = context.getApplicationContext();
    }

    public void enableDebugLogging(boolean enable) {
        mDebugLog = enable;
    }

    private void logDebug(String message) {
        if (mDebugLog) Log.d(TAG, message);
    }

    /**
     * Binds to the billing service and checks that it supports in-app products.
     */
    public void startSetup(final OnIabSetupFinishedListener listener) {
        logDebug("Starting in-app billing setup.");
        // Android calls these callbacks on the main thread after bindService returns, so setup
        // success is reported from onServiceConnected, not from startSetup.
        mServiceConn = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder binder) {
                // A connection that arrives after dispose is ignored, and its listener is never
                // called.
                if (mDisposed) return;
                mService = IInAppBillingService.Stub.asInterface(binder);
                IabResult result;
                // asInterface returns null for a null binder, which is reported as billing
                // unavailable.
                if (mService == null) {
                    result = new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE,
                            "Billing service unavailable on device.");
                } else try {
                    int response = mService.isBillingSupported(API_VERSION, mContext.getPackageName(), ITEM_TYPE_INAPP);
                    // Any non-zero code, e.g. 3 (BILLING_UNAVAILABLE), becomes the result's
                    // response, so isFailure is true.
                    result = response == BILLING_RESPONSE_RESULT_OK
                            ? new IabResult(response, "Setup successful.")
                            : new IabResult(response, "Error checking for billing v3 support.");
                } catch (RemoteException e) {
                    result = new IabResult(IABHELPER_REMOTE_EXCEPTION, "RemoteException while setting up in-app billing.");
                }
                listener.onIabSetupFinished(result);
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                // Later queries and purchases then report IABHELPER_NOT_SET_UP. The connection
                // stays registered, so a reconnect calls onServiceConnected again, which reruns
                // the support check and calls the listener again.
                mService = null;
            }
        };

        // The package must be explicit: since Android 5.0, bindService rejects implicit service
        // intents.
        Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
        serviceIntent.setPackage("com.android.vending");
        // bindService returns false when no matching service exists; the listener is then called
        // synchronously, before startSetup returns.
        if (!mContext.bindService(serviceIntent, mServiceConn, Context.BIND_AUTO_CREATE)) {
            mServiceConn = null;
            listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE,
                    "Billing service unavailable on device."));
        }
    }

    /**
     * Unbinds from the billing service; no listener is called afterwards.
     */
    public void dispose() {
        logDebug("Disposing.");
        // Set first, so a connection or inventory result still in flight is dropped.
        mDisposed = true;
        if (mServiceConn != null) {
            // Unbinds only after a successful bind, because unbinding an unregistered connection
            // throws IllegalArgumentException.
            mContext.unbindService(mServiceConn);
            mServiceConn = null;
        }
        mService = null;
        mPurchaseListener = null;
    }

    /**
     * Queries the owned purchases and, when asked, the details of the owned SKUs and moreSkus, off
     * the main thread; the listener gets the result on the main thread.
     */
    public void queryInventoryAsync(final boolean querySkuDetails, final List<String> moreSkus,
                                    final QueryInventoryFinishedListener listener) {
        // Billing calls block on IPC, so each query gets a fresh thread and its own Inventory;
        // concurrent queries do not share state.
        new Thread(new Runnable() {
            @Override
            public void run() {
                final Inventory inventory = new Inventory();
                IabResult result = new IabResult(BILLING_RESPONSE_RESULT_OK, "Inventory refresh successful.");
                try {
                    IInAppBillingService service = mService;
                    if (service == null) {
                        result = new IabResult(IABHELPER_NOT_SET_UP, "IAB helper is not set up.");
                    } else {
                        // Purchases come first because querySkuDetails needs the owned SKUs; a
                        // failed purchase query skips the details and becomes the result.
                        int response = queryPurchases(service, inventory);
                        if (response == BILLING_RESPONSE_RESULT_OK && querySkuDetails) {
                            // moreSkus is iterated here, so it must be non-null whenever
                            // querySkuDetails is true.
                            response = querySkuDetails(service, inventory, moreSkus);
                        }
                        if (response != BILLING_RESPONSE_RESULT_OK) {
                            result = new IabResult(response, "Error refreshing inventory.");
                        }
                    }
                } catch (RemoteException e) {
                    result = new IabResult(IABHELPER_REMOTE_EXCEPTION, "Remote exception while refreshing inventory.");
                } catch (JSONException e) {
                    result = new IabResult(IABHELPER_BAD_RESPONSE, "Error parsing JSON response while refreshing inventory.");
                }
                final IabResult finalResult = result;
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // Checked on the main thread when the post runs, so a dispose between the
                        // query and delivery drops the result.
                        if (!mDisposed) listener.onQueryInventoryFinished(finalResult, inventory);
                    }
                });
            }
        }, "IabHelper inventory").start();
    }

    /**
     * Pages through getPurchases and adds each verified purchase to the inventory. It stops at the
     * first non-OK response code and returns it, leaving purchases from earlier pages in the
     * inventory.
     */
    private int queryPurchases(IInAppBillingService service, Inventory inventory) throws RemoteException, JSONException {
        // null requests the first page; each response's continuation token requests the next.
        String continuationToken = null;
        do {
            Bundle owned = service.getPurchases(API_VERSION, mContext.getPackageName(), ITEM_TYPE_INAPP, continuationToken);
            int response = owned.getInt("RESPONSE_CODE");
            if (response != BILLING_RESPONSE_RESULT_OK) return response;
            ArrayList<String> purchases = owned.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
            ArrayList<String> signatures = owned.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");
            // The two lists are parallel: signature i belongs to purchase i.
            for (int i = 0; i < purchases.size(); ++i) {
                Purchase purchase = new Purchase(purchases.get(i), signatures.get(i));
                // A purchase whose signature fails is logged and left out, so it reads as not
                // owned.
                if (verifyPurchase(purchase)) {
                    inventory.addPurchase(purchase);
                } else {
                    Log.w(TAG, "Purchase signature verification FAILED for sku " + purchase.getSku());
                }
            }
            continuationToken = owned.getString("INAPP_CONTINUATION_TOKEN");
        } while (continuationToken != null && !continuationToken.isEmpty());
        return BILLING_RESPONSE_RESULT_OK;
    }

    private int querySkuDetails(IInAppBillingService service, Inventory inventory, List<String> moreSkus)
            throws RemoteException, JSONException {
        // Builds the owned SKUs plus any moreSkus not already present; e.g. owned {a} with
        // moreSkus [a, b] queries [a, b].
        ArrayList<String> skus = new ArrayList<>(inventory.getOwnedSkus());
        for (String sku : moreSkus) {
            if (!skus.contains(sku)) skus.add(sku);
        }
        // With no SKUs, no call is made and the result stays OK.
        if (skus.isEmpty()) return BILLING_RESPONSE_RESULT_OK;
        Bundle query = new Bundle();
        query.putStringArrayList("ITEM_ID_LIST", skus);
        Bundle details = service.getSkuDetails(API_VERSION, mContext.getPackageName(), ITEM_TYPE_INAPP, query);
        int response = details.getInt("RESPONSE_CODE");
        if (response != BILLING_RESPONSE_RESULT_OK) return response;
        // Each returned JSON object becomes one SkuDetails keyed by its productId; a SKU that Play
        // does not return gets no entry.
        for (String json : details.getStringArrayList("DETAILS_LIST")) {
            inventory.addSkuDetails(new SkuDetails(json));
        }
        return BILLING_RESPONSE_RESULT_OK;
    }

    /**
     * Starts Google Play's purchase screen for the SKU; its result must be handed to
     * handleActivityResult. A flow that cannot start is reported at once.
     */
    public void launchPurchaseFlow(Activity activity, String sku, int requestCode,
                                   OnIabPurchaseFinishedListener listener, String extraData) {
        // When not set up, the failure is reported synchronously with a null purchase.
        if (mService == null) {
            listener.onIabPurchaseFinished(new IabResult(IABHELPER_NOT_SET_UP, "IAB helper is not set up."), null);
            return;
        }
        try {
            // extraData goes to Play as the purchase's developer payload.
            Bundle buyIntentBundle = mService.getBuyIntent(API_VERSION, mContext.getPackageName(), sku, ITEM_TYPE_INAPP, extraData);
            int response = buyIntentBundle.getInt("RESPONSE_CODE");
            if (response != BILLING_RESPONSE_RESULT_OK) {
                listener.onIabPurchaseFinished(new IabResult(response, "Unable to buy item"), null);
                return;
            }
            PendingIntent pendingIntent = buyIntentBundle.getParcelable("BUY_INTENT");
            // Both values are stored before the screen starts so handleActivityResult can match
            // the result. A later launch overwrites them, so only the latest flow's result is
            // matched.
            mRequestCode = requestCode;
            mPurchaseListener = listener;
            // The result comes back through the Activity's onActivityResult with requestCode, and
            // the app must pass it to handleActivityResult.
            activity.startIntentSenderForResult(pendingIntent.getIntentSender(), requestCode, new Intent(), 0, 0, 0);
        } catch (IntentSender.SendIntentException e) {
            mPurchaseListener = null;
            listener.onIabPurchaseFinished(new IabResult(IABHELPER_SEND_INTENT_FAILED, "Failed to send intent."), null);
        } catch (RemoteException e) {
            mPurchaseListener = null;
            listener.onIabPurchaseFinished(new IabResult(IABHELPER_REMOTE_EXCEPTION, "Remote exception while starting purchase flow"), null);
        }
    }

    /**
     * Handles the purchase screen's result. Returns false when the request code is not the
     * purchase flow's.
     */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        // The result is not ours, or no flow is pending (none launched, already handled, or
        // disposed), so the method returns false and the caller handles the result itself.
        if (requestCode != mRequestCode || mPurchaseListener == null) return false;
        OnIabPurchaseFinishedListener listener = mPurchaseListener;
        // Cleared before any callback, so a repeated result for the same code returns false
        // instead of reporting twice.
        mPurchaseListener = null;

        if (data == null) {
            listener.onIabPurchaseFinished(new IabResult(IABHELPER_BAD_RESPONSE, "Null data in IAB result"), null);
            return true;
        }
        // A missing RESPONSE_CODE extra counts as OK, which leaves resultCode to decide.
        int response = data.getIntExtra("RESPONSE_CODE", BILLING_RESPONSE_RESULT_OK);
        // RESULT_OK with response 0 is a completed purchase; RESULT_OK with, e.g., response 7
        // falls to the next branch and reports 7.
        if (resultCode == Activity.RESULT_OK && response == BILLING_RESPONSE_RESULT_OK) {
            String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
            String signature = data.getStringExtra("INAPP_DATA_SIGNATURE");
            Purchase purchase = null;
            try {
                // A missing extra, or JSON without productId, leaves purchase null and yields
                // IABHELPER_BAD_RESPONSE.
                if (purchaseData != null && signature != null) purchase = new Purchase(purchaseData, signature);
            } catch (JSONException e) {
                Log.e(TAG, "Failed to parse purchase data: " + e);
            }
            if (purchase == null) {
                listener.onIabPurchaseFinished(new IabResult(IABHELPER_BAD_RESPONSE, "IAB returned no valid purchase"), null);
            } else if (!verifyPurchase(purchase)) {
                // The purchase is passed along with the failure code so the caller can see which
                // SKU failed; the result is still not a success.
                listener.onIabPurchaseFinished(new IabResult(IABHELPER_VERIFICATION_FAILED,
                        "Signature verification failed for sku " + purchase.getSku()), purchase);
            } else {
                listener.onIabPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Success"), purchase);
            }
        } else if (resultCode == Activity.RESULT_OK) {
            listener.onIabPurchaseFinished(new IabResult(response, "Problem purchasing item."), null);
        } else if (resultCode == Activity.RESULT_CANCELED) {
            // RESULT_CANCELED maps to the helper's own code whatever RESPONSE_CODE held.
            listener.onIabPurchaseFinished(new IabResult(IABHELPER_USER_CANCELLED, "User canceled."), null);
        } else {
            listener.onIabPurchaseFinished(new IabResult(IABHELPER_UNKNOWN_PURCHASE_RESPONSE, "Unknown purchase response."), null);
        }
        return true;
    }

    /**
     * SHA1withRSA over the purchase JSON with the app's licence key; false for any key, signature
     * or data that does not check out.
     */
    private static boolean verifyPurchase(Purchase purchase) {
        try {
            // The key is decoded and parsed on every call; a malformed key throws, which makes
            // every verification false.
            byte[] encodedKey = Base64.decode(SigningKey.base64EncodedPublicKeyDontHack, Base64.DEFAULT);
            PublicKey key = KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(encodedKey));
            Signature verifier = Signature.getInstance("SHA1withRSA");
            verifier.initVerify(key);
            // Verifies the exact JSON string Play sent, encoded as UTF-8; any re-serialization
            // would change the bytes and fail the check.
            verifier.update(purchase.getOriginalJson().getBytes("UTF-8"));
            return verifier.verify(Base64.decode(purchase.getSignature(), Base64.DEFAULT));
        } catch (Exception e) {
            Log.e(TAG, "Purchase verification failed: " + e);
            return false;
        }
    }
}
