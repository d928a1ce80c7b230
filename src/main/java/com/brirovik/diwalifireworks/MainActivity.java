/*
 * A landscape start screen that starts the ad SDK once its layout is set, then opens one of two
 * screens from its buttons. A single click listener serves both buttons by switching on the
 * clicked view's id.
 */
package com.brirovik.diwalifireworks;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.tellalin.TellalinAds;

/**
 * The menu: one button opens PlayWithCharacters, the other Movies. It starts the ad SDK with
 * itself as the Activity.
 */
public class MainActivity extends Activity implements View.OnClickListener {
    Button play, movies;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        setContentView(R.layout.activity_main);
        // This activity becomes the SDK's assigned activity; calling start again, as when the
        // activity is recreated, swaps in the new one without re-creating networks that already
        // exist.
        TellalinAds.start(this);
        play = (Button) findViewById(R.id.playBtn);
        play.setOnClickListener(this);
        movies = (Button) findViewById(R.id.moviesBtn);
        movies.setOnClickListener(this);
    }
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.playBtn:
            startActivity(new Intent(MainActivity.this, PlayWithCharacters.class));
            break;
        case R.id.moviesBtn:
            startActivity(new Intent(MainActivity.this, Movies.class));
            break;
        default:
            break;
        }
    }
}
