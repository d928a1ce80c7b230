/*
 * Parses one server answer into the campaign that TellalinNetwork caches and the players show.
 * Every field is read with org.json's opt methods, so missing keys give defaults instead of
 * exceptions. The object then travels by serialization in the intent and in the fragment
 * arguments. Only isReplay and isClosed change afterwards; the players set them during playback.
 */
package com.tellalin.sdk.models.adcampaign;

import com.tellalin.sdk.models.HotspotInfo;
import com.tellalin.sdk.omid.MeasurementProvider;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * A campaign of Tellalin's own ad server, as a network hands it back: read from the server's
 * answer for a screen, then carried to the player through the intent and its arguments.
 */
public class AdCampaign implements Serializable {

    private static final long serialVersionUID = 1L;

    /** Which player shows the campaign: a video, a 360 video or a VPAID page. */
    public enum CampaignType {
        VIDEO,
        VIDEO_360,
        VPAID
    }

    /** Whether the player offers a replay once the video has ended. */
    public enum ReplayMode {
        REPLAY_MODE_NONE,
        REPLAY_MODE_MANUAL
    }

    /** Set by the player once a replay of the campaign has started. */
    public boolean isReplay;
    /** Set by the player once the viewer has closed the campaign. */
    public boolean isClosed;

    private final CampaignType campaignType;
    private final String offerId;
    private final String videoUrl;
    private final String videoClickUrl;
    private final int skipOffset;
    private final boolean incent;
    private final double vc;
    private final ReplayMode replayMode;
    private final boolean infoPopupEnabled;
    private final String gestureInfo;
    private final String html;
    private final String baseUrl;
    /**
     * ArrayList and MeasurementProvider are both Serializable, so the list can travel inside the
     * campaign.
     */
    private final ArrayList<MeasurementProvider> measurementProviderModelList = new ArrayList<>();
    private final ArrayList<HotspotInfo> hotspots = new ArrayList<>();

    public AdCampaign(JSONObject campaign) {
        // A missing type counts as "video". Any value other than "360" or "vpaid", such as
        // "banner", also gives VIDEO.
        String type = campaign.optString("type", "video");
        campaignType = "360".equals(type) ? CampaignType.VIDEO_360
                : "vpaid".equals(type) ? CampaignType.VPAID : CampaignType.VIDEO;
        // With optString a missing key gives an empty string, not null, here and for the other
        // string fields.
        offerId = campaign.optString("offer_id");
        videoUrl = campaign.optString("video_url");
        videoClickUrl = campaign.optString("click_url");
        // The defaults when keys are absent are a skip offset of 0, no incentive and a vc of 0.
        skipOffset = campaign.optInt("skip_offset", 0);
        incent = campaign.optBoolean("incent", false);
        vc = campaign.optDouble("vc", 0);
        // Only the exact, case-sensitive value "manual" turns on replay; "MANUAL" or a missing key
        // gives REPLAY_MODE_NONE.
        replayMode = "manual".equals(campaign.optString("replay"))
                ? ReplayMode.REPLAY_MODE_MANUAL : ReplayMode.REPLAY_MODE_NONE;
        infoPopupEnabled = campaign.optBoolean("info_popup", false);
        gestureInfo = campaign.optString("gesture");
        html = campaign.optString("html");
        baseUrl = campaign.optString("base_url");
        JSONArray providers = campaign.optJSONArray("measurement_providers");
        // The null check sits in the loop condition, so a missing array simply gives an empty
        // list.
        for (int i = 0; providers != null && i < providers.length(); i++) {
            JSONObject provider = providers.optJSONObject(i);
            // Entries that are not JSON objects are skipped, so a list of 3 with one string entry
            // gives 2 providers.
            if (provider != null) {
                measurementProviderModelList.add(new MeasurementProvider(provider.optString("vendor_key"),
                        provider.optString("javascript_resource_url"), provider.optString("verification_parameters")));
            }
        }
        JSONArray spots = campaign.optJSONArray("hotspots");
        for (int i = 0; spots != null && i < spots.length(); i++) {
            JSONObject spot = spots.optJSONObject(i);
            if (spot != null) {
                // The one-argument optDouble gives NaN for a missing or non-numeric coordinate, so
                // a spot can carry NaN positions.
                hotspots.add(new HotspotInfo(spot.optDouble("pixel_x"), spot.optDouble("pixel_y"),
                        spot.optDouble("look_at_x"), spot.optDouble("look_at_y"), spot.optString("url")));
            }
        }
    }

    public CampaignType getCampaignType() {
        return campaignType;
    }

    public String getOfferId() {
        return offerId;
    }

    public String getVideoUrl() {
        return videoUrl;
    }

    public String getVideoClickUrl() {
        return videoClickUrl;
    }

    /** Seconds of play after which the video may be skipped; 0 when it may not be skipped. */
    public int getSkipOffset() {
        return skipOffset;
    }

    /** True when watching the whole video earns the viewer a reward. */
    public boolean isIncent() {
        return incent;
    }

    /** The reward a completed view earns. */
    public double getVc() {
        return vc;
    }

    public ReplayMode getReplayMode() {
        return replayMode;
    }

    public boolean isInfoPopupEnabled() {
        return infoPopupEnabled;
    }

    /** The gesture on the player that asks for playback ("tap", "double_tap"), or empty. */
    public String getGestureInfo() {
        return gestureInfo;
    }

    /** A VPAID campaign's page. */
    public String getHtml() {
        return html;
    }

    /** The URL a VPAID campaign's page is loaded under, or empty. */
    public String getBaseUrl() {
        return baseUrl;
    }

    /** The vendors that measure the campaign's viewability. */
    public List<MeasurementProvider> getMeasurementProviderModelList() {
        // Returns the list itself, not a copy.
        return measurementProviderModelList;
    }

    /** The spots of a 360 video that open a URL when touched. */
    public List<HotspotInfo> getHotspots() {
        return hotspots;
    }
}
