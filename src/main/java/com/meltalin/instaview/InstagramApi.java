package com.meltalin.instaview;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;

public class InstagramApi {
    // the system property instagram.api points the app at another server
    static String base() {
        // Read on every call, so setting the property later still takes effect for new requests.
        return System.getProperty("instagram.api", "https://api.instagram.com");
    }

    public JSONObject fetch(String url) throws Exception {
        // Throws when the body is not JSON, for example an HTML error page.
        return new JSONObject(read((HttpURLConnection) new URL(url).openConnection()));
    }

    // the body also when the answer is an error: the API explains itself there
    static String read(HttpURLConnection connection) throws IOException {
        // For codes of 400 and above, getInputStream throws, so the body is read from the error
        // stream instead.
        InputStream in = connection.getResponseCode() < 400 ? connection.getInputStream() : connection.getErrorStream();
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) > 0; ) {
            body.write(buffer, 0, n);
        }
        in.close();
        // The body is decoded as UTF-8 whatever the response declares.
        return body.toString("UTF-8");
    }
}
