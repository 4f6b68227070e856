/*
 * Tracks Amazon entitlement purchases for the game. It sends requests to PurchasingService, turns
 * the receipts that come back into rows of an SQLite-backed entitlement store, and keeps each
 * SKU's enabled and purchased flags in SkuInfo in step with those rows. A receipt goes through
 * handlePurchaseReceipt to handleEntitlementPurchase, which either revokes a cancelled entitlement
 * or saves it as unverified and grants it if the SKU is still enabled, reporting the result to the
 * native game and the fulfillment to the store. Each receipt also gets a pending
 * ReceiptVerification, keyed by user and receipt ID, which is sent only after
 * enableReceiptVerification has run. handleReceiptVerification later settles it. The user set
 * through setUserId decides which stored rows count when purchased flags are refreshed.
 */
package com.alradex.amazon;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.amazon.device.iap.PurchasingService;
import com.amazon.device.iap.model.FulfillmentResult;
import com.amazon.device.iap.model.Receipt;
import com.amazon.device.iap.model.RequestId;
import com.amazon.device.iap.model.UserData;
import com.alradex.gameapp.R;
import com.alradex.telltale.SkuInfo;
import com.alradex.telltale.TelltaleActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Coordinates in-app purchase APIs to implement Telltale's product purchase model.
 * 
 * Each entitlement is uniquely identified by the receipt ID Amazon returns at purchase,
 * and it is associated with a user ID and purchase date, and an optional cancellation date.
 */
class IapManager
{
   /**
    * Holds the four values sent for one receipt check and stays in receiptVerificationsPending
    * until handleReceiptVerification resolves it.
    */
   private static class ReceiptVerification
   {
      private final String userId;
      private final String receiptId;
      private final String sku;
      private final String jsonAtPurchase;
      
      private ReceiptVerification(Receipt receipt, UserData userData)
      {
         String jsonUserData = userData.toJSON().toString();
         String jsonReceipt = receipt.toJSON().toString();
         this.userId = userData.getUserId();
         this.receiptId = receipt.getReceiptId();
         this.sku = receipt.getSku();
         // Wraps both payloads in one envelope, giving
         // {"vendor":"Amazon","vendordata":{"user":<user JSON>,"receipt":<receipt JSON>}}; this
         // string is also what gets stored as the entitlement's jsonAtPurchase.
         this.jsonAtPurchase =  "{\"vendor\":\"Amazon\","+
         		               "\"vendordata\":{\"user\":"+jsonUserData+",\"receipt\":"+jsonReceipt+"}}";
      }
      
      /**
       * Rebuilds a verification from a stored row, reusing the saved JSON, so a retry after
       * restart resends the same payload as at purchase.
       */
      private ReceiptVerification(EntitlementRecord entitlement)
      {
         this.userId = entitlement.userId;
         this.receiptId = entitlement.receiptId;
         this.sku = entitlement.sku;
         this.jsonAtPurchase = entitlement.jsonAtPurchase;
      }
      
      private void verifyReceipt() { AmazonActivity.verifyPurchaseAsync(receiptId, userId, sku, jsonAtPurchase); }
   }
   
   /**
    * Immutable snapshot of one row of the entitlement store; a timestamp equal to
    * TIMESTAMP_NOT_SET means that event has not happened.
    */
   static class EntitlementRecord
   {
      static final long TIMESTAMP_NOT_SET = -1;
      
      private final String userId;
      private final String receiptId;
      private final String sku;
      private final String jsonAtPurchase;
      private final long timestampAtPurchase;
      private final long timestampAtCancel;
      private final boolean isReceiptVerified;
      
      EntitlementRecord(final String userId, final String receiptId, final String sku,
                        final String jsonAtPurchase, final long timestampAtPurchase, final long timestampAtCancel,
                        final boolean isReceiptVerified)
      {
         this.userId = userId;
         this.receiptId = receiptId;
         this.sku = sku;
         this.jsonAtPurchase = jsonAtPurchase;
         this.timestampAtPurchase = timestampAtPurchase;
         this.timestampAtCancel = timestampAtCancel;
         this.isReceiptVerified = isReceiptVerified;
      }
      
