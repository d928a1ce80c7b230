// Stand-in for Google Mobile Ads: an ad request with its test devices and request agent.
package com.google.android.gms.ads;

import java.util.ArrayList;
import java.util.List;

public final class AdRequest {

    /** The error code a load fails with when the request cannot be made (e.g. no ad unit id). */
    public static final int ERROR_CODE_INVALID_REQUEST = 1;

    private final List<String> testDevices;
    private final String requestAgent;

    private AdRequest(Builder builder) {
        testDevices = new ArrayList<>(builder.testDevices);
        requestAgent = builder.requestAgent;
    }

    public static final class Builder {

        private final List<String> testDevices = new ArrayList<>();
        private String requestAgent;

        public Builder addTestDevice(String deviceId) {
            testDevices.add(deviceId);
            return this;
        }

        public Builder setRequestAgent(String requestAgent) {
            this.requestAgent = requestAgent;
            return this;
        }

        public AdRequest build() {
            return new AdRequest(this);
        }
    }
}
