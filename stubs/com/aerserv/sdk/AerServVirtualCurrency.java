// Stand-in for the AerServ SDK's virtual currency reward, the argument of VC_REWARDED: its
// amount. The stand-in never sends VC_REWARDED, so it makes none.
package com.aerserv.sdk;

import java.math.BigDecimal;

public class AerServVirtualCurrency {

    private BigDecimal amount;

    public BigDecimal getAmount() {
        return amount;
    }
}
