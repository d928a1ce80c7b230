/*
 * Reads and writes a few app-private SharedPreferences values, each with its own getter and
 * setter, and every getter falls back to a default when nothing was stored.
 */
package com.tellalin.sdk.utils;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * What the SDK keeps between starts: the id it hands to the networks, and for its own players the
 * branding shown on them and the mute mode (0 follows the player view config, 1 always offers
 * mute, -1 never does).
 */
public class TellalinStorage {

    private static final String PREFS = "tellalin_storage";
    private static final String MUTE_MODE = "mute_mode";
    private static final String BRANDING = "branding";
    private static final String AD_ID = "ad_id";

    private final SharedPreferences prefs;

    private TellalinStorage(Context context) {
        // Every instance opens the same named file, so values set through one getStore result are
        // read by any other.
        prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    public static TellalinStorage getStore(Context context) {
        return new TellalinStorage(context);
    }

    public int getMuteMode() {
        return prefs.getInt(MUTE_MODE, 0);
    }

    public void setMuteMode(int muteMode) {
        // apply() updates the in-memory values at once and writes to disk in the background, so a
        // following get sees the new value.
        prefs.edit().putInt(MUTE_MODE, muteMode).apply();
    }

    public String getBranding() {
        return prefs.getString(BRANDING, null);
    }

    public void setBranding(String branding) {
        prefs.edit().putString(BRANDING, branding).apply();
    }

    public String getAdId() {
        return prefs.getString(AD_ID, null);
    }

    public void setAdId(String adId) {
        prefs.edit().putString(AD_ID, adId).apply();
    }
}
