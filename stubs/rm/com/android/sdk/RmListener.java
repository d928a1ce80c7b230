// Stand-in for the RevMob SDK's listeners: of a load (Cache), of a shown ad (Show), of a banner
// handed out (Get), and of a rewarded video, whose completion ends it (ShowRewardedVideo).
package rm.com.android.sdk;

public interface RmListener {

    interface Cache {
        void onRmAdReceived();

        void onRmAdNotReceived(String error);
    }

    interface Show {
        void onRmAdDisplayed();

        void onRmAdDismissed();

        void onRmAdClicked();

        void onRmAdFailed(String error);
    }

    interface Get extends Show {
    }

    interface ShowRewardedVideo extends Show {
        void onRmRewardedVideoCompleted();
    }
}
