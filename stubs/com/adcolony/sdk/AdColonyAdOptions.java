// Stand-in for the AdColony SDK: the options of one ad request (its pre- and post-view dialogs).
package com.adcolony.sdk;

public class AdColonyAdOptions {

    /**
     * Both flags are stored but never read in this stub, so no dialog ever appears, whereas
     * AdColony shows these dialogs around the view.
     */
    private boolean confirmationDialog;
    private boolean resultsDialog;

    public AdColonyAdOptions enableConfirmationDialog(boolean enabled) {
        confirmationDialog = enabled;
        return this;
    }

    public AdColonyAdOptions enableResultsDialog(boolean enabled) {
        resultsDialog = enabled;
        return this;
    }
}
