package org.elbetra.billing;

import android.os.Bundle;
import android.os.RemoteException;
import android.util.Log;

/**
 * A request to Android Market. It is sent at once while the market service is connected, otherwise
 * it waits in BillingService.pendingRequests while the service binds.
 */
abstract class BillingRequest {
   protected final BillingService service;
   private final int startId;
   private boolean finished;

   BillingRequest(BillingService service, int startId) {
      this.service = service;
      this.startId = startId;
   }

   public int getStartId() {
      return startId;
   }

   /**
    * Sends the request, or queues it and binds to the market service.
    * @return false if the market service could not be bound
    */
   public boolean run() {
      if (isFinished()) {
         return true;
      }
      if (service.bindMarketService()) {
         BillingService.pendingRequests.add(this);
         return true;
      }
      return false;
   }

   /**
    * Sends the request if it was not sent yet and the market service is connected.
    * @return true once the request has been sent
    */
   public boolean isFinished() {
      if (!finished && BillingService.marketService != null) {
         try {
            Bundle response = BillingService.marketService.sendBillingRequest(makeRequest());
            long requestId = response.getLong("REQUEST_ID", -1L);
            if (requestId >= 0) {
               BillingService.requestsById.put(requestId, this);
            }
            finished = true;
            onSent(response);
         } catch (RemoteException e) {
            Log.w("BillingService", "remote billing service crashed");
            BillingService.marketService = null;
         }
      }
      return finished;
   }

   protected abstract Bundle makeRequest();

   protected void onSent(Bundle response) {
   }

   /**
    * Called with the response code that Android Market sends for this request.
    */
   public void onResponse(ResponseCode responseCode) {
      Log.i("BillingService", getClass().getSimpleName() + ": " + responseCode);
   }

   protected final Bundle newRequest(String method) {
      Bundle request = new Bundle();
      request.putString("BILLING_REQUEST", method);
      request.putInt("API_VERSION", 1);
      request.putString("PACKAGE_NAME", service.getPackageName());
      return request;
   }
}
