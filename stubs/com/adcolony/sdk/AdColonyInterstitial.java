// Stand-in for the AdColony SDK: a filled ad, shown once; after that it has expired.
package com.adcolony.sdk;

public class AdColonyInterstitial {

    /** What a completed view earns; there is no zone dashboard here to set another amount. */
    private static final int REWARD_PER_VIEW = 1;

    private final AdColonyInterstitialListener listener;
    private boolean expired;

    AdColonyInterstitial(AdColonyInterstitialListener listener) {
        this.listener = listener;
    }

    public boolean isExpired() {
        return expired;
    }

    /** Opens the ad, rewards the view when a reward listener is set, then closes it. */
    public boolean show() {
        if (expired) {
            return false;
        }
        // The ad never appears here: opened, the reward and closed follow at once, whereas
        // AdColony keeps the ad on screen until the user closes it.
        expired = true;
        final AdColonyInterstitial ad = this;
        AdColony.post(new Runnable() {
            @Override
            public void run() {
                listener.onOpened(ad);
            }
        });
        AdColony.post(new Runnable() {
            @Override
            public void run() {
                AdColonyRewardListener rewardListener = AdColony.rewardListener();
                if (rewardListener != null) {
                    rewardListener.onReward(new AdColonyReward(REWARD_PER_VIEW, true));
                }
                listener.onClosed(ad);
            }
        });
        return true;
    }
}
