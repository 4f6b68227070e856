/*
 * Drives GoogleActivity under Robolectric through Play Games sign-in, achievements and video
 * capture, the in-app billing catalogue and purchase flow, purchase verification and platform
 * queries. Results are checked through Robolectric shadows and through the log lines written under
 * the Telltale, PlayGames and Engine tags. Each test starts from a freshly set-up activity with
 * the static SKU table emptied. Asynchronous work is observed by idling the main looper. For the
 * billing query, the test also polls the log until the finishing message appears.
 */
package com.alradex.telltale;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DialogFragment;
import android.app.PendingIntent;
import android.app.UiModeManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Looper;
import android.util.Base64;
import android.widget.TextView;

import com.alradex.gameapp.R;
import com.android.vending.billing.InAppBillingStandIn;
import com.google.android.gms.common.ConnectionResult;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

import java.lang.reflect.Method;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.Signature;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class GoogleActivityTest {

    private static final String BILLING_ACTION = "com.android.vending.billing.InAppBillingService.BIND";
    private ActivityController<GoogleActivity> controller;
    private GoogleActivity activity;

    @Before
    public void startActivity() {
        // SkuInfo keeps its table in a static field, so it is emptied before the activity is
        // built; otherwise enabled or purchased flags from an earlier test would remain.
        SkuInfo.SkuInfos.clear();
        // setup() takes the activity through create, start and resume, so whatever those callbacks
        // start has already been issued when a test body runs.
        controller = Robolectric.buildActivity(GoogleActivity.class).setup();
        activity = controller.get();
        // Runs what the lifecycle posted to the main looper before the test looks at logs or
        // state.
        idle();
    }

    /**
     * Runs the messages now queued on the main looper; posted callbacks only run within a test
     * when this is called.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Gathers the messages logged under one tag, in log order; the log accumulates over the whole
     * test, so a contains check also sees earlier lines.
     */
    private static List<String> logs(String tag) {
        List<String> messages = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) messages.add(item.msg);
        return messages;
    }

    /**
     * Builds a failed connection result. With a resolution, the activity can start it as an intent
     * sender; without one, it falls back to the error dialog checked in the second test.
     */
    private static ConnectionResult failure(boolean withResolution) {
        Context app = RuntimeEnvironment.getApplication();
        // The pending intent is never fired here; the tests only read the intent sender request
        // the activity records.
        PendingIntent resolution = withResolution
                ? PendingIntent.getActivity(app, 0, new Intent("com.google.android.gms.SIGN_IN"), 0) : null;
        // The error code passed here is echoed in the error dialog text asserted below.
        return new ConnectionResult(4, resolution);
    }

    private void bindBilling() {
        Context app = RuntimeEnvironment.getApplication();
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(
                new Intent(BILLING_ACTION).setPackage("com.android.vending"),
                new ComponentName("com.android.vending", "InAppBillingService"), new InAppBillingStandIn(app));
    }

    /** Idles the main looper until the inventory query from the billing helper's thread is back. */
    private void updatePurchases(String... skus) throws InterruptedException {
        activity.updatePurchasesInternal(skus);
        // Polls at most 200 rounds of 10 ms, about two seconds. If the finishing line never
        // appears, the loop simply ends and the following assertions fail instead of hanging.
        for (int i = 0; i < 200 && !logs("Telltale").contains("Query inventory finished."); i++) {
            Thread.sleep(10);
            // Each round idles so that callbacks posted back from the helper's thread get run on
            // the main looper.
            idle();
        }
    }

    @Test
    public void connectsOnStartDisconnectsOnStopAndKeepsResolvingAcrossRecreation() {
        // The connect issued during setup must have succeeded.
        assertTrue(logs("Telltale").contains("onConnected() called. Sign in successful!"));
        // Stopping the activity must disconnect the Play Games client.
        controller.pause().stop();
        assertTrue(logs("PlayGames").contains("disconnected"));
        // Brings the activity back to resumed before feeding it a failure.
        controller.start().resume();

        activity.onConnectionFailed(failure(true));
        // A failure with a resolution is started as an intent sender for result under request code
        // 1001.
        assertEquals(1001, shadowOf(activity).getLastIntentSenderRequest().requestCode);
        // recreate() builds a new instance from saved state; the in-flight resolution must survive
        // it, so a failure on the new instance must not start another sign-in.
        controller.recreate();
        GoogleActivity recreated = controller.get();
        recreated.onConnectionFailed(failure(true));
        assertNull("no second resolution while one is in flight", shadowOf(recreated).getLastIntentSenderRequest());
    }

    @Test
    public void connectionFailureResolvesOrShowsErrorDialog() {
        controller.pause().stop();
        activity.onConnectionFailed(failure(true));
        // Returning RESULT_OK for request 1001 hands the resolution back; the log is then checked
        // for a Play Games connect with the games scope.
        shadowOf(activity).callOnActivityResult(1001, Activity.RESULT_OK, null);
        idle();
        assertTrue(logs("PlayGames").contains("connected [Games.API, https://www.googleapis.com/auth/games]"));

        ShadowActivity.IntentSenderRequest first = shadowOf(activity).getLastIntentSenderRequest();
        activity.onConnectionFailed(failure(true));
        // assertSame compares the recorded request object, so any further intent sender started by
        // this failure would make it fail.
        assertSame("only the first failure starts the sign-in flow", first, shadowOf(activity).getLastIntentSenderRequest());

        // A fresh activity is used for each remaining case, because the first one has already
        // started a resolution.
        GoogleActivity second = Robolectric.buildActivity(GoogleActivity.class).setup().get();
        second.onConnectionFailed(failure(true));
        // A cancelled resolution must end in an alert carrying the signin_failure text.
        shadowOf(second).callOnActivityResult(1001, Activity.RESULT_CANCELED, null);
        assertEquals(second.getString(R.string.signin_failure),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

        GoogleActivity third = Robolectric.buildActivity(GoogleActivity.class).setup().get();
        third.onConnectionFailed(failure(false));
        // Without a resolution, the error dialog is shown as a fragment tagged errordialog; the
        // commit is asynchronous, so pending transactions are run before the lookup.
        third.getFragmentManager().executePendingTransactions();
        DialogFragment shown = (DialogFragment) third.getFragmentManager().findFragmentByTag("errordialog");
        TextView message = shown.getDialog().findViewById(android.R.id.message);
        assertEquals("Google Play services error 4", message.getText().toString());
    }

    @Test
    public void achievementsAndVideoGoThroughPlayGames() {
        // The ID is passed with surrounding spaces, and the PlayGames log must show it trimmed.
        activity.onUnlockAchievementInternal(" first_episode ");
        assertTrue(logs("PlayGames").contains("unlock achievement first_episode"));
        activity.openAchievementUIInternal();
        // getNextStartedActivityForResult consumes the recorded start, so the next call sees the
        // capture overlay intent rather than this one again.
        Intent achievements = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals("com.google.android.gms.games.VIEW_ACHIEVEMENTS", achievements.getAction());
        activity.startVideoRecordingInternal();
        assertEquals("com.google.android.gms.games.SHOW_CAPTURE_OVERLAY",
                shadowOf(activity).getNextStartedActivityForResult().intent.getAction());

        // Once stopped, an unlock is not forwarded to Play Games; the activity logs a failure
        // naming the achievement instead.
        controller.pause().stop();
        activity.onUnlockAchievementInternal("second_episode");
        assertFalse(logs("PlayGames").contains("unlock achievement second_episode"));
        assertTrue(logs("Telltale").contains("Failed to unlock achievement: second_episode"));
    }

    @Test
    public void catalogueSetsEachSkuAndReportsNothingOwned() throws Exception {
        bindBilling();
        // No catalogue data exists before any query has finished.
        assertFalse(activity.isDataAvailableInternal());
        updatePurchases("sku1", "sku2");
        assertTrue(activity.isDataAvailableInternal());
        // Every requested SKU must come back enabled and not purchased, and no purchase callback
        // may reach the engine.
        for (String sku : new String[] {"sku1", "sku2"}) {
            SkuInfo info = SkuInfo.GetSkuInfo(sku);
            assertTrue(info.enabled);
            assertFalse(info.purchased);
        }
        assertFalse(logs("Engine").toString().contains("nativeOnPurchaseComplete"));
    }

    @Test
    public void catalogueWithoutBillingServiceFailsSetup() throws Exception {
        // Makes any bind for the billing action fail, so the billing helper's setup reports a
        // problem.
        shadowOf(RuntimeEnvironment.getApplication()).declareActionUnbindable(BILLING_ACTION);
        activity.updatePurchasesInternal(new String[] {"sku1"});
        idle();
        assertTrue(logs("Telltale").toString().contains("Problem setting up in-app billing"));
        // With setup failed, data stays unavailable, and a purchase is reported to the engine as
        // failed with an Error purchasing message.
        assertFalse(activity.isDataAvailableInternal());
        activity.onPurchaseInternal("sku1");
        assertTrue(logs("Engine").toString().contains("nativeOnPurchaseComplete(sku1, false, Error purchasing"));
    }

    @Test
    public void purchaseCancelledByStoreOrSignedWithAnotherKeyFails() throws Exception {
        bindBilling();
        updatePurchases("sku1");
        activity.onPurchaseInternal("sku1");
        // The purchase opens the store flow as an intent sender under RC_REQUEST; results must be
        // fed back with that same code.
        assertEquals(GoogleActivity.RC_REQUEST, shadowOf(activity).getLastIntentSenderRequest().requestCode);
        // A cancel with an empty intent must reach the engine as the helper's User canceled
        // result.
        shadowOf(activity).callOnActivityResult(GoogleActivity.RC_REQUEST, Activity.RESULT_CANCELED, new Intent());
        assertTrue(logs("Engine").toString().contains("nativeOnPurchaseComplete(sku1, false, Error purchasing: IabResult: User canceled."));

        // The store hands back a purchase signed by a key that is not the app's licence key
        String purchase = "{\"productId\":\"sku1\",\"purchaseState\":0,\"purchaseToken\":\"token\"}";
        // A fresh 2048-bit RSA key is made on each run, so the signature is well formed but cannot
        // match the app's licence key.
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        PrivateKey storeKey = generator.generateKeyPair().getPrivate();
        Signature signer = Signature.getInstance("SHA1withRSA");
        signer.initSign(storeKey);
        signer.update(purchase.getBytes("UTF-8"));
        // Response code 0 plus signed data makes this look like a completed purchase, leaving only
        // the signature check to reject it.
        Intent data = new Intent().putExtra("RESPONSE_CODE", 0).putExtra("INAPP_PURCHASE_DATA", purchase)
                .putExtra("INAPP_DATA_SIGNATURE", Base64.encodeToString(signer.sign(), Base64.NO_WRAP));
        // A second purchase is launched so that the activity is again waiting for an RC_REQUEST
        // result.
        activity.onPurchaseInternal("sku1");
        shadowOf(activity).callOnActivityResult(GoogleActivity.RC_REQUEST, Activity.RESULT_OK, data);
        assertTrue(logs("Engine").toString().contains("nativeOnPurchaseComplete(sku1, false, Error purchasing: IabResult: Signature verification failed"));
        // After the signature failure, the SKU stays unpurchased and no purchase verification is
        // started.
        assertFalse(SkuInfo.GetSkuInfo("sku1").purchased);
        assertFalse(logs("Engine").toString().contains("verifyPurchaseAsync"));
    }

    @Test
    public void failedVerificationUnpurchasesTheSku() {
        // Sets sku1's state directly with both flags true, bypassing billing.
        SkuInfo.setProductState("sku1", true, true);
        activity.onPurchaseVerificationResult("Google", "", "sku1", true);
        assertTrue(SkuInfo.GetSkuInfo("sku1").purchased);
        // A failed verification clears purchased, and the last Engine line must be a failure call
        // carrying the purchase_verified_illegitimate text.
        activity.onPurchaseVerificationResult("Google", "", "sku1", false);
        assertFalse(SkuInfo.GetSkuInfo("sku1").purchased);
        assertEquals("TelltaleActivity.nativeOnPurchaseComplete(sku1, false, "
                + activity.getString(R.string.purchase_verified_illegitimate) + ")", logs("Engine").get(logs("Engine").size() - 1));
    }

    @Test
    public void platformQueries() throws Exception {
        // The provider name is the same string the verification calls above pass in.
        assertEquals("Google", activity.getPurchaseProviderInternal());
        assertTrue(activity.isSignedInInternal());
        // Facebook login is unavailable here: both the status query and a login attempt return
        // false, and the token is empty.
        assertFalse(activity.isFacebookLoginActiveInternal() || activity.doFacebookLoginInternal("email"));
        assertEquals("", activity.getFacebookAcessTokenInternal("pkg"));
        assertFalse(activity.isTVInternal());
        UiModeManager uiMode = (UiModeManager) activity.getSystemService(Context.UI_MODE_SERVICE);
        // Switching the shadow UI mode to television flips the answer, so the mode is read at each
        // call.
        shadowOf(uiMode).setCurrentModeType(Configuration.UI_MODE_TYPE_TELEVISION);
        assertTrue(activity.isTVInternal());

        // getNotificationAddress is not public and is static, hence the reflection and
        // invoke(null); two calls must return equal, non-null values.
        Method notificationAddress = GoogleActivity.class.getDeclaredMethod("getNotificationAddress");
        notificationAddress.setAccessible(true);
        Object token = notificationAddress.invoke(null);
        assertNotNull(token);
        assertEquals(token, notificationAddress.invoke(null));
    }
}
