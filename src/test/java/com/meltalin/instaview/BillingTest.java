/*
 * Checks under Robolectric that the list screen unlocks nothing unless Play billing returns a
 * purchase whose signature verifies. Host.start's flag sets whether Play billing is present, and
 * Host.openList opens the list for a logged-in user. buy clicks the buy button and then an item in
 * the dialog it opens. Each test ends in the same locked state: maxFollows 5, ads not removed and
 * the banner visible.
 */
package com.meltalin.instaview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class BillingTest {
    private static void buy(ListViewer list, int item) {
        list.findViewById(R.id.buy).performClick();
        ShadowDialog.getLatestDialog().findViewById(item).performClick();
    }

    // lets what billing answers in the background reach the screen
    private static void settle() throws InterruptedException {
        // The fixed sleep gives background billing threads time to post, and idle then runs what
        // they posted on the main looper.
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void assertNothingUnlocked(ListViewer list) {
        assertEquals("5", list.maxFollows);
        assertFalse(list.adsRemoved);
        assertEquals(View.VISIBLE, list.findViewById(R.id.startAppBanner).getVisibility());
    }

    // the list once billing is set up and has asked Play what is owned
    private static ListViewer openWithPlay() throws Exception {
        Host.start(true);
        ListViewer list = Host.openList("alice");
        // Waiting for the first inventory query, made on opening, means setup has finished before
        // any click.
        Host.idleUntil(() -> Host.billing.inventoryQueries == 1);
        return list;
    }

    @Test
    public void playAnswersUnpaidSoBuyingAndRestoringUnlockNothing() throws Exception {
        ListViewer list = openWithPlay();
        buy(list, R.id.top_ten);
        // True here shows that a purchase flow had started and was answered.
        assertTrue(Host.billing.answerPurchase(list));
        buy(list, R.id.restore);
        // Restore asks Play for owned purchases again, which is the second query.
        Host.idleUntil(() -> Host.billing.inventoryQueries == 2);
        settle();
        assertNothingUnlocked(list);
    }

    @Test
    public void aPurchaseWhoseSignatureFailsUnlocksNothing() throws Exception {
        ListViewer list = openWithPlay();
        Host.billing.setAnswer(Activity.RESULT_OK, new Intent().putExtra("RESPONSE_CODE", 0)
                .putExtra("INAPP_PURCHASE_DATA", "{\"productId\":\"inivew.app.top10\",\"purchaseToken\":\"token\"}")
                .putExtra("INAPP_DATA_SIGNATURE", "c2lnbmVkIGJ5IG5vYm9keQ=="));
        buy(list, R.id.top_ten);
        assertTrue(Host.billing.answerPurchase(list));
        settle();
        assertNothingUnlocked(list);
    }

    @Test
    public void withoutPlayBillingABuyClickNeitherCrashesNorUnlocks() throws Exception {
        Host.start(false);
        ListViewer list = Host.openList("alice");
        buy(list, R.id.top_ten);
        // No intent sender request means Play's purchase screen was never launched.
        assertNull(shadowOf(list).getLastIntentSenderRequest());
        assertNothingUnlocked(list);
    }
}
