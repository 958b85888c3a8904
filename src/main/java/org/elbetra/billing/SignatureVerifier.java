package org.elbetra.billing;

import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.HashSet;

/**
 * Verifies the signed purchase state messages of Android Market with the app's public key and the
 * nonces this app sent.
 */
final class SignatureVerifier {
   /**
    * The base64 public key of this app in the store. None is held in this source, so no signature
    * verifies until the published key is put here.
    */
   private static final String PUBLIC_KEY = "";

   private static final SecureRandom RANDOM = new SecureRandom();
   private static final HashSet<Long> knownNonces = new HashSet<Long>();

   static synchronized long newNonce() {
      long nonce = RANDOM.nextLong();
      knownNonces.add(nonce);
      return nonce;
   }

   /**
    * @return the purchases of a message whose signature and nonce verify, else null
    */
   static ArrayList verifyPurchases(String signedData, String signature) {
      if (signedData == null || TextUtils.isEmpty(signature) || !verify(signedData, signature)) {
         Log.w("BillingService", "signature does not verify");
         return null;
      }
      try {
         JSONObject message = new JSONObject(signedData);
         synchronized (SignatureVerifier.class) {
            if (!knownNonces.remove(message.optLong("nonce"))) {
               return null;
            }
         }
         ArrayList<PurchaseInfo> purchases = new ArrayList<PurchaseInfo>();
         JSONArray orders = message.optJSONArray("orders");
         for (int i = 0; orders != null && i < orders.length(); i++) {
            JSONObject order = orders.getJSONObject(i);
            purchases.add(new PurchaseInfo(order.getInt("purchaseState"),
                  order.has("notificationId") ? order.getString("notificationId") : null,
                  order.getString("productId"), order.optString("orderId", ""), order.getLong("purchaseTime")));
         }
         return purchases;
      } catch (JSONException e) {
         return null;
      }
   }

   private static boolean verify(String signedData, String signature) {
      try {
         Signature verifier = Signature.getInstance("SHA1withRSA");
         verifier.initVerify(KeyFactory.getInstance("RSA").generatePublic(
               new X509EncodedKeySpec(Base64.decode(PUBLIC_KEY, Base64.DEFAULT))));
         verifier.update(signedData.getBytes());
         return verifier.verify(Base64.decode(signature, Base64.DEFAULT));
      } catch (GeneralSecurityException | IllegalArgumentException e) {
         return false;
      }
   }
}
