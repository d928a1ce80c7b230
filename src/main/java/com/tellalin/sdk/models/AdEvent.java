package com.tellalin.sdk.models;

/**
 * An event of a playing ad, as a player hands it to its PlayerCallback.
 */
public class AdEvent {
}
