// Stand-in for the NativeX SDK's ad events.
package com.nativex.monetization.enums;

public enum AdEvent {
    FETCHED,
    ALREADY_FETCHED,
    NO_AD,
    ERROR,
    DISPLAYED,
    AD_CONVERTED,
    DISMISSED,
    EXPIRED
}
