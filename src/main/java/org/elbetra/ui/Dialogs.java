/*
 * Builds and shows the app's alert dialogs: errors, notices, warnings, delete confirmations, the
 * info and about screens, a report prompt and the cloud promotion. Most methods are static and
 * call through to AlertDialog.Builder. Some need a Context from the caller, while showAlert and
 * showDefaultMessage take the foreground Activity from ActivityTracker instead. buildDiagnostics
 * supplies the shared text block that the report and about dialogs wrap in their own format
 * strings. The create methods return an unshown Dialog for the caller to display; the show methods
 * display the dialog themselves.
 */
package org.elbetra.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;

import app.auth.ActivityTracker;
import app.auth.AppPreferences;
import app.auth.VaultManager;

import res.IdRes;
import res.LayoutRes;
import res.StringRes;

import app.utils.ThemeHelper;

public final class Dialogs {
    public static void showError(Context c, String title, String msg) {
        // The dialog title is always the fixed error_title, so the caller's title goes into the
        // body. A null msg leaves just the title there; otherwise a blank line separates the two,
        // for example "Sync" and "timeout" become "Sync\n\ntimeout".
        if (msg != null) msg = title + "\n\n" + msg;
        else msg = title;

        new AlertDialog.Builder(c)
                .setIcon(Dialogs.getAlertIcon(c))
                .setTitle(StringRes.error_title)
                .setMessage(msg)
                .setPositiveButton(StringRes.ok, null)
                .setCancelable(true)
                .show();
    }

    /**
     * Returns the dialog without showing it. The OK button only dismisses, and cloud_button gets
     * no click listener here. The three flags only switch views inside the inflated layout on or
     * off.
     */
    public static Dialog createInfoDialog(final Activity activity, boolean reconfigure, boolean showCloudLayout, boolean isCloudBuild) {
        LayoutInflater factory = activity.getLayoutInflater();
        final View infoView = factory.inflate(LayoutRes.info_dialog, null);

        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(activity)
                .setTitle(activity.getString(StringRes.info_title))
                .setView(infoView)
                .setPositiveButton(StringRes.ok, null);

        View cloudLayout = infoView.findViewById(IdRes.cloud_layout);
        cloudLayout.setVisibility(showCloudLayout ? View.VISIBLE : View.GONE);

        // A reconfigure run or a cloud build swaps in the info_description text and hides the
        // blurb. Otherwise the layout's own text stays.
        if (reconfigure || isCloudBuild) {
            TextView desc = (TextView) infoView.findViewById(IdRes.info_description);
            View blurb = infoView.findViewById(IdRes.info_blurb);

            desc.setText(StringRes.info_description);
            blurb.setVisibility(View.GONE);
        }

        Button cloudButton = (Button) infoView.findViewById(IdRes.cloud_button);
        // The button keeps its layout text unless the vault reports secure support.
        if (VaultManager.getInstance().isSecureSupported()) {
            cloudButton.setText(StringRes.cloud_button_secure);
        }

        return dialogBuilder.create();
    }

    /**
     * Formats confirm_message with the entry title. Only the confirm button runs the listener;
     * Cancel and back just dismiss. The caller must show the returned dialog.
     */
    static Dialog createDeleteDialog(final Context context, String entryTitle, DialogInterface.OnClickListener listener) {
        String message = context.getResources().getString(StringRes.confirm_message, entryTitle);
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(context);
        dialogBuilder.setTitle(StringRes.confirm_title)
                .setIcon(getAlertIcon(context))
                .setMessage(message)
                .setNegativeButton(StringRes.cancel, null)
                .setPositiveButton(StringRes.confirm_button, listener)
                .setCancelable(true);

        return dialogBuilder.create();
    }

    public static void showDefaultMessage() {
        Activity currentActivity = ActivityTracker.getInstance().getActivity();
        // Nothing is shown when no activity is tracked, since the strings and the dialog both need
        // one.
        if (currentActivity == null) return;

        String title = currentActivity.getString(StringRes.default_message_title);
        String message = currentActivity.getString(StringRes.default_message_text);

        showAlert(title, message);
    }

    @SuppressLint("InlinedApi")
    public static int getAlertIcon(Context context) {
        // Reads the icon from the context's theme, so the icon follows whichever theme the context
        // carries.
        return ThemeHelper.resolveAttribute(context, android.R.attr.alertDialogIcon);
    }

    /**
     * Joins five resource strings, one per line, with no newline after the last. The title and
     * message go after a blank line only when both are non-null. For example, title "Sync" and
     * message "failed" add "\n\nSync failed", and passing only one of them adds nothing.
     */
    public static String buildDiagnostics(Context c, String title, String message) {
        StringBuilder sb = new StringBuilder();

        sb.append(c.getString(StringRes.diagnostics_header)).append("\n");
        sb.append(c.getString(StringRes.diagnostics_app_version)).append("\n");
        sb.append(c.getString(StringRes.diagnostics_os_version)).append("\n");
        sb.append(c.getString(StringRes.diagnostics_device)).append("\n");
        sb.append(c.getString(StringRes.diagnostics_locale));

        if (message != null && title != null) {
            sb.append("\n\n");
            sb.append(title).append(" ").append(message);
        }

        return sb.toString();
    }

