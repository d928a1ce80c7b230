/*
 * Plays a one-shot two-frame logo splash in landscape, logs a Firebase select-content event, and
 * opens each String extra whose key contains "Link" as a browsable view intent. launchGame picks
 * one of two animation methods from the display metrics. Both put a 6000 ms AnimationDrawable on
 * the ImageView, start it through a posted Starter, and run a 6000 ms timer whose finish opens
 * MainActivity and ends this screen. Leaving the app or destroying the activity cancels that
 * timer.
 */
package com.brirovik.diwalifireworks;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.drawable.AnimationDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.google.firebase.analytics.FirebaseAnalytics;

public class Animation extends Activity {
    ImageView cast_view_anim;
    public AnimationDrawable animation;
    CountDownTimer timer_animation;
    RelativeLayout r1;
    DisplayMetrics displayMetrics;
    int t = 0;
    FirebaseAnalytics firebaseAnalytics;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.animation_logo);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        firebaseAnalytics = FirebaseAnalytics.getInstance(this);
        Bundle bundle = new Bundle();
        bundle.putString(FirebaseAnalytics.Param.ITEM_ID, "Diwali fireworks");
        bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, "Animation");
        bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "image");
        firebaseAnalytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle);
        // Bundle.getString yields null for an extra that is not a String, so such keys drop out at
        // the null check below.
        if (getIntent().getExtras() != null) {
            for (String key : getIntent().getExtras().keySet()) {
                String value = getIntent().getExtras().getString(key);
                if (key.contains("Link") && value != null) {
                    Intent i = new Intent(Intent.ACTION_VIEW);
                    i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    i.addCategory(Intent.CATEGORY_BROWSABLE);
                    // With component and selector cleared, only the URI and the browsable category
                    // decide which app opens the link, and it opens in a new task.
                    i.setComponent(null);
                    i.setSelector(null);
                    i.setData(Uri.parse(value));
                    // A link that no app can handle is skipped; later keys are still tried and the
                    // splash goes on.
                    try {
                        startActivity(i);
                    } catch (ActivityNotFoundException e) {
                        // no browsable handler for this link
                    }
                }
            }
        }
        launchGame();
        r1 = (RelativeLayout) findViewById(R.id.relativeLayout1);
    }
    private void launchGame() {
        displayMetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        // An 800x444 display always takes the large variant. Otherwise any density but low (120)
        // or high (240) does, e.g. 320 dpi gives large and 240 dpi gives small. The third test is
        // the exact complement of the second, so one method always runs.
        if ((displayMetrics.widthPixels == 800 && displayMetrics.heightPixels == 444)) {
            animateCastBheemLarge();
        } else if (displayMetrics.densityDpi != DisplayMetrics.DENSITY_LOW && displayMetrics.densityDpi != DisplayMetrics.DENSITY_HIGH) {
            animateCastBheemLarge();
        } else if (displayMetrics.densityDpi == DisplayMetrics.DENSITY_LOW || displayMetrics.densityDpi == DisplayMetrics.DENSITY_HIGH) {
            animateCastBheemSmall();
        }
    }
    /**
     * Two 3000 ms frames make 6000 ms, matching the timer below, so the hand-off to MainActivity
     * comes as the second frame ends.
     */
    public void animateCastBheemLarge() {
        animation = new AnimationDrawable();
        animation.addFrame(getResources().getDrawable(R.drawable.gg_logo1), 3000);
        animation.addFrame(getResources().getDrawable(R.drawable.tigris_logo2), 3000);
        cast_view_anim = (ImageView) findViewById(R.id.animation);
        cast_view_anim.setImageDrawable(animation);
        cast_view_anim.post(new Starter());
        // The posted Starter runs after this line, so the one-shot setting is in place before the
        // animation starts.
        animation.setOneShot(true); // ensuring a one time play of the animation
        // onTick is empty, so only the 6000 ms total matters; the 3000 ms interval changes
        // nothing.
        timer_animation = new CountDownTimer(6000, 3000) {
            @Override
            public void onTick(long millisUntilFinished) {
            }
            @Override
            public void onFinish() {
                cast_view_anim.setVisibility(View.INVISIBLE);
                animation.stop();
                Intent intent = new Intent(Animation.this, MainActivity.class);
                startActivity(intent);
                // Unbinding comes after MainActivity is started and before finish, clearing
                // drawable callbacks in this screen's layout.
                unbindDrawables(findViewById(R.id.relativeLayout1));
                finish();
            }
        }.start();
    }
    /**
     * Same as animateCastBheemLarge except for a 1500 ms tick interval, which has no effect since
     * onTick is empty.
     */
    public void animateCastBheemSmall() {
        animation = new AnimationDrawable();
        animation.addFrame(getResources().getDrawable(R.drawable.gg_logo1), 3000);
        animation.addFrame(getResources().getDrawable(R.drawable.tigris_logo2), 3000);
        cast_view_anim = (ImageView) findViewById(R.id.animation);
        cast_view_anim.setImageDrawable(animation);
        cast_view_anim.post(new Starter());
        animation.setOneShot(true); //ensuring one time play of animation
        timer_animation = new CountDownTimer(6000, 1500) {
            @Override
            public void onTick(long millisUntilFinished) {
            }
            public void onFinish() {
                cast_view_anim.setVisibility(View.INVISIBLE);
                animation.stop();
                Intent intent = new Intent(Animation.this, MainActivity.class);
                startActivity(intent);
                unbindDrawables(findViewById(R.id.relativeLayout1));
                finish();
            }
        }.start();
    }
    /**
     * Reads the animation field when it runs, not when it is posted.
     */
    class Starter implements Runnable {
        public void run() {
            animation.start();
        }
    }
    @Override
    public void onUserLeaveHint() {
        super.onUserLeaveHint();
        // Cancelling first keeps the timer from opening MainActivity after the user has left.
        if (timer_animation != null) {
            timer_animation.cancel();
        }
        animation.stop();
        finish();
    }
    /**
     * Clears each background's callback depth-first and removes a group's children only after
     * visiting all of them, so getChildCount stays fixed during the loop.
     */
    private void unbindDrawables(View view) {
        if (view.getBackground() != null) {
            view.getBackground().setCallback(null);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup)view).getChildCount(); i++) {
                unbindDrawables(((ViewGroup)view).getChildAt(i));
            }
            ((ViewGroup)view).removeAllViews();
        }
    }
    @Override
    public void onDestroy() {
        super.onDestroy();
        animation.stop();
        // This also runs after the timer's own finish; by then relativeLayout1 already has no
        // children, so the second unbind touches only the root.
        if (timer_animation != null) {
            timer_animation.cancel();
        }
        unbindDrawables(findViewById(R.id.relativeLayout1));
    }
}