      /**
       * Visitor handed to the data source when it walks unverified rows; it carries the pending
       * map that processRecord fills.
       */
      abstract static class Callback
      {
         protected final Map<String, ReceiptVerification> verificationsPendingForUser;
         
         private Callback(final Map<String, ReceiptVerification> verificationsPendingForUser)
         {
            this.verificationsPendingForUser = verificationsPendingForUser;
         }
         abstract void processRecord(EntitlementRecord entitlement);
      }
   }
   
   /**
    * Log tag shared by every Log.v call here.
    */
   private static final String TAG = "Telltale";
   
   /**
    * Name of the preferences file that holds only the resetPurchaseUpdates flag.
    */
   private static final String PREFERENCES_FILE = "com.alradex.amazon.IapManager";
   
   private final IapEntitlementsDataSource dataSource;
   
   private final Context applicationContext;
   /**
    * Null while no user is known; refreshProductPurchase then reports every SKU as not purchased.
    */
   private IapUser iapUser;
   /**
    * Cleared when a product data request goes out and set again by setProductDataFinished or by an
    * empty request.
    */
   private boolean isProductDataFinished = false;
   /**
    * Starts false, so verifications created before enableReceiptVerification are only queued, not
    * sent.
    */
   private boolean isReceiptVerificationEnabled = false;
   
   /**
    * Maps a purchase request to the SKU it attempts to purchase.
    */
   private Map<RequestId, String> purchaseRequestsPending = new HashMap<RequestId, String>();
   
   /**
    * Maps a user ID to a map of receipt IDs to the purchase verifications still pending.
    */
   private Map<String, Map<String, ReceiptVerification>> receiptVerificationsPending = new HashMap<String, Map<String, ReceiptVerification>>();
   
   /**
    * Works through the application context rather than the activity, and gives IapListener this
    * manager; activate must still be called to open the store.
    */
   IapManager(AmazonActivity activity)
   {
      applicationContext = activity.getApplicationContext();
      PurchasingService.registerListener(applicationContext, new IapListener(this));
      dataSource = new IapEntitlementsDataSource(applicationContext);
   }
   
   private SharedPreferences getSharedPreferences()
   {
      return applicationContext.getSharedPreferences(PREFERENCES_FILE, Context.MODE_PRIVATE);
   }
   
   /**
    * Returns null when the user has no pending map or the map has no entry for this receipt.
    */
   private ReceiptVerification getVerificationPending(final Receipt receipt, final UserData userData)
   {
      final String userId = userData.getUserId();
      final String receiptId = receipt.getReceiptId();
      ReceiptVerification verification = null;
      
      Map<String, ReceiptVerification> verificationsPendingForUser = receiptVerificationsPending.get(userId);
      if (verificationsPendingForUser != null)
      {
         verification = verificationsPendingForUser.get(receiptId);
      }
      
      return verification;
   }
   
   /**
    * On a disabled SKU the purchase is reported as failed and the store is told UNAVAILABLE.
    * Otherwise the row is saved, the SKU marked purchased, the game told, and only then the store
    * told FULFILLED. If a step throws, later steps are skipped and the error is only logged.
    */
   private void grantEntitlementPurchase(final String userId, final String receiptId, final String sku,
                                         final String jsonAtPurchase, final long timestampAtPurchase,
                                         final boolean isReceiptVerified)
   {
      if (!isProductEnabled(sku))
      {
         TelltaleActivity.nativeOnPurchaseComplete(sku, false, "Purchase product is no longer valid.");
         PurchasingService.notifyFulfillment(receiptId, FulfillmentResult.UNAVAILABLE);
      }
      else
      {
         try
         {
            saveEntitlementPurchase(userId, receiptId, sku, jsonAtPurchase, timestampAtPurchase, isReceiptVerified);
            SkuInfo.setProductPurchased(sku, true);
            TelltaleActivity.nativeOnPurchaseComplete(sku, true, "Purchased");
            PurchasingService.notifyFulfillment(receiptId, FulfillmentResult.FULFILLED);
         }
         catch(Throwable err)
         {
            Log.v(TAG, "Failed to grant entitlement purchase, with error " + err.getMessage());
         }
      }
   }
   
