// Stand-in for the HyprMX mediation SDK's listener that also hears when initialization completes.
package com.hyprmx.mediate;

public interface HyprMediateListenerWithInit extends HyprMediateListener {

    void hyprMediateInitializationComplete();
}
