/*
 * Holds the SDK's shared state in one static instance: the server URL, the user agent sent with
 * every request, the sizes that the remote config disables, and a soft reference to the web view
 * that a full-screen ad hands to the browser activity. onCreate must run before any request,
 * because get reads the user agent through instance. onCreate also starts a background load of
 * serverUrl + "/config", which fills disabledSizes and then sets the remoteConfigSet flag. get and
 * read together form the one HTTP path that the config load, ad requests and image fetches all
 * use.
 */
package com.dorrarix.android.sdk;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.SoftReference;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The SDK's one controller. It loads the remote config from the ad server, keeps the user agent
 * that ad requests send, and holds the web view that DorrarixBrowserActivity shows.
 */
public class Dorrarix {
    private static final String TAG = "Dorrarix";

    /** Base URL of the ad server, such as "http://host:port". The host app sets it. */
    public static String serverUrl;

    /** When set, no ad is requested on an emulator. */
    public static boolean disableEmulatorAds = false;

    private static Dorrarix instance;

    /**
     * Soft, so the web view can be reclaimed once nothing else holds it. DorrarixBrowserActivity
     * reads it with get().
     */
    SoftReference<DorrarixWebView> webview;

    private String userAgent;

    /**
     * Reads 0 until a config load succeeds and 1 after it. DorrarixAdView polls this flag for up
     * to 10 seconds before it requests.
     */
    private volatile int remoteConfigSet = 0;

    /** Ad sizes that the remote config disables. */
    volatile Set<String> disabledSizes = Collections.emptySet();

    /**
     * Makes the one instance on the first call. Each call loads the remote config again on its own
     * thread; isRemoteConfigSet returns 0 until it has loaded.
     */
    public static synchronized void onCreate(Context context) {
        if (instance == null)
            instance = new Dorrarix();
        // Reset before the new load starts, so readers wait for this load instead of trusting an
        // earlier one.
        instance.remoteConfigSet = 0;
        // Runs on its own thread because the GET blocks for up to its timeouts.
        new Thread(instance::loadRemoteConfig).start();
    }

    public static Dorrarix getInstance() {
        return instance;
    }

    private void loadRemoteConfig() {
        try {
            // Expects an object such as {"disabledSizes":["300x250"]}. A failed GET, bad JSON or a
            // missing key ends in the catch, which leaves the flag at 0 and the previous set in
            // place.
            JSONArray sizes = new JSONObject(read(get(serverUrl + "/config"))).getJSONArray("disabledSizes");
            Set<String> disabled = new HashSet<String>();
            for (int i = 0; i < sizes.length(); i++) {
                disabled.add(sizes.getString(i));
            }
            // The set is filled first, swapped in whole, and only then is the flag written. A
            // reader that sees the flag at 1 therefore also sees this set.
            disabledSizes = disabled;
            remoteConfigSet = 1;
        } catch (Exception e) {
            Log.e(TAG, "Remote config was not loaded.", e);
        }
    }

    /** Returns the string "null" while no user agent is set. */
    public String getUserAgent() {
        // String.valueOf turns a null field into "null", and DorrarixAdView compares against that
        // string to decide whether to set a user agent.
        return String.valueOf(userAgent);
    }

    public void setUserAgent(String userAgent) {
        this.userAgent = userAgent;
    }

    public int isRemoteConfigSet() {
        return remoteConfigSet;
    }

    /** Opens a GET of url with the user agent. An answer other than 200 throws. */
    static InputStream get(String url) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setRequestProperty("User-Agent", instance.getUserAgent());
        connection.setConnectTimeout(10000);
        connection.setReadTimeout(10000);
        // getResponseCode sends the request, so the timeouts must be set on the lines above it.
        if (connection.getResponseCode() != 200)
            throw new IOException(url + " answered " + connection.getResponseCode());
        return connection.getInputStream();
    }

    static String read(InputStream in) throws IOException {
        // try-with-resources on an existing variable closes the stream even when reading throws.
        // The whole body is read into memory and decoded as UTF-8.
        try (in) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    /** Fetches an image, such as a tracking pixel, and hands the bitmap to the handler. */
    static class FetchImageThread implements Runnable {
        private final String url;
        private final BitmapHandler handler;

        FetchImageThread(String url, BitmapHandler handler) {
            this.url = url;
            this.handler = handler;
        }

        public void run() {
            try {
                // A stream that the decoder cannot read gives a null bitmap, which is still sent
                // as the message's obj with what 0.
                handler.sendMessage(handler.obtainMessage(0, BitmapFactory.decodeStream(get(url))));
            } catch (IOException e) {
                Log.e(TAG, "Image was not fetched: " + url, e);
            }
        }
    }

    /** Receives fetched bitmaps on the thread that made it. A tracking pixel needs nothing more. */
    static class BitmapHandler extends Handler {
    }
}
