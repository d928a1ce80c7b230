// Stand-in for the OMID SDK's kinds of user interaction with an ad.
package com.iab.omid.library.tellalin.adsession.video;

public enum InteractionType {
    CLICK,
    INVITATION_ACCEPTED
}
