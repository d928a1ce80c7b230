// Stand-in for the Tapjoy SDK: told of currency earned since the last balance query.
package com.tapjoy;

public interface TJEarnedCurrencyListener {

    void onEarnedCurrency(String currencyName, int amount);
}
