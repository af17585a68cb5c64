/*
 * Drives DorrarixFullScreenAdView under Robolectric against a local AdServerStub. It checks the
 * URL the view builds, the order of listener callbacks, the hand-off to the browser activity,
 * tracking pixels, failures and timing records. setUp resets the static state that tests share:
 * serverUrl, disableEmulatorAds and isDisplayed. WebView does not render here, so load requests an
 * ad, idles until a pool page holds html and then calls the client's onPageFinished by hand.
 * Answers arrive from other threads, so checks wait with idleUntil instead of asserting at once.
 */
package com.dorrarix.android.sdk;

import static com.dorrarix.android.sdk.ExampleHost.idleUntil;
import static com.dorrarix.android.sdk.ExampleHost.loadingPage;
import static com.dorrarix.android.sdk.ExampleHost.pageFinished;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebViewClient;

import com.dorrarix.example.ExampleHostActivity;

import java.io.IOException;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.locks.LockSupport;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.*;

import stubs.AdServerStub;

@RunWith(RobolectricTestRunner.class)
public class DorrarixFullScreenAdViewTest {
    private AdServerStub server;
    /**
     * One listener per test instance. Its events list records callback names in order, and its
     * query and keywords return "shoes" and "running", which appear in the built URL.
     */
    private final ExampleHostActivity.Listener listener = new ExampleHostActivity.Listener();
    private Activity activity;

