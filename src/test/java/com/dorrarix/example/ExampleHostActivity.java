/*
 * Acts as a minimal host for the SDK. onCreate sets serverUrl from the dorrarix.server system
 * property, shows a banner as the content, and asks a full-screen view to request and display its
 * ad. The tests reuse Listener to record callback names in order. Its fixed query and keywords end
 * up in the ad URL.
 */
package com.dorrarix.example;

import android.app.Activity;
import android.os.Bundle;

import com.dorrarix.android.sdk.Dorrarix;
import com.dorrarix.android.sdk.DorrarixFullScreenAdView;
import com.dorrarix.android.sdk.DorrarixFullScreenAdViewListener;
import com.dorrarix.android.sdk.DorrarixIABRectangleMAdView;

import java.util.ArrayList;
import java.util.List;

/**
 * An example host app: it points Dorrarix at the ad server given by -Ddorrarix.server, shows a
 * 300x250 banner, and shows a full-screen ad as soon as it has loaded.
 */
public class ExampleHostActivity extends Activity {
    public DorrarixIABRectangleMAdView banner;
    public DorrarixFullScreenAdView fullScreenAd;
    public final Listener listener = new Listener();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Set before either view is built, because their requests read it.
        Dorrarix.serverUrl = System.getProperty("dorrarix.server");
        banner = new DorrarixIABRectangleMAdView(this);
        // Only the banner is content; the full-screen ad shows in its own activity.
        setContentView(banner);

        fullScreenAd = new DorrarixFullScreenAdView(this);
        fullScreenAd.addDorrarixAdViewListener(listener);
        fullScreenAd.requestAndDisplayAd();
    }

    /** Prints each callback and keeps it in events. */
    public static class Listener implements DorrarixFullScreenAdViewListener {
        public final List<String> events = new ArrayList<String>();

        private void event(String event) {
            // Kept in events for the tests' assertions and printed for the run in ExampleHost.
            events.add(event);
            System.out.println("listener: " + event);
        }

        public void onFinishLoad(DorrarixFullScreenAdView adView) { event("onFinishLoad"); }
        public void onFailedLoad(DorrarixFullScreenAdView adView, int errorCode) { event("onFailedLoad " + errorCode); }
        public void onPresentAd(DorrarixFullScreenAdView adView) { event("onPresentAd"); }
        public void onDismissAd(DorrarixFullScreenAdView adView) { event("onDismissAd"); }
        public String query() { return "shoes"; }
        public String keywords() { return "running"; }
    }
}
