// Stand-in for the Vungle SDK: hears how init ended.
package com.vungle.publisher;

public interface VungleInitListener {

    void onSuccess();

    void onFailure(Throwable throwable);
}