   /**
    * Any exception here, including one from the revoke path, is reported to the game as a
    * retryable failure.
    */
   private void handleEntitlementPurchase(final Receipt receipt, final UserData userData)
   {
      final String userId = userData.getUserId();
      final String receiptId = receipt.getReceiptId();
      final String sku = receipt.getSku();
      
      try
      {
         if (receipt.isCanceled())
         {
            // The receipt's own cancel date, not the current time, is written as the cancellation
            // timestamp.
            revokeEntitlement(userId, receiptId, sku, receipt.getCancelDate().getTime());
            TelltaleActivity.nativeOnPurchaseComplete(sku, false, "Purchase was canceled.");
         }
         else
         {
            final long timestampAtPurchase = receipt.getPurchaseDate().getTime();
            
            // Reuse a verification already pending for this receipt, if any.
            ReceiptVerification verification = getVerificationPending(receipt, userData);
            if (verification == null)
            {
               // Start a new receipt verification.
               verification = newVerificationPending(receipt, userData);
            }
            
            // Always recorded as unverified; the flag is settled later through
            // handleReceiptVerification and resolveReceiptVerification.
            grantEntitlementPurchase(userId, receiptId, sku, verification.jsonAtPurchase, timestampAtPurchase, false);
         }
      }
      catch(final Throwable t)
      {
         TelltaleActivity.nativeOnPurchaseComplete(sku, false, "Purchase cannot be completed, please retry");
      }
   }
   
   /**
    * Looks up the SKU's current enabled flag, which handlePurchaseInvalidSku and the
    * enable/disable methods change.
    */
   private boolean isProductEnabled(final String sku)
   {
      return SkuInfo.GetSkuInfo(sku).enabled;
   }
   
   /**
    * Registers the verification before sending it, so a receipt seen twice reuses this entry
    * through getVerificationPending instead of starting a second check.
    */
   private ReceiptVerification newVerificationPending(final Receipt receipt, final UserData userData)
   {
      final String userId = userData.getUserId();
      final String receiptId = receipt.getReceiptId();
      final ReceiptVerification verification = new ReceiptVerification(receipt, userData);
      
      Map<String, ReceiptVerification> verificationsPendingForUser = receiptVerificationsPending.get(userId);
      if (verificationsPendingForUser == null)
      {
         verificationsPendingForUser = new HashMap<String, ReceiptVerification>();
         receiptVerificationsPending.put(userId, verificationsPendingForUser);
      }
      verificationsPendingForUser.put(receiptId, verification);
      
      if (isReceiptVerificationEnabled)
      {
         verification.verifyReceipt();
      }
      
      return verification;
   }
   
   /**
    * Clears the check both in the store and in memory; a missing user map or receipt entry is
    * simply ignored.
    */
   private void resolveReceiptVerification(final String userId, final String receiptId)
   {
      dataSource.resolveVerification(receiptId);
      final Map<String, ReceiptVerification> verificationsPendingForUser = receiptVerificationsPending.get(userId);
      if (verificationsPendingForUser != null)
      {
         verificationsPendingForUser.remove(receiptId);
      }
   }
   
