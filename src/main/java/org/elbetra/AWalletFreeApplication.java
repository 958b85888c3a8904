/*
 * Installs a DefaultVaultManager as the shared VaultManager before the base application's own
 * startup runs, so that startup code can already reach it.
 */
package org.elbetra;

import app.auth.DefaultVaultManager;
import app.auth.VaultManager;

import base.BaseApplication;

public final class AWalletFreeApplication extends BaseApplication
{
    @Override
    public void onCreate()
    {
        VaultManager.setInstance(new DefaultVaultManager());
        super.onCreate();
    }
}
