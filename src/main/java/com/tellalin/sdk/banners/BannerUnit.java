/*
 * Groups the containers that one banner placement may show a loaded banner in, kept in the order
 * they were passed to the constructor.
 */
package com.tellalin.sdk.banners;

import java.util.ArrayList;
import java.util.List;

/**
 * A banner placement: the containers that a loaded banner is shown in, the first one first.
 */
public class BannerUnit {

    private final List<TellalinBannerView> containerList = new ArrayList<>();

    public BannerUnit(TellalinBannerView... containers) {
        for (TellalinBannerView container : containers) {
            containerList.add(container);
        }
    }

    public List<TellalinBannerView> getContainerList() {
        // Returns the list itself, not a copy, so a caller that changes it changes the unit.
        return containerList;
    }
}
