package com.tellalin;

import android.app.Activity;
import android.util.Log;

import com.tellalin.sdk.AdManager;
import com.tellalin.sdk.adnetworks.AdNetwork;
import com.unity3d.ads.UnityAds;

import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

/**
 * Shared by the SDK's and the app's tests: a fresh SDK started from the app's settings file, and
 * the events that AdManager logs.
 */
public final class SdkTestSupport {

    private static final List<String> EVENTS =
            Arrays.asList("adDisplayed", "adCompleted", "adGratified", "adSkipped", "adClosed");

    private SdkTestSupport() {
    }

    /**
     * Starts a fresh SDK on the activity; with classes given, only those networks of the settings
     * file stay in AdManager's list, in the file's order.
     */
    @SafeVarargs
    public static AdManager startWith(Activity activity, Class<? extends AdNetwork>... keep) {
        ReflectionHelpers.setStaticField(AdManager.class, "instance", null);
        // Unity Ads is initialised once per process: a fresh SDK gets a fresh one too.
        ReflectionHelpers.setStaticField(UnityAds.class, "state", null);
        TellalinAds.start(activity);
        if (keep.length > 0) {
            List<Class<? extends AdNetwork>> kept = Arrays.asList(keep);
            List<AdNetwork> networks = ReflectionHelpers.getField(AdManager.getInstance(), "networks");
            for (Iterator<AdNetwork> it = networks.iterator(); it.hasNext(); ) {
                if (!kept.contains(it.next().getClass())) {
                    it.remove();
                }
            }
        }
        return AdManager.getInstance();
    }

    /** The events AdManager has heard so far, in order, e.g. "adDisplayed". */
    public static List<String> sdkEvents() {
        List<String> events = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("TellalinAds")) {
            for (String event : EVENTS) {
                if (item.type == Log.INFO && item.msg.contains(" " + event + ":")) {
                    events.add(event);
                }
            }
        }
        return events;
    }

    /** Robolectric's MediaPlayer needs to be told what each media is: one second of it. */
    public static void provideMediaInfo() {
        ShadowMediaPlayer.setMediaInfoProvider(new ShadowMediaPlayer.MediaInfoProvider() {
            @Override
            public ShadowMediaPlayer.MediaInfo get(DataSource dataSource) {
                return new ShadowMediaPlayer.MediaInfo(1000, 0);
            }
        });
    }
}
