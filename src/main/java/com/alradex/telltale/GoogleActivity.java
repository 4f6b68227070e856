package com.alradex.telltale;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.UiModeManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentSender;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.CheckResult;
import android.support.annotation.Keep;
import android.support.annotation.NonNull;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.games.Games;
import com.google.example.games.basegameutils.BaseGameUtils;
import com.alradex.gameapp.R;
import com.alradex.googleutils.IabHelper;
import com.alradex.googleutils.IabResult;
import com.alradex.googleutils.Inventory;
import com.alradex.googleutils.Purchase;
import com.alradex.googleutils.SkuDetails;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;

/**
 * Activity for integration with Google
 */
public class GoogleActivity extends TelltaleActivity implements GoogleApiClient.ConnectionCallbacks,
    GoogleApiClient.OnConnectionFailedListener {

    // Log tag
    private static final String TAG = "Telltale";

    // Client used to interact with Google APIs
    private GoogleApiClient mGoogleApiClient;
    private boolean         mEnableGoogleApi = true;

    // Is there a ConnectionResult resolution in progress?
    private boolean mResolvingError = false;

    // Should the sign-in flow be started automatically when the connection fails?
    private boolean mAutoStartSignInflow = true;

    // Request code for resolving connection errors
    private static final int REQUEST_RESOLVE_ERROR = 1001;

    // Dialog argument and saved state keys
    private static final String DIALOG_ERROR = "dialog_error";
    private static final String STATE_RESOLVING_ERROR = "resolving_error";

    // Purchase provider identifier for Google Play
    private static final String GOOGLE_PLAY = "Google";

    /********************************************\
        Provider-independent virtual methods
    \********************************************/

    /*
     * Determine if data is available from the purchase vendor
     */
    @Override
    protected boolean isDataAvailableInternal() {
        // Becomes true when the first inventory query returns, even if the query failed.
        return isDataReturned;
    }

    /*
     * Get product catalog from the purchase provider
     */
    @Override
    public void updatePurchasesInternal(String[] skus) {
        Log.d(TAG, "updatePurchasesInternal");

        // Only the first call creates the helper. Later calls are ignored, and mSkus keeps the
        // list from that first call.
        if(mHelper == null) {
            Log.d(TAG, "Creating IAB helper.");
            mHelper = new IabHelper(this);
            mSkus = skus;

            // enable debug logging (for a production application, you should set this to false).
            mHelper.enableDebugLogging(false);

            // Start set up
            Log.d(TAG, "Starting setup.");
            mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
                public void onIabSetupFinished(IabResult result) {
                    Log.d(TAG, "Setup finished.");
                    if (!result.isSuccess()) {
                         // Oh noes, there was a problem.
                        complain("Problem setting up in-app billing: " + result);
                        return;
                    }
                    // onDestroy disposes of the helper and sets it to null, so a late setup
                    // callback must stop here.
                    if (mHelper == null) return; // object has been disposed of

                    // IAB is fully set up. Now, let's get an inventory of stuff we own.
                    Log.d(TAG, "Setup successful. Querying inventory.");
                    // Builds a mutable copy of the captured skus array for the inventory query.
                    List<String> skuList = new ArrayList<String>(Arrays.asList(skus));
                    mHelper.queryInventoryAsync(true, skuList, mGotInventoryListener);
                }
            });
        }
    }

    /**
     * Determine whether a purchase is not legitimate.
     * No purchase is blacklisted here.
     */
    private boolean isPurchaseBlacklisted(Purchase purchase) {
        return false;
    }

    private void addPurchaseToBlacklist(Purchase purchase) {}

    

    /********************************************\
        Platform-specific virtual methods
    \********************************************/
    @Override
    protected boolean isFacebookLoginActiveInternal() {
        return false;
    }

    @Override
    protected boolean doFacebookLoginInternal(String scopes) {
        return false;
    }

    @Override
    protected String getFacebookAcessTokenInternal(String packageName) {
        return "";
    }

    /*
     * Signed in once the Google API client has been created
     */
    @Override
    protected boolean isSignedInInternal() {
        // True as soon as the client exists, even before it connects or while it is disconnected.
        return mGoogleApiClient != null;
    }

    /*
     * Determine whether the device is a TV (see Android documentation for Configuring for Android TV)
     */
    @SuppressLint("InlinedApi")
    @Override
    protected boolean isTVInternal() {
        // The UI mode check only runs on API 13 (HONEYCOMB_MR2) or later. Older devices always
        // report false.
        return android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB_MR2
               &&
               ((UiModeManager)getContext().getSystemService(Context.UI_MODE_SERVICE))
                .getCurrentModeType() == Configuration.UI_MODE_TYPE_TELEVISION;
    }

    @Override
    protected String getPurchaseProviderInternal() {
        return GOOGLE_PLAY;
    }

    /*
     * Unlock an achievement on Google Play Games
     */
    @Override
    protected void onUnlockAchievementInternal(String achievementId) {
        // Surrounding whitespace is stripped before the ID is used or logged.
        String id = achievementId.trim();
        Log.d(TAG, "Unlocking achievement: " + id);

        if(mGoogleApiClient != null && mGoogleApiClient.isConnected()) {
            Games.Achievements.unlock(mGoogleApiClient, id);
        } else {
            Log.e(TAG, "Failed to unlock achievement: " + id);
        }
    }

    /*
     * Show the Google Play Games achievements screen
     */
    @Override
    protected void openAchievementUIInternal() {
        if(mGoogleApiClient != null && mGoogleApiClient.isConnected()) {
            try {
                Intent achievementsIntent = Games.Achievements.getAchievementsIntent(mGoogleApiClient);
                if(achievementsIntent != null) {
                    // Request code 777 is not handled by this activity. Its result is passed to
                    // the billing helper path.
                    startActivityForResult(achievementsIntent, 777);
                }
            } catch (Exception e) {
                Log.e("SDL", "Failed to open achievement UI: " + e.getMessage() + "\n\n" + e.getStackTrace());
            }
        }
    }

    /*
     * Show the Google Play Games video capture overlay
     */
    @Override
    protected void startVideoRecordingInternal() {
        // Only checks that the client exists, not that it is connected. The info log is written
        // even when launching fails.
        if(mGoogleApiClient != null) {
            try {
                Intent captureOverlayIntent = Games.Videos.getCaptureOverlayIntent(mGoogleApiClient);
                if(captureOverlayIntent != null) {
                    startActivityForResult(captureOverlayIntent, 777);
                }
            } catch (Exception e) {
                Log.e("SDL", "Error starting video: " + e.getMessage() + "\n\n" + e.getStackTrace());
            }
            Log.i("SDL", "Starting video recording");
        }
    }

    
    /********************************************\
        Standard Google class lifecycle methods
    \********************************************/

    /*
     * Restore state and create the Google API client
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Restored across recreation so that a resolution still in flight is not started a second
        // time.
        mResolvingError = savedInstanceState != null
            && savedInstanceState.getBoolean(STATE_RESOLVING_ERROR, false);

        // Prompts the user to install or update Play services if needed. This is repeated in
        // onResume.
        GoogleApiAvailability.getInstance().makeGooglePlayServicesAvailable(this);
        mCurrentPurchaseSku = null;

        // Create the client with access to Play Games
        if(mEnableGoogleApi) {
            // onStart and onConnectionSuspended call connect whenever mEnableGoogleApi is set, so
            // the client must be built here under the same flag.
            mGoogleApiClient = new GoogleApiClient.Builder(this)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .addApi(Games.API).addScope(Games.SCOPE_GAMES)
                .build();
        }
    }

    /*
     * Called when the Play Games services client is connected.
     */
    @Override
    public void onConnected(Bundle bundle) {
        Log.d(TAG, "onConnected() called. Sign in successful!");
    }

    @Override
    public void onConnectionSuspended(int cause) {
        if(mEnableGoogleApi) {
            Log.d(TAG, "onConnectionSuspended() called. Trying to reconnect.");
            mGoogleApiClient.connect();
        }
    }

    /*
     * This method is called when the Play Games services API failed to connect,
     * possibly because the device needs to update Play Services or because the
     * user needs to sign in. Use the provided {@code ConnectionResult} to
     * determine which error resolution to execute.
     * In most cases, the Play Games services code triggers the appropriate flow,
     * causing the resolution to launch automatically.
     */
    @Override
    public void onConnectionFailed(@NonNull ConnectionResult result) {
        Log.d(TAG, "onConnectionFailed() called, result: " + result);

        // Only one automatic resolution runs per activity instance. mAutoStartSignInflow is
        // cleared below and never set again, so later failures are only logged.
        if (mResolvingError || !mAutoStartSignInflow) {
            // Already attempting to resolve an error.
            return;
        }

        mAutoStartSignInflow = false;
        mResolvingError = true;

        if (result.hasResolution()) {
            try
            {
                result.startResolutionForResult(this, REQUEST_RESOLVE_ERROR);
            } catch (IntentSender.SendIntentException e) {
                // There was an error with the resolution intent. Try again.
                Log.w(TAG, "onConnectionFailed: " + e);
                // The resolution intent could not be sent, so retry the connection and allow a
                // later failure to be resolved again.
                mGoogleApiClient.connect();
                mResolvingError = false;
            }
        } else {
            // Connection failure can't be resolved, show the dialog.
            showErrorDialog(result.getErrorCode());
        }
    }

    // Fragment displays an error dialog.
    public static class ErrorDialogFragment extends DialogFragment {
        public ErrorDialogFragment() { }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            // The error code comes from the arguments, so the dialog can be rebuilt after the
            // fragment is recreated.
            return GoogleApiAvailability.getInstance()
                .getErrorDialog(this.getActivity(), this.getArguments().getInt(DIALOG_ERROR), REQUEST_RESOLVE_ERROR);
        }

        /**
         * Casts the host to GoogleActivity, so this fragment must only be shown from this
         * activity. Clearing the flag here lets the next failure be handled.
         */
        @Override
        public void onDismiss(DialogInterface dialog) {
            ((GoogleActivity)this.getActivity()).onDialogDismissed();
        }
    }

    // Completed Sign in connection flow dialog
    private void onDialogDismissed() {
        mResolvingError = false;
    }

    private void showErrorDialog(int errorCode) {
        // Create a fragment for the error dialog
        Bundle args = new Bundle();
        ErrorDialogFragment dialogFragment = new ErrorDialogFragment();
        // Pass the error that should be displayed
        args.putInt(DIALOG_ERROR, errorCode);
        dialogFragment.setArguments(args);
        dialogFragment.show(this.getFragmentManager(), "errordialog");
    }

    /*
     * Determine whether the app was opened from a Firebase notification
     */
    @CheckResult
    private boolean didFirebaseMessageOpenApp() {
        return newIntent != null && "com.alradex.minecraft200.notificationOpen".equals(newIntent.getAction());
    }

    /*
     * Accept results from launched activities
     */
    @Override
    protected void onActivityResult(int requestCode, int responseCode, Intent intent) {
        Log.d(TAG, "onActivityResult(" + requestCode + "," + responseCode + "," + intent);

        if(requestCode == REQUEST_RESOLVE_ERROR) {
            if (mEnableGoogleApi) {
                mResolvingError = false;
                if(responseCode == RESULT_OK) {
                    // Avoids a second connect while a connect is already pending or done.
                    if(!mGoogleApiClient.isConnecting() && !mGoogleApiClient.isConnected()) {
                        mGoogleApiClient.connect();
                    }
                } else {
                    try {
                        // Error: display failure
                        BaseGameUtils.showActivityResultError(this, requestCode, responseCode, R.string.signin_failure);
                    } catch (Exception e) {
                        Log.e("SDL", "Error showing error dialog: " + e.getMessage() + "\n\n" + e.getStackTrace());
                    }
                }
            }

        // Otherwise let the billing helper handle it first
        } else if (mHelper!=null) {
            // Pass on the activity result to the IabHelper for handling
            if (!mHelper.handleActivityResult(requestCode, responseCode, intent)) {
                // not handled, so handle it ourselves (here's where you'd
                // perform any handling of activity results not related to in-app
                // billing...
                super.onActivityResult(requestCode, responseCode, intent);
            }
            else {
                Log.d(TAG, "onActivityResult handled by IABUtil.");
            }
        }
    }

    /*
     * Called when activity is resumed
     */
    @Override
    protected void onResume() {
        GoogleApiAvailability.getInstance().makeGooglePlayServicesAvailable(this);

        // For Firebase: If application is returning due to message open, notify Firebase.
        if (didFirebaseMessageOpenApp()) {
            // A notification was received/opened by the user and now user has resumed the app.
            TelltaleFirebaseMessagingService.httpPostOpenedAppEventAsync(getApplicationContext(), newIntent);
        }

        super.onResume();
    }

    /*
     * Called when activity is started
     */
    @Override
    public void onStart() {
        Log.d(TAG, "onStart()");
        super.onStart();

        // Connect the client
        if(mEnableGoogleApi)
            mGoogleApiClient.connect();
    }

    /*
     * Called when activity is stopped
     */
    @Override
    public void onStop() {
        Log.d(TAG, "onStop()");
        super.onStop();

        // Disconnect from Google
        if(mGoogleApiClient != null && mGoogleApiClient.isConnected()) {
            mGoogleApiClient.disconnect();
        }
    }

    @Override
    public void onDestroy() {
        Log.d(TAG, "Destroying helper.");
        // Setting mHelper to null makes pending billing callbacks return early.
        if (mHelper != null) {
            mHelper.dispose();
            mHelper = null;
        }

        super.onDestroy();
    }

    // save activity state parameters
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Read back in onCreate so an in-flight resolution survives recreation.
        outState.putBoolean(STATE_RESOLVING_ERROR, mResolvingError);
    }

    /********************************************\
        Native (JNI) method bindings
    \********************************************/
    private native static void cacheJniMetadata();

    static {
        // Runs when the class is initialized. The library holding this native method must be
        // loaded by then, or UnsatisfiedLinkError is thrown.
        cacheJniMetadata();
    }


    /******************************************\
        Purchase handling references/methods
    \******************************************/

    /*
     * IabHelper instance responsible for dispatching the actual in-app purchase
     * requests and for communicating with Google Play
     */
    IabHelper mHelper;

    // SKUs encoded for the purchase provider
    String[] mSkus;

    // The SKU we're currently purchasing (null if no purchase active)
    String mCurrentPurchaseSku;

    /**
     * Request code for the purchase flow. It must differ from REQUEST_RESOLVE_ERROR, which
     * onActivityResult handles itself.
     */
    static final int RC_REQUEST = 10001;

    private static final String testSkuPurchased = "android.test.purchased";
    private static final String testSkuCanceled = "android.test.canceled";
    private static final String testSkuRefunded = "android.test.refunded";
    private static final String testSkuUnavailable = "android.test.item_unavailable";

    private static String firebaseInstanceIDToken = null;
    @CheckResult
    @Keep
    private static String getNotificationAddress() {
        // The token is cached after the first non-null result. A null result is requested again on
        // the next call.
        if (firebaseInstanceIDToken == null) {
            firebaseInstanceIDToken = TelltaleFirebaseInstanceIDService.acquireToken();
        }
        return firebaseInstanceIDToken;
    }

    // Log an error message
    void complain(String message) {
        Log.e(TAG, "**** Telltale Error: " + message);
    }

    // Debugging utility: show alert with message
    void alert(String message) {
        AlertDialog.Builder bld = new AlertDialog.Builder(this);
        bld.setMessage(message);
        bld.setNeutralButton("OK", null);
        Log.d(TAG, "Showing alert dialog: " + message);
        bld.create().show();
    }

    // Listener to query the server for state of products (and owned ones)
    IabHelper.QueryInventoryFinishedListener mGotInventoryListener = new IabHelper.QueryInventoryFinishedListener() {
        public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
            Log.d(TAG, "Query inventory finished.");
            // Set before the disposal and failure checks, so "data available" does not mean the
            // query succeeded.
            isDataReturned = true;

            // Have we been disposed of in the meantime? If so, quit.
            if (mHelper == null) return;

            // Is it a failure?
            if (result.isFailure()) {
                complain("Failed to query inventory: " + result);
                return;
            }

            Log.d(TAG, "Query inventory was successful.");
            if(mSkus != null) {
                for(String sku : mSkus) {
                    Purchase purchasedItem = inventory.getPurchase(sku);
                    SkuDetails skuDetails = inventory.getSkuDetails(sku);

                    // A SKU counts as available only when details exist and the description is not
                    // "UNAVAILABLE".
                    boolean isAvailable = skuDetails != null && !skuDetails.getDescription().equals("UNAVAILABLE");
                    boolean isPurchased = purchasedItem != null && !isPurchaseBlacklisted(purchasedItem);
                    SkuInfo.setProductState(sku, isAvailable, isPurchased);

                    if(isPurchased) {
                        // Every owned SKU is reported to native code as purchased and sent for
                        // verification again on each inventory query.
                        TelltaleActivity.nativeOnPurchaseComplete(sku, true, "Purchased");
                        verifyPurchaseAsync(purchasedItem);
                    }
                }
            }

            Log.d(TAG, "Initial inventory query finished; enabling main UI.");
        }
    };

    static void verifyPurchaseAsync(Purchase purchase) {
        String sku = purchase.getSku();
        String purchaseSigned = purchase.getOriginalJson();
        String purchaseSignature = purchase.getSignature();
        // Example payload:
        // {"vendor":"Google","vendordata":{"purchaseSigned":"<json>","purchaseSignature":"<sig>"}}.
        // JSONObject.quote adds quotes and escapes both strings.
        verifyPurchaseAsync(sku, "{\"vendor\":\"Google\",\"vendordata\":{\"purchaseSigned\":" + JSONObject.quote(purchaseSigned) + ",\"purchaseSignature\":" + JSONObject.quote(purchaseSignature) + "}}");
    }

    static native void verifyPurchaseAsync(String sku, String vendorverificationdata);

    @Override
    @Keep
    protected void onPurchaseVerificationResult(String vendor, String vendorData, String sku, boolean isSuccess) {
        // Only failure is acted on. A successful verification leaves the state set when the
        // purchase was recorded.
        if (!isSuccess) {
            String failureMessage = getString(R.string.purchase_verified_illegitimate);
            SkuInfo.setProductPurchased(sku, false);
            TelltaleActivity.nativeOnPurchaseComplete(sku, false, failureMessage);
        }
    }

    /*
     * Initiates the purchasing process by launching the purchase flow from the provider
     */
    @Override
    public void onPurchaseInternal(String sku) {
        Log.d(TAG, "onPurchaseInternal");
        // Do not start a purchase if the provider is not currently set up
        if(mHelper == null || mGoogleApiClient == null)
            return;

        mCurrentPurchaseSku = sku;
        mHelper.launchPurchaseFlow(this, sku, RC_REQUEST,
            mPurchaseFinishedListener, "");
    }

    // Callback for when a purchase is finished
    IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
        public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
            // if we were disposed of in the meantime, quit.
            if (mHelper == null) return;

            // On failure the purchase can be null, so the SKU that was requested is reported
            // instead.
            String purchasedSku = purchase != null
                ? purchase.getSku()
                : mCurrentPurchaseSku;

            boolean success;
            String message;
            if (result.isSuccess()) {
                boolean isLegitPurchase = !isPurchaseBlacklisted(purchase);
                // Marks the SKU as available, and as purchased only when the purchase is not
                // blacklisted.
                SkuInfo.setProductState(purchasedSku, true, isLegitPurchase);

                success = true;
                if(isLegitPurchase) {
                    verifyPurchaseAsync(purchase);
                    message = "Purchase Successful";
                    Log.d(TAG, "Purchase success: " + result + ", purchase: " + purchase);
                }
                else {
                    success = false;
                    message = getString(R.string.purchase_verified_illegitimate);
                }
            }
            else {
                success = false;
                message = "Error purchasing: " + result;
                Log.e(TAG, "Purchase failure: " + result + ", purchase: " + purchase);
            }

            TelltaleActivity.nativeOnPurchaseComplete(purchasedSku, success, message);

            // Clears the pending SKU only when the finished purchase matches it. A mismatch leaves
            // it set.
            if(mCurrentPurchaseSku == null || !mCurrentPurchaseSku.equals(purchasedSku)) {
                Log.d(TAG, "purchase finish unexpected; finished " + purchasedSku + ", expected " + mCurrentPurchaseSku);
            }
            else {
                mCurrentPurchaseSku = null;
            }
        }
    };

    IabHelper.OnConsumeFinishedListener mConsumeFinishedListener = new IabHelper.OnConsumeFinishedListener() {
        public void onConsumeFinished(Purchase purchase, IabResult result) {
            Log.d(TAG, "Consumption finished. Purchase: " + purchase + ", result: " + result);

            // if we were disposed of in the meantime, quit.
            if (mHelper == null) return;

            Log.d(TAG, "End consumption flow.");
        }
    };

    private boolean isDataReturned = false;
}
