/*
 * Builds a request that asks the market whether billing is supported, created with start id -1.
 */
package org.elbetra.billing;

import android.os.Bundle;

final class CheckBillingSupported extends BillingRequest {
   CheckBillingSupported(BillingService service) {
      super(service, -1);
   }

   @Override
   protected Bundle makeRequest() {
      return newRequest("CHECK_BILLING_SUPPORTED");
   }
}
