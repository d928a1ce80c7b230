// Stand-in for the AerServ SDK's listener: every event of an ad with its arguments.
package com.aerserv.sdk;

import java.util.List;

public interface AerServEventListener {

    void onAerServEvent(AerServEvent event, List<Object> args);
}
