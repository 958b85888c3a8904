package app.events;

import android.content.Context;

import androidx.annotation.NonNull;

/**
 * Told when the vault was locked.
 */
public interface LockListener {
    void onLocked(@NonNull Context context);
}
