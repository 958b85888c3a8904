/*
 * An immutable holder for one order read from a verified message, filled in by
 * SignatureVerifier.verifyPurchases.
 */
package org.elbetra.billing;

/**
 * One verified order from a purchase state message.
 */
final class PurchaseInfo {
   final int purchaseState;
   /**
    * Null when the order had no notificationId; orderId is "" when the order had none.
    */
   final String notificationId;
   final String productId;
   final String orderId;
   final long purchaseTime;

   PurchaseInfo(int purchaseState, String notificationId, String productId, String orderId, long purchaseTime) {
      this.purchaseState = purchaseState;
      this.notificationId = notificationId;
      this.productId = productId;
      this.orderId = orderId;
      this.purchaseTime = purchaseTime;
   }
}
