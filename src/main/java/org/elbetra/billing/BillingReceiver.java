package org.elbetra.billing;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Receives the store's billing broadcasts and hands each to BillingService as a started intent:
 * a purchase notice becomes a request for its purchase information, a response code and a
 * purchase state change go on as they came.
 */
public class BillingReceiver extends BroadcastReceiver {
   @Override
   public void onReceive(Context context, Intent intent) {
      Intent service = new Intent(context, BillingService.class);
      if ("com.android.vending.billing.IN_APP_NOTIFY".equals(intent.getAction())) {
         service.setAction("org.elbetra.pro.GET_PURCHASE_INFORMATION");
         service.putExtra("notification_id", intent.getStringExtra("notification_id"));
      } else {
         service.setAction(intent.getAction());
         service.putExtras(intent);
      }
      context.startService(service);
   }
}
