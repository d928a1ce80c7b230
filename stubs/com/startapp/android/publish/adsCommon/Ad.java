// Stand-in for the StartApp SDK's ad: ready from its load until it is shown.
package com.startapp.android.publish.adsCommon;

public abstract class Ad {

    boolean ready;

    public boolean isReady() {
        return ready;
    }
}
