/*
 * Carries one network's settings: the name, the class name of its adapter, whether it is the SDK's
 * own network, and the string pairs its adapter reads in initNetwork. It is Serializable because
 * TellalinNetwork puts it in the intent that starts TellalinAdActivity, and the activity passes it
 * on to the player.
 */
package com.tellalin.sdk.adnetworks;

import java.io.Serializable;
import java.util.HashMap;

/**
 * One network from the SDK's settings: its name, its adapter's class and the custom data that
 * the adapter reads.
 */
public class AdNetworkInfo implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String name;
    private final String className;
    private final boolean tellalinNetwork;
    private final HashMap<String, String> customData;

    public AdNetworkInfo(String name, String className, boolean tellalinNetwork,
                         HashMap<String, String> customData) {
        this.name = name;
        this.className = className;
        this.tellalinNetwork = tellalinNetwork;
        // The map is stored as given, not copied, so later changes to the caller's map show here;
        // it must not be null for TellalinNetwork.initNetwork, which calls containsKey on it.
        this.customData = customData;
    }

    public String getName() {
        return name;
    }

    public String getClassName() {
        return className;
    }

    public HashMap<String, String> getCustomData() {
        return customData;
    }

    public boolean isTellalinNetwork() {
        return tellalinNetwork;
    }
}
