/*
 * Receives billing intents and turns each into a request against the Android Market in-app billing
 * service, binding to that service when needed. Intents arrive through onStartCommand and
 * handleIntent, which dispatch on the action to notification confirmation, purchase information,
 * signature verification or response-code delivery. Requests wait in the shared static
 * pendingRequests queue. Once the Market binder connects, processPendingRequests drains the
 * finished ones and stops the service by the highest start id seen. Response codes reach their
 * request through requestsById, and the entry is dropped after delivery.
 */
package org.elbetra.billing;

import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.util.Log;

import com.android.vending.billing.IMarketBillingService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

/**
 * The service is also the ServiceConnection for its own bind, so connection callbacks arrive on
 * this same instance.
 */
public class BillingService extends Service implements ServiceConnection {
   /**
    * The Android Market in app billing service.
    */
   static IMarketBillingService marketService;

   /**
    * Requests waiting to be run. The request that is processed next is at the head of the list.
    */
   static LinkedList pendingRequests = new LinkedList();

   /**
    * Requests by their request id, used to deliver response codes from Android Market.
    */
   static HashMap requestsById = new HashMap();
   
   public BillingService() {
   }

   /**
    * Attaches the given context as the base context of this service.
    * @param c the context to attach
    */
   public void attachContext(Context c) {
      // Calls such as bindService go through the base context, so an instance built with the
      // public constructor needs a context attached here before it can bind.
      attachBaseContext(c);
   }
   
   @Override
   public IBinder onBind(Intent intent) {
      // Returning null means no client can bind, so work arrives only as started intents.
      return null;
   }
   
   @Override
   public int onStartCommand(Intent intent, int flags, int startId) {
      handleIntent(intent, startId);
      // START_STICKY asks the system to recreate the service after it is killed, and
      // onStartCommand may then get a null intent, which handleIntent ignores.
      return START_STICKY;
   }
   
   public void handleIntent(Intent intent, int startId) {
      if (intent == null) {
         return;
      }

      String action = intent.getAction();
      
      // Actions that match no branch are ignored.
      if ("org.elbetra.pro.CONFIRM_NOTIFICATION".equals(action)) {
         // Get the notification ids from the intent.
         String[] notificationIds = intent.getStringArrayExtra("notification_id");
         confirmNotifications(startId, notificationIds);
      }
      else if ("org.elbetra.pro.GET_PURCHASE_INFORMATION".equals(action)) {
         // Get the notification id from the intent.
         String notificationId = intent.getStringExtra("notification_id");
         // The single id is wrapped in a one-element array because requestPurchaseInformation
         // takes an array.
         String[] notifyIds = {notificationId};
         requestPurchaseInformation(startId, notifyIds);
      }
      else if ("com.android.vending.billing.PURCHASE_STATE_CHANGED".equals(action)) {
         // The signed purchase data and its signature are verified and the purchases recorded.
         String data = intent.getStringExtra("inapp_signed_data");
         String signature = intent.getStringExtra("inapp_signature");
         purchaseStateChanged(startId, data, signature);
      }
      else if ("com.android.vending.billing.RESPONSE_CODE".equals(action)) {
         // The response code is handed to the request with the given id.
         long requestId = intent.getLongExtra("request_id", -1L);
         // A missing response code defaults to the ordinal of RESULT_ERROR, so such an intent is
         // treated as an error, and a missing request id falls back to -1.
         int code = intent.getIntExtra("response_code", ResponseCode.RESULT_ERROR.ordinal());
         ResponseCode responseCode = ResponseCode.valueOf(code);
         onResponseCode(requestId, responseCode);
      }
   }
   
   /**
    * Binds to Android Market in app billing.
    * @return true if the service was successfully bound to
    */
   final boolean bindMarketService() {
      try {
         Intent intent = new Intent("com.android.vending.billing.MarketBillingService.BIND");
         intent.setPackage("com.android.vending");
         // A false result means no matching service was found or the bind was refused. On success
         // the connection arrives later in onServiceConnected.
         if (!bindService(intent, this, Context.BIND_AUTO_CREATE)) {
            Log.e("BillingService", "Could not bind to service.");
            return false;
         }
      } catch (SecurityException e) {
         Log.e("BillingService", "Security exception: " + e);
         return false;
      }
      
      return true;
   }
   
   /**
    * Checks if in-app billing is supported.
    * @return the result of the request
    */
   public boolean checkBillingSupported() {
      // Each public request builds a new request object on this service and returns the boolean
      // its run reports.
      return new CheckBillingSupported(this).run();
   }
   
