/*
 * Shows one inline banner. The constructor parses the size, makes sure Dorrarix has an instance
 * and a user agent, adds an HTMLPage, and starts a thread that waits for the remote config before
 * posting requestAd to the main thread. The answer comes back to handler, which clears the request
 * and loads the first creative's html into the page. onMeasure pins the view to the ad's size in
 * dp, whatever the parent asks.
 */
package com.dorrarix.android.sdk;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.FrameLayout;

import org.json.JSONObject;

/**
 * A banner of a fixed ad size, such as "300x250", measured in dp. It requests its ad when it is
 * made and shows the html creative inline.
 */
public class DorrarixAdView extends FrameLayout {
    private static final String TAG = "DorrarixAdView";

    final String adSize;
    private final int adWidth;
    private final int adHeight;

    final DorrarixCreative.HTMLPage page;

    private final DorrarixAdRequest adRequest;

    /** Receives the ad request's answer, as the full-screen view's AdResponseHandler does. */
    final Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            // Clears fetch so that isRequestingAd reads false again once an answer has arrived.
            adRequest.cancelRequest();
            try {
                if (!msg.getData().getString("type").equals("success"))
                    throw new Exception("error code " + msg.getData().getInt("errorCode"));
                JSONObject creative = new JSONObject(msg.getData().getString("response"))
                        .getJSONArray("creatives").getJSONObject(0);
                if (!creative.getString("type").equals("html"))
                    throw new Exception("Unsupported ad type");
                page.loadAd(creative.getJSONObject("props").getString("html"));
            } catch (Exception e) {
                Log.e(TAG, "No " + adSize + " ad was loaded.", e);
            }
        }
    };

    public DorrarixAdView(Context context, String adSize) {
        this(context, adSize, null);
    }

    public DorrarixAdView(Context context, String adSize, AttributeSet attrs) {
        super(context, attrs);
        this.adSize = adSize;
        // The size must be "WxH" in whole numbers; "300x250" gives 300 and 250. Any other form
        // throws from the constructor.
        String[] size = adSize.split("x");
        adWidth = Integer.parseInt(size[0]);
        adHeight = Integer.parseInt(size[1]);

        Dorrarix.onCreate(context);
        page = new DorrarixCreative.HTMLPage(context, null);
        addView(page);
        // Only the first view sets the shared user agent, taken from its own web view's default,
        // so later requests send the same string.
        if (Dorrarix.getInstance().getUserAgent().equals("null"))
            Dorrarix.getInstance().setUserAgent(page.getSettings().getUserAgentString());
        adRequest = new DorrarixAdRequest(this);

        // Like the full-screen view, the request waits up to 10 seconds for the remote config.
        new Thread() {
            public void run() {
                long t = System.currentTimeMillis();
                // Spins until the config flag reads 1 or 10 seconds have passed. Either way the
                // request goes out, so a config that never loads only delays the ad.
                while (Dorrarix.getInstance().isRemoteConfigSet() != 1 && System.currentTimeMillis() - t < 10000L) {
                }
                // Posted through handler so that requestAd runs on the main thread and not on this
                // waiting thread.
                handler.post(() -> adRequest.requestAd(null));
            }
        }.start();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // At density 2.0 a 300x250 ad measures 600 by 500 pixels, each rounded to the nearest
        // pixel.
        float density = getResources().getDisplayMetrics().density;
        super.onMeasure(MeasureSpec.makeMeasureSpec(Math.round(adWidth * density), MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(Math.round(adHeight * density), MeasureSpec.EXACTLY));
    }
}
