/*
 * Stand-in for the AerServ SDK's virtual currency reward, the argument of VC_REWARDED: its
 * amount.
 */
package com.aerserv.sdk;

import java.math.BigDecimal;

public class AerServVirtualCurrency {

    private final BigDecimal amount;

    public AerServVirtualCurrency(BigDecimal amount) {
        this.amount = amount;
    }

    public BigDecimal getAmount() {
        return amount;
    }
}
