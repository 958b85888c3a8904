/*
 * Decides when to ask for an in-app store review and launches the Play review flow.
 * maybeRequestReview first applies the eligibility rules in shouldShowReview: a one-shot skip
 * flag, build level, pro and password state, at least ten items, and install, upgrade and start
 * counts. It then applies spacing rules against the last about-dialog and store-listing times
 * before requesting review info and starting the flow.
 */
package app.auth;

import android.app.Activity;
import android.content.Context;

import com.google.android.play.core.review.ReviewInfo;
import com.google.android.play.core.review.ReviewManager;
import com.google.android.play.core.review.ReviewManagerFactory;

import model.Category;
import app.utils.BuildConfig;
import app.utils.ThemeHelper;

public final class RateAppHelper {

    public static final RateAppHelper instance = new RateAppHelper();

    private boolean skipNextReview;

    private RateAppHelper() {}

    private long daysSince(long timeMillis) {
        return daysSinceOr(timeMillis, -1);
    }

    /**
     * A missing timestamp (zero or negative) yields the fallback; otherwise the result is whole
     * elapsed days, truncated, e.g. 36 hours ago gives 1.
     */
    private long daysSinceOr(long timeMillis, long fallback) {
        if (timeMillis <= 0)
            return fallback;
        return ((System.currentTimeMillis() - timeMillis) / (1000L * 60 * 60 * 24));
    }

    /**
     * Counting stops once the threshold is reached, so a large vault is not walked in full.
     */
    private boolean hasEnoughItems(int numRequired) {
        VaultStore vault = VaultStore.getInstance();
        int count = 0;
        for (Category category : vault.getDatabase().getCategories()) {
            count += category.getEntries().size();
            if (count >= numRequired)
                break;
        }
        return count >= numRequired;
    }

    private static void onReviewDone(Void v) {
        // Runs as the completion listener of the review flow and records that a review was
        // requested.
        AppPreferences.getInstance().recordRateInAppStore();
    }

    private static void startReviewFlow(ReviewManager manager, Activity activity, ReviewInfo result) {
        manager.launchReviewFlow(activity, result).addOnSuccessListener(RateAppHelper::onReviewDone);
    }

    private void requestReview(Activity activity) {
        ReviewManager manager = ReviewManagerFactory.create(activity);
        // Review info is fetched asynchronously, and the flow starts only once it arrives.
        manager.requestReviewFlow().addOnSuccessListener(result -> startReviewFlow(manager, activity, result));
    }

    private boolean shouldShowReview() {

        boolean isShow;

        if (skipNextReview) {
            // The skip applies to exactly one check and then resets.
            skipNextReview = false;
            isShow = false;
        } else if ((!BuildConfig.isLollipopOrLater) ||
                (VaultManager.getInstance().isSecureSupported()) ||
                (!VaultManager.getInstance().hasPassword()) ||
                (!hasEnoughItems(10))) {

            isShow = false;
        } else {

            AppPreferences prefs = AppPreferences.getInstance();
            // check time since installed
            long installedDays = daysSince(prefs.getInstallTime());
            // -1 means no upgrade was recorded, which selects the second, stricter rule: e.g.
            // upgraded 2 days ago, installed 6 days, 5 starts shows the review, while a user who
            // never upgraded needs 20 days and 15 starts.
            long upgradedDays = daysSince(prefs.getUpgradeToProTime());
            int numStarts = prefs.getNumStarts();

            // do we need to show the "Rate App" dialog?
            isShow = (((upgradedDays >= 1) && (installedDays >= 5) && (numStarts >= 5)) ||
                    ((upgradedDays == -1) && (installedDays >= 20) && (numStarts >= 15)));
        }
        return isShow;
    }

    public void openStoreListing(Context ctx) {
        AppPreferences.getInstance().recordRateDialogShown();
        ThemeHelper.openInStore(ctx, ctx.getPackageName());
    }

    public void maybeRequestReview(boolean paidDialogShown, Activity activity) {

        if (!shouldShowReview())
            return;

        AppPreferences prefs = AppPreferences.getInstance();
        // A never-set time counts as 1000 days so it never blocks. The about-dialog gap must be 15
        // days after the paid dialog was shown, otherwise 30, and the store-listing gap must be
        // 150 days.
        long aboutDialogDays = daysSinceOr(prefs.getAboutDialogRateTime(), 1000);
        int aboutDialogThreshold = paidDialogShown ? 15 : 30;
        long productDialogDays = daysSinceOr(prefs.getRateInAppStoreTime(), 1000);
        if ((aboutDialogDays >= aboutDialogThreshold) && (productDialogDays >= 150)) {
            requestReview(activity);
        }
    }

    public void skipNextReview() {
        skipNextReview = true;
    }
}