    public static void showAlert(CharSequence title, CharSequence message) {
        ActivityTracker tracker = ActivityTracker.getInstance();
        Activity activity = tracker.getActivity();
        // The alert is dropped without notice when the app is in the background or no activity is
        // tracked, so callers cannot rely on it appearing.
        if (!tracker.isInBackground() && activity != null) {
            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            builder.setTitle(title);
            builder.setMessage(message);
            builder.setNeutralButton(android.R.string.ok, null);
            AlertDialog dialog = builder.create();
            dialog.show();
        }
    }

    public static void showMessage(Context context, int titleId, String message, DialogInterface.OnDismissListener onDismissListener) {
        Resources res = context.getResources();

        String title = res.getString(titleId);
        // The raw message is wrapped by the message_format resource before display, and titleId
        // must be a string resource id.
        message = res.getString(StringRes.message_format, message);

        AlertDialog dialog = new AlertDialog.Builder(context)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(StringRes.ok, null)
                .create();

        // The dismiss listener is set on the built dialog, so it fires on every close, whether
        // through OK, back or an outside touch. A null listener is allowed.
        dialog.setOnDismissListener(onDismissListener);
        dialog.show();
    }

    public static void showReportDialog(final Activity activity, String title, String message, DialogInterface.OnClickListener listener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);

        // The diagnostics block, with the title and message appended when both are given, is
        // formatted into report_message. The send listener gets the dialog and button, not this
        // text.
        String confirmMessage = activity.getString(StringRes.report_message, Dialogs.buildDiagnostics(activity, title, message));

        builder.setTitle(StringRes.report_title);
        builder.setMessage(confirmMessage);
        builder.setNegativeButton(StringRes.cancel, null);
        builder.setPositiveButton(StringRes.send, listener);
        builder.setCancelable(true);
        builder.show();
    }

    public static void showAboutDialog(final Activity activity) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);

        // Null title and message keep the diagnostics to the five resource lines.
        String confirmMessage = activity.getString(StringRes.about_message, Dialogs.buildDiagnostics(activity, null, null));

        builder.setTitle(StringRes.about_title);
        builder.setMessage(confirmMessage);
        builder.setPositiveButton(StringRes.ok, null);
        builder.setCancelable(true);
        builder.show();
    }

    public static void showCloudDialog(final Activity activity, boolean showCheckBox) {
        DialogInterface.OnClickListener callback = new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // Asks the tracker to suppress its next timeout before the store opens and another
                // app takes the foreground.
                ActivityTracker.getInstance().setSuppressNextTimeout(true);
                ThemeHelper.openInStore(activity, "org.elbetra.cloud");
            }
        };

        LayoutInflater factory = activity.getLayoutInflater();
        final View promoView = factory.inflate(LayoutRes.cloud_dialog, null);
        final CheckBox checkbox = (CheckBox) promoView.findViewById(IdRes.dont_show_checkbox);

        // When the checkbox is hidden it is never ticked by the user, so the dismiss check below
        // has no effect.
        if (!showCheckBox) checkbox.setVisibility(View.GONE);

        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(StringRes.cloud_title);
        builder.setView(promoView);
        builder.setPositiveButton(StringRes.cloud_install, callback);
        builder.setNegativeButton(StringRes.cancel, null);
        builder.setCancelable(true);
        AlertDialog dialog = builder.create();

        // Dismissal covers install, cancel and back alike, so a ticked box turns the promotion off
        // whichever button closed the dialog.
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            public void onDismiss(DialogInterface dialog) {
                if (checkbox.isChecked()) {
                    AppPreferences.getInstance().setCloudPromoEnabled(false);
                }
            }
        });
        dialog.show();
    }

    private static void showWarning(Context c, String msg, DialogInterface.OnDismissListener l) {
        AlertDialog dlg = new AlertDialog.Builder(c)
                .setTitle(StringRes.warning_title)
                .setMessage(msg)
                .setPositiveButton(StringRes.ok, null)
                .create();

        dlg.setOnDismissListener(l);
        dlg.show();
    }

    /**
     * Picks the warning dialog, which shows the message as given, or the notice_title message,
     * whose text passes through message_format. Both pass the same dismiss listener on.
     */
    public static void showConditional(Context context, boolean asWarning, String message, DialogInterface.OnDismissListener listener) {
        if (asWarning) {
            showWarning(context, message, listener);
        } else {
            showMessage(context, StringRes.notice_title, message, listener);
        }
    }
}
