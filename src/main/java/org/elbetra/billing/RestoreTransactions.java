/*
 * Asks the market to resend past transactions, with a registered nonce so the signed reply can be
 * matched.
 */
package org.elbetra.billing;

import android.os.Bundle;

final class RestoreTransactions extends BillingRequest {
   RestoreTransactions(BillingService service) {
      super(service, -1);
   }

   @Override
   protected Bundle makeRequest() {
      Bundle request = newRequest("RESTORE_TRANSACTIONS");
      request.putLong("NONCE", SignatureVerifier.newNonce());
      return request;
   }
}
