/*
 * Runs a landscape screen where tapping one of four character images plays that character's short
 * intro animation, then a randomly chosen fireworks animation with a looping sound, and then
 * brings the buttons back. Each character's click handler hides every control, shows gif2 for a
 * 2-second intro, and its timer's onFinish calls the matching cracker method. That method shows
 * gif1, starts the sound through mediaplayerFunction and starts a longer timer; when it ends, the
 * timer releases the player and restores the buttons. The shared fields timer and player hold the
 * latest countdown and sound, and onDestroy cancels and releases them. A Unity ad is shown on
 * creation and its listener adds coins, while AdMob and Tellalin interstitials are loaded and
 * shown from the on-screen back button and the system back key.
 */
package com.brirovik.diwalifireworks;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.tellalin.TellalinAds;
import com.unity3d.ads.IUnityAdsListener;
import com.unity3d.ads.UnityAds;

import java.util.Random;

public class PlayWithCharacters extends Activity {
    ImageView bheem,chutki,raju,indu,backBtn;
    CountDownTimer timer;
    /**
     * Interstitial built and loaded anew by interstitialAd on each press of the system back key;
     * it shows itself as soon as it loads.
     */
    private InterstitialAd interstitial;
    /**
     * gif1 plays the random fireworks animation and gif2 the character intro; each handler hides
     * the other view before showing its own, so they are not visible together.
     */
    GifMovieView gif1,gif2;
    /**
     * Some resources sit at several indexes, so they come up more often; for example s1 is at
     * indexes 0, 1 and 26.
     */
    int gifimages[] ={R.drawable.s1,R.drawable.s1,R.drawable.s2,R.drawable.s4,R.drawable.s5,R.drawable.s6,R.drawable.s7,R.drawable.s8,R.drawable.s9,R.drawable.s10,R.drawable.s11,R.drawable.s12,R.drawable.s33,R.drawable.s14,R.drawable.s16,R.drawable.s18,R.drawable.s19,R.drawable.s20,R.drawable.s4,R.drawable.s23,R.drawable.s24,R.drawable.s26,R.drawable.s28,R.drawable.s29,R.drawable.s33,R.drawable.s37,R.drawable.s1,R.drawable.s2};
    /**
     * Index last drawn from gifimg; it is only used by the setMovieResource call that follows each
     * draw.
     */
    int randomnumber;
    /**
     * The looping sound now or last playing; it is replaced by mediaplayerFunction and released
     * when a fireworks timer ends, when the user leaves the app or when the activity is destroyed.
     */
    MediaPlayer player;
    LinearLayout linearPlay;
    Random gifimg;
    /**
     * Held only in this activity instance, so it starts at 0 each time the activity is created;
     * rewardPlayer raises it by 10.
     */
    public int coins;
    FirebaseAnalytics firebaseAnalytics;
    int count=0;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.playcharacters);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        //Initialize firebase
        firebaseAnalytics=FirebaseAnalytics.getInstance(this);
        //Send firebase analysis
        Bundle params1 = new Bundle();
        params1.putString(FirebaseAnalytics.Param.ITEM_ID, "DiwaliFireworks");
        params1.putString(FirebaseAnalytics.Param.ITEM_NAME, "PlayWithCharecters");
        params1.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "image");
        // Logs one SELECT_CONTENT event each time this screen is created, with a fixed item id,
        // name and content type.
        firebaseAnalytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, params1);

        bheem = (ImageView) findViewById(R.id.bheem);
        chutki = (ImageView) findViewById(R.id.chutki);
        raju = (ImageView) findViewById(R.id.raju);
        indu = (ImageView) findViewById(R.id.indu);
        backBtn=(ImageView)findViewById(R.id.backBtn);
        // The back button starts visible; each character tap hides it until the fireworks timer
        // ends.
        backBtn.setVisibility(View.VISIBLE);
        gif1=(GifMovieView) findViewById(R.id.gifview);

        gif2=(GifMovieView) findViewById(R.id.gifview2);

        gifimg = new Random();


        // Registered here and removed in onDestroy; a Unity ad is shown at start only when the SDK
        // reports one ready, otherwise nothing is shown.
        UnityAds.addListener(unityAdsListener);
        if (UnityAds.isReady()) {
            UnityAds.show(this);
        }


        backBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The ad call comes before navigation; when no ad is ready, showInterstitial only
                // prepares ads for a later tap.
                showInterstitial();
                Intent intent = new Intent(getApplicationContext(), MainActivity.class);
                startActivity(intent);
                finish();
            }
        });

        bheem.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Hides every control so a second tap cannot start another sequence while the
                // intro plays; only gif2 stays visible.
                gif2.setVisibility(View.VISIBLE);
                backBtn.setVisibility(View.INVISIBLE);
                gif1.setVisibility(View.INVISIBLE);
                bheem.setVisibility(View.INVISIBLE);
                chutki.setVisibility(View.INVISIBLE);
                raju.setVisibility(View.INVISIBLE);
                indu.setVisibility(View.INVISIBLE);
               try {
                   gif2.setMovieResource(R.drawable.bheem_diwalifire);
                   // A 2000 ms countdown with a 2000 ms interval serves as a single delay: onTick
                   // does nothing, and onFinish moves on once the intro has had 2 seconds to play.
                   timer = new CountDownTimer(2000, 2000) {
                       @Override
                       public void onTick(long millisUntilFinished) {
                       }

                       @Override
                       public void onFinish() {
                           // gif2 is hidden and redrawn before bheemCracker shows gif1 on the same
                           // screen.
                           gif2.setVisibility(View.INVISIBLE);
                           gif2.invalidate();
                           bheemCracker();
                       }
                   }.start();
               }catch (IllegalStateException e){
                   e.printStackTrace();
               }

            }
        });

        chutki.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                gif2.setVisibility(View.VISIBLE);
                backBtn.setVisibility(View.INVISIBLE);
                gif1.setVisibility(View.INVISIBLE);
                bheem.setVisibility(View.INVISIBLE);
                chutki.setVisibility(View.INVISIBLE);
                raju.setVisibility(View.INVISIBLE);
                indu.setVisibility(View.INVISIBLE);
              try {
                  // Same flow as the bheem handler, but with this character's intro and
                  // chutkiCracker, whose fireworks run for 8 seconds.
                  gif2.setMovieResource(R.drawable.chutki_diwalifire);
                  timer = new CountDownTimer(2000, 2000) {
                      @Override
                      public void onTick(long millisUntilFinished) {
                      }

                      @Override
                      public void onFinish() {
                          gif2.setVisibility(View.INVISIBLE);
                          gif2.invalidate();
                          chutkiCracker();
                      }
                  }.start();
              }catch (IllegalStateException e){
                  e.printStackTrace();
              }

            }
        });

        raju.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                gif2.setVisibility(View.VISIBLE);
                gif1.setVisibility(View.INVISIBLE);
                bheem.setVisibility(View.INVISIBLE);
                chutki.setVisibility(View.INVISIBLE);
                raju.setVisibility(View.INVISIBLE);
                indu.setVisibility(View.INVISIBLE);
                backBtn.setVisibility(View.INVISIBLE);
                try {
                    // Same flow as the bheem handler, but with this character's intro and
                    // rajuCracker, whose fireworks run for 9 seconds.
                    gif2.setMovieResource(R.drawable.raju_diwalifire);
                    timer = new CountDownTimer(2000, 2000) {
                        @Override
                        public void onTick(long millisUntilFinished) {
                        }

                        @Override
                        public void onFinish() {
                            gif2.setVisibility(View.INVISIBLE);
                            gif2.invalidate();
                            rajuCracker();
                        }
                    }.start();
                }catch (IllegalStateException e){
                    e.printStackTrace();
                }

            }
        });

        indu.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                gif2.setVisibility(View.VISIBLE);
                gif1.setVisibility(View.INVISIBLE);
                bheem.setVisibility(View.INVISIBLE);
                chutki.setVisibility(View.INVISIBLE);
                raju.setVisibility(View.INVISIBLE);
                indu.setVisibility(View.INVISIBLE);
                backBtn.setVisibility(View.INVISIBLE);
              try {
                  // Same flow as the bheem handler; this handler plays kali_diwalifire and then
                  // induCracker, whose fireworks run for 10 seconds.
                  gif2.setMovieResource(R.drawable.kali_diwalifire);
                  timer = new CountDownTimer(2000, 2000) {
                      @Override
                      public void onTick(long millisUntilFinished) {
                      }

                      @Override
                      public void onFinish() {
                          gif2.setVisibility(View.INVISIBLE);
                          gif2.invalidate();
                          induCracker();
                      }
                  }.start();
              }catch (IllegalStateException e){
                  e.printStackTrace();
              }

            }
        });
    }

    /**
     * Shows gif1 with a random fireworks animation and the looping sound for 10 seconds, then
     * hides gif1 and restores every button, which ends the sequence a character tap started.
     */
    private void induCracker() {

        gif1.setVisibility(View.VISIBLE);
        backBtn.setVisibility(View.INVISIBLE);
        bheem.setVisibility(View.INVISIBLE);
        chutki.setVisibility(View.INVISIBLE);
        raju.setVisibility(View.INVISIBLE);
        indu.setVisibility(View.INVISIBLE);

        mediaplayerFunction();
        // nextInt(27) returns 0 to 26, so the index stays inside gifimages; for example, a draw of
        // 12 plays s33.
        randomnumber = gifimg.nextInt(27);
        try {
            gif1.setMovieResource(gifimages[randomnumber]);
            // A 10000 ms countdown with 1000 ms ticks; onTick is empty, so only the total length
            // matters, and the timer field now points at this countdown so onDestroy can cancel
            // it.
            timer = new CountDownTimer(10000, 1000) {
                @Override
                public void onTick(long millisUntilFinished) {

                }

                @Override
                public void onFinish() {
                    // Stops the sound; because setLooping(true) keeps it repeating, it would
                    // otherwise go on after the animation is hidden.
                    if (player != null) {
                        player.release();
                    }
                    gif1.setVisibility(View.INVISIBLE);
                    // Restoring the buttons lets the user start another sequence.
                    backBtn.setVisibility(View.VISIBLE);
                    bheem.setVisibility(View.VISIBLE);
                    chutki.setVisibility(View.VISIBLE);
                    raju.setVisibility(View.VISIBLE);
                    indu.setVisibility(View.VISIBLE);
                }
            }.start();
        }catch (IllegalStateException e){
            e.printStackTrace();
        }

    }

    /**
     * Same as induCracker but with a 9-second run; here the sound starts before the random pick.
     */
    private void rajuCracker() {

        gif1.setVisibility(View.VISIBLE);

        backBtn.setVisibility(View.INVISIBLE);
        bheem.setVisibility(View.INVISIBLE);
        chutki.setVisibility(View.INVISIBLE);
        raju.setVisibility(View.INVISIBLE);
        indu.setVisibility(View.INVISIBLE);
        try {
            mediaplayerFunction();
            randomnumber = gifimg.nextInt(27);
            gif1.setMovieResource(gifimages[randomnumber]);
            timer = new CountDownTimer(9000, 1000) {
                @Override
                public void onTick(long millisUntilFinished) {

                }

                @Override
                public void onFinish() {
                    if (player != null) {
                        player.release();
                    }
                    gif1.setVisibility(View.INVISIBLE);
                    backBtn.setVisibility(View.VISIBLE);
                    bheem.setVisibility(View.VISIBLE);
                    chutki.setVisibility(View.VISIBLE);
                    raju.setVisibility(View.VISIBLE);
                    indu.setVisibility(View.VISIBLE);
                }
            }.start();
        }catch (IllegalStateException e){
            e.printStackTrace();
        }
    }

    /**
     * Same as induCracker but with an 8-second run; the animation is set before the sound starts.
     */
    private void chutkiCracker() {
        gif1.setVisibility(View.VISIBLE);
        bheem.setVisibility(View.INVISIBLE);
        chutki.setVisibility(View.INVISIBLE);
        raju.setVisibility(View.INVISIBLE);
        indu.setVisibility(View.INVISIBLE);
        backBtn.setVisibility(View.INVISIBLE);
        randomnumber = gifimg.nextInt(27);
        try {
            gif1.setMovieResource(gifimages[randomnumber]);

            mediaplayerFunction();

            timer = new CountDownTimer(8000,1000) {
                @Override
                public void onTick(long l) {

                }

                @Override
                public void onFinish() {
                    if (player != null) {
                        player.release();
                    }
                    gif1.setVisibility(View.INVISIBLE);
                    backBtn.setVisibility(View.VISIBLE);
                    bheem.setVisibility(View.VISIBLE);
                    chutki.setVisibility(View.VISIBLE);
                    raju.setVisibility(View.VISIBLE);
                    indu.setVisibility(View.VISIBLE);
                }
            }.start();
        }catch (IllegalStateException e){
            e.printStackTrace();
        }
    }

    /**
     * Same as induCracker but with an 8-second run.
     */
    private void bheemCracker() {
        gif1.setVisibility(View.VISIBLE);
        bheem.setVisibility(View.INVISIBLE);
        chutki.setVisibility(View.INVISIBLE);
        raju.setVisibility(View.INVISIBLE);
        indu.setVisibility(View.INVISIBLE);
        backBtn.setVisibility(View.INVISIBLE);
        try {
            mediaplayerFunction();
            randomnumber = gifimg.nextInt(27);
            gif1.setMovieResource(gifimages[randomnumber]);
            timer = new CountDownTimer(8000, 1000) {
                @Override
                public void onTick(long millisUntilFinished) {

                }

                @Override
                public void onFinish() {
                    if (player != null) {
                        player.release();
                    }
                    gif1.setVisibility(View.INVISIBLE);
                    backBtn.setVisibility(View.VISIBLE);
                    bheem.setVisibility(View.VISIBLE);
                    chutki.setVisibility(View.VISIBLE);
                    raju.setVisibility(View.VISIBLE);
                    indu.setVisibility(View.VISIBLE);
                }
            }.start();
        }catch (IllegalStateException e){
            e.printStackTrace();
        }
    }


    /**
     * Releases any earlier player before creating a new one, so at most one of these sounds plays
     * and the old player's resources are freed; the new sound loops until a timer end,
     * onUserLeaveHint or onDestroy releases it.
     */
    private void mediaplayerFunction() {

        if (player != null) {
            player.release();
        }
        player = MediaPlayer.create(this, R.raw.sound4);
        player.start();
        // Looping is switched on right after start, so the sound repeats for as long as the
        // fireworks timer runs.
        player.setLooping(true);
    }

    // Fun to reward palyer after watching adds
    private void rewardPlayer() {
        // Adds 10 coins per call; it is called once per finished Unity ad, so three finished ads
        // give 30.
        coins = coins + 10;
    }


    //// Unity Ads Listener
    private class UnityAdsListener implements IUnityAdsListener {
        @Override
        public void onUnityAdsReady(String s) {
        }

        @Override
        public void onUnityAdsStart(String s) {
        }

        @Override
        public void onUnityAdsFinish(String s, UnityAds.FinishState finishState) {
            // Every finish state other than SKIPPED rewards the player, so both COMPLETED and
            // ERROR add coins.
            if (finishState != UnityAds.FinishState.SKIPPED) {
                rewardPlayer();
            }
        }

        @Override
        public void onUnityAdsError(UnityAds.UnityAdsError unityAdsError, String s) {
        }
    }

    /**
     * One listener instance is kept in a field so that the object passed to addListener in
     * onCreate is the same one passed to removeListener in onDestroy.
     */
    private final UnityAdsListener unityAdsListener = new UnityAdsListener();
    //////////////////////////////////////Admob Ads
    private InterstitialAd mInterstitialAd;
    /**
     * Builds and loads a new interstitial on each call; the listener set below shows it once
     * loading ends, so the ad may appear while the exit dialog is open.
     */
    private void interstitialAd(){
        interstitial = new InterstitialAd(this);
        // set the ad unit ID
        interstitial.setAdUnitId("ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX");
        AdRequest adRequest = new AdRequest.Builder().build();
        // Load ads into Interstitial Ads
        interstitial.loadAd(adRequest);
        interstitial.setAdListener(new AdListener() {
            public void onAdLoaded() {
                displayInterstitial();
            }
        });
    }
    public void displayInterstitial() {
        // Shows the ad only once it has loaded; otherwise the call does nothing.
        if (interstitial.isLoaded()) {
            interstitial.show();
        }
    }

    @Override
    protected void onUserLeaveHint() {
        super.onUserLeaveHint();
        // onUserLeaveHint runs when the user leaves on their own, such as with Home, so the
        // looping sound stops instead of playing in the background.
        if (player != null) {
            player.release();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        UnityAds.removeListener(unityAdsListener);
        // timer holds only the most recently started countdown, so that is the one cancelled here;
        // cancelling keeps its onFinish from touching the views of a destroyed activity.
        if (timer != null) {
            timer.cancel();
        }
        if (player != null) {
            player.release();
        }
    }
    @Override
    public void onBackPressed() {
        // Starts loading an interstitial before the dialog appears; the ad shows itself once
        // loaded, whichever answer the user picks.
        interstitialAd();
        AlertDialog.Builder exit_alert = new AlertDialog.Builder(PlayWithCharacters.this);
        // The dialog cannot be dismissed with back or an outside tap, so the user must pick Yes or
        // No; No only closes it and stays on this screen.
        exit_alert.setCancelable(false);
        exit_alert.setMessage("Do you want to exit ?");
        exit_alert.setPositiveButton("Yes ", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {

                    // Yes returns to MainActivity and finishes this activity so it is not left on
                    // the back stack.
                    Intent level2 = new Intent(getApplicationContext(), MainActivity.class);
                    startActivity(level2);
                    finish();
            }
        });
        exit_alert.setNegativeButton("No", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
            }
        });
        AlertDialog exit = exit_alert.create();
        exit.show();
    }
    /**
     * Creates an interstitial with the unit id from resources but does not load it;
     * loadInterstitial does that. Closing an ad calls goToNextLevel, which replaces
     * mInterstitialAd and loads a fresh one, so each closed ad prepares the next.
     */
    private InterstitialAd newInterstitialAd() {
        InterstitialAd interstitialAd = new InterstitialAd(this);
        interstitialAd.setAdUnitId(getString(R.string.interstitial_ad_unit_id));
        interstitialAd.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
            }

            @Override
            public void onAdFailedToLoad(int i) {
            }

            @Override
            public void onAdClosed() {
                goToNextLevel();
            }
        });
        return interstitialAd;
    }
    /**
     * Tellalin is tried first, then AdMob. mInterstitialAd starts null, so the first call always
     * falls to goToNextLevel, which only preloads ads.
     */
    private void showInterstitial() {
        // Show a cached Tellalin ad or a loaded AdMob ad; otherwise request a new one.
        if (TellalinAds.Interstitial.isAdCached("BheemDiwaliFireWorks", true)){
            // The cached Tellalin ad is shown through its rewarded call, under the same key used
            // for caching.
            TellalinAds.Interstitial.showRewarded("BheemDiwaliFireWorks");
        } else if (mInterstitialAd != null && mInterstitialAd.isLoaded())
            {
                mInterstitialAd.show();
            }
        else {
            // With no ad ready, nothing is shown on this call; goToNextLevel only prepares ads for
            // the next one.
            goToNextLevel();
        }
    }
    private void goToNextLevel() {
        // Create a fresh interstitial and load it for the next time.
        mInterstitialAd = newInterstitialAd();
        loadInterstitial();
    }
    private void loadInterstitial() {
        // Request a new AdMob ad and cache a Tellalin ad.
        AdRequest adRequest = new AdRequest.Builder().setRequestAgent("android_studio:ad_template").build();
        // loadAd runs on the object that newInterstitialAd just assigned, so loadInterstitial must
        // follow that assignment; called while mInterstitialAd is null, it would throw a
        // NullPointerException.
        mInterstitialAd.loadAd(adRequest);
        // The Tellalin ad is cached under the same key that showInterstitial checks.
        TellalinAds.Interstitial.cacheRewarded("BheemDiwaliFireWorks");
    }
}
