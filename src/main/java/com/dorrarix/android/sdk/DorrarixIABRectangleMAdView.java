package com.dorrarix.android.sdk;

import android.content.Context;
import android.util.AttributeSet;

/**
 * An {@link DorrarixAdView} with the IAB medium rectangle size (300x250).
 */
public final class DorrarixIABRectangleMAdView extends DorrarixAdView {

    /**
     * Both constructors fix the size at "300x250". The AttributeSet form supports inflation from
     * XML layouts.
     */
    public DorrarixIABRectangleMAdView(Context context) {
        super(context, "300x250");
    }

    public DorrarixIABRectangleMAdView(Context context, AttributeSet attrs) {
        super(context, "300x250", attrs);
    }

}
