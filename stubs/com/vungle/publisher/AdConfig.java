// Stand-in for the Vungle SDK: the settings of one play (the incentivized user and the early-close dialog).
package com.vungle.publisher;

/**
 * This stub only stores these settings and nothing reads them, unlike Vungle, which applies them
 * to its player.
 */
public class AdConfig {

    private String incentivizedUserId;
    private String cancelDialogTitle;
    private String cancelDialogBodyText;
    private String cancelDialogCloseButtonText;
    private String cancelDialogKeepWatchingButtonText;

    public void setIncentivizedUserId(String userId) {
        incentivizedUserId = userId;
    }

    public void setIncentivizedCancelDialogTitle(String title) {
        cancelDialogTitle = title;
    }

    public void setIncentivizedCancelDialogBodyText(String text) {
        cancelDialogBodyText = text;
    }

    public void setIncentivizedCancelDialogCloseButtonText(String text) {
        cancelDialogCloseButtonText = text;
    }

    public void setIncentivizedCancelDialogKeepWatchingButtonText(String text) {
        cancelDialogKeepWatchingButtonText = text;
    }
}
