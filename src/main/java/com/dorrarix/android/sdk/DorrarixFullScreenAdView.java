/*
 * Loads one full-screen ad in the background and later shows it by starting
 * DorrarixBrowserActivity. requestAd and requestAndDisplayAd start a thread that waits for the
 * remote config, then post to rcHandler, which clears the tracking lists and calls getAd to start
 * the DorrarixAdRequest. A "success" or "failure" Message reaching AdResponseHandler either loads
 * the first creative's HTML into a pooled page or notifies listeners of the failure. When
 * onPageFinished receives the loaded web view, the ad counts as ready. displayRequestedAd passes
 * that view through the Dorrarix singleton, and dismiss/reset clear the per-ad state, including
 * the static isDisplayed flag that all instances share.
 */
package com.dorrarix.android.sdk;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.Log;
import android.webkit.CookieManager;
import android.webkit.WebSettings;
import android.webkit.WebView;

import java.lang.ref.SoftReference;
import java.lang.ref.WeakReference;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashSet;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Full-screen ad that is loaded in the background and then shown by starting
 * DorrarixBrowserActivity. The loaded web view is handed over through the Dorrarix singleton, not
 * through the intent.
 */
public class DorrarixFullScreenAdView {

    /**
     * Set to true only in onPageFinished and cleared only in reset. It gates requestAd,
     * requestAndDisplayAd and displayRequestedAd.
     */
    boolean hasAd = false;

    public boolean hasAd(){
        return hasAd;
    }

    static final String ADSIZE_FULL_SCREEN = "fullscreen";

    Activity getActivity(){
        return activity;
    }

    /**
     * Static, so while any instance shows a full-screen ad, no instance can request or display
     * another until reset clears it.
     */
    static boolean isDisplayed = false;
    /**
     * Set by requestAndDisplayAd so that onPageFinished displays the ad as soon as it loads.
     */
    boolean requestAndDisplayAd = false;

    public DorrarixFullScreenAdView(Activity hostActivity) {
        initialize(hostActivity);
    }

    public void requestAd(){
        // Refuses the request while an ad is loaded, a request is in flight, or any full-screen ad
        // is on screen.
        if(hasAd || adRequest.isRequestingAd() || isDisplayed){
            Log.e(TAG, "FullScreen Ad was not requested. An ad has already been requested.");
            return;
        }

        // The remote-config wait runs off the calling thread. The request itself starts later from
        // rcHandler.
        Thread rcThread = new Thread(new WaitForRemoteConfigThread());

        rcThread.start();
    }

    public boolean displayRequestedAd(){
        if(!hasAd || ad == null){
            Log.e(TAG, "FullScreen Ad did not display, ad not yet loaded.");
            return false;
        }
        if(isDisplayed){
            Log.e(TAG, "FullScreen Ad did not display, a FullScreen ad is already displayed.");
            return false;
        }
        // Set before the activity starts, so a second call made during the hand-off is refused by
        // the check above.
        isDisplayed = true;
        // If the web view's failedVideoAttempt flag is set, it is loaded again before being handed
        // to the browser activity.
        if(ad.failedVideoAttempt)
            ad.loadAd();
        // The intent carries only the type extra. The ad view itself reaches the browser activity
        // through the Dorrarix singleton.
        Dorrarix.getInstance().webview = new SoftReference<DorrarixWebView>(ad);
        Intent mIntent = new Intent();
        String packageName = activity.getPackageName();
        // The extra key is the package name plus ".type". For package "com.example.app" the key is
        // "com.example.app.type" and the value is "fullscreen".
        mIntent.setClassName(packageName, DorrarixBrowserActivity.class.getName())
                .putExtra(packageName + ".type", ADSIZE_FULL_SCREEN);
        activity.startActivity(mIntent);

        for (DorrarixFullScreenAdViewListener listener : listeners) {

            if (listener != null) {
                listener.onPresentAd(this);
            }
        }

        // The show pixels fire at most once per loaded ad, because the flag is only cleared by
        // reset.
        fireOnShowTrackingPixels();

        return true;
    }

