// Stand-in for the Millennial Media SDK: a banner for a placement, shown as a plain View of the
// requested size (0 is the container's own size) in its container. Creating one before
// MMSDK.initialize throws; a request with an empty placement id fails.
package com.millennialmedia;

import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

public class InlineAd {

    public interface InlineListener {

        void onRequestSucceeded(InlineAd ad);

        void onRequestFailed(InlineAd ad, InlineErrorStatus status);

        void onClicked(InlineAd ad);

        void onResize(InlineAd ad, int width, int height);

        void onResized(InlineAd ad, int width, int height, boolean toOriginalSize);

        void onExpanded(InlineAd ad);

        void onCollapsed(InlineAd ad);

        void onAdLeftApplication(InlineAd ad);
    }

    public static class InlineErrorStatus {

        private final String description;

        InlineErrorStatus(String description) {
            this.description = description;
        }

        public String getDescription() {
            return description;
        }
    }

    /** A banner size in dp. */
    public static class AdSize {
        public static final AdSize BANNER = new AdSize(320, 50);
        public static final AdSize FULL_BANNER = new AdSize(468, 60);
        public static final AdSize LARGE_BANNER = new AdSize(320, 100);
        public static final AdSize LEADERBOARD = new AdSize(728, 90);
        public static final AdSize MEDIUM_RECTANGLE = new AdSize(300, 250);
        public static final AdSize SMART_BANNER = new AdSize(0, 0);

        public final int width;
        public final int height;

        public AdSize(int width, int height) {
            this.width = width;
            this.height = height;
        }
    }

    public static class InlineAdMetadata {

        private AdSize adSize = AdSize.BANNER;

        public InlineAdMetadata setAdSize(AdSize adSize) {
            this.adSize = adSize;
            return this;
        }
    }

    private final String placementId;
    private final ViewGroup container;
    private InlineListener listener;
    private View view;

    private InlineAd(String placementId, ViewGroup container) {
        this.placementId = placementId;
        this.container = container;
    }

    public static InlineAd createInstance(String placementId, ViewGroup container) {
        // Before MMSDK.initialize this throws an unchecked IllegalStateException here, whereas
        // Millennial Media's createInstance declares and throws the checked MMException instead.
        MMSDK.checkInitialized();
        return new InlineAd(placementId, container);
    }

    public void setListener(InlineListener listener) {
        this.listener = listener;
    }

    public void request(final InlineAdMetadata metadata) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (placementId == null || placementId.isEmpty()) {
                    listener.onRequestFailed(InlineAd.this, new InlineErrorStatus("Invalid placement id"));
                    return;
                }
                if (view != null) {
                    container.removeView(view);
                }
                view = new View(container.getContext());
                float density = container.getResources().getDisplayMetrics().density;
                container.addView(view, new ViewGroup.LayoutParams(size(metadata.adSize.width, density),
                        size(metadata.adSize.height, density)));
                listener.onRequestSucceeded(InlineAd.this);
            }
        });
    }

    private static int size(int dp, float density) {
        return dp > 0 ? Math.round(dp * density) : ViewGroup.LayoutParams.MATCH_PARENT;
    }
}
