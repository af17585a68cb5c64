/*
 * Turns an ad view's settings into one GET to the ad server and reports the result as a Bundle on
 * the view's handler. requestAd first checks the remote config's disabled sizes, then picks the
 * URL and starts a thread that reads the body through Dorrarix.get and read. That thread posts
 * either success with the body or failure with an error code. The fetch field ties each thread to
 * the request, so cancelRequest or a newer requestAd drops an older answer.
 */
package com.dorrarix.android.sdk;

import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import java.io.IOException;

/**
 * An ad view's request to the ad server. The answer is posted to the view's handler as a Message
 * whose data holds type "success" with "response", or type "failure" with "errorCode".
 */
class DorrarixAdRequest {
    /**
     * Null when the request belongs to a banner. requestAd and buildAdUrl then skip the override
     * URL and the listener parameters.
     */
    private final DorrarixFullScreenAdView fullScreenAdView;
    private final String adSize;
    private final Handler handler;

    private String adSpace;
    private String adCode;
    private String creativeId;
    private String ip;
    private String requestedAdUrlForAdView;

    /** The fetch in flight, or null. A cancelled fetch is forgotten, so its answer is dropped. */
    private volatile Thread fetch;

    DorrarixAdRequest(DorrarixFullScreenAdView adView) {
        fullScreenAdView = adView;
        adSize = DorrarixFullScreenAdView.ADSIZE_FULL_SCREEN;
        handler = adView.getAdResponseHandler();
    }

    DorrarixAdRequest(DorrarixAdView adView) {
        fullScreenAdView = null;
        adSize = adView.adSize;
        handler = adView.handler;
    }

    /**
     * True from the start of a fetch until cancelRequest. Nothing here clears it when the answer
     * arrives, so the receiver calls cancelRequest, as DorrarixAdView's handler does.
     */
    boolean isRequestingAd() {
        return fetch != null;
    }

    void cancelRequest() {
        fetch = null;
    }

    /**
     * Asks adUrl for an ad, or when it is null the view's override URL, else a URL built from this
     * request's settings. A size that the remote config disables fails at once.
     */
    void requestAd(String adUrl) {
        // A disabled size fails before any GET is sent, and the failure still arrives through the
        // handler like a network answer.
        if (Dorrarix.getInstance().disabledSizes.contains(adSize)) {
            send(failure(DorrarixFullScreenAdViewListener.ADSIZE_DISABLED));
            return;
        }
        String overrideUrl = fullScreenAdView == null ? null : fullScreenAdView.getOverrideAdUrlForAdView();
        // Preference order is the argument, then the view's override, then a built URL. For
        // example, requestAd(null) for a banner with no settings gives serverUrl +
        // "/ad?size=300x250".
        requestedAdUrlForAdView = adUrl != null ? adUrl : overrideUrl != null ? overrideUrl : buildAdUrl();

        // Copied to a final local so that the thread keeps this URL even if
        // setRequestedAdUrlForAdView changes the field meanwhile.
        final String url = requestedAdUrlForAdView;
        fetch = new Thread() {
            public void run() {
                Bundle data;
                try {
                    String response = Dorrarix.read(Dorrarix.get(url));
                    data = new Bundle();
                    data.putString("type", "success");
                    data.putString("response", response);
                } catch (IOException e) {
                    // Every IOException, from a refused connection to a non-200 answer, becomes
                    // UNAVAILABLE. The body is not checked here, so any 200 answer counts as
                    // success.
                    data = failure(DorrarixFullScreenAdViewListener.UNAVAILABLE);
                }
                // Only the latest fetch that has not been cancelled may answer. A newer requestAd
                // replaces fetch and cancelRequest nulls it, so this thread's result is then
                // dropped.
                if (fetch == this)
                    send(data);
            }
        };
        fetch.start();
    }

    private String buildAdUrl() {
        StringBuilder url = new StringBuilder(Dorrarix.serverUrl).append("/ad?size=").append(adSize);
        appendParameter(url, "adSpace", adSpace);
        appendParameter(url, "adCode", adCode);
        appendParameter(url, "creativeId", creativeId);
        appendParameter(url, "ip", ip);
        if (fullScreenAdView != null) {
            // Each non-null listener adds its own query and keywords. Two listeners therefore give
            // repeated query= and keywords= parameters, in listener order.
            for (DorrarixFullScreenAdViewListener listener : fullScreenAdView.listeners) {
                if (listener != null) {
                    appendParameter(url, "query", listener.query());
                    appendParameter(url, "keywords", listener.keywords());
                }
            }
        }
        return url.toString();
    }

    private static void appendParameter(StringBuilder url, String name, String value) {
        // Null values are left out. Other values are escaped with Uri.encode, so "a b" becomes
        // "a%20b".
        if (value != null)
            url.append('&').append(name).append('=').append(Uri.encode(value));
    }

    private static Bundle failure(int errorCode) {
        Bundle data = new Bundle();
        data.putString("type", "failure");
        data.putInt("errorCode", errorCode);
        return data;
    }

    private void send(Bundle data) {
        // obtainMessage binds the message to this handler, so sendMessage queues it on that
        // handler's looper instead of running it on the fetch thread.
        Message message = handler.obtainMessage();
        message.setData(data);
        handler.sendMessage(message);
    }

    String getAdSpace() { return adSpace; }
    void setAdSpace(String adSpace) { this.adSpace = adSpace; }

    String getAdCode() { return adCode; }
    void setAdCode(String adCode) { this.adCode = adCode; }

    String getCreativeId() { return creativeId; }
    void setCreativeId(String creativeId) { this.creativeId = creativeId; }

    String getIp() { return ip; }
    void setIp(String ip) { this.ip = ip; }

    String getRequestedAdUrlForAdView() { return requestedAdUrlForAdView; }
    void setRequestedAdUrlForAdView(String url) { requestedAdUrlForAdView = url; }
}
