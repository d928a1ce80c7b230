// Stand-in for the NativeX SDK's description of a fetched ad.
package com.nativex.monetization.mraid;

public class AdInfo {

    private final boolean playsAudio;

    public AdInfo(boolean playsAudio) {
        this.playsAudio = playsAudio;
    }

    public boolean willPlayAudio() {
        return playsAudio;
    }
}
