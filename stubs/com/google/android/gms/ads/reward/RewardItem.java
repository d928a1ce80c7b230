// Stand-in for Google Mobile Ads: the reward a watched rewarded video earns.
package com.google.android.gms.ads.reward;

/**
 * Unlike the real RewardItem, this has no getType; only the amount is kept.
 */
public final class RewardItem {

    private final int amount;

    public RewardItem(int amount) {
        this.amount = amount;
    }

    public int getAmount() {
        return amount;
    }
}
