/*
 * Adapts the TelltaleActivity hooks to an in-app purchase manager built on the purchasing library
 * whose listener appears below. onCreate creates the manager. onResume activates it and asks for
 * user data, and onPause deactivates it. Purchase, product-data and purchase-update requests are
 * forwarded to it. Verification results that reach onPurchaseVerificationResult are handed back to
 * it. Hooks for sign-in, achievements and video recording are stubs that only log or return a
 * fixed value.
 */
package com.alradex.amazon;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.support.annotation.Keep;
import android.util.Log;

import com.alradex.telltale.TelltaleActivity;

/** Version of TelltaleActivity that uses the Amazon billing API.
 *
 * Receipt validation and confirmation of purchases & entitlements is asynchronous,
 *  via server verification.
 * Purchase state is remembered (per Amazon user) between uses of the app, using an
 *  SQLite database.
 */
public class AmazonActivity extends TelltaleActivity {

    /**
     * Created in onCreate; every other override dereferences it, so none of them may run before
     * onCreate.
     */
    private IapManager iapManager;

    static {
        // Runs once when the class is loaded, so the native side is prepared before any instance
        // exists or any native call is made.
        cacheJniMetadata();
    }

    private static native void cacheJniMetadata();

    static native void verifyPurchaseAsync(String receiptId, String userId, String sku, String context);


    @Override
    protected boolean doFacebookLoginInternal(String includeFriends) {
        Log.i("Telltale", "doFacebookLoginInternal - not implemented!");
        // A false result tells the base class that no login took place.
        return false;
    }

    public void enableReceiptVerification() {
        iapManager.enableReceiptVerification();
    }

    @Override
    protected String getFacebookAcessTokenInternal(String arg) {
        Log.i("Telltale", "getFacebookAcessTokenInternal - not implemented!");
        return "";
    }

    @Override
    protected String getPurchaseProviderInternal() {
        return "Amazon";
    }

    @Override
    protected boolean isDataAvailableInternal() {
        return iapManager.hasProductData();
    }

    @Override
    protected boolean isFacebookLoginActiveInternal() {
        Log.i("Telltale", "isFacebookLoginActiveInternal - not implemented!");
        return false;
    }

    @Override
    protected boolean isSignedInInternal() {
        return false;
    }

    @Override
    @SuppressLint("DefaultLocale")
    protected boolean isTVInternal() {
        // The model is lowercased before matching, so "AFTX" and "aftx" both count as TV devices,
        // while a model such as "XAFT" does not.
        return getHardwareModel().toLowerCase().startsWith("aft");
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // super.onCreate runs first so the activity is set up before the manager is given a
        // reference to it.
        iapManager = new IapManager(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        iapManager.deactivate();
    }

    @Override
    protected void onPurchaseInternal(String sku) {
        iapManager.requestPurchase(sku);
    }

    @Override
    @Keep
    protected void onPurchaseVerificationResult(
            String receiptId,
            String userId,
            String sku,
            boolean isPurchaseConfirmed)
    {
        iapManager.handleReceiptVerification(userId, receiptId, sku, isPurchaseConfirmed);
    }


    @Override
    protected void onResume() {
        super.onResume();
        // The manager is activated before any request so that it can receive the responses.
        iapManager.activate();
        iapManager.requestUserData();
        // Purchase updates are requested here only once product data exists; until then,
        // updatePurchasesInternal requests them together with the product data.
        if (iapManager.hasProductData()) {
            iapManager.requestPurchaseUpdates();
        }
    }

    @Override
    protected void onUnlockAchievementInternal(String achievementId) {
        Log.v("Telltale", "onUnlockAchievementInternal - not implemented!");
    }

    @Override
    protected void openAchievementUIInternal() {
        Log.v("Telltale", "openAchievementUIInternal - not implemented!");
    }

    @Override
    protected void startVideoRecordingInternal() {
    }

    @Override
    protected void updatePurchasesInternal(final String[] skus) {
        // While hasProductData reports false, each call requests product data and then purchase
        // updates. Once it reports true, the call does nothing and the skus argument is ignored.
        if (!iapManager.hasProductData()) {
            // product data is only requested once
            iapManager.requestProductData(skus);
            iapManager.requestPurchaseUpdates();
        }
    }



}
