/*
 * Stand-in for the LoopMe SDK's banner view: the plain View a LoopMe banner is bound to.
 */
package com.loopme;

import android.content.Context;
import android.widget.FrameLayout;

public class LoopMeBannerView extends FrameLayout {

    public LoopMeBannerView(Context context) {
        super(context);
    }
}
