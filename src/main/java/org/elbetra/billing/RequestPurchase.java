/*
 * Sends a REQUEST_PURCHASE for one product and, once it is sent, launches the pending intent the
 * market returns so the user sees the buy page.
 */
package org.elbetra.billing;

import android.app.PendingIntent;
import android.content.Intent;
import android.content.IntentSender;
import android.os.Bundle;
import android.util.Log;

/**
 * Asks Android Market for a purchase and opens its buy page.
 */
final class RequestPurchase extends BillingRequest {
   private final String productId;

   RequestPurchase(BillingService service, String productId) {
      super(service, -1);
      this.productId = productId;
   }

   @Override
   protected Bundle makeRequest() {
      Bundle request = newRequest("REQUEST_PURCHASE");
      request.putString("ITEM_ID", productId);
      return request;
   }

   @Override
   protected void onSent(Bundle response) {
      // onSent runs from isFinished right after a successful send; a response without the intent
      // leaves nothing to start.
      PendingIntent buyPage = response.getParcelable("PURCHASE_INTENT");
      if (buyPage == null) {
         return;
      }
      try {
         // An empty fill-in intent and zero flags start the sender unchanged.
         service.startIntentSender(buyPage.getIntentSender(), new Intent(), 0, 0, 0);
      } catch (IntentSender.SendIntentException e) {
         Log.e("BillingService", "error starting buy page", e);
      }
   }
}
