// Stand-in for the NativeX SDK's reward: an amount of the app's currency.
package com.nativex.monetization.business.reward;

public class Reward {

    private final double amount;

    public Reward(double amount) {
        this.amount = amount;
    }

    public double getAmount() {
        return amount;
    }
}
