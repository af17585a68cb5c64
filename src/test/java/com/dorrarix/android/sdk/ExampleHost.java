/*
 * Runs the example host app end to end under Robolectric. It waits until the full-screen ad either
 * has a page loading or has raised a listener callback. For a loaded page it plays the WebView's
 * finish, opens and closes the browser activity, and waits for the banner's html. idleUntil,
 * loadingPage and pageFinished are shared with DorrarixFullScreenAdViewTest through static
 * imports. Results are printed to standard out for a person to read, not asserted.
 */
package com.dorrarix.android.sdk;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.dorrarix.example.ExampleHostActivity;

import java.util.concurrent.locks.LockSupport;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/**
 * Starts the example host app under Robolectric, which plays the phone, against the ad server at
 * -Ddorrarix.server: mvn -q test -Dtest=ExampleHost -Ddorrarix.server=http://127.0.0.1:8080
 * It stands in for the WebView, which does not render here: it reports the ad's page loaded,
 * opens the DorrarixBrowserActivity that the SDK started and closes it with back.
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleHost {

    @Test
    public void run() {
        ExampleHostActivity host = Robolectric.buildActivity(ExampleHostActivity.class).setup().get();
        // Either outcome ends the wait. A page with html means the response became a creative,
        // while a callback with no page means the ad did not load.
        idleUntil(() -> loadingPage(host.fullScreenAd) != null || !host.listener.events.isEmpty());
        if (loadingPage(host.fullScreenAd) != null) {
            pageFinished(loadingPage(host.fullScreenAd));
            // The host called requestAndDisplayAd, so finishing the page displays the ad and
            // leaves the browser activity's intent in the shadow.
            Intent shown = shadowOf(host).getNextStartedActivity();
            System.out.println("host: started " + shown.getComponent().getClassName() + " " + shown.getExtras());
            ActivityController<DorrarixBrowserActivity> browser =
                    Robolectric.buildActivity(DorrarixBrowserActivity.class, shown).setup();
            // Back finishes the browser, and destroy then dismisses the ad.
            browser.get().onBackPressed();
            browser.pause().stop().destroy();
            idleUntil(() -> host.banner.page.html != null);
            System.out.println("host: banner shows " + host.banner.page.html);
        }
        System.out.println("host: listener callbacks " + host.listener.events);
    }

    /** Runs the main looper until done holds; fails after 20 seconds. */
    static void idleUntil(BooleanSupplier done) {
        // The deadline is 20 seconds. Each round idles the main looper and then sleeps 10 ms so
        // the network threads can progress.
        long deadline = System.currentTimeMillis() + 20000;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > deadline)
                throw new AssertionError("timed out");
            // Messages posted to the main looper, such as ad answers, run only when the looper is
            // idled here.
            shadowOf(Looper.getMainLooper()).idle();
            LockSupport.parkNanos(10000000);
        }
    }

    /** The page that the view's ad is loading into, or null. */
    static DorrarixWebView loadingPage(DorrarixFullScreenAdView adView) {
        // A pool page with html has had an ad loaded and has not yet been reset.
        for (DorrarixWebView page : adView.mHTMLPagePool.pages) {
            if (page.html != null)
                return page;
        }
        return null;
    }

    /** Does what a phone's WebView does once the page has loaded. */
    static void pageFinished(DorrarixWebView page) {
        // Calls the client directly, since Robolectric's WebView never finishes a load by itself.
        shadowOf(page).getWebViewClient().onPageFinished(page, Dorrarix.serverUrl);
    }
}
