// Stand-in for the AerServ SDK's entry class. The adapter only checks that it is there (by name);
// the SDK needs no start-up here.
package com.aerserv.sdk;

public final class AerServSdk {

    private AerServSdk() {
    }
}
