/*
 * Names the one kind of ad that players report to TellalinAdActivity.
 */
package com.tellalin.sdk.enums;

/**
 * Which kind of ad a player reports to its host activity.
 */
public enum AdType {
    AD_TYPE_TELLALIN
}