    /**
     * If an ad is already loaded it is shown at once. Otherwise the flag below makes
     * onPageFinished show it after loading.
     */
    public void requestAndDisplayAd(){
        if(hasAd){
            displayRequestedAd();
            return;
        }

        if(adRequest.isRequestingAd()){
            Log.e(TAG, "New FullScreen Ad request ignored. An ad is already being requested.");
            return;
        }
        else if(isDisplayed){
            Log.e(TAG, "FullScreen Ad was not requested. A FullScreen ad is already displayed.");
            return;
        }
        requestAndDisplayAd = true;
        Thread rcThread = new Thread(new WaitForRemoteConfigThread());

        rcThread.start();
    }

    /**
     * State is reset before listeners hear onDismissAd, so a listener may call requestAd from that
     * callback.
     */
    void dismiss(){
        reset();

        for (DorrarixFullScreenAdViewListener listener : listeners) {
            if (listener != null) {
                listener.onDismissAd(this);
            }
        }
    }

    /**
     * Clears every per-ad field so a new request can run. It needs ad to be non-null, because
     * ad.reset() is called first.
     */
    void reset(){
        ad.reset();
        ad = null;

        hasAd = false;
        requestAndDisplayAd = false;

        onShowUrls = null;
        onTouchUrls = null;
        onShowPixelsFired = false;
        onTouchPixelsFired = false;

        // Because this field is static, clearing it frees every instance to request or display
        // again.
        isDisplayed = false;
    }

    //context
    private String TAG = "DorrarixFullScreenAdView";
    Dorrarix controller = null;
    Activity activity = null;

    /**
     * Static so that debugOrdinal, which all instances share, is read and incremented as one step.
     */
    static final Object lock = new Object();

    /**
     * Created without a Looper argument, so its messages run on the thread that constructed this
     * view.
     */
    final AdResponseHandler handler = new AdResponseHandler();
    Handler getAdResponseHandler(){return handler;}

    /**
     * Also bound to the constructing thread, which is where getAd runs after the remote-config
     * wait.
     */
    final RemoteConfigReadyHandler rcHandler = new RemoteConfigReadyHandler();

    //Data Models
    private ArrayList<String> onShowUrls;
    /**
     * Each flag makes its pixel list fire at most once until reset clears it.
     */
    private boolean onShowPixelsFired = false;
    private ArrayList<String> onTouchUrls;
    private boolean onTouchPixelsFired = false;


    //view properties
    private DorrarixInstrumentation instrumentation = DorrarixInstrumentation.getInstance();
    static int debugOrdinal = 0;
    /**
     * Unique per instance: the first instance gets ADVIEW + "_fullscreen_1", the second
     * "_fullscreen_2", and so on.
     */
    String instrumentationGroup = null;

    private int backgroundColor = 0;
    int getBackgroundColor(){return backgroundColor;}

    private int screenWidth;
    int getScreenWidth(){return screenWidth;}

    private int screenHeight;
    int getScreenHeight(){return screenHeight;}

    /**
     * Display density from the host activity's resources, for example 2.0 on a 320 dpi screen.
     */
    private float scale = 1.0f;
    float getScale(){return scale;}

    //ad request properties
    private DorrarixAdRequest adRequest = null;

    /**
     * Null until onPageFinished supplies the loaded web view, and null again after reset.
     */
    DorrarixWebView ad = null;

    String rawResponse = null;

    JSONArray creatives = null;
    /**
     * Index into creatives of the creative in use. The response handler always sets it to 0.
     */
    int nCreative = 0;

    DorrarixCreative.HTMLPagePool mHTMLPagePool;

    public void setAdSpace(String adSpace){
        adRequest.setAdSpace(adSpace);
    }

    public String getAdSpace(){
        return adRequest.getAdSpace();
    }

    void setAdCode(String adCode){
        adRequest.setAdCode(adCode);
    }

    public String getAdCode(){
        return adRequest.getAdCode();
    }

    public void setCreativeId(String creativeId){
        adRequest.setCreativeId(creativeId);
    }

    public String getCreativeId(){
        return adRequest.getCreativeId();
    }

