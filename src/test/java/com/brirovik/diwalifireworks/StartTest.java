/*
 * Runs the app from its real launcher intent, advances the main looper past the splash timer and
 * follows the started activity to the menu. start builds each activity from its intent and prints
 * a text summary of the visible screen. describe builds that summary by walking the view tree
 * depth first.
 */
package com.brirovik.diwalifireworks;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.tellalin.SdkTestSupport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

/**
 * The start (README): runs the launcher activity from the manifest, lets its timer run, follows
 * the activity it starts and prints which screen is up and what it shows.
 */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void launcherShowsTheLogoFor6sThenOpensTheMenu() throws Exception {
        SdkTestSupport.reset();
        SdkTestSupport.provideMediaInfo();
        Application app = RuntimeEnvironment.getApplication();
        // The manifest decides which activity launches, so the test does not name the splash class
        // itself.
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Activity splash = start(launch);
        assertEquals(Animation.class, splash.getClass());
        assertEquals(2, ((Animation) splash).animation.getNumberOfFrames());

        // Boundary around the 6000 ms timer: nothing is started at 5900 ms, and by 6000 ms the
        // splash has finished.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(5900));
        assertNull(shadowOf(splash).peekNextStartedActivity());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertTrue(splash.isFinishing());

        Activity menu = start(shadowOf(splash).getNextStartedActivity());
        assertEquals(MainActivity.class, menu.getClass());
        assertEquals("Play with characters", ((TextView) menu.findViewById(R.id.playBtn)).getText().toString());
        assertEquals("Movies", ((TextView) menu.findViewById(R.id.moviesBtn)).getText().toString());
    }

    private static Activity start(Intent intent) throws Exception {
        // The class comes from the intent's component name, and asSubclass throws
        // ClassCastException if it is not an Activity.
        Class<? extends Activity> screen = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        // Passing the intent keeps its extras available to the activity, as a real start would.
        Activity activity = Robolectric.buildActivity(screen, intent).setup().get();
        StringBuilder shows = new StringBuilder();
        describe(activity.getWindow().getDecorView(), shows);
        System.out.println("Screen up: " + screen.getSimpleName() + " showing" + shows);
        return activity;
    }

    private static void describe(View view, StringBuilder out) {
        // Invisible or gone views are skipped together with their whole subtree.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // A TextView with text prints it; one with empty text falls through and prints nothing,
        // since it is neither an ImageView nor a ViewGroup.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.append(" [").append(((TextView) view).getText()).append(']');
        } else if (view instanceof ImageView && ((ImageView) view).getDrawable() instanceof AnimationDrawable) {
            out.append(" [logo animation, ").append(((AnimationDrawable) ((ImageView) view).getDrawable()).getNumberOfFrames()).append(" frames]");
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                describe(((ViewGroup) view).getChildAt(i), out);
            }
        }
    }
}
