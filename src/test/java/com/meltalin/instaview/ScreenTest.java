/*
 * Drives the list screen under Robolectric after Host.start(true) and a login, clicking its
 * buttons and reading the resulting intents and dialogs through Robolectric's shadows. nextStarted
 * takes the next started activity intent off the application's queue, so each call sees a later
 * one.
 */
package com.meltalin.instaview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

// share, about, exit and ads on the list screen
@RunWith(RobolectricTestRunner.class)
public class ScreenTest {
    private ListViewer list;

    @Before
    public void openList() throws Exception {
        Host.start(true);
        list = Host.openList("alice");
    }

    private Intent nextStarted() {
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    @Test
    public void shareSendsTheStoreLinkToFacebookOrTwitter() {
        String link = "http://play.google.com/store/apps/details?id=com.meltalin.instaview";
        list.findViewById(R.id.share).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        dialog.findViewById(R.id.share_facebook).performClick();
        // The Facebook share goes through the Facebook SDK's FacebookActivity, with the post
        // fields in the params bundle of its METHOD_ARGS extra.
        Intent facebook = nextStarted();
        assertEquals("com.facebook.FacebookActivity", facebook.getComponent().getClassName());
        Bundle post = facebook.getBundleExtra("com.facebook.platform.protocol.METHOD_ARGS").getBundle("params");
        assertEquals(link, post.getString("link"));
        assertEquals("See Who viewd your Instagram", post.getString("name"));
        assertEquals("Get it on Google Play", post.getString("description"));

        dialog.findViewById(R.id.share_twitter).performClick();
        Intent tweet = nextStarted();
        assertEquals(Intent.ACTION_VIEW, tweet.getAction());
        // The Twitter share is a plain ACTION_VIEW of the tweet intent address, with the store
        // link encoded by ListViewer.urlEncode as the app does it.
        assertEquals("https://twitter.com/intent/tweet?text=See+Who+viewed+your+Instagram.&url=" + ListViewer.urlEncode(link),
                tweet.getDataString());

        dialog.findViewById(R.id.close).performClick();
        assertFalse(dialog.isShowing());
    }

    @Test
    public void theIconShowsWhatTheAppDoes() {
        list.findViewById(R.id.icon_popup).performClick();
        // The popup's content view is the TextView itself, read from the dialog's window through
        // Host.content.
        TextView details = (TextView) Host.content(ShadowDialog.getLatestDialog().getWindow());
        assertEquals(list.getString(R.string.details), details.getText().toString());
    }

    @Test
    public void backAsksAndYesGoesHome() {
        list.onBackPressed();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Really Exit?", shadowOf(dialog).getTitle().toString());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Idling runs whatever the button click posted before the home intent is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(nextStarted().hasCategory(Intent.CATEGORY_HOME));
    }

    @Test
    public void theBannerShowsAndThePollAsksForAnInterstitialAgainUntilTheScreenCloses() throws Exception {
        // The activity from openList shows the banner and starts the ad poll; adTicks rising above
        // 0 shows the poll has ticked at least once.
        assertEquals(View.VISIBLE, list.findViewById(R.id.startAppBanner).getVisibility());
        Host.idleUntil(() -> list.adTicks > 0);
        // one load at the start, one on the first tick; neither brings an ad
        assertTrue(ShadowLog.getLogsForTag("inmobb").size() >= 2);
        assertFalse(list.isFinishing());

        // A second list screen is built and destroyed after its first tick, to show that the poll
        // stops with the screen.
        ActivityController<ListViewer> closed = Robolectric.buildActivity(ListViewer.class).setup();
        Host.idleUntil(() -> closed.get().adTicks > 0);
        closed.pause().stop().destroy();
        // The count taken after destroy has to hold through 1.5 seconds of waiting plus an idle,
        // because a poll still scheduled would raise adTicks.
        int ticks = closed.get().adTicks;
        Thread.sleep(1500);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(ticks, closed.get().adTicks);
    }
}