    @Before
    public void setUp() throws IOException {
        server = new AdServerStub(0);
        Dorrarix.serverUrl = "http://127.0.0.1:" + server.port();
        Dorrarix.disableEmulatorAds = false;
        DorrarixFullScreenAdView.isDisplayed = false;
        // A plain host activity whose shadow captures the intents that the SDK starts.
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    private DorrarixFullScreenAdView newAdView() {
        DorrarixFullScreenAdView adView = new DorrarixFullScreenAdView(activity);
        adView.addDorrarixAdViewListener(listener);
        return adView;
    }

    private void load(DorrarixFullScreenAdView adView) {
        adView.requestAd();
        finishLoading(adView);
    }

    private void finishLoading(DorrarixFullScreenAdView adView) {
        // A pool page holding html means the response has been parsed into a creative, so only
        // then can the page be finished.
        idleUntil(() -> loadingPage(adView) != null);
        pageFinished(loadingPage(adView));
    }

    /** Waits for the stand-in to get request, then a little more, and sees it got it once. */
    private void assertRequestedOnce(String request) {
        idleUntil(() -> server.requests.contains(request));
        // Waits another 300 ms so that a duplicate tracking request would have time to arrive
        // before the count.
        LockSupport.parkNanos(300000000);
        assertEquals(1, Collections.frequency(server.requests, request));
    }

    @Test
    public void requestAdLoadsTheServersHtmlCreative() {
        DorrarixFullScreenAdView adView = newAdView();
        adView.setAdSpace("home");
        adView.setAdCode("c1");
        adView.setCreativeId("42");
        adView.setIp("198.51.100.7");
        load(adView);

        // Parameters follow buildAdUrl's order, with the listener's query and keywords last.
        assertTrue(server.requests.contains(
                "/ad?size=fullscreen&adSpace=home&adCode=c1&creativeId=42&ip=198.51.100.7&query=shoes&keywords=running"));
        assertTrue(adView.hasAd());
        // Checks the html handed to the web view, since nothing renders here.
        assertTrue(shadowOf(adView.ad).getLastLoadDataWithBaseURL().data.contains("Ad space: home"));
        assertEquals(List.of("onFinishLoad"), listener.events);
    }

    @Test
    public void refusesWhatTheAdsStateForbids() {
        DorrarixFullScreenAdView adView = newAdView();
        assertFalse(adView.addDorrarixAdViewListener(null));
        assertFalse(adView.displayRequestedAd());
        load(adView);
        // A second request while an ad is loaded is refused and logged, yet the loaded ad still
        // displays, but only once.
        adView.requestAd();
        assertTrue(adView.displayRequestedAd());
        assertFalse(adView.displayRequestedAd());
        // A new view's request is refused as well, while the first ad is on screen; this is the
        // second logged refusal.
        newAdView().requestAd();
        assertEquals(2, ShadowLog.getLogsForTag("DorrarixFullScreenAdView").stream()
                .filter(log -> log.msg.contains("was not requested")).count());
    }

    @Test
    public void displayStartsTheBrowserActivityAndFiresOnShowOnce() {
        DorrarixFullScreenAdView adView = newAdView();
        load(adView);
        assertTrue(adView.displayRequestedAd());
        // Firing the show pixel again after display must not send it a second time, which
        // assertRequestedOnce then counts.
        adView.fireOnShowTrackingPixels();

        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(DorrarixBrowserActivity.class.getName(), intent.getComponent().getClassName());
        // The extra's key is the host app's package name followed by ".type".
        assertEquals("fullscreen", intent.getStringExtra(activity.getPackageName() + ".type"));
        // The ad view's page is what Dorrarix hands to the browser activity through its soft
        // reference.
        assertSame(adView.ad, Dorrarix.getInstance().webview.get());
        assertEquals(List.of("onFinishLoad", "onPresentAd"), listener.events);
        assertRequestedOnce("/track?event=show");
    }

    @Test
    public void requestAndDisplayAdShowsTheAdOnceLoaded() {
        DorrarixFullScreenAdView adView = newAdView();
        adView.requestAndDisplayAd();
        finishLoading(adView);
        assertEquals(List.of("onFinishLoad", "onPresentAd"), listener.events);

        // Clears the static flag that the first display set, so the second view may display.
        DorrarixFullScreenAdView.isDisplayed = false;
        DorrarixFullScreenAdView loaded = newAdView();
        load(loaded);
        // On a view that already holds an ad, this presents at once without another load.
        loaded.requestAndDisplayAd();
        assertEquals(List.of("onFinishLoad", "onPresentAd", "onFinishLoad", "onPresentAd"), listener.events);
    }

    @Test
    public void closingTheBrowserActivityDismissesTheAd() {
        DorrarixFullScreenAdView adView = newAdView();
        load(adView);
        adView.displayRequestedAd();
        ActivityController<DorrarixBrowserActivity> browser = Robolectric.buildActivity(
                DorrarixBrowserActivity.class, shadowOf(activity).getNextStartedActivity()).setup();
        // The browser's content is the very web view that Dorrarix held.
        assertSame(adView.ad, ((ViewGroup) browser.get().findViewById(android.R.id.content)).getChildAt(0));
        assertTrue((browser.get().getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);

        browser.get().onBackPressed();
        assertTrue(browser.get().isFinishing());
        // Destroying runs onDestroy, which dismisses the ad; after that the view holds no ad and
        // onDismissAd has fired.
        browser.pause().stop().destroy();
        assertEquals(List.of("onFinishLoad", "onPresentAd", "onDismissAd"), listener.events);
        assertFalse(adView.hasAd());

        // The same view can load again after a dismissal.
        load(adView);
        assertTrue(adView.hasAd());
    }

    @Test
    public void aTappedLinkFiresOnTouchOnceAndOpensTheBrowser() {
        DorrarixFullScreenAdView adView = newAdView();
        load(adView);
        WebViewClient client = shadowOf(adView.ad).getWebViewClient();
        String link = Dorrarix.serverUrl + "/landing";
        assertTrue(client.shouldOverrideUrlLoading(adView.ad, link));
        // A second tap still opens the link but must not send the touch pixel again.
        client.shouldOverrideUrlLoading(adView.ad, link);

        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals(link, intent.getDataString());
        assertRequestedOnce("/track?event=touch");
    }

    @Test
    public void failuresReachOnFailedLoad() {
        // A closed port and a non-200 path are expected to report -503. A 200 body that is not an
        // ad and a creative of type video are expected to report 0.
        String[][] cases = {
                {"http://127.0.0.1:1/ad", "onFailedLoad -503"},
                {Dorrarix.serverUrl + "/missing", "onFailedLoad -503"},
                {Dorrarix.serverUrl + "/config", "onFailedLoad 0"},
                {Dorrarix.serverUrl + "/ad?type=video", "onFailedLoad 0"}};
        DorrarixFullScreenAdView adView = newAdView();
        for (String[] failure : cases) {
            listener.events.clear();
            // The override replaces the built URL, so every case reuses the same view.
            adView.setOverrideAdUrlForAdView(failure[0]);
            adView.requestAd();
            idleUntil(() -> !listener.events.isEmpty());
            // The URL serves as the assertion message, naming the case that failed.
            assertEquals(failure[0], List.of(failure[1]), listener.events);
        }
    }

    @Test
    public void aSizeThatTheRemoteConfigDisablesIsNotRequested() throws IOException {
        // This server's config disables "fullscreen", so /config must be the only request it sees,
        // because requestAd fails before any GET.
        AdServerStub disabling = new AdServerStub(0, "fullscreen");
        Dorrarix.serverUrl = "http://127.0.0.1:" + disabling.port();
        newAdView().requestAd();
        idleUntil(() -> !listener.events.isEmpty());
        assertEquals(List.of("onFailedLoad -999999"), listener.events);
        assertEquals(List.of("/config"), disabling.requests);
    }

    @Test
    public void noAdIsRequestedOnAnEmulatorWhenDisabled() {
        // With an emulator fingerprint and the flag on, the view must log under the Dorrarix tag
        // and send no /ad request.
        ShadowBuild.setFingerprint("generic/sdk_phone/emulator");
        Dorrarix.disableEmulatorAds = true;
        newAdView().requestAd();
        idleUntil(() -> ShadowLog.getLogsForTag("Dorrarix").size() > 0);
        assertEquals("Ads have been disabled for the emulator.", ShadowLog.getLogsForTag("Dorrarix").get(0).msg);
        assertFalse(server.requests.stream().anyMatch(request -> request.startsWith("/ad")));
    }

    @Test
    public void requestAndResponseStepsAreTimedPerGroup() {
        DorrarixFullScreenAdView adView = newAdView();
        load(adView);
        // Each ad view has its own group, and the keys are full paths, as benchmarkFinishPath
        // records them.
        String group = adView.instrumentationGroup;
        assertTrue(DorrarixInstrumentation.getInstance().groups.get(group).keySet().containsAll(List.of(
                group + "/start_request", group + "/handle_response/a_decode_json/c_build_creative/b_get_view")));
        // Log lines take the form "group name: value", as record writes them.
        assertTrue(ShadowLog.getLogsForTag("DorrarixInstrumentation").stream()
                .anyMatch(log -> log.msg.startsWith(group + " " + group + "/start_request: ")));
    }

    @Test
    public void theRectangleBannerShowsA300x250Ad() {
        // The banner requests on its own once it is constructed, so the test only waits for its
        // page's html.
        DorrarixIABRectangleMAdView banner = new DorrarixIABRectangleMAdView(activity,
                Robolectric.buildAttributeSet().build());
        idleUntil(() -> banner.page.html != null);
        assertTrue(server.requests.contains("/ad?size=300x250"));
        assertTrue(shadowOf(banner.page).getLastLoadDataWithBaseURL().data.contains("<h1>300x250 ad</h1>"));

        // Zero specs are unspecified; onMeasure ignores them and forces the ad's size in dp.
        banner.measure(0, 0);
        float density = activity.getResources().getDisplayMetrics().density;
        assertEquals(Math.round(300 * density), banner.getMeasuredWidth());
        assertEquals(Math.round(250 * density), banner.getMeasuredHeight());
    }
}
