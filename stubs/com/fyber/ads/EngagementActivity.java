// Stand-in for the Fyber SDK: the activity that an available ad's intent opens. It shows a plain
// View, plays for a second and answers with its ENGAGEMENT_STATUS: CLOSE_FINISHED when played to
// the end, CLOSE_ABORTED when the user backs out. A finished engagement runs its request's
// follow-up (the currency report of a rewarded video).
package com.fyber.ads;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import java.util.HashMap;
import java.util.Map;

public class EngagementActivity extends Activity {

    private static final String ENGAGEMENT_STATUS = "ENGAGEMENT_STATUS";
    private static final String EXTRA_ENGAGEMENT = "engagement";
    private static final long PLAY_MS = 1000;
    private static final Map<Integer, Runnable> ON_FINISHED = new HashMap<>();
    private static int lastEngagement;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private boolean answered;

    /** The stand-in's own: the intent of an available ad; onFinished (may be null) runs when it is played to the end. */
    public static synchronized Intent intentFor(Context context, Runnable onFinished) {
        int engagement = ++lastEngagement;
        ON_FINISHED.put(engagement, onFinished);
        return new Intent(context, EngagementActivity.class).putExtra(EXTRA_ENGAGEMENT, engagement);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(new View(this));
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                answer("CLOSE_FINISHED");
            }
        }, PLAY_MS);
    }

    @Override
    public void onBackPressed() {
        answer("CLOSE_ABORTED");
    }

    private void answer(String status) {
        if (answered) {
            return;
        }
        answered = true;
        Runnable onFinished;
        synchronized (EngagementActivity.class) {
            onFinished = ON_FINISHED.remove(getIntent().getIntExtra(EXTRA_ENGAGEMENT, 0));
        }
        if (onFinished != null && "CLOSE_FINISHED".equals(status)) {
            onFinished.run();
        }
        setResult(RESULT_OK, new Intent().putExtra(ENGAGEMENT_STATUS, status));
        finish();
    }
}
