/*
 * Robolectric tests of the store-facing parts of the home screen and the file-respond activity:
 * the upgrade purchase flow and its broadcasts, the in-app review prompt with the rate link, and
 * handing the vault file to another app. Store broadcasts go through the app's receiver, which
 * starts BillingService; broadcast then builds that service from the started intent and runs its
 * command. Requests are tracked in the static BillingService.requestsById map, which the tests
 * read directly. Vaults sets up an open vault where a test needs one.
 */
package org.elbetra.billing;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.ViewGroup;

import app.auth.ActivityTracker;
import app.auth.AppPreferences;
import app.auth.VaultManager;

import java.util.Collections;

import model.Category;
import model.CategoryEntry;

import org.elbetra.ui.FileRespondActivity;
import org.elbetra.ui.HomeActivity;
import org.junit.After;
import org.elbetra.Vaults;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

import res.IdRes;

@RunWith(RobolectricTestRunner.class)
public class StoreTest {
    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * Opens a new vault and adds the given number of entries to its first category, titled "e0",
     * "e1" and so on.
     */
    private void createVault(int entries) {
        VaultManager manager = VaultManager.getInstance();
        Vaults.createOpen(context);
        Category category = manager.getVault().getCategories().get(0);
        for (int i = 0; i < entries; i++) {
            CategoryEntry entry = new CategoryEntry(category);
            entry.getValues().put(category.getTitleField(), "e" + i);
            category.getEntries().add(entry);
        }
    }

    @After
    public void disconnectStore() {
        // Runs the store disconnect path on a fresh service after every test.
        new BillingService().onServiceDisconnected(null);
    }

    private static Dialog infoDialog(HomeActivity home) {
        // Opens the info dialog from the home menu; idling the looper lets it show before it is
        // fetched.
        shadowOf(home).clickMenuItem(IdRes.home_menu_info);
        ShadowLooper.idleMainLooper();
        return ShadowDialog.getLatestDialog();
    }

    private static long logged(String tag, String text) {
        // Counts log lines under the tag whose message contains the text.
        return ShadowLog.getLogsForTag(tag).stream().filter(item -> item.msg.contains(text)).count();
    }

