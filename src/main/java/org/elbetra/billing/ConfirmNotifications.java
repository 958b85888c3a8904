/*
 * Builds a CONFIRM_NOTIFICATIONS request that carries the given notification ids and is tied to
 * the start id the caller passes in.
 */
package org.elbetra.billing;

import android.os.Bundle;

final class ConfirmNotifications extends BillingRequest {
   private final String[] notifyIds;

   ConfirmNotifications(BillingService service, int startId, String[] notifyIds) {
      super(service, startId);
      this.notifyIds = notifyIds;
   }

   @Override
   protected Bundle makeRequest() {
      Bundle request = newRequest("CONFIRM_NOTIFICATIONS");
      request.putStringArray("NOTIFY_IDS", notifyIds);
      return request;
   }
}
