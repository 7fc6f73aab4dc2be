// The Android host's part for the start and the tests, under Robolectric: starts the Instagram
// stand-in and points the app at it, grants INTERNET as an install does, registers the Play billing
// stand-in, and does what the user and the system do between the app's screens.
package com.meltalin.instaview;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.WebView;
import android.widget.TextView;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

public class Host {
    public static InstagramStandIn instagram;
    public static PlayBillingStandIn billing;

    public static void start(boolean withPlayBilling) throws Exception {
        if (instagram == null) {
            instagram = new InstagramStandIn();
        }
        System.setProperty("instagram.api", instagram.base);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.INTERNET);
        billing = withPlayBilling ? new PlayBillingStandIn() : null;
    }

    // runs the main thread's queue until the condition holds
    public static void idleUntil(BooleanSupplier condition) throws InterruptedException {
        for (long end = System.currentTimeMillis() + 30000; !condition.getAsBoolean(); Thread.sleep(20)) {
            if (System.currentTimeMillis() > end) {
                throw new IllegalStateException("timed out waiting on the app");
            }
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    // the user types into the login page that InstagramApp shows; the browser hands on the redirect
    public static String logIn(String username, String password) throws Exception {
        WebView webView = loginPage();
        HttpURLConnection connection = (HttpURLConnection) new URL(shadowOf(webView).getLastLoadedUrl()).openConnection();
        connection.setInstanceFollowRedirects(false);
        connection.setDoOutput(true);
        connection.getOutputStream().write(("username=" + username + "&password=" + password).getBytes("UTF-8"));
        String page = InstagramApi.read(connection);
        String location = connection.getHeaderField("Location");
        if (location != null) {
            shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, location);
        }
        return page;
    }

    // the login page that InstagramApp shows in a dialog
    public static WebView loginPage() {
        WebView page = null;
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            View content = content(dialog.getWindow());
            page = content instanceof WebView ? (WebView) content : page;
        }
        return page;
    }

    public static View content(Window window) {
        return ((ViewGroup) window.findViewById(android.R.id.content)).getChildAt(0);
    }

    // the system starts the activity that the app asked for last
    public static <T extends Activity> T startNext(Class<T> type) {
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        return type.getName().equals(intent.getComponent().getClassName())
                ? Robolectric.buildActivity(type, intent).setup().get() : null;
    }

    // launches the app, logs in and opens the list
    public static ListViewer openList(String username) throws Exception {
        Robolectric.buildActivity(MainActivity.class).setup();
        logIn(username, instagram.password(username));
        idleUntil(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
        return startNext(ListViewer.class);
    }

    public static void waitForList(ListViewer list) throws InterruptedException {
        idleUntil(() -> list.stopped && list.progressDialog != null && !list.progressDialog.isShowing());
    }

    // each row as the list shows it: the name, or the locked label
    public static List<String> rows(ListViewer list) {
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.listView.getAdapter().getCount(); i++) {
            View row = list.listView.getAdapter().getView(i, null, list.listView);
            rows.add(((TextView) row.findViewById(R.id.row_name)).getText().toString());
        }
        return rows;
    }
}
