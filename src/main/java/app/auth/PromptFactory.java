/*
 * Builds a PromptDelegate for a given context.
 */
package app.auth;

import android.content.Context;

import androidx.annotation.NonNull;

public interface PromptFactory {
  PromptDelegate createPrompt(@NonNull Context context);
}