    public void setRequestedAdUrlForAdView(String requestedAdUrlForAdView){
        adRequest.setRequestedAdUrlForAdView(requestedAdUrlForAdView);
    }

    public String getRequestedAdUrlForAdView(){
        return adRequest.getRequestedAdUrlForAdView();
    }

    /**
     * Only stored here. Unlike the other ad-request properties, it is not forwarded to adRequest.
     */
    private String overrideAdUrlForAdView = null;
    void setOverrideAdUrlForAdView(String value){
        overrideAdUrlForAdView = value;
    }
    String getOverrideAdUrlForAdView(){
        return overrideAdUrlForAdView;
    }

    void setIp(String ip){
        adRequest.setIp(ip);}

    String getIp(){
        return adRequest.getIp();
    }

    /**
     * Because this is a set, a listener is notified only once per event even if added twice, and
     * adding a duplicate returns false.
     */
    HashSet<DorrarixFullScreenAdViewListener> listeners = new HashSet<DorrarixFullScreenAdViewListener>();

    public boolean addDorrarixAdViewListener(DorrarixFullScreenAdViewListener l) {
        // Null listeners are rejected, so iteration normally sees none.
        if (l == null) {
            return false;
        }

        return listeners.add(l);
    }

    public boolean removeDorrarixAdViewListener(DorrarixFullScreenAdViewListener l) {
        return listeners.remove(l);
    }

    private void initialize(Activity hostActivity) {
        synchronized (lock) {
            // With debugOrdinal at 0 the group ends in "_fullscreen_1", and the counter then
            // becomes 1.
            instrumentationGroup = DorrarixInstrumentation.ADVIEW + "_fullscreen_" + (debugOrdinal + 1);
            debugOrdinal++;
        }

        handler.setAdView(this);
        rcHandler.setAdView(this);

        activity = hostActivity;

        // Must run before getInstance so the Dorrarix singleton exists for the steps below.
        Dorrarix.onCreate(hostActivity);

        try {
            controller = Dorrarix.getInstance();

            // The literal string "null" marks an unset user agent. It is read once through
            // reflection from a throwaway WebView, with a fixed string used if reflection fails.
            if (controller.getUserAgent().equals("null")) {
                WebView w = new WebView(hostActivity.getApplicationContext());

                WebSettings settings = w.getSettings();
                try {
                    Method getUserAgent = settings.getClass().getDeclaredMethod("getUserAgentString");
                    controller.setUserAgent((String) getUserAgent.invoke(settings));
                } catch (Exception e) {
                    controller.setUserAgent("Mozilla/5.0 (Linux; U; Android 1.1; en-us; dream) AppleWebKit/525.10+ (KHTML, like Gecko) Version/3.0.4 Mobile Safari/523.12.2");
                }
            }

            // Created only if nothing above throws. The outer catch swallows failures, which would
            // leave the pool null.
            mHTMLPagePool = new DorrarixCreative.HTMLPagePool();

        }
        catch (Exception e) {
        }

        DisplayMetrics dm = new DisplayMetrics();
        // Screen size in physical pixels, as reported by the host activity's default display.
        hostActivity.getWindowManager().getDefaultDisplay().getMetrics(dm);
        screenWidth = dm.widthPixels;
        screenHeight = dm.heightPixels;

        scale = hostActivity.getResources().getDisplayMetrics().density;

        // Turns on cookie acceptance for the app's WebViews through the process-wide
        // CookieManager.
        CookieManager.getInstance().setAcceptCookie(true);

        // Created last. Every ad-request getter and setter above delegates to this object.
        adRequest = new DorrarixAdRequest(this);
    }

    private class WaitForRemoteConfigThread implements Runnable{
        public void run(){
            // Polls until isRemoteConfigSet returns 1 or 10000 ms have passed, then requests
            // either way. If the controller call throws, the thread ends and no request is made.
            long t = System.currentTimeMillis();
            try{
                // Wait up to 10 seconds for the remote config, then request anyway
                while(DorrarixFullScreenAdView.this.controller.isRemoteConfigSet() != 1
                        && System.currentTimeMillis() - t < 10000L){
                }
            }
            catch(Exception e){
                return;
            }

            // Posts to rcHandler so that getAd runs on the view's original thread, not this worker
            // thread.
            DorrarixFullScreenAdView.this.rcHandler.sendEmptyMessage(0);
        }

    }

