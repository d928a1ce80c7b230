// Stand-in for the Vungle SDK: hears each placement's availability and its ads' playback.
package com.vungle.publisher;

public interface VungleAdEventListener {

    void onAdAvailabilityUpdate(String placement, boolean available);

    void onAdStart(String placement);

    void onAdEnd(String placement, boolean wasSuccessfulView, boolean wasCallToActionClicked);

    void onUnableToPlayAd(String placement, String reason);
}
