/*
 * Supplies a DefaultBackend as the backend that VaultManager.initialize stores for binding and
 * fingerprint checks.
 */
package app.auth;

import android.content.Context;

import app.services.Backend;
import app.services.DefaultBackend;

/**
 * Default {@link VaultManager}.
 */
public final class DefaultVaultManager extends VaultManager {
  @Override
  protected Backend createBackend(Context context) {
    return new DefaultBackend(context);
  }
}
