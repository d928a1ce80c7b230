package com.tellalin.thirdparty;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.tellalin.sdk.AdConfig;
import com.tellalin.sdk.AdManager;
import com.tellalin.sdk.adnetworks.AdNetworkInfo;
import com.tellalin.sdk.debugging.Logger;

/**
 * This activity launches the intent prepared by FyberNetwork and turns its result into AdManager
 * events.
 */
public class FyberActivity extends Activity {

    private AdConfig adConfig;
    private AdNetworkInfo adNetworkInfo;
    private static final String TAG = FyberActivity.class.getName();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            adConfig = (AdConfig) getIntent().getSerializableExtra("adRequestInfo");
            adNetworkInfo = (AdNetworkInfo) getIntent().getSerializableExtra("network");
            Intent intent = FyberNetwork.getIntent(adConfig);
            // The request code must match the check in onActivityResult. A recreated activity
            // waits for the result of the ad that it started before.
            if (savedInstanceState == null) {
                startActivityForResult(intent, FyberNetwork.REWARDED_VIDEO_REQUEST_CODE);
            }
        } catch (Exception e) {
            Logger.printStackTrace(TAG, e);
            FyberNetwork.setIntent(null, adConfig);
            AdManager.getInstance().adClosed(adConfig, adNetworkInfo);
            finish();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == RESULT_OK && requestCode == FyberNetwork.REWARDED_VIDEO_REQUEST_CODE) {
            try {
                String status = data.getStringExtra("ENGAGEMENT_STATUS");
                if ("CLOSE_FINISHED".equals(status)) {
                    Logger.d(TAG + " The video has finished after completing. The user will be rewarded.");
                    AdManager.getInstance().adCompleted(adConfig, adNetworkInfo);
                } else if ("CLOSE_ABORTED".equals(status)) {
                    Logger.d(TAG + " Video has been skipped");
                    AdManager.getInstance().adSkipped(adConfig, adNetworkInfo);
                } else if ("ERROR".equals(status)) {
                    Logger.d(TAG + " The video was interrupted or failed to play due to an error.");
                }
            } catch (Exception e) {
                Logger.printStackTrace(TAG, e);
            } finally { // Always release the intent and close this activity
                FyberNetwork.setIntent(null, adConfig);
                AdManager.getInstance().adClosed(adConfig, adNetworkInfo);
                finish();
            }
        } else {
            FyberNetwork.setIntent(null, adConfig);
            AdManager.getInstance().adClosed(adConfig, adNetworkInfo);
            finish();
        }
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
        // This clears the stored intent again for the case where the activity is finished without
        // a result. One destroyed only to be recreated keeps it for the ad still in front.
        if (isFinishing()) {
            FyberNetwork.setIntent(null, adConfig);
        }
    }
}
