package com.hyprmx.mediate;

/**
 * Stand-in for the HyprMX mediation SDK's listener that also hears when initialization completes.
 */
public interface HyprMediateListenerWithInit extends HyprMediateListener {

    void hyprMediateInitializationComplete();
}