   /**
    * Requests a purchase with the specified product id from the Android Market.
    * @param productId
    * @return the result of the request
    */
   public boolean requestPurchase(String productId) {
      return new RequestPurchase(this, productId).run();
   }
   
   /**
    * Restores transactions from the server.
    * @return the result of the request
    */
   public boolean restoreTransactions() {
      return new RestoreTransactions(this).run();
   }
   
   /**
    * Confirms one or more notifications to Android Market.
    * @param startId the start id for the request
    * @param notifyIds the array of notification ids
    * @return the result of the request
    */
   private boolean confirmNotifications(int startId, String[] notifyIds) {
      return new ConfirmNotifications(this, startId, notifyIds).run();
   }
   
   /**
    * Gets the purchase information for the given notification ids.
    * @param startId the start id for the request
    * @param notifyIds the array of notification ids
    * @return the result of the request
    */
   private boolean requestPurchaseInformation(int startId, String[] notifyIds) {
      return new GetPurchaseInformation(this, startId, notifyIds).run();
   }
   
   /**
    * Verifies the signature on the purchase state message and hands off the verified purchases to
    * the purchase recorder.
    * @param startId the start id for the request
    * @param signedData the json string that was signed
    * @param signature the signature for the signed data
    */
   private void purchaseStateChanged(int startId, String signedData, String signature) {
      ArrayList purchases;
      // A null result means verification failed, and then nothing is recorded or confirmed.
      purchases = SignatureVerifier.verifyPurchases(signedData, signature);
      if (purchases == null) {
         return;
      }

      List notifyList = new ArrayList();
      for (Iterator it = purchases.iterator(); it.hasNext(); ) {
         PurchaseInfo pi = (PurchaseInfo) it.next();
         // Every purchase is recorded, but only those carrying a notification id are confirmed.
         if (pi.notificationId != null) {
            notifyList.add(pi.notificationId);
         }
         
         PurchaseRecorder.record(this, pi.purchaseState, pi.productId, pi.orderId, pi.purchaseTime);
      }
      
      // A confirmation is sent only when at least one id was collected, so no empty request is
      // issued.
      if (!notifyList.isEmpty()) {
         String[] notifyIds = (String[]) notifyList.toArray(new String[notifyList.size()]);
         confirmNotifications(startId, notifyIds);
      }
   }
   
   /**
    * Hands a response code from Android Market to the request with the given id and forgets the
    * request.
    * @param requestId the id of the request
    * @param responseCode a response code from Android Market to indicate the state of the request
    */
   private void onResponseCode(long requestId, ResponseCode responseCode) {
      // The long id is boxed to a Long key for the map lookup.
      BillingRequest request = (BillingRequest)requestsById.get(requestId);
      if (request != null) {
         request.onResponse(responseCode);
      }
      // The entry is removed even when no request was found, so each id is answered at most once.
      requestsById.remove(requestId);
   }
   
   /**
    * Runs any pending requests that are waiting for a connection to the service to complete.
    */
   private void processPendingRequests() {
      // maxStartId stays -1 until a finished request is removed. If the queue starts empty,
      // stopSelf is never called.
      int maxStartId = -1;
      while (true) {
         BillingRequest request = (BillingRequest)pendingRequests.peek();
         // Example: with finished requests of start ids 3 and 5 ahead of an empty queue, both are
         // removed and stopSelf(5) is called. That stops the service only if no later start id has
         // arrived.
         if (request == null) {
            // no more requests to process, stop the service
            if (maxStartId >= 0) {
               stopSelf(maxStartId);
            }
            return;
         }
         
         // An unfinished request at the head blocks those behind it. A bind is started, and
         // processing resumes from onServiceConnected.
         if (!request.isFinished()) {
            bindMarketService();
            return;
         }
         
         pendingRequests.remove();
         if (maxStartId < request.getStartId()) {
            maxStartId = request.getStartId();
         }
      }
   }

   // This is the callback for when the service has connected. At this point
   // we can run the pending requests.
   @Override
   public void onServiceConnected(ComponentName name, IBinder service) {
      // The raw binder is wrapped in the AIDL proxy and stored in the shared static field before
      // queued requests run.
      marketService = IMarketBillingService.Stub.asInterface(service);
      processPendingRequests();
   }

   @Override
   public void onServiceDisconnected(ComponentName name) {
      Log.w("BillingService", "Billing service disconnected");
      // Clearing the field means later code sees no connection until onServiceConnected runs
      // again.
      marketService = null;
   }
}
