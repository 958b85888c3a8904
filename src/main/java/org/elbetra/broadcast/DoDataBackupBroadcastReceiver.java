/*
 * Handles the DataBackup broadcast action by asking the shared VaultManager to export a backup,
 * but only when a manager is installed and it reports stored data.
 */
package org.elbetra.broadcast;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import app.auth.VaultManager;

public class DoDataBackupBroadcastReceiver extends BroadcastReceiver
{
    @Override
    public void onReceive(Context context, Intent intent)
    {
        if (!intent.getAction().equals("org.elbetra.broadcast.DataBackup")) {
            return;
        }
        VaultManager vault = VaultManager.getInstance();
        if (vault != null && vault.hasStoredData(context))
        {
            vault.exportBackup(context);
        }
    }
}
