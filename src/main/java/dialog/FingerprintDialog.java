package dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import javax.crypto.Cipher;

import org.elbetra.ui.BiometricPromptHandler;
import org.elbetra.ui.BiometricUtils;

import app.auth.Authenticator;
import app.auth.PromptDelegate;
import app.auth.PromptFactory;
import res.IdRes;
import res.LayoutRes;
import res.StringRes;

/**
 * The fingerprint scan dialog where the system has no BiometricPrompt: it reports to the
 * PromptDelegate of its activity (a PromptFactory).
 */
public class FingerprintDialog extends DialogFragment {
    private PromptDelegate delegate;
    private BiometricPromptHandler handler;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final Context context = requireActivity();
        delegate = ((PromptFactory) context).createPrompt(context);
        final View view = View.inflate(context, LayoutRes.fingerprint_dialog, null);
        handler = new BiometricPromptHandler(context,
                (TextView) view.findViewById(IdRes.fingerprint_status),
                (ImageView) view.findViewById(IdRes.fingerprint_status_icon)) {
            @Override
            public void onAuthenticated(Cipher cipher) {
                delegate.onAuthenticated(cipher);
                dismiss();
            }

            @Override
            public void onAuthError(CharSequence errString, BiometricError error) {
                delegate.showError(errString, error);
                dismiss();
            }
        };
        return new AlertDialog.Builder(context)
                .setTitle(BiometricUtils.getTitleResId(context))
                .setView(view)
                .setNegativeButton(StringRes.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        delegate.onCancelled();
                    }
                })
                .create();
    }

    @Override
    public void onResume() {
        super.onResume();
        Authenticator.getInstance().authenticate(Cipher.ENCRYPT_MODE, handler.createCallback(), requireActivity());
    }

    @Override
    public void onPause() {
        super.onPause();
        Authenticator.getInstance().cancelAuthentication();
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        delegate.onCancelled();
    }
}
