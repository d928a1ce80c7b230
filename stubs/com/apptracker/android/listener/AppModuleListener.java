// Stand-in for the Leadbolt (AppTracker) SDK's module listener: what happens to each ad module.
package com.apptracker.android.listener;

public interface AppModuleListener {

    void onModuleCached(String placement);

    void onModuleLoaded(String placement);

    void onModuleClicked(String placement);

    void onModuleClosed(String placement, boolean completed);

    void onModuleFailed(String placement, String error, boolean isCache);
}
