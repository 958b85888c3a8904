package lock;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import app.auth.ActivityTracker;
import app.auth.AppPreferences;

/**
 * Counts the app's started activities: the first start and the last stop are the app's own start
 * and stop, which go to the tracker; the tracker reports them back through onForeground and
 * onBackground.
 */
public final class ActivityMonitor implements Application.ActivityLifecycleCallbacks {
    private static ActivityMonitor instance;

    private int startedCount;

    private ActivityMonitor() {}

    public static ActivityMonitor getInstance() {
        return instance;
    }

    public static void register(Application application) {
        instance = new ActivityMonitor();
        application.registerActivityLifecycleCallbacks(instance);
    }

    public void onForeground(Activity activity) {
        AppPreferences.getInstance().incrementNumStarts();
    }

    public void onBackground(Activity activity) {
        // Nothing here waits for the app to leave the foreground.
    }

    @Override
    public void onActivityStarted(Activity activity) {
        if (startedCount++ == 0) {
            ActivityTracker.getInstance().onActivityStarted();
        }
    }

    @Override
    public void onActivityStopped(Activity activity) {
        if (--startedCount == 0) {
            ActivityTracker.getInstance().onActivityStopped(activity);
        }
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {}

    @Override
    public void onActivityResumed(Activity activity) {}

    @Override
    public void onActivityPaused(Activity activity) {}

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {}

    @Override
    public void onActivityDestroyed(Activity activity) {}
}
