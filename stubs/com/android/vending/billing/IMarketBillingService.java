/*
 * Stand-in for the store's in-app billing service (Android Market billing API 1), which no
 * registry serves. A plain stand-in: there is no store behind it, and it answers every purchase
 * unpaid (the user cancelled). A binder that carries its own IMarketBillingService is used as is.
 */
package com.android.vending.billing;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

public interface IMarketBillingService extends IInterface {
   Bundle sendBillingRequest(Bundle request) throws RemoteException;

   class Stub extends Binder implements IMarketBillingService {
      private static final String DESCRIPTOR = "com.android.vending.billing.IMarketBillingService";
      private static long nextRequestId = 1;

      public Stub() {
         attachInterface(this, DESCRIPTOR);
      }

      public static IMarketBillingService asInterface(IBinder binder) {
         IInterface local = binder == null ? null : binder.queryLocalInterface(DESCRIPTOR);
         return local instanceof IMarketBillingService ? (IMarketBillingService) local : new Stub();
      }

      @Override
      public IBinder asBinder() {
         return this;
      }

      @Override
      public Bundle sendBillingRequest(Bundle request) throws RemoteException {
         Bundle response = new Bundle();
         // RESULT_USER_CANCELED for a purchase, RESULT_OK for the rest
         response.putInt("RESPONSE_CODE", "REQUEST_PURCHASE".equals(request.getString("BILLING_REQUEST")) ? 1 : 0);
         response.putLong("REQUEST_ID", nextRequestId++);
         return response;
      }
   }
}
