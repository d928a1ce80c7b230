// Stand-in for the Tapjoy SDK: why a placement request failed.
package com.tapjoy;

public class TJError {

    private final String message;

    TJError(String message) {
        this.message = message;
    }

    @Override
    public String toString() {
        return message;
    }
}
