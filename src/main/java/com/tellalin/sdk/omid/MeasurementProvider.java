/*
 * Holds one viewability vendor of a campaign, as AdCampaign reads it from the server's
 * "measurement_providers" array. Each value is an empty string when its key was missing there.
 */
package com.tellalin.sdk.omid;

import java.io.Serializable;

/**
 * A campaign's measurement vendor: its key, the URL of its verification script and the parameters
 * that script is given. Travels with the campaign, so it is Serializable.
 */
public class MeasurementProvider implements Serializable {

    /**
     * All fields are final and set only in the constructor, so a provider does not change after
     * parsing.
     */
    private final String vendorKey;
    private final String javascriptResourceUrl;
    private final String verificationParameters;

    public MeasurementProvider(String vendorKey, String javascriptResourceUrl, String verificationParameters) {
        this.vendorKey = vendorKey;
        this.javascriptResourceUrl = javascriptResourceUrl;
        this.verificationParameters = verificationParameters;
    }

    public String getVendorKey() {
        return vendorKey;
    }

    public String getJavascriptResourceUrl() {
        return javascriptResourceUrl;
    }

    public String getVerificationParameters() {
        return verificationParameters;
    }
}
