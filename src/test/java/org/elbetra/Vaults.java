package org.elbetra;

import android.content.Context;

import app.auth.ActivityTracker;
import app.auth.VaultManager;
import app.cipher.Algorithm;
import app.crypto.CryptoRegistry;

/** Test set-up: a vault with the sample categories, created and opened as the setup screens do. */
public final class Vaults {
    private Vaults() {
    }

    public static void createOpen(Context context) {
        VaultManager manager = VaultManager.getInstance();
        CryptoRegistry registry = manager.getPassword();
        registry.setPassword("secret12", null);
        registry.setSpec(Algorithm.defaultSpec());
        manager.seedDefaults(context);
        manager.storeData(context, registry, false);
        manager.setPasswordValue(registry);
        // the user's typing, as on the unlock screen, starts the idle clock
        ActivityTracker.getInstance().setForegroundActivity(null);
    }
}
