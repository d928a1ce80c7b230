// Stand-in for the HyprMX mediation SDK's reward: the virtual currency a watched ad earns.
package com.hyprmx.mediate;

public class HyprMediateReward {

    private final double amount;

    HyprMediateReward(double amount) {
        this.amount = amount;
    }

    public double virtualCurrencyAmount() {
        return amount;
    }
}