    /** Sends a broadcast as the store does, then runs the service that the app's receiver started. */
    private static void broadcast(Intent intent) {
        shadowOf(RuntimeEnvironment.getApplication()).clearStartedServices(); // the bind to the store
        RuntimeEnvironment.getApplication().sendBroadcast(intent);
        ShadowLooper.idleMainLooper();
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        // Builds the service from the intent the receiver started and runs one command, with flags
        // 0 and start id 1.
        Robolectric.buildService(BillingService.class, started).create().startCommand(0, 1);
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void upgradeRequestsPurchaseAnsweredUnpaidAndStoreBroadcastsReachTheService() {
        // Expects exactly one new request once upgrade is tapped.
        int requests = BillingService.requestsById.size() + 1;
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        ((ViewGroup) infoDialog(home).findViewById(IdRes.info_blurb)).getChildAt(1).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(requests, BillingService.requestsById.size());
        Long requestId = (Long) Collections.max(BillingService.requestsById.keySet());
        // The request goes to the store, not to another activity, and nothing is unlocked yet.
        assertNull(shadowOf(home).getNextStartedActivity());
        assertNull(AppPreferences.getInstance().getProKey());
        assertFalse(VaultManager.getInstance().canUseFingerprint());

        String order = "{\"nonce\":0,\"orders\":[{\"notificationId\":\"n\",\"orderId\":\"o\",\"productId\":\""
                + PurchaseRecorder.PRO_PRODUCT_ID + "\",\"purchaseTime\":1,\"purchaseState\":0}]}";
        // A purchase notice with an empty signature and one with a non-empty signature both leave
        // the pro key unset and add no request.
        for (String signature : new String[] {"", "c2lnbmF0dXJl"}) {
            broadcast(new Intent("com.android.vending.billing.PURCHASE_STATE_CHANGED")
                    .putExtra("inapp_signed_data", order).putExtra("inapp_signature", signature));
        }
        assertNull(AppPreferences.getInstance().getProKey());
        assertEquals(requests, BillingService.requestsById.size());

        // Response code 0 for the pending request removes it from the map.
        broadcast(new Intent("com.android.vending.billing.RESPONSE_CODE")
                .putExtra("request_id", (long) requestId).putExtra("response_code", 0));
        assertFalse(BillingService.requestsById.containsKey(requestId));

        // A notify broadcast queues a new request whose bundle asks for purchase information for
        // that notification id.
        broadcast(new Intent("com.android.vending.billing.IN_APP_NOTIFY").putExtra("notification_id", "n"));
        BillingRequest notice = (BillingRequest) BillingService.requestsById.get(Collections.max(BillingService.requestsById.keySet()));
        Bundle sent = notice.makeRequest();
        assertEquals("GET_PURCHASE_INFORMATION", sent.getString("BILLING_REQUEST"));
        assertArrayEquals(new String[] {"n"}, sent.getStringArray("NOTIFY_IDS"));
    }

    @Test
    public void reviewRequestedOnResumeOnlyOnceConditionsAreMetAndRateOpensListing() {
        createVault(10);
        AppPreferences prefs = AppPreferences.getInstance();
        // 30L keeps the product in long: 30 × 24 × 3600 × 1000 is 2,592,000,000 ms, beyond int
        // range.
        context.getSharedPreferences(context.getPackageName() + "_preferences", Context.MODE_PRIVATE).edit()
                .putLong("installTime", System.currentTimeMillis() - 30L * 24 * 3600 * 1000).commit();
        ActivityController<HomeActivity> home = Robolectric.buildActivity(HomeActivity.class).setup();
        home.get().onUserInteraction();
        // Raises the start count to 14, then to 15; a review is requested only at 15, so the log
        // count goes from 0 to 1.
        for (int starts = 14; starts <= 15; starts++) {
            while (prefs.getNumStarts() < starts) {
                prefs.incrementNumStarts();
            }
            // Clearing the pending flag makes each resume check again.
            ActivityTracker.getInstance().setPendingReviewCheck(false);
            home.pause().resume();
            assertEquals(starts == 15 ? 1 : 0, logged("PlayCore", "requestInAppReview"));
        }

        // The fourth child of the cloud layout's parent holds the rate control.
        ViewGroup rateRow = (ViewGroup) ((ViewGroup) infoDialog(home.get()).findViewById(IdRes.cloud_layout).getParent()).getChildAt(3);
        rateRow.getChildAt(0).performClick();
        assertEquals("market://details?id=" + context.getPackageName(),
                shadowOf(home.get()).getNextStartedActivity().getDataString());
        // Rating records its time, after which a further resume logs no second review request.
        assertTrue(prefs.getAboutDialogRateTime() > 0);
        ActivityTracker.getInstance().setPendingReviewCheck(false);
        home.pause().resume();
        assertEquals(1, logged("PlayCore", "requestInAppReview"));
    }

    @Test
    public void cloudGetsVaultFileOnlyWhenOneExistsAndPromoOpensMarket() {
        ActivityController<FileRespondActivity> none = Robolectric.buildActivity(FileRespondActivity.class).setup();
        // With no vault there is no file to hand over, so the result is cancelled.
        assertEquals(Activity.RESULT_CANCELED, shadowOf(none.get()).getResultCode());

        createVault(0);
        FileRespondActivity respond = Robolectric.buildActivity(FileRespondActivity.class).setup().get();
        assertEquals(Activity.RESULT_OK, shadowOf(respond).getResultCode());
        Intent result = shadowOf(respond).getResultIntent();
        assertEquals("content", result.getData().getScheme());
        // The vault file is returned as a content URI from the app's FileProvider.
        assertEquals("org.elbetra.free.fileprovider", result.getData().getAuthority());
        assertTrue(result.getData().getPath().endsWith("data.crypt"));

        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        infoDialog(home).findViewById(IdRes.cloud_button).performClick();
        ShadowLooper.idleMainLooper();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals("market://details?id=org.elbetra.cloud", shadowOf(home).getNextStartedActivity().getDataString());
    }
}