    private static class RemoteConfigReadyHandler extends Handler{
        /**
         * A weak reference lets the view be collected while messages are pending. A collected view
         * makes handleMessage a no-op.
         */
        WeakReference<DorrarixFullScreenAdView> adviewReference;

        void setAdView(DorrarixFullScreenAdView adview){
            adviewReference = new WeakReference<DorrarixFullScreenAdView>(adview);
        }

        @Override
        public void handleMessage(Message msg){
            DorrarixFullScreenAdView adview = adviewReference.get();

            if(adview == null)
                return;

            // Fresh lists before each request keep URLs from an earlier response out of the new
            // ad.
            adview.onShowUrls = new ArrayList<String>();

            adview.onTouchUrls = new ArrayList<String>();

            adview.getAd();
        }
    }

    void getAd(){
        // Skips requesting when the build fingerprint contains "generic" and the global emulator
        // switch is on.
        if(Build.FINGERPRINT.contains("generic") && Dorrarix.disableEmulatorAds){
            Log.v("Dorrarix", "Ads have been disabled for the emulator.");

            return;
        }

        // Any earlier request is cancelled first, so at most one is in flight.
        adRequest.cancelRequest();

        String instrPath = instrumentation.startGroup(instrumentationGroup, DorrarixInstrumentation.ADVIEW);

        instrPath = instrumentation.benchmarkStart(instrPath, "start_request");

        adRequest.requestAd(null);

        instrPath = instrumentation.benchmarkFinishPath(instrPath);
    }

    /**
     * Marks the ad as ready and keeps the loaded view for displayRequestedAd.
     */
    void onPageFinished(DorrarixWebView webview){
        hasAd = true;
        ad = webview;

        for (DorrarixFullScreenAdViewListener listener : listeners) {
            if (listener != null) {
                listener.onFinishLoad(this);
            }
        }

        if(requestAndDisplayAd)
            displayRequestedAd();
    }

    void fireOnShowTrackingPixels(){
        try{
            if(onShowPixelsFired)
                return;

            // One thread is started per URL. If the list is null, for example after reset, the
            // exception is swallowed and the flag stays false.
            for(String t : onShowUrls){
                Thread trackingThread = new Thread(new Dorrarix.FetchImageThread(t, new Dorrarix.BitmapHandler()));

                trackingThread.start();
            }

            onShowPixelsFired = true;
        }
        catch(Exception e){

        }
    }

    void fireOnTouchTrackingPixels(){
        try{
            if(onTouchPixelsFired)
                return;

            // Fires the touch pixels on the same one-thread-per-URL pattern, with the same
            // at-most-once rule.
            for(String t : onTouchUrls){
                Thread trackingThread = new Thread(new Dorrarix.FetchImageThread(t, new Dorrarix.BitmapHandler()));

                trackingThread.start();
            }

            onTouchPixelsFired = true;
        }
        catch(Exception e){

        }
    }

    private static class AdResponseHandler extends Handler{
        private static final String TAG = "DorrarixFullScreenAdView.AdResponseHandler";

        WeakReference<DorrarixFullScreenAdView> adviewReference;

        void setAdView(DorrarixFullScreenAdView adview){
            adviewReference = new WeakReference<DorrarixFullScreenAdView>(adview);
        }

