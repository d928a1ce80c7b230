// Stand-in for the AerServ SDK's banner: a plain View. show() loads it with the configured
// request (AD_LOADED, or AD_FAILED for a request with no placement); kill() takes it off the
// screen for good.
package com.aerserv.sdk;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

/**
 * A plain View that draws nothing, whereas the AerServ banner shows the ad inside it.
 */
public class AerServBanner extends View {

    private AerServConfig config;
    private boolean killed;

    public AerServBanner(Context context) {
        super(context);
    }

    public AerServBanner configure(AerServConfig config) {
        this.config = config;
        return this;
    }

    public void show() {
        config.post(new Runnable() {
            @Override
            public void run() {
                if (killed) {
                    return;
                }
                if (config.fills()) {
                    config.fire(AerServEvent.AD_LOADED);
                } else {
                    config.fire(AerServEvent.AD_FAILED, "No placement id");
                }
            }
        });
    }

    /** No effect here: the stand-in's banner has nothing running to hold. */
    public void pause() {
    }

    public void kill() {
        killed = true;
        if (getParent() instanceof ViewGroup) {
            ((ViewGroup) getParent()).removeView(this);
        }
    }
}
