// Stand-in for the AppLovin SDK: hears a click on an ad.
package com.applovin.sdk;

public interface AppLovinAdClickListener {

    void adClicked(AppLovinAd ad);
}
