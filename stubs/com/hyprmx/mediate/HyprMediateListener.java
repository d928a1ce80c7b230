// Stand-in for the HyprMX mediation SDK's listener: what the SDK tells the app about its ads.
package com.hyprmx.mediate;

public interface HyprMediateListener {

    void hyprMediateCanShowAd(boolean canShowAd);

    void hyprMediateRewardDelivered(HyprMediateReward hyprMediateReward);

    void hyprMediateErrorOccurred(HyprMediateError hyprMediateError);

    void hyprMediateStartedDisplaying();

    void hyprMediateFinishedDisplaying();
}
