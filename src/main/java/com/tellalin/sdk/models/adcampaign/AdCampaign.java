package com.tellalin.sdk.models.adcampaign;

import java.io.Serializable;

/**
 * A campaign of Tellalin's own ad server, as a network hands it back.
 */
public class AdCampaign implements Serializable {

    private static final long serialVersionUID = 1L;
}
