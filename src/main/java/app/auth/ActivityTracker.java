/*
 * Tracks the foreground activity and user activity to drive auto-locking and deferred review
 * prompts. Lifecycle hooks flip the paused state and start or stop a one-second timeout timer. On
 * resume they check whether the session has been idle past the configured minutes, clearing it and
 * exiting unlock screens when needed. While a session exists, one background thread rechecks the
 * lock every minute on the UI thread and another reports idleness every two seconds. State is
 * volatile because these threads and the UI thread share it.
 */
package app.auth;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.Timer;
import java.util.TimerTask;

import helper.AppExitHelper;
import lock.ActivityMonitor;
import lock.IdleCallback;
import lock.TimeoutListener;
import org.elbetra.ui.SearchableActivity;

public final class ActivityTracker {

    private static final ActivityTracker instance = new ActivityTracker();

    /**
     * A review request queued by setPendingReviewCheck waits here until the next resume, which
     * consumes it once.
     */
    private volatile boolean pendingReview;
    private volatile boolean pendingPaidDialogShown;

    private volatile boolean paused;
    /**
     * autoLocked is set when a timeout clears the session and is read once through
     * consumeAutoLocked; suppressNextTimeout mutes the next timeout callback.
     */
    private volatile boolean autoLocked;
    private volatile boolean suppressNextTimeout;
    private volatile long lastActiveTime;

    private volatile IdleCallback idleCallback;
    private volatile TimeoutListener listener;

    private volatile Activity currentActivity;
    private volatile Timer timer;
    private volatile IdleWatcher idleWatcher;
    private volatile TickWatcher uiTicker;

    public volatile boolean suppressNext;
    public volatile Runnable pendingAction;

    private ActivityTracker() {}

    private boolean isTimedOut() {
        int autoLockMinutes = AppPreferences.getInstance().getAutoLockMinutes();
        // A setting of 0 or less disables the timeout; e.g. 5 means more than 300000 ms since the
        // last touch.
        return autoLockMinutes > 0
                && System.currentTimeMillis() - lastActiveTime > autoLockMinutes * 60000;
    }

    private void touch() {
        lastActiveTime = System.currentTimeMillis();
        IdleCallback cb = this.idleCallback;
        if (cb != null)
            cb.onActive();
    }

    private void cancelTimer() {
        Timer t = this.timer;
        if (t != null)
            t.cancel();
    }

    private void onResumeCheck(Context ctx) {
        VaultManager pm = VaultManager.getInstance();
        if (pm.hasPassword()) {
            if (isTimedOut()) {
                markAutoLocked();
                // The auto-locked flag is set before the session is cleared, so a later
                // consumeAutoLocked returns true for this clearing.
                pm.clearSession(ctx, true);
                checkLockRequired(ctx);

            }
        } else {
            checkLockRequired(ctx);
        }
        // Watchers are synced after any clearing, so a session that has just ended also stops both
        // threads.
        updateWatchers();
    }

    private void runPendingAction() {

        // suppressNext cancels exactly one run, and the pending action itself stays queued for the
        // next stop.
        if (suppressNext) {
            suppressNext = false;
            return;
        }
        Runnable action = pendingAction;
        pendingAction = null;
        if (action != null) {
            // Posting to the main looper runs the action after the stop callback returns, not
            // inside it.
            final Handler h = new Handler(Looper.getMainLooper());
            h.post(action);
        }
    }

    public static ActivityTracker getInstance() {
        return instance;
    }

    private boolean isUnlockScreen(Context ctx) {

        return ((ctx instanceof SearchableActivity) && ((SearchableActivity) ctx).isProtected());
    }

    private void updateWatchers() {

        boolean hasSession = VaultManager.getInstance().hasPassword();

        // Each watcher thread starts at most once per session. Stopping only sets its flag, so the
        // thread ends after its current sleep.
        if (hasSession && (uiTicker == null)) {
            uiTicker = new TickWatcher();
            new Thread(uiTicker).start();
        } else if (!hasSession && (uiTicker != null)) {
            uiTicker.stopped = true;
            uiTicker = null;
        }
        // Unlike the ticker, the idle watcher also requires an idle callback, and it stops when
        // either condition is lost.
        if (hasSession && (idleCallback != null) && (idleWatcher == null)) {
            idleWatcher = new IdleWatcher();
            new Thread(idleWatcher).start();
        } else if ((!hasSession || (idleCallback == null)) && (idleWatcher != null)) {
            idleWatcher.stopped = true;
            idleWatcher = null;
        }
    }

