package org.elbetra;

import android.content.Context;

import androidx.core.content.FileProvider;

import app.auth.ActivityTracker;
import app.auth.VaultManager;
import app.cipher.Algorithm;
import app.crypto.CryptoRegistry;

import java.io.File;
import java.lang.reflect.Field;
import java.util.Map;

/** Test set-up: a vault with the sample categories, created and opened as the setup screens do. */
public final class Vaults {
    private Vaults() {
    }

    /** The files this process holds open. */
    public static int openFiles() {
        return new File("/proc/self/fd").list().length;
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
        // FileProvider keeps the files folder that it met first, and each test has a new one
        try {
            Field roots = FileProvider.class.getDeclaredField("sCache");
            roots.setAccessible(true);
            ((Map<?, ?>) roots.get(null)).clear();
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }
}
