// Stand-in for the InMobi SDK: why an ad request failed.
package com.inmobi.ads;

public class InMobiAdRequestStatus {

    /**
     * The InMobi SDK also has NO_FILL and more.
     */
    public enum StatusCode {
        SDK_NOT_INITIALIZED,
        INVALID_PLACEMENT_ID
    }

    private final StatusCode statusCode;
    private final String message;

    InMobiAdRequestStatus(StatusCode statusCode, String message) {
        this.statusCode = statusCode;
        this.message = message;
    }

    public StatusCode getStatusCode() {
        return statusCode;
    }

    public String getMessage() {
        return message;
    }
}