    public void setForegroundActivity(Activity activity) {

        // A null activity keeps the previous one but still counts as user activity.
        if (activity != null) {
            currentActivity = activity;
        }
        touch();
    }

    public boolean checkLockRequired(Context ctx) {
        VaultManager mgr = VaultManager.getInstance();
        boolean locked = !mgr.hasPassword();
        // The app exits only for an unlock screen while in the background; otherwise the caller
        // just learns whether a password is missing.
        if (locked && isInBackground() && isUnlockScreen(ctx)) {
            AppExitHelper.getInstance().exit(ctx);
        }
        return locked;
    }

    /**
     * A protected screen without a session finishes, so the user leaves it for the unlock; true
     * tells its callers to stop their own work.
     */
    public boolean isLocked(Activity activity) {
        if (isUnlockScreen(activity) && checkLockRequired(activity)) {
            activity.finish();
            return true;
        }
        return false;
    }

    public void onSearchActivityResumed(SearchableActivity activity) {
        activity.checkLockTimeout();
    }

    public void setSuppressNextTimeout(boolean suppress) {
        suppressNextTimeout = suppress;
    }

    public Activity getActivity() {
        return currentActivity;
    }

    public boolean isInBackground() {
        return paused;
    }

    public void onActivityStarted() {

        paused = false;
        cancelTimer();
        timer = new Timer();
        // The task fires once, one second after start. The listener gets onTimeout unless
        // suppressNextTimeout is set, in which case the flag is consumed instead.
        TimerTask task = new TimerTask() {
            @Override
            public void run() {
                if ((listener != null) && (!suppressNextTimeout)) {
                    listener.onTimeout();
                } else {
                    suppressNextTimeout = false;
                }
            }
        };
        timer.schedule(task, 1000);

        ActivityMonitor.getInstance().onForeground(currentActivity);
    }

    public void cancelPendingReview() {
        pendingReview = false;
        pendingPaidDialogShown = false;
    }

    public void onActivityStopped(Activity activity) {

        // Cancelling and nulling the timer means a stop within a second of start prevents that
        // timeout callback.
        paused = true;
        currentActivity = activity;
        cancelTimer();
        timer = null;

        ActivityMonitor.getInstance().onBackground(activity);
        runPendingAction();
    }

    public void onActivityResumed(Activity activity) {
        onResumeCheck(activity);
        touch();
        // Passes the tracked currentActivity, not the resumed one, to the review prompt.
        maybeShowReview(currentActivity);
    }

    public void setListener(TimeoutListener listener) {
        this.listener = listener;
    }

    public void markAutoLocked() {
        autoLocked = true;
    }

    public void setPendingReviewCheck(boolean paidDialogShown) {
        pendingReview = true;
        pendingPaidDialogShown = paidDialogShown;
    }

    public boolean consumeAutoLocked() {
        boolean wasAutoLocked = autoLocked;
        autoLocked = false;
        return wasAutoLocked;
    }

    public void maybeShowReview(Activity activity) {
        if (pendingReview) {
            pendingReview = false;
            RateAppHelper.instance.maybeRequestReview(pendingPaidDialogShown, activity);
        }
    }

    private final class IdleWatcher implements Runnable {

        private volatile boolean stopped;

        IdleWatcher() {}

        @Override
        public void run() {

            while (!stopped) {
                try {
                    Thread.sleep(2000);
                } catch (InterruptedException e) {
                    stopped = true;
                }

                IdleCallback cb = idleCallback;
                // Idle means no touch for about two seconds, matching the sleep interval, so
                // onIdle repeats on every pass while the user stays idle.
                if ((cb != null) && (System.currentTimeMillis() - lastActiveTime > 1999)) {
                    cb.onIdle();
                }
            }
        }
    }

    private final class TickWatcher implements Runnable {

        private volatile boolean stopped;

        TickWatcher() {}

        @Override
        public void run() {

            final Runnable tickAction = new Runnable() {
                @Override
                public void run() {
                    onResumeCheck(currentActivity);
                }
            };

            while (!stopped) {
                try {
                    Thread.sleep(60000);
                } catch (InterruptedException e) {
                    stopped = true;
                }
                // Rechecking the flag after the sleep avoids one last UI post once the session has
                // ended.
                if (!stopped) {
                    currentActivity.runOnUiThread(tickAction);
                }
            }
        }
    }
}
