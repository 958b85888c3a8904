package dialog;

import android.app.Dialog;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

/**
 * Shows an error message with an OK button.
 */
public class ErrorDialogFragment extends DialogFragment {
    private static final String MESSAGE = "message";

    public static ErrorDialogFragment newInstance(int messageResId) {
        final ErrorDialogFragment fragment = new ErrorDialogFragment();
        final Bundle args = new Bundle();
        args.putInt(MESSAGE, messageResId);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new AlertDialog.Builder(requireActivity())
                .setMessage(requireArguments().getInt(MESSAGE))
                .setPositiveButton(android.R.string.ok, null)
                .create();
    }
}
