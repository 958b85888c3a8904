/*
 * Builds a request for the purchase details behind the given notification ids, with a fresh nonce.
 */
package org.elbetra.billing;

import android.os.Bundle;

final class GetPurchaseInformation extends BillingRequest {
   private final String[] notifyIds;

   GetPurchaseInformation(BillingService service, int startId, String[] notifyIds) {
      super(service, startId);
      this.notifyIds = notifyIds;
   }

   @Override
   protected Bundle makeRequest() {
      Bundle request = newRequest("GET_PURCHASE_INFORMATION");
      // newNonce records the nonce, and verifyPurchases accepts a reply only if it can remove that
      // nonce from the record.
      request.putLong("NONCE", SignatureVerifier.newNonce());
      request.putStringArray("NOTIFY_IDS", notifyIds);
      return request;
   }
}
