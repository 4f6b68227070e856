/*
 * Drives AmazonActivity under Robolectric against the purchasing listener read from
 * RegisteredListener, feeding it store responses by hand. Results are checked in three places: the
 * SkuInfo flags, the entitlements table in entitlements.db, and log lines tagged Engine and
 * AmazonIap. Each test starts a fresh activity with SkuInfo cleared and destroys it afterwards;
 * restart does both mid-test to show what survives in the database. After
 * RegisteredListener.holdAnswers, tests read the first held object to see which request the
 * activity made, or to take its request id.
 */
package com.alradex.amazon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;

import com.alradex.gameapp.R;
import com.alradex.telltale.SkuInfo;
import com.amazon.device.iap.PurchasingListener;
import com.amazon.device.iap.RegisteredListener;
import com.amazon.device.iap.model.ProductDataResponse;
import com.amazon.device.iap.model.ProductType;
import com.amazon.device.iap.model.PurchaseResponse;
import com.amazon.device.iap.model.PurchaseUpdatesResponse;
import com.amazon.device.iap.model.Receipt;
import com.amazon.device.iap.model.RequestId;
import com.amazon.device.iap.model.UserData;
import com.amazon.device.iap.model.UserDataResponse;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowLog;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AmazonActivityTest {

    // The stand-in store's one user
    private static final UserData USER = new UserData("local-user", "US");

    private ActivityController<AmazonActivity> controller;
    private AmazonActivity activity;
    private PurchasingListener store;
    /**
     * Filled through RegisteredListener.holdAnswers; purchase clears it first, so index 0 is that
     * purchase's answer.
     */
    private final List<Object> held = new ArrayList<>();

    @Before
    public void startActivity() {
        // SkuInfo state is static and would otherwise carry over from the previous test.
        SkuInfo.SkuInfos.clear();
        controller = Robolectric.buildActivity(AmazonActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), AmazonActivity.class)).setup();
        activity = controller.get();
        // Runs pending main-thread work so startup has finished before the listener is read.
        shadowOf(Looper.getMainLooper()).idle();
        store = RegisteredListener.get();
    }

    @After
    public void finishActivity() {
        controller.pause().stop().destroy();
    }

    private void restart() {
        // Destroying and recreating the activity keeps the files on disk, so only persisted state
        // survives.
        finishActivity();
        startActivity();
    }

    private void updatePurchases(String... skus) {
        activity.updatePurchasesInternal(skus);
        // Idles so that work queued on the main thread has run before the test asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static Receipt receipt(String receiptId, String sku, boolean cancelled) {
        // Purchase time is 1000 ms; a cancelled receipt also gets a cancel time of 2000 ms, which
        // row() reads as cancelled=1.
        return new Receipt(receiptId, sku, ProductType.ENTITLED, new Date(1000), cancelled ? new Date(2000) : null);
    }

    private void deliverUpdates(boolean hasMore, Receipt... receipts) {
        // hasMore true marks the page as not the last, which purchaseUpdatesGrantRevokeAndPage
        // shows makes the activity ask for another page.
        store.onPurchaseUpdatesResponse(new PurchaseUpdatesResponse(new RequestId(),
                PurchaseUpdatesResponse.RequestStatus.SUCCESSFUL, USER, Arrays.asList(receipts), hasMore));
    }

    /** Purchases sku and answers the request with status and receipt, as the store would. */
    private void purchase(String sku, PurchaseResponse.RequestStatus status, Receipt receipt) {
        held.clear();
        RegisteredListener.holdAnswers(held);
        activity.onPurchaseInternal(sku);
        shadowOf(Looper.getMainLooper()).idle();
        // The first held answer must be a PurchaseResponse; its request id ties the hand-made
        // response to the activity's request.
        RequestId requestId = ((PurchaseResponse) held.get(0)).getRequestId();
        store.onPurchaseResponse(new PurchaseResponse(requestId, status, USER, receipt));
    }

    /** The entitlement row of receiptId as "user cancelled=0|1 verified=0|1", or null. */
    private String row(String receiptId) {
        SQLiteDatabase database = SQLiteDatabase.openDatabase(
                activity.getDatabasePath("entitlements.db").getPath(), null, SQLiteDatabase.OPEN_READONLY);
        // SQLite gives 1 for a cancel timestamp above 0, so an uncancelled, unverified row reads
        // "local-user cancelled=0 verified=0".
        try (Cursor cursor = database.rawQuery("select user_id || ' cancelled=' || (timestamp_at_cancel > 0)"
                + " || ' verified=' || is_receipt_verified from entitlements where receipt_id = ?",
                new String[] {receiptId})) {
            // Returns null when there is no row, which tests use to assert that nothing was
            // stored.
            return cursor.moveToFirst() ? cursor.getString(0) : null;
        } finally {
            database.close();
        }
    }

    private static boolean purchased(String sku) throws Exception {
        // purchased is private in SkuInfo, so it is read by reflection, and the field name must
        // stay in step.
        Field field = SkuInfo.class.getDeclaredField("purchased");
        field.setAccessible(true);
        return field.getBoolean(SkuInfo.GetSkuInfo(sku));
    }

    private static List<String> logged(String tag) {
        List<String> messages = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
            messages.add(item.msg);
        }
        return messages;
    }

    private static void assertEngineTold(String sku, boolean success, String message) {
        // Matches the exact Engine log line: sku, success and message, in that order.
        String call = "TelltaleActivity.nativeOnPurchaseComplete(" + sku + ", " + success + ", " + message + ")";
        assertTrue(call, logged("Engine").contains(call));
    }

    private static long verificationsSent(String receiptId) {
        // The trailing comma keeps r1 from also counting lines for r10.
        return logged("Engine").stream()
                .filter(message -> message.startsWith("AmazonActivity.verifyPurchaseAsync(" + receiptId + ","))
                .count();
    }

    @Test
    public void resumeOpensStoreAndAsksForUserDataPauseClosesIt() {
        // The database file already exists after setup, before any purchase data arrives.
        assertTrue(activity.getDatabasePath("entitlements.db").exists());
        updatePurchases("sku1");
        // While paused, the update is not stored, so r1 has no row.
        controller.pause();
        deliverUpdates(false, receipt("r1", "sku1", false));
        assertNull(row("r1"));

        RegisteredListener.holdAnswers(held);
        // Resuming first asks for user data (held[0]); after that, the same update is stored under
        // local-user.
        controller.resume();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(held.get(0) instanceof UserDataResponse);
        deliverUpdates(false, receipt("r1", "sku1", false));
        assertEquals("local-user cancelled=0 verified=0", row("r1"));
    }

    @Test
    public void productDataEnablesSkusOnceAndFailuresDisableEveryProduct() {
        // No product data is available until updatePurchases has run.
        assertFalse(activity.isDataAvailableInternal());
        updatePurchases("sku1", "sku2");
        assertTrue(activity.isDataAvailableInternal());
        assertTrue(SkuInfo.GetSkuInfo("sku1").enabled && SkuInfo.GetSkuInfo("sku2").enabled);

        RegisteredListener.holdAnswers(held);
        // A second updatePurchases sends nothing to the store, because product data is requested
        // only once.
        updatePurchases("sku3");
        assertTrue(held.isEmpty());

        // A failed product-data response disables every known SKU.
        store.onProductDataResponse(new ProductDataResponse(new RequestId(),
                ProductDataResponse.RequestStatus.FAILED, null, null));
        assertFalse(SkuInfo.GetSkuInfo("sku1").enabled || SkuInfo.GetSkuInfo("sku2").enabled);

        // Re-enabled so the next step shows that a failed purchase-updates response also disables
        // them.
        SkuInfo.setProductEnabled("sku1", true);
        SkuInfo.setProductEnabled("sku2", true);
        store.onPurchaseUpdatesResponse(new PurchaseUpdatesResponse(new RequestId(),
                PurchaseUpdatesResponse.RequestStatus.FAILED, null, null, false));
        assertFalse(SkuInfo.GetSkuInfo("sku1").enabled || SkuInfo.GetSkuInfo("sku2").enabled);
    }

    @Test
    public void storeFailedPurchaseReachesEngine() {
        updatePurchases("sku1");
        // With no hand-made response, the purchase ends with the engine told Failed.
        activity.onPurchaseInternal("sku1");
        shadowOf(Looper.getMainLooper()).idle();
        assertEngineTold("sku1", false, "Failed");
    }

    @Test
    public void paidReceiptGrantsEntitlement() throws Exception {
        updatePurchases("sku1");
        // A successful receipt gives a row, the purchased flag, an engine success and a FULFILLED
        // notification, and all four are checked.
        purchase("sku1", PurchaseResponse.RequestStatus.SUCCESSFUL, receipt("r1", "sku1", false));
        assertEquals("local-user cancelled=0 verified=0", row("r1"));
        assertTrue(purchased("sku1"));
        assertEngineTold("sku1", true, "Purchased");
        assertTrue(logged("AmazonIap").contains("notifyFulfillment r1 FULFILLED"));
    }

    @Test
    public void refusedPurchasesReachEngine() throws Exception {
        updatePurchases("sku1", "sku2");
        purchase("sku1", PurchaseResponse.RequestStatus.ALREADY_PURCHASED, null);
        assertEngineTold("sku1", false, "Already Purchased");

        // INVALID_SKU also disables sku2, so its later SUCCESSFUL receipt is refused: UNAVAILABLE
        // fulfillment, no row, not purchased.
        purchase("sku2", PurchaseResponse.RequestStatus.INVALID_SKU, null);
        assertEngineTold("sku2", false, "Invalid SKU");
        assertFalse(SkuInfo.GetSkuInfo("sku2").enabled);

        purchase("sku2", PurchaseResponse.RequestStatus.SUCCESSFUL, receipt("r2", "sku2", false));
        assertEngineTold("sku2", false, "Purchase product is no longer valid.");
        assertTrue(logged("AmazonIap").contains("notifyFulfillment r2 UNAVAILABLE"));
        assertNull(row("r2"));
        assertFalse(purchased("sku2"));
    }

    @Test
    public void purchaseUpdatesGrantRevokeAndPage() throws Exception {
        updatePurchases("sku1");
        // After the first update cycle the stored flag reads false; the default of true makes a
        // missing flag fail the check.
        assertFalse(activity.getSharedPreferences("com.alradex.amazon.IapManager", Context.MODE_PRIVATE)
                .getBoolean("resetPurchaseUpdates", true));

        RegisteredListener.holdAnswers(held);
        // With hasMore true, the activity requests the next page, which shows up after idling as a
        // held PurchaseUpdatesResponse.
        deliverUpdates(true, receipt("r1", "sku1", false));
        assertTrue(purchased("sku1"));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(held.get(0) instanceof PurchaseUpdatesResponse);

        // The same receipt id arrives cancelled: the entitlement is revoked, the engine is told,
        // and the row is marked cancelled=1.
        deliverUpdates(false, receipt("r1", "sku1", true));
        assertFalse(purchased("sku1"));
        assertEngineTold("sku1", false, "Purchase was canceled.");
        assertEquals("local-user cancelled=1 verified=0", row("r1"));

        // A cancelled receipt stays cancelled, and a later uncancelled copy of r1 does not restore
        // it.
        deliverUpdates(false, receipt("r1", "sku1", false));
        assertFalse(purchased("sku1"));
        assertEquals("local-user cancelled=1 verified=0", row("r1"));
    }

    @Test
    public void entitlementSurvivesNewActivityForSameUserOnly() throws Exception {
        updatePurchases("sku1");
        deliverUpdates(false, receipt("r1", "sku1", false));

        // After restart, the same user's stored row restores sku1, and a user-data response for
        // another user removes it.
        restart();
        updatePurchases("sku1");
        assertTrue(purchased("sku1"));

        store.onUserDataResponse(new UserDataResponse(new RequestId(),
                UserDataResponse.RequestStatus.SUCCESSFUL, new UserData("other-user", "US")));
        assertFalse(purchased("sku1"));
    }

    @Test
    public void receiptVerificationSendsPendingReceiptsAndResolvesResults() throws Exception {
        updatePurchases("sku1", "sku2");
        deliverUpdates(false, receipt("r1", "sku1", false));
        restart();
        updatePurchases("sku1", "sku2");
        // Verification is off until enabled, so nothing is sent for r1 after restart.
        assertEquals(0, verificationsSent("r1"));

        // Enabling verification sends each stored unverified receipt with its user, sku and a JSON
        // vendor payload holding the user and receipt.
        activity.enableReceiptVerification();
        assertTrue(logged("Engine").contains("AmazonActivity.verifyPurchaseAsync(r1, local-user, sku1, "
                + "{\"vendor\":\"Amazon\",\"vendordata\":{\"user\":" + USER.toJSON()
                + ",\"receipt\":" + receipt("r1", "sku1", false).toJSON() + "}})"));

        // With verification on, a new receipt is sent at once, and exactly once.
        deliverUpdates(false, receipt("r2", "sku2", false));
        assertEquals(1, verificationsSent("r2"));
        // A false result revokes the purchase: not purchased, the engine gets the illegitimate
        // message, and the row is marked both cancelled and verified.
        activity.onPurchaseVerificationResult("r2", "local-user", "sku2", false);
        assertFalse(purchased("sku2"));
        assertEngineTold("sku2", false, activity.getString(R.string.purchase_verified_illegitimate));
        assertEquals("local-user cancelled=1 verified=1", row("r2"));

        // A true result marks r1 verified, so enabling verification again does not resend it and
        // the count stays 1.
        activity.onPurchaseVerificationResult("r1", "local-user", "sku1", true);
        assertEquals("local-user cancelled=0 verified=1", row("r1"));
        activity.enableReceiptVerification();
        assertEquals(1, verificationsSent("r1"));
        assertTrue(purchased("sku1"));
    }

    @Test
    public void providerIsAmazonAndTvIsAnAftModel() {
        assertEquals("Amazon", activity.getPurchaseProviderInternal());
        // AFTMM counts as TV and Pixel 8 does not; the model is read at call time, so each
        // setModel takes effect.
        ShadowBuild.setModel("AFTMM");
        assertTrue(activity.isTVInternal());
        ShadowBuild.setModel("Pixel 8");
        assertFalse(activity.isTVInternal());
    }
}
