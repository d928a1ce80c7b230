// Stand-in for the Facebook Audience Network SDK: the devices that are served test ads.
package com.facebook.ads;

import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.Set;

public final class AdSettings {

    private static final Set<String> TEST_DEVICES = new LinkedHashSet<>();

    private AdSettings() {
    }

    public static void addTestDevices(Collection<String> deviceIds) {
        // Ids are only stored here; the SDK serves these devices test ads.
        TEST_DEVICES.addAll(deviceIds);
    }
}
