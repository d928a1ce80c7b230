// Stand-in for the AppLovin SDK: hears an ad come on and go off the screen.
package com.applovin.sdk;

public interface AppLovinAdDisplayListener {

    void adDisplayed(AppLovinAd ad);

    void adHidden(AppLovinAd ad);
}
