/*
 * Downloads the promoted-app list with a plain GET and passes the body text to a callback, doing
 * nothing more when the request fails.
 */
package com;

import com.prinotor.bdayvideomaker.R;
import com.prinotor.bdayvideomaker.Utilities.MyApplication;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Fetches the promoted-app list from the server named by the app_list_url string.
 */
public class AppListClient {
    public interface Callback {
        void onResponse(String body);
    }

    /**
     * GETs the base address plus endpoint on the calling thread and hands the body to the callback
     * before returning. On a failed request the callback is not called, so the cached list stays.
     */
    public static void request(String endpoint, Callback callback) {
        String body;
        HttpURLConnection connection = null;
        try {
            // The endpoint is appended to the base address text unchanged.
            URL url = new URL(MyApplication.getInstance().getString(R.string.app_list_url) + endpoint);
            connection = (HttpURLConnection) url.openConnection();
            connection.setRequestMethod("GET");
            // Connecting and reading each give up after ten seconds, raising an IOException that
            // ends the request quietly.
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            // This throws for HTTP error statuses, so those responses also skip the callback.
            InputStream in = connection.getInputStream();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int read;
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
            in.close();
            // The body is decoded as UTF-8, whatever charset the server names.
            body = out.toString("UTF-8");
        } catch (IOException e) {
            e.printStackTrace();
            return;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
        // The callback is called outside the try, after the connection is closed, so an exception
        // it throws is not caught here.
        callback.onResponse(body);
    }
}
