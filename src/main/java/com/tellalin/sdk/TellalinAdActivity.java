/*
 * Hosts one campaign of the SDK's own network full screen. onCreate reads the campaign, config and
 * network info from the intent, picks a player fragment by campaign type and hands it the same
 * three objects. The player then calls the public on... methods, and the activity turns them into
 * AdManager events. The closed and completed flags are shared by onAdCompleted, onAdClosed and
 * onDestroy, so each event reaches AdManager at most once whichever path ends the ad.
 */
package com.tellalin.sdk;

import android.app.Activity;
import android.app.Fragment;
import android.os.Bundle;
import android.view.View;
import android.widget.FrameLayout;

import com.tellalin.sdk.adnetworks.AdNetworkInfo;
import com.tellalin.sdk.debugging.Logger;
import com.tellalin.sdk.enums.AdType;
import com.tellalin.sdk.models.adcampaign.AdCampaign;
import com.tellalin.sdk.userinterface.view.playback.VideoAdFragment;
import com.tellalin.sdk.userinterface.view.playback.VideoAdFragment2;
import com.tellalin.sdk.userinterface.view.playback.VpaidAdFragment;

/**
 * Shows one campaign of the SDK's own network full screen. It is started with the extras
 * AD_CAMPAIGN, AD_CONFIG and AD_NETWORK_INFO, hands them to the player fragment that fits the
 * campaign's type, and turns the player's calls into AdManager's events. It finishes on close.
 */
public class TellalinAdActivity extends Activity {

    private static final String TAG = TellalinAdActivity.class.getName();

    private AdCampaign adCampaign;
    private AdConfig adConfig;
    private AdNetworkInfo adNetworkInfo;
    /**
     * Set by the first onAdClosed; later closes and onDestroy then report nothing more.
     */
    private boolean closed;
    /**
     * Set once completion has been reported, so a close with isCompleted true does not report it
     * again and onDestroy does not call the ad skipped.
     */
    private boolean completed;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Each extra is null when the starter left it out; a null campaign leads to the no-player
        // path below.
        adCampaign = (AdCampaign) getIntent().getSerializableExtra("AD_CAMPAIGN");
        adConfig = (AdConfig) getIntent().getSerializableExtra("AD_CONFIG");
        adNetworkInfo = (AdNetworkInfo) getIntent().getSerializableExtra("AD_NETWORK_INFO");
        FrameLayout container = new FrameLayout(this);
        // The fragment transaction adds the player by container id, so the container needs a
        // generated id before any add.
        container.setId(View.generateViewId());
        setContentView(container);
        // On recreation the fragment manager brings back the earlier player by itself; adding a
        // new one here would put two players on screen.
        if (savedInstanceState != null) {
            return;
        }
        Fragment player = createPlayer();
        if (player == null) {
            Logger.e(TAG + " no player for campaign " + (adCampaign != null ? adCampaign.getCampaignType() : null));
            // Without a player the ad ends at once as closed and not completed, which also
            // finishes the activity.
            onAdClosed(AdType.AD_TYPE_TELLALIN, false);
            return;
        }
        Bundle arguments = new Bundle();
        arguments.putSerializable("AD_CAMPAIGN", adCampaign);
        arguments.putSerializable("AD_CONFIG", adConfig);
        arguments.putSerializable("AD_NETWORK_INFO", adNetworkInfo);
        player.setArguments(arguments);
        getFragmentManager().beginTransaction().add(container.getId(), player).commit();
    }

    /** The player for the campaign's type. */
    private Fragment createPlayer() {
        if (adCampaign == null) {
            return null;
        }
        // Any type without a case gives null, which onCreate treats as having no player.
        switch (adCampaign.getCampaignType()) {
            case VIDEO:
                return new VideoAdFragment2();
            case VIDEO_360:
                return new VideoAdFragment();
            case VPAID:
                return new VpaidAdFragment();
            default:
                return null;
        }
    }

    public void onAdDisplayed(AdType adType) {
        AdManager.getInstance().adDisplayed(adConfig, adNetworkInfo);
    }

    public void onAdClicked(AdType adType) {
        Logger.i(TAG + " " + adType + " clicked: " + adConfig);
    }

    /** A completed view of a rewarded ad earns the campaign's reward. */
    public void onAdCompleted(AdType adType) {
        completed = true;
        // Completion is reported to AdManager before any reward, so the reward always follows a
        // recorded completion.
        AdManager.getInstance().adCompleted(adConfig, adNetworkInfo);
        // The reward amount is the campaign's vc, for example 5.0 for a campaign whose server
        // answer carried "vc": 5.
        if (adConfig.isRewarded) {
            AdManager.getInstance().adGratified(adConfig, adCampaign.getVc(), adNetworkInfo);
        }
    }

    /** The viewer left the ad before its end. */
    public void onAdDismissed(AdType adType) {
        AdManager.getInstance().adSkipped(adConfig, adNetworkInfo);
    }

    /**
     * A screen that goes (Back) before its player reported the close ends the ad: skipped unless
     * its end was already heard, then closed.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (!closed) {
            if (!completed) {
                onAdDismissed(AdType.AD_TYPE_TELLALIN);
            }
            // Runs after the skip report, so AdManager hears skipped and then closed, in that
            // order.
            onAdClosed(AdType.AD_TYPE_TELLALIN, false);
        }
    }

    public void onAdReplay(AdType adType) {
        Logger.i(TAG + " " + adType + " replay: " + adConfig);
    }

    public void onAdReplayed(AdType adType) {
        Logger.i(TAG + " " + adType + " replayed: " + adConfig);
    }

    public void onAdStopped(AdType adType) {
        Logger.i(TAG + " " + adType + " stopped: " + adConfig);
    }

    public void onAdPaused(AdType adType) {
        Logger.i(TAG + " " + adType + " paused: " + adConfig);
    }

    public void onAdReleased(AdType adType) {
        Logger.i(TAG + " " + adType + " released: " + adConfig);
    }

    /**
     * Same as onAdClosed; players may use either name.
     */
    public void closeAd(AdType adType, boolean isCompleted) {
        onAdClosed(adType, isCompleted);
    }

    /**
     * Reports the close to AdManager once and finishes. A player that tells its end only with the
     * close (the 360 player) has its completion reported first.
     */
    public void onAdClosed(AdType adType, boolean isCompleted) {
        if (!closed) {
            closed = true;
            // Example: the 360 player calls onAdClosed(type, true) without an earlier
            // onAdCompleted, so completed is false, and completion and any reward are reported
            // before adClosed. A second close skips all reporting but still calls finish.
            if (isCompleted && !completed) {
                onAdCompleted(adType);
            }
            Logger.i(TAG + " " + adType + " closed, completed: " + isCompleted);
            AdManager.getInstance().adClosed(adConfig, adNetworkInfo);
        }
        finish();
    }
}
