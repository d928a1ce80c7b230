// Stand-in for the Tapjoy SDK: how a connect ends.
package com.tapjoy;

public interface TJConnectListener {

    void onConnectSuccess();

    void onConnectFailure();
}
