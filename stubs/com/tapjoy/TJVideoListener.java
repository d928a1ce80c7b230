// Stand-in for the Tapjoy SDK: told when a placement's video starts, fails and completes.
package com.tapjoy;

public interface TJVideoListener {

    void onVideoStart();

    void onVideoError(int statusCode);

    void onVideoComplete();
}
