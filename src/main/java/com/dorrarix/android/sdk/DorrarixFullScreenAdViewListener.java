package com.dorrarix.android.sdk;

/**
 * Lifecycle callbacks for a full-screen ad. onFailedLoad receives the error constants declared at
 * the end.
 */
public interface DorrarixFullScreenAdViewListener {

    /** Called when the Ad view loads content from the server successfully. */
    public void onFinishLoad(DorrarixFullScreenAdView dorrarixFullScreenAdView);

    /**
     * Called when the Ad view fails to load content.
     *
     * @param errorCode values are defined as follows
     * 0: Unknown error.
     * -999999: The DorrarixAdView has been disabled.
     * -503: The server is unavailable.
     */
	public void onFailedLoad(DorrarixFullScreenAdView dorrarixFullScreenAdView, int errorCode);

    /** An Ad has been approved and is being presented to the user */
    public void onPresentAd(DorrarixFullScreenAdView dorrarixFullScreenAdView);

    /**
     * An Ad has been dismissed and the user has returned back to the application
     */
    public void onDismissAd(DorrarixFullScreenAdView dorrarixFullScreenAdView);

    public String query();
    public String keywords();

    /**
     * A response that cannot be parsed or used is reported as UNKNOWN_ERROR.
     */
    public static final int UNKNOWN_ERROR = 0;
    public static final int UNAVAILABLE = -503;
    public static final int ADSIZE_DISABLED = -999999;

}
