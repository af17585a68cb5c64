/*
 * Wraps WebView with an ad's html and a client that reports page finishes and link taps to the
 * page's full-screen ad view, if it has one. The html field doubles as the pool's busy mark:
 * loadAd(String) sets it and reset clears it. Pages load with serverUrl as the base URL, so
 * relative links and resources in the html resolve against the ad server.
 */
package com.dorrarix.android.sdk;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.ViewGroup;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * The web view that an ad's html is loaded in. A loaded page is reported to its full-screen ad
 * view, if it has one, and a followed link opens in the device's browser.
 */
public class DorrarixWebView extends WebView {

    /** Set when the page fails to load, so that display loads it again. */
    boolean failedVideoAttempt = false;

    /** The full-screen ad view, or null for a page shown inline. */
    final DorrarixFullScreenAdView adView;

    /** The html of the loaded ad, or null while the page is free. */
    String html = null;

    DorrarixWebView(Context context, DorrarixFullScreenAdView adView) {
        super(context);
        this.adView = adView;
        setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                if (DorrarixWebView.this.adView != null)
                    DorrarixWebView.this.adView.onPageFinished(DorrarixWebView.this);
            }

            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                // Errors for any resource of the page set the flag, not only errors for the main
                // document.
                failedVideoAttempt = true;
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Touch tracking pixels are fired before the browser starts. A banner page has no
                // ad view, so it only opens the link.
                if (DorrarixWebView.this.adView != null)
                    DorrarixWebView.this.adView.fireOnTouchTrackingPixels();
                getContext().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                // Returning true keeps the web view from loading the link itself, so the ad stays
                // on screen.
                return true;
            }
        });
    }

    /** Loads the ad's html again. */
    void loadAd() {
        // Cleared first so that only errors from this load set the flag again.
        failedVideoAttempt = false;
        loadDataWithBaseURL(Dorrarix.serverUrl, html, "text/html", "UTF-8", null);
    }

    /** Frees the page for its pool. */
    void reset() {
        html = null;
        failedVideoAttempt = false;
        // Detaching lets a later owner add the page to a new parent, because addView throws for a
        // view that still has a parent.
        if (getParent() != null)
            ((ViewGroup) getParent()).removeView(this);
    }
}
