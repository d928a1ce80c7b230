// Stand-in for the LoopMe SDK's banner view: the plain View a LoopMe banner is bound to.
package com.loopme;

import android.content.Context;
import android.view.View;

public class LoopMeBannerView extends View {

    public LoopMeBannerView(Context context) {
        super(context);
    }
}