   /**
    * With a receipt ID the exact row is used; without one the user's latest row for the SKU is
    * taken. If no row is found nothing changes.
    */
   private void revokeEntitlement(String userId, String receiptId, String sku, long timestampNow)
   {
      EntitlementRecord entitlement;
      if (receiptId != null)
      {
         entitlement = dataSource.getEntitlementRecordByReceiptId(receiptId);
      }
      else
      {
         entitlement = dataSource.getLatestEntitlementRecordBySku(userId, sku);
      }
      
      if (entitlement != null)
      {
         // Cancel only if not canceled yet, or if the recorded cancellation lies in the future.
         if ((entitlement.timestampAtCancel == EntitlementRecord.TIMESTAMP_NOT_SET) ||
             (entitlement.timestampAtCancel > System.currentTimeMillis()))
         {
            // An already past cancellation is left alone, while one stored for the future is
            // replaced by timestampNow, and the SKU's purchased flag is cleared only when a
            // cancellation is written here.
            dataSource.cancelEntitlement(entitlement.receiptId, timestampNow);
            SkuInfo.setProductPurchased(sku, false);
         }
      }
   }
   
   /**
    * Each save writes a row with no cancellation timestamp.
    */
   private void saveEntitlementPurchase(final String userId, final String receiptId, final String sku,
                                        final String jsonAtPurchase, final long timestampAtPurchase,
                                        final boolean isReceiptVerified)
   {
      // A zero purchase time is stored as the -1 sentinel, so a receipt whose purchase date is
      // epoch 0 reads back as TIMESTAMP_NOT_SET.
      final long dataSourceTimestampAtPurchase = (timestampAtPurchase == 0) ? EntitlementRecord.TIMESTAMP_NOT_SET : timestampAtPurchase;
      dataSource.insertOrUpdateEntitlementRecord(userId, receiptId, sku, jsonAtPurchase, dataSourceTimestampAtPurchase,
                                                 EntitlementRecord.TIMESTAMP_NOT_SET, isReceiptVerified);
   }
   
   /**
    * Opens the entitlement store that the save, lookup and verification paths use; deactivate
    * closes it again.
    */
   void activate()
   {
      dataSource.open();
   }
   
   void deactivate()
   {
      dataSource.close();
   }
   
   void disableAllProducts()
   {
      // Loops over a copy of SkuInfos, so changes to that collection made while the loop runs
      // cannot affect the iteration.
      for(final SkuInfo skuInfo : new ArrayList<SkuInfo>(SkuInfo.SkuInfos))
      {
         skuInfo.enabled = false;
         SkuInfo.AddSkuInfo(skuInfo);
      }
   }
   
   void disablePurchaseForSkus(final Set<String> skuSet)
   {
      for(final String sku : skuSet)
      {
         SkuInfo.setProductEnabled(sku, false);
      }
   }
   
   void enablePurchaseForSkus(final Set<String> skuSet)
   {
      for(final String sku : skuSet)
      {
         SkuInfo.setProductEnabled(sku, true);
      }
   }
   
   void enableReceiptVerification()
   {
      isReceiptVerificationEnabled = true;
      retryReceiptVerifications();
   }
   
   /**
    * Once any update has arrived, later requestPurchaseUpdates calls pass reset as false.
    */
   void gotSomePurchaseUpdates()
   {
      SharedPreferences.Editor editor = getSharedPreferences().edit();
      editor.putBoolean("resetPurchaseUpdates", false);
      editor.apply();      
   }
   
   void handlePurchaseAlreadyPurchased(final String sku)
   {
      TelltaleActivity.nativeOnPurchaseComplete(sku, false, "Already Purchased");
   }
   
   void handlePurchaseGeneralFailure(final String sku)
   {
      TelltaleActivity.nativeOnPurchaseComplete(sku, false, "Failed");
   }
   
   /**
    * Disabling the SKU makes any later grant of it take the UNAVAILABLE branch in
    * grantEntitlementPurchase.
    */
   void handlePurchaseInvalidSku(final String sku)
   {
      SkuInfo.setProductEnabled(sku, false);
      TelltaleActivity.nativeOnPurchaseComplete(sku, false, "Invalid SKU");
   }
   