        @Override
        public void handleMessage(final Message msg){
            String instrPath;

            DorrarixFullScreenAdView adview = adviewReference.get();

            if(adview == null)
                return;

            // The response has arrived, so the request object is released before the message is
            // handled.
            adview.adRequest.cancelRequest();

            String type = msg.getData().getString("type");

            String creativeType;

            // Only the values "success" and "failure" are acted on. Any other type value is
            // ignored.
            if(type.equals("success")){
                instrPath = adview.instrumentation.startGroup(adview.instrumentationGroup, DorrarixInstrumentation.ADVIEW);

                instrPath = adview.instrumentation.benchmarkStart(instrPath, "handle_response");

                try{
                    instrPath = adview.instrumentation.benchmarkStart(instrPath, "a_decode_json");
                    adview.rawResponse = msg.getData().getString("response");

                    adview.instrumentation.addInfo(adview.rawResponse, "raw_json", adview.instrumentationGroup);

                    JSONObject response = new JSONObject(adview.rawResponse);

                    adview.creatives = response.getJSONArray("creatives");

                    // An empty creatives array loads nothing, notifies no listener, and closes one
                    // benchmark level.
                    if(adview.creatives.length() >= 1) {
                        adview.nCreative = 0;

                        adview.instrumentation.addInfo(adview.creatives.getJSONObject(adview.nCreative), "decoded_json", adview.instrumentationGroup);

                        JSONObject creative =   adview.creatives.getJSONObject(adview.nCreative);

                        instrPath = adview.instrumentation.benchmarkStart(instrPath, "b_build_models");

                        // A missing eventUrls leaves both lists empty. A missing onShow skips only
                        // the show URLs, while a missing onTouch stops after the show URLs are
                        // added.
                        try{
                            JSONObject eventUrls = creative.getJSONObject("eventUrls");

                            try{
                                JSONArray t = eventUrls.getJSONArray("onShow");

                                for(int i = 0; i < t.length(); i++){
                                    adview.onShowUrls.add(t.getString(i));
                                }
                            }
                            catch(Exception e){

                            }

                            JSONArray t = eventUrls.getJSONArray("onTouch");

                            for(int i = 0; i < t.length(); i++){
                                adview.onTouchUrls.add(t.getString(i));
                            }
                        }
                        catch(Exception e){

                        }

                        instrPath = adview.instrumentation.benchmarkFinishPath(instrPath);


                        instrPath = adview.instrumentation.benchmarkStart(instrPath, "c_build_creative");


                        instrPath = adview.instrumentation.benchmarkStart(instrPath, "a_determine_type");

                        // Missing "props" or "type" throws to the outer catch, and listeners then
                        // receive UNKNOWN_ERROR.
                        JSONObject properties =  creative.getJSONObject("props");

                        creativeType = creative.getString("type");

                        instrPath = adview.instrumentation.benchmarkFinishPath(instrPath);


                        instrPath = adview.instrumentation.benchmarkStart(instrPath, "b_get_view");

                        // Only the "html" type is built. Any other type throws and is reported as
                        // UNKNOWN_ERROR.
                        if (creativeType.equals("html")) {
                            DorrarixCreative.HTMLPage p = adview.mHTMLPagePool.getHTMLPage(adview);

                            // Loading only starts here. hasAd is set later, when onPageFinished is
                            // called.
                            p.loadAd(properties.getString("html"));
                        } else {
                            throw new Exception("Unsupported ad type");
                        }

                        instrPath = adview.instrumentation.benchmarkFinishPath(instrPath);

                        instrPath = adview.instrumentation.benchmarkFinishPath(instrPath);
                    }

                    instrPath = adview.instrumentation.benchmarkFinishPath(instrPath);
                }
                catch(Exception e){
                    // Closes the benchmark levels opened on the success path plus the group, then
                    // reports failure.
                    instrPath = adview.instrumentation.benchmarkFinishPath(instrPath);

                    instrPath = adview.instrumentation.benchmarkFinishPath(instrPath);

                    instrPath = adview.instrumentation.benchmarkFinishPath(instrPath);
                    adview.instrumentation.finishGroup(adview.instrumentationGroup);

                    for (DorrarixFullScreenAdViewListener listener : adview.listeners) {

                        if (listener != null) {
                            listener.onFailedLoad(adview, DorrarixFullScreenAdViewListener.UNKNOWN_ERROR);
                        }
                    }
                }
            }
            else if(type.equals("failure")){
                // The code is passed through unchanged, for example -503 (UNAVAILABLE) or -999999
                // (ADSIZE_DISABLED).
                int errorCode = msg.getData().getInt("errorCode");

                for (DorrarixFullScreenAdViewListener listener : adview.listeners) {

                    if (listener != null) {
                        listener.onFailedLoad(adview, errorCode);
                    }
                }
            }
        }
    }
}
