// Stand-in for the AerServ SDK's interstitial. With preload set it loads when built (PRELOAD_READY,
// or AD_FAILED for a request with no placement); show() plays the loaded ad once: AD_LOADED,
// AD_COMPLETED, AD_DISMISSED.
package com.aerserv.sdk;

public class AerServInterstitial {

    private final AerServConfig config;
    private boolean ready;

    public AerServInterstitial(final AerServConfig config) {
        this.config = config;
        if (config.preload) {
            config.post(new Runnable() {
                @Override
                public void run() {
                    ready = config.fills();
                    if (ready) {
                        config.fire(AerServEvent.PRELOAD_READY);
                    } else {
                        config.fire(AerServEvent.AD_FAILED, "No placement id");
                    }
                }
            });
        }
    }

    public void show() {
        if (!ready) {
            config.postEvent(AerServEvent.AD_FAILED, "Ad not loaded");
            return;
        }
        ready = false;
        config.postEvent(AerServEvent.AD_LOADED);
        config.postEvent(AerServEvent.AD_COMPLETED);
        config.postEvent(AerServEvent.AD_DISMISSED);
    }
}
