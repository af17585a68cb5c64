/*
 * Groups the html creative types. HTMLPage is a DorrarixWebView that receives its html at load
 * time, and HTMLPagePool reuses pages whose html is null.
 */
package com.dorrarix.android.sdk;

import android.content.Context;

import java.util.ArrayList;

/**
 * The creatives of an ad response. Only html pages are supported.
 */
public class DorrarixCreative {

    /** An ad view's html pages, each used again once it has been reset. */
    static class HTMLPagePool {
        final ArrayList<HTMLPage> pages = new ArrayList<HTMLPage>();

        /**
         * Returns the first page whose html is null; a new page is built and kept only when every
         * page holds an ad. Nothing is reserved here, so a page stays free until loadAd sets its
         * html, and two calls in a row return the same page.
         */
        HTMLPage getHTMLPage(DorrarixFullScreenAdView adView) {
            for (HTMLPage page : pages) {
                if (page.html == null)
                    return page;
            }
            HTMLPage page = new HTMLPage(adView.getActivity(), adView);
            pages.add(page);
            return page;
        }
    }

    static class HTMLPage extends DorrarixWebView {
        HTMLPage(Context context, DorrarixFullScreenAdView adView) {
            super(context, adView);
        }

        void loadAd(String html) {
            // The html is stored before loading so that loadAd() can reload it and the pool sees
            // the page as taken.
            this.html = html;
            loadAd();
        }
    }
}
