// Stand-in for the SDK's ad server: it answers a campaign for a screen from the campaigns file that
// ships with the app (res/raw/tellalin_campaigns.json), serves each campaign's media from the app's
// raw resources, and keeps the viewers' reports in a file of the app. No network.
package com.tellalin.adserver;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;

public class TellalinAdServer {

    public interface CampaignListener {
        void onCampaign(JSONObject campaign);

        void onNoCampaign(String message);
    }

    static final String CAMPAIGNS = "tellalin_campaigns";
    static final String REPORTS = "tellalin_reports.json";

    private final Context context;
    private final Handler handler = new Handler(Looper.getMainLooper());

    public TellalinAdServer(Context context) {
        this.context = context.getApplicationContext();
    }

    /**
     * Answers on the main looper with the campaign listed for the screen, its "video" resource
     * served as "video_url" and its "page" resource (a VPAID page) as "html"; a screen without a
     * campaign, or a campaign whose media is missing, gets no campaign.
     */
    public void requestCampaign(final String screenName, final CampaignListener listener) {
        JSONObject campaign = null;
        String message;
        try {
            JSONObject screens = new JSONObject(read(CAMPAIGNS)).getJSONObject("screens");
            campaign = screens.optJSONObject(screenName);
            message = "no campaign for screen " + screenName;
            if (campaign != null && campaign.has("video")) {
                String video = campaign.getString("video");
                if (rawId(video) == 0) {
                    message = "campaign media missing: " + video;
                    campaign = null;
                } else {
                    campaign.put("video_url", "android.resource://" + context.getPackageName() + "/raw/" + video);
                }
            }
            if (campaign != null && campaign.has("page")) {
                String page = campaign.getString("page");
                if (rawId(page) == 0) {
                    message = "campaign media missing: " + page;
                    campaign = null;
                } else {
                    campaign.put("html", read(page));
                }
            }
        } catch (Exception e) {
            message = "campaigns unreadable: " + e;
        }
        final JSONObject answer = campaign;
        final String failure = message;
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (answer != null) {
                    listener.onCampaign(answer);
                } else {
                    listener.onNoCampaign(failure);
                }
            }
        });
    }

    /** Keeps a viewer's report on an offer, one JSON object a line. */
    public void submitReport(String offerId, String reportType, String reportText, String reportData, int position) {
        try {
            JSONObject report = new JSONObject()
                    .put("offer_id", offerId).put("type", reportType).put("text", reportText)
                    .put("data", reportData).put("position", position);
            FileOutputStream out = new FileOutputStream(new File(context.getFilesDir(), REPORTS), true);
            try {
                out.write((report + "\n").getBytes("UTF-8"));
            } finally {
                out.close();
            }
        } catch (Exception e) {
            throw new IllegalStateException("report not kept", e);
        }
    }

    private int rawId(String name) {
        return context.getResources().getIdentifier(name, "raw", context.getPackageName());
    }

    private String read(String rawName) throws Exception {
        InputStream in = context.getResources().openRawResource(rawId(rawName));
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            for (int n; (n = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
            }
            return out.toString("UTF-8");
        } finally {
            in.close();
        }
    }
}
