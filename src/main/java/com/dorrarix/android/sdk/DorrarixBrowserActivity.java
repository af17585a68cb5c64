/*
 * Shows, in a full-screen window with no title, the web view that the ad view left in Dorrarix's
 * soft reference. When the activity is destroyed, it tells that page's full-screen ad view to
 * dismiss.
 */
package com.dorrarix.android.sdk;

import android.app.Activity;
import android.os.Bundle;
import android.view.Window;
import android.view.WindowManager;

/**
 * Shows a full-screen ad: the web view that the ad view handed over through Dorrarix. Closing
 * the activity dismisses the ad.
 */
public class DorrarixBrowserActivity extends Activity {
    private DorrarixWebView webview;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Window features must be requested before any content is added, so this line comes before
        // setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        // The page must belong to a full-screen ad view, because onDestroy calls dismiss on its
        // adView.
        webview = Dorrarix.getInstance().webview.get();
        setContentView(webview);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        webview.adView.dismiss();
    }
}