   void handlePurchaseReceipt(final Receipt receipt, final UserData userData)
   {
      final String receiptId = receipt.getReceiptId();
      final String sku = receipt.getSku();
      final Date dateAtPurchase = receipt.getPurchaseDate();
      final Date dateAtCancel = receipt.getCancelDate();
      
      Log.v(TAG, "IapManager.handlePurchaseReceipt: receiptId \"" + receiptId + "\"");
      Log.v(TAG, "IapManager.handlePurchaseReceipt:     sku \"" + sku + "\"");
      Log.v(TAG, "IapManager.handlePurchaseReceipt:     purchased " + dateAtPurchase);
      if (dateAtCancel != null)
         Log.v(TAG, "IapManager.handlePurchaseReceipt:     canceled " + dateAtCancel);
      else
         Log.v(TAG, "IapManager.handlePurchaseReceipt:     not canceled");
      
      // Only ENTITLED receipts change stored state; other product types are only logged.
      switch(receipt.getProductType())
      {
         case ENTITLED:
            handleEntitlementPurchase(receipt, userData);
            break;
         default:
            break;
      }
      
      // Runs for every receipt type, so the purchased flag always matches the current user's
      // latest stored row afterwards.
      refreshProductPurchase(sku);
   }
   
   void handleReceiptVerification(final String userId, final String receiptId, final String sku, boolean isLegitimate)
   {
      Log.v(TAG, "IapManager.handleReceiptVerification: sku \"" + sku + "\", isLegitimate " + isLegitimate);
      Log.v(TAG, "IapManager.handleReceiptVerification:     userId \"" + userId + "\"");
      Log.v(TAG, "IapManager.handleReceiptVerification:     receiptId \"" + receiptId + "\"");
      // A negative answer revokes using the current time, then refreshes so the purchased flag
      // reflects the new cancellation before the game is told.
      if (!isLegitimate)
      {
         final String message = applicationContext.getString(R.string.purchase_verified_illegitimate);
         revokeEntitlement(userId, receiptId, sku, System.currentTimeMillis());
         refreshProductPurchase(sku);
         TelltaleActivity.nativeOnPurchaseComplete(sku, false, message);
      }
      
      // Runs for both answers, so a settled receipt is never sent again by
      // retryReceiptVerifications.
      resolveReceiptVerification(userId, receiptId);
   }
   
   boolean hasProductData()
   {
      return isProductDataFinished;
   }
   
   /**
    * Purchased only when a user is set and that user's latest row for the SKU has no cancellation
    * timestamp; a row cancelled at any time, even in the future, counts as not purchased.
    */
   void refreshProductPurchase(final String sku)
   {
      boolean isProductPurchased = false;
      if (iapUser != null)
      {
         final String userId = iapUser.getUserId();
         EntitlementRecord entitlement = dataSource.getLatestEntitlementRecordBySku(userId, sku);
         isProductPurchased = (entitlement != null) && (entitlement.timestampAtCancel == EntitlementRecord.TIMESTAMP_NOT_SET);
      }
      SkuInfo.setProductPurchased(sku, isProductPurchased);
   }
   
   void refreshProductPurchases()
   {
      for(final SkuInfo skuInfo : new ArrayList<SkuInfo>(SkuInfo.SkuInfos))
      {
         refreshProductPurchase(skuInfo.sku);
      }
   }
   
   void requestProductData(final String[] skuList)
   {
      Log.v(TAG, "IapManager.requestProductData: " + skuList.length + " SKUs");
      
      // An empty list gets no service response, so the data is marked finished at once; otherwise
      // the flag stays false until setProductDataFinished.
      if (skuList.length > 0)
      {
         
         for(final String sku : skuList)
         {
            Log.v(TAG, "IapManager.requestProductData:     \"" + sku + "\"");
         }
         
         isProductDataFinished = false;
         
         // Duplicate SKUs in the array collapse to one entry in the set sent to the service.
         final Set<String> skuSet = new HashSet<String>(Arrays.asList(skuList));
         final RequestId requestId = PurchasingService.getProductData(skuSet);
         Log.v(TAG, "IapManager.requestProductData: requestId \"" + requestId + "\"");
      }
      else
      {
         // No product data to request.
         isProductDataFinished = true;
      }
   }
   
