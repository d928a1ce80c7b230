// Stand-in for the AdColony SDK: the zone handed back when a request is not filled.
package com.adcolony.sdk;

public class AdColonyZone {

    AdColonyZone() {
    }
}
