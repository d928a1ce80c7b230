/*
 * Robolectric tests of the smaller screens: the splash opening a notification link, the menu's
 * buttons, and the Movies screen, whose thumbnail taps take a different path depending on screen
 * configuration and network state. The @Config qualifiers pick the branch: 800x480 at mdpi opens
 * the YouTube app, ldpi plays in the screen's WebView, and the default hands off to
 * WebviewActivity. With no active network, the screen restarts itself. Each test reads started
 * intents from the activity's shadow queue.
 */
package com.brirovik.diwalifireworks;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.View;
import android.webkit.JavascriptInterface;

import com.tellalin.SdkTestSupport;
import com.tellalin.sdk.AdManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

/** The splash's link extra, the menu, the videos screen's branches and WebviewActivity. */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest {

    /**
     * Video ids in thumbnail order: IDS[i] belongs to iv(i+1), and the tests build the expected
     * URLs and extras from them.
     */
    private static final String[] IDS = {"7C7UmjPomHc", "XTeCo1NujHE", "AAjptcfTLK8", "I26K4Hw-oSs", "tyn--SiYGPU", "hUHF_N3CXi4"};

    /** A new process: no SDK left from another test. */
    @Before
    public void setUp() {
        SdkTestSupport.reset();
    }

    @Test
    public void linkExtraIsOpenedAsBrowsableViewAndOtherExtrasAreIgnored() {
        // Only notificationLink is used: title also holds a URL and Link holds an int, and neither
        // may produce a start.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), Animation.class)
                .putExtra("notificationLink", "https://example.org/offer").putExtra("title", "https://example.org/other")
                .putExtra("Link", 7);
        Animation splash = Robolectric.buildActivity(Animation.class, intent).setup().get();
        Intent view = shadowOf(splash).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("https://example.org/offer", view.getDataString());
        assertTrue(view.hasCategory(Intent.CATEGORY_BROWSABLE));
        // Null proves the view intent was the only activity the splash started.
        assertNull(shadowOf(splash).getNextStartedActivity());
    }

    @Test
    public void menuStartsTheSdkAndOpensBothScreens() {
        MainActivity menu = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Creating the menu is enough to register it as the SDK's assigned activity.
        assertSame(menu, AdManager.getInstance().getAssignedActivity());
        menu.play.performClick();
        assertEquals(PlayWithCharacters.class.getName(), shadowOf(menu).getNextStartedActivity().getComponent().getClassName());
        menu.movies.performClick();
        assertEquals(Movies.class.getName(), shadowOf(menu).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    @Config(qualifiers = "w800dp-h480dp-mdpi")
    public void on800x480EachThumbnailOpensItsVideoInTheYoutubeApp() {
        Movies movies = Robolectric.buildActivity(Movies.class).setup().get();
        View[] thumbs = {movies.iv1, movies.iv2, movies.iv3, movies.iv4, movies.iv5, movies.iv6};
        for (int i = 0; i < thumbs.length; i++) {
            thumbs[i].performClick();
            Intent intent = shadowOf(movies).getNextStartedActivity();
            // The app intent's data is the vnd.youtube scheme plus the id, and the bare id also
            // travels as the path extra.
            assertEquals("vnd.youtube:" + IDS[i], intent.getDataString());
            assertEquals(IDS[i], intent.getStringExtra("path"));
        }
        // Back on the still-open screen, an earlier thumbnail plays its own video, not the last one's.
        thumbs[1].performClick();
        assertEquals("vnd.youtube:" + IDS[1], shadowOf(movies).getNextStartedActivity().getDataString());
    }

    @Test
    @Config(qualifiers = "ldpi")
    public void onLowDensityTheVideoPlaysInlineAndItsPageCanCloseTheScreen() throws Exception {
        Movies movies = Robolectric.buildActivity(Movies.class).setup().get();
        movies.iv3.performClick();
        assertEquals(View.VISIBLE, movies.webview1.getVisibility());
        assertEquals(View.INVISIBLE, movies.iv3.getVisibility());
        // The tapped thumbnail hides, and the WebView shown in its place loads the watch page of
        // that thumbnail's own id, here IDS[2] for iv3.
        assertEquals("https://www.youtube.com/watch?v=" + IDS[2], shadowOf(movies.webview1).getLastLoadedUrl());
        Object page = shadowOf(movies.webview1).getJavascriptInterface("Android");
        // The method carries @JavascriptInterface, which a page's script needs in order to call it
        // on current Android versions.
        assertTrue(page.getClass().getMethod("closeMyActivity").isAnnotationPresent(JavascriptInterface.class));
        ((Movies.JavaScriptInterface) page).closeMyActivity();
        assertTrue(movies.isFinishing());
    }

    @Test
    @Config(qualifiers = "ldpi")
    public void onLowDensityAThumbnailTappedAfterHomeAndReturnStillPlaysInline() {
        ActivityController<Movies> controller = Robolectric.buildActivity(Movies.class).setup();
        // Simulates Home and return: the screen is stopped and restarted, not recreated.
        controller.userLeaving().pause().stop().restart().start().resume();
        Movies movies = controller.get();
        movies.iv2.performClick();
        // The WebView survived the stop and was resumed, and the tap still loads into it.
        assertFalse(shadowOf(movies.webview1).wasDestroyCalled());
        assertTrue(shadowOf(movies.webview1).wasOnResumeCalled());
        assertEquals("https://www.youtube.com/watch?v=" + IDS[1], shadowOf(movies.webview1).getLastLoadedUrl());
    }

    @Test
    public void otherScreensHandThePathToWebviewActivityWhichPlaysIt() {
        Movies movies = Robolectric.buildActivity(Movies.class).setup().get();
        // With the default qualifiers neither the app branch nor the inline branch applies, so the
        // tap starts WebviewActivity and finishes Movies.
        movies.iv5.performClick();
        Intent intent = shadowOf(movies).getNextStartedActivity();
        assertEquals(WebviewActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(IDS[4], intent.getStringExtra("path"));
        assertTrue(movies.isFinishing());

        // Building the player from the very intent Movies started checks that the path extra is
        // all it needs.
        WebviewActivity player = Robolectric.buildActivity(WebviewActivity.class, intent).setup().get();
        assertEquals("https://www.youtube.com/watch?v=" + IDS[4], shadowOf(player.webview).getLastLoadedUrl());
    }

    @Test
    public void offlineATapToastsAndRestartsTheScreen() {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network makes the screen treat itself as offline.
        shadowOf(cm).setActiveNetworkInfo(null);
        Movies movies = Robolectric.buildActivity(Movies.class).setup().get();
        movies.iv1.performClick();
        // The toast text is matched exactly, including its leading and trailing spaces.
        assertEquals(" No network available ", ShadowToast.getTextOfLatestToast());
        // Instead of playing, the screen starts a new copy of itself and finishes the current one.
        assertEquals(Movies.class.getName(), shadowOf(movies).getNextStartedActivity().getComponent().getClassName());
        assertTrue(movies.isFinishing());
    }
}