   void requestPurchase(final String productId)
   {
      Log.v(TAG, "IapManager.requestPurchase: sku \"" + productId + "\"");
      final RequestId requestId = PurchasingService.purchase(productId);
      Log.v(TAG, "IapManager.requestPurchase: requestId \"" + requestId + "\"");
      
      // Keeps the SKU so the response, which carries only the request ID, can be matched back by
      // resolvePendingPurchaseSku.
      purchaseRequestsPending.put(requestId, productId);
   }
   
   void requestPurchaseUpdates()
   {
      final SharedPreferences preferences = getSharedPreferences();
      // Defaults to true, so the first call after install asks the service to reset its update
      // queue; gotSomePurchaseUpdates turns this off.
      boolean resetQueueOfPurchaseUpdates = preferences.getBoolean("resetPurchaseUpdates", true);
      
      final RequestId requestId = PurchasingService.getPurchaseUpdates(resetQueueOfPurchaseUpdates);
      Log.v(TAG, "IapManager.requestPurchaseUpdates: requestId \"" + requestId + "\"");
      Log.v(TAG, "IapManager.requestPurchaseUpdates:     reset " + resetQueueOfPurchaseUpdates);
   }
   
   void requestUserData()
   {
      final RequestId requestId = PurchasingService.getUserData();
      Log.v(TAG, "IapManager.requestUserData: requestId \"" + requestId + "\"");
   }
   
   /**
    * Returns null for an unknown or already resolved request ID, since remove both answers and
    * forgets.
    */
   String resolvePendingPurchaseSku(final RequestId requestId)
   {
      // Resolve the requestId to the original product ID and forget the request.
      return purchaseRequestsPending.remove(requestId);
   }
   
   void retryReceiptVerifications()
   {
      // Does nothing until verification is enabled and a user is known.
      if (isReceiptVerificationEnabled && (iapUser != null))
      {
         final String userId = iapUser.getUserId();
         Map<String, ReceiptVerification> verificationsPendingForUser = receiptVerificationsPending.get(userId);
         // Stored unverified rows are loaded only when this user has no in-memory map yet; once a
         // map exists, even an empty one made by newVerificationPending, the map alone is retried.
         if (verificationsPendingForUser == null)
         {
            verificationsPendingForUser = new HashMap<String, ReceiptVerification>();
            receiptVerificationsPending.put(userId, verificationsPendingForUser);
            dataSource.forEachUnverifiedReceipt(userId, new EntitlementRecord.Callback(verificationsPendingForUser)
            {
               // The name verificationsPendingForUser here is the field inherited from Callback,
               // which shadows the enclosing local; both hold the same map.
               @Override
               public void processRecord(EntitlementRecord entitlement)
               {
                  ReceiptVerification verification = new ReceiptVerification(entitlement);
                  verificationsPendingForUser.put(entitlement.receiptId, verification);
               }
            });
         }
         
         for(final ReceiptVerification verification : verificationsPendingForUser.values())
         {
            verification.verifyReceipt();
         }
      }
   }
   
   void setProductDataFinished()
   {
      isProductDataFinished = true;
   }
   
   /**
    * Only a change of user triggers a refresh. A null ID clears the user, so every SKU becomes not
    * purchased. The same ID with another marketplace keeps the existing IapUser.
    */
   void setUserId(final String userId, final String marketplace)
   {
      if (userId == null)
      {
         if (iapUser != null)
         {
            iapUser = null;
            refreshProductPurchases();
         }
      }
      else
      {
         if ((iapUser == null) || !(userId.equals(iapUser.getUserId())))
         {
            iapUser = new IapUser(userId, marketplace);
            refreshProductPurchases();
         }
      }
   }
}
