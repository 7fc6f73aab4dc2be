/*
 * Runs Instagram's OAuth login and keeps the resulting session in the MyPREFERENCES shared
 * preferences. Without a stored token, a dialog shows the authorize page in a WebView. When that
 * page redirects to the callback URL, the code is traded for a token on a background thread, the
 * profile is fetched and the session is stored. The listener then hears the result on the main
 * thread. setAuthListener has to be called before a login can finish, because login results are
 * posted straight to listener.
 */
package com.meltalin.instaview;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;

public class InstagramApp {
    public interface AuthListener {
        void onSuccess();

        void onFail(String error);
    }

    private final Context context;
    private final String clientId;
    private final String clientSecret;
    private final String callbackUrl;
    private final SharedPreferences prefs;
    /**
     * Network work runs on plain threads, and posting through this handler puts listener calls
     * back on the UI thread.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private AuthListener listener;

    public InstagramApp(Context context, String clientId, String clientSecret, String callbackUrl) {
        this.context = context;
        this.clientId = clientId;
        this.clientSecret = clientSecret;
        this.callbackUrl = callbackUrl;
        prefs = context.getSharedPreferences("MyPREFERENCES", Context.MODE_PRIVATE);
    }

    public void setAuthListener(AuthListener listener) {
        this.listener = listener;
    }

    public boolean isAuthorized() {
        // The token string is the only sign of a session; a missing key and an empty value both
        // read as logged out.
        return prefs.getString("access_token", "").length() > 0;
    }

    // not authorized: the login page; authorized: the profile is loaded and the session stored again
    public void authorize(final Handler handler) {
        if (!isAuthorized()) {
            showLogin();
            return;
        }
        // The stored token is checked against the API on a background thread, since Android
        // refuses network calls on the main thread.
        final String token = prefs.getString("access_token", "");
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    String error = storeSession(token);
                    if (error != null) {
                        fail(error);
                    }
                } catch (Exception e) {
                    // An exception, such as a network failure or JSON without the expected fields,
                    // goes to the caller's handler as an empty message with what 0, not to the
                    // listener.
                    handler.sendEmptyMessage(0);
                }
            }
        }).start();
    }

    private void showLogin() {
        final Dialog dialog = new Dialog(context);
        WebView webView = new WebView(context);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Pages inside the login flow load normally; only the redirect to the callback
                // address is intercepted, and returning true keeps the WebView from loading it.
                if (!url.startsWith(callbackUrl)) {
                    return false;
                }
                dialog.dismiss();
                final Uri uri = Uri.parse(url);
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        login(uri);
                    }
                }).start();
                return true;
            }
        });
        // The callback URL is encoded because it travels as a query value; the redirect back to it
        // carries code, or error_description, which login reads.
        webView.loadUrl(InstagramApi.base() + "/oauth/authorize/?client_id=" + clientId
                + "&redirect_uri=" + ListViewer.urlEncode(callbackUrl) + "&response_type=code");
        dialog.setContentView(webView);
        dialog.show();
    }

    private void login(Uri redirect) {
        String code = redirect.getQueryParameter("code");
        // A redirect without code is a refused or cancelled login, and its error_description is
        // passed on as the failure text.
        if (code == null) {
            fail(redirect.getQueryParameter("error_description"));
            return;
        }
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(InstagramApi.base() + "/oauth/access_token").openConnection();
            // setDoOutput turns the request into a POST; the form body is written before read asks
            // for the response code, which sends the request.
            connection.setDoOutput(true);
            connection.getOutputStream().write(("client_id=" + clientId + "&client_secret=" + clientSecret
                    + "&grant_type=authorization_code&redirect_uri=" + ListViewer.urlEncode(callbackUrl)
                    + "&code=" + ListViewer.urlEncode(code)).getBytes("UTF-8"));
            JSONObject answer = new JSONObject(InstagramApi.read(connection));
            // A new token only counts once the profile loads with it. An answer without
            // access_token yields its error_message, or an empty string when there is none, and
            // that still fails, because only null means success.
            String error = answer.has("access_token") ? storeSession(answer.getString("access_token")) : answer.optString("error_message");
            if (error != null) {
                fail(error);
                return;
            }
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    listener.onSuccess();
                }
            });
        } catch (Exception e) {
            fail(e.toString());
        }
    }

    // loads the profile; stores the session under the keys ListViewer reads, or returns the API's error
    private String storeSession(String token) throws Exception {
        // The token goes into the query unencoded and is reused in the three stored URLs, so the
        // list screen can call them as they are.
        String query = "?access_token=" + token;
        String api = InstagramApi.base() + "/v1/users/self/";
        JSONObject answer = new InstagramApi().fetch(api + query);
        JSONObject meta = answer.getJSONObject("meta");
        // The API reports its own status in meta.code; anything but 200 returns that message and
        // writes nothing to prefs.
        if (meta.getInt("code") != 200) {
            return meta.optString("error_message");
        }
        JSONObject user = answer.getJSONObject("data");
        JSONObject counts = user.getJSONObject("counts");
        // commit writes synchronously, so the keys are readable by the next screen as soon as
        // storeSession returns.
        prefs.edit()
                .putString("access_token", token)
                .putString("username", user.getString("username"))
                .putString("profilepic", user.getString("profile_picture"))
                .putString("follows", counts.getString("follows"))
                .putString("followby", counts.getString("followed_by"))
                .putString("followsurl", api + "follows" + query)
                .putString("followbyurl", api + "followed-by" + query)
                .putString("allmediaurl", api + "media/recent/" + query)
                .commit();
        return null;
    }

    private void fail(final String error) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                listener.onFail(error);
            }
        });
    }
}
