package app.auth;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import javax.crypto.Cipher;

import org.elbetra.ui.AuthDialog;

public interface PromptDelegate {

  void show(@NonNull CharSequence message, @NonNull AuthDialog.BiometricError error);

  void dismiss();

  void authenticateWith(@Nullable Cipher cipher);
}
