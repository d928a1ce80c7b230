// Stand-in for the Chartboost SDK: the SDK's own ad activity (the stand-in draws no ad, so it is never started).
package com.chartboost.sdk;

import android.app.Activity;

public class CBImpressionActivity extends Activity {
}
