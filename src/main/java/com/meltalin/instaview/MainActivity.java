/*
 * Starts the app. With a stored token it goes straight to ListViewer; otherwise InstagramApp shows
 * the login page and the list opens only on success. A failed login shows its error as a short
 * toast and leaves this activity on screen.
 */
package com.meltalin.instaview;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.widget.Toast;

// the launcher: logs in to Instagram when there is no session, then opens the list
public class MainActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        InstagramApp instagramApp = new InstagramApp(this, "YOUR_INSTAGRAM_CLIENT_ID",
                "YOUR_INSTAGRAM_CLIENT_SECRET",
                "http://ww.red.com");
        instagramApp.setAuthListener(new InstagramApp.AuthListener() {
            @Override
            public void onSuccess() {
                openList();
            }

            @Override
            public void onFail(String error) {
                Toast.makeText(MainActivity.this, error, Toast.LENGTH_SHORT).show();
            }
        });
        if (instagramApp.isAuthorized()) {
            openList();
        } else {
            instagramApp.authorize(new Handler());
        }
    }

    private void openList() {
        startActivity(new Intent(this, ListViewer.class));
        // finish takes this launcher off the back stack, so it is not left underneath the list.
        finish();
    }
}
