// Stand-in for the OMID SDK's kinds of user interaction with an ad, under its shrunk name.
package com.a.a.a.a.b.a;

public enum a {
    CLICK,
    INVITATION_ACCEPTED
}
