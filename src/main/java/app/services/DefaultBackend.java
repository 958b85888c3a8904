package app.services;

import android.app.Activity;
import android.content.Context;

import app.auth.AppPreferences;

import org.elbetra.billing.BillingService;
import org.elbetra.billing.PurchaseRecorder;

/**
 * {@link Backend} over the store's billing service.
 */
public final class DefaultBackend implements Backend {
    private final Context context;

    public DefaultBackend(Context context) {
        this.context = context.getApplicationContext();
    }

    @Override
    public boolean isEnabled() {
        return AppPreferences.getInstance().getProKey() != null;
    }

    @Override
    public void bind(Activity activity) {
        BillingService service = new BillingService();
        service.attachContext(activity);
        service.requestPurchase(PurchaseRecorder.PRO_PRODUCT_ID);
    }
}
