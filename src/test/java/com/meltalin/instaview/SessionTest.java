/*
 * Runs login and the list screen against the server Host.instagram serves at its base URL, which
 * also records request paths and can be made slow on one path. Host.start(true) runs before each
 * test. prefs is the same file InstagramApp writes, so each test reads the session exactly as the
 * app stored it. shownNames reads back the names the list screen recorded, in their stored order.
 */
package com.meltalin.instaview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.webkit.WebView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

// logging in, the list of viewers, a viewer's profile, refresh and a refused token
@RunWith(RobolectricTestRunner.class)
public class SessionTest {
    private SharedPreferences prefs;

    @Before
    public void start() throws Exception {
        Host.start(true);
        // Same file name and mode as InstagramApp opens, so these reads see what it committed.
        prefs = RuntimeEnvironment.getApplication().getSharedPreferences("MyPREFERENCES", Context.MODE_PRIVATE);
    }

    private static List<String> shownNames() {
        // The shown names sit under keys 0, 1, 2 and so on, and reading stops at the first missing
        // index.
        SharedPreferences shown = RuntimeEnvironment.getApplication().getSharedPreferences("name_icons_list", Context.MODE_PRIVATE);
        List<String> names = new ArrayList<>();
        for (int i = 0; shown.contains(Integer.toString(i)); i++) {
            names.add(shown.getString(Integer.toString(i), null));
        }
        return names;
    }

    @Test
    public void logInStoresTheSessionAndOpensTheList() throws Exception {
        assertNotNull(Host.openList("alice"));
        String token = prefs.getString("access_token", "");
        // Each stored URL is the self endpoint plus a path plus the same token query, as
        // storeSession builds them.
        String self = Host.instagram.base + "/v1/users/self/";
        assertFalse(token.isEmpty());
        assertEquals("alice", prefs.getString("username", null));
        assertEquals(Host.instagram.base + "/pictures/alice.jpg", prefs.getString("profilepic", null));
        // Counts are stored as strings, taken from the profile's counts object.
        assertEquals("3", prefs.getString("follows", null));
        assertEquals("3", prefs.getString("followby", null));
        assertEquals(self + "follows?access_token=" + token, prefs.getString("followsurl", null));
        assertEquals(self + "followed-by?access_token=" + token, prefs.getString("followbyurl", null));
        assertEquals(self + "media/recent/?access_token=" + token, prefs.getString("allmediaurl", null));
    }

    @Test
    public void aRefusedLoginShowsWhyAndKeepsNoSession() throws Exception {
        // MainActivity finds no session and shows the login page dialog.
        Robolectric.buildActivity(MainActivity.class).setup();
        // A wrong password is refused on the login page itself, before any redirect, and the
        // returned page text carries the server's message.
        assertTrue(Host.logIn("alice", "guess").contains("Wrong username or password."));
        WebView login = Host.loginPage();
        // Drives the redirect by hand with a code the server never issued, so the token exchange
        // fails.
        shadowOf(login).getWebViewClient().shouldOverrideUrlLoading(login, "http://ww.red.com?code=made-up");
        // The exchange runs on a background thread and the toast arrives through mainHandler, so
        // the test waits for it.
        Host.idleUntil(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("Matching code was not found or was already used.", ShadowToast.getTextOfLatestToast());
        // The failed login stores no token and starts no activity.
        assertFalse(prefs.contains("access_token"));
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }

    @Test
    public void theListShowsEveryViewerFiveOpenAndTheSameOnesNextTime() throws Exception {
        ListViewer list = Host.openList("alice");
        Host.waitForList(list);
        List<String> rows = Host.rows(list);
        List<String> names = shownNames();
        // Seven viewers in all, compared as a set because the test does not fix their order.
        assertEquals(Set.of("bob", "carol", "dave", "erin", "frank", "grace", "heidi"), new HashSet<>(names));
        // The first five rows show the stored names in the same order, and rows 5 and 6 show the
        // locked text, matching the adapter's limit.
        assertEquals(names.subList(0, 5), rows.subList(0, 5));
        String locked = list.getString(R.string.locked);
        assertEquals(List.of(locked, locked), rows.subList(5, 7));

        // A second list screen leaves the stored names and their order unchanged.
        Host.waitForList(Robolectric.buildActivity(ListViewer.class).setup().get());
        assertEquals(names, shownNames());
    }

    @Test
    public void aSlowListIsAskedForOnceWhileThePollGoesOn() throws Exception {
        String media = "/v1/users/self/media/recent/";
        // Only the media path is slowed; the finally clears slowPath because Host.instagram is
        // reached statically and would stay slow for later tests.
        Host.instagram.slowPath = media;
        try {
            int before = Collections.frequency(Host.instagram.requests, media);
            Host.waitForList(Host.openList("alice"));
            // Exactly one more media request was made, although the list kept polling while that
            // request was pending.
            assertEquals(before + 1, Collections.frequency(Host.instagram.requests, media));
        } finally {
            Host.instagram.slowPath = null;
        }
    }

    @Test
    public void anOpenRowShowsTheProfileAndALockedOneOffersToBuy() throws Exception {
        ListViewer list = Host.openList("alice");
        Host.waitForList(list);
        // Clicking position 0 taps the first row, which is open.
        list.listView.performItemClick(null, 0, 0);
        WebViewer profile = Host.startNext(WebViewer.class);
        // The profile opens in WebViewer, at the profile address built from that row's name.
        assertEquals("http://instagram.com/_u/" + Host.rows(list).get(0), shadowOf((WebView) Host.content(profile.getWindow())).getLastLoadedUrl());

        // Position 5 is the first locked row, and tapping it opens the buy dialog with the top_ten
        // item.
        list.listView.performItemClick(null, 5, 5);
        assertNotNull(ShadowDialog.getLatestDialog().findViewById(R.id.top_ten));
    }

    @Test
    public void refreshLoadsTheListsAgain() throws Exception {
        ListViewer list = Host.openList("alice");
        Host.waitForList(list);
        // coin_ starts the refresh and shows progressDialog while the lists load again.
        list.findViewById(R.id.coin_).performClick();
        assertTrue(list.progressDialog.isShowing());
        Host.waitForList(list);
        // The count is still seven after the reload, so a refresh adds no rows.
        assertEquals(7, list.listView.getAdapter().getCount());
    }

    @Test
    public void aRefusedTokenIsClearedAndTheListCloses() throws Exception {
        String token = "?access_token=never-issued";
        // A session whose token the server never issued, with the media URL built the way
        // storeSession would build it.
        prefs.edit().putString("access_token", "never-issued")
                .putString("allmediaurl", Host.instagram.base + "/v1/users/self/media/recent/" + token).commit();
        Robolectric.buildActivity(MainActivity.class).setup();
        // MainActivity sees a token, so it skips login and starts ListViewer.
        ListViewer list = Host.startNext(ListViewer.class);
        Host.idleUntil(list::isFinishing);
        // The refused token is replaced by an empty string rather than removed, and isAuthorized
        // reads that as logged out.
        assertEquals("", prefs.getString("access_token", null));
    }
}
