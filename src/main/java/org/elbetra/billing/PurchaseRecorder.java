/*
 * Turns a purchase state for the pro product into stored preferences: state 0 stores the order id
 * and the upgrade time, and any other state clears the key.
 */
package org.elbetra.billing;

import android.content.Context;

import app.auth.AppPreferences;

/**
 * Keeps the state of the pro upgrade from verified purchases.
 */
public final class PurchaseRecorder {
   public static final String PRO_PRODUCT_ID = "org.elbetra.pro";

   private static final int PURCHASED = 0;

   private PurchaseRecorder() {
   }

   static void record(Context context, int purchaseState, String productId, String orderId, long purchaseTime) {
      // Orders for any other product are ignored.
      if (!PRO_PRODUCT_ID.equals(productId)) {
         return;
      }
      AppPreferences prefs = AppPreferences.getInstance();
      if (purchaseState == PURCHASED) {
         prefs.setProKey(orderId);
         prefs.recordUpgradeToProTime();
      } else {
         // cancelled or refunded
         prefs.clearProKey();
      }
   }
}
