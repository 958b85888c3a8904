package app.events;

import android.content.Context;

import androidx.annotation.NonNull;

/**
 * Told when the stored data file changed.
 */
public interface DataChangeListener {
    void onDataChanged(@NonNull Context context);
}
