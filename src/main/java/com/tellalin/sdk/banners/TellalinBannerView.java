/*
 * Provides a plain FrameLayout that holds a network's banner view.
 */
package com.tellalin.sdk.banners;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * The container that a network's banner view is placed in.
 */
public class TellalinBannerView extends FrameLayout {

    public TellalinBannerView(Context context) {
        super(context);
    }

    /**
     * This is the constructor Android uses when it inflates the view from layout XML.
     */
    public TellalinBannerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
