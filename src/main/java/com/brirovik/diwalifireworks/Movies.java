/*
 * Shows six video thumbnails in landscape and plays the one tapped, choosing how from screen and
 * connectivity checks made once in onCreate. A tap clears the six flags, sets its own and calls
 * showalerts, which maps the flag to a video id. It then opens the id with a vnd.youtube: intent
 * on the two listed large screens, loads its watch page into the layout's WebView on low-density
 * screens, or passes it to WebviewActivity. With no connection it shows a toast and restarts
 * itself. The back button and the back key lead to MainActivity, with interstitial ads shown or
 * loaded on the way.
 */
package com.brirovik.diwalifireworks;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.tellalin.TellalinAds;

/**
 * JavaScript is turned on for webview1 in showalerts; this annotation silences the lint warning
 * about it.
 */
@SuppressLint("SetJavaScriptEnabled")
public class Movies extends Activity implements View.OnClickListener{

	public static final int USER_DESKTOP = 1;
	public static final int USER_MOBILE = 0;
	ImageView iv1,iv2,iv3,iv4,iv5,iv6;								//declarations
	RelativeLayout r1;
	Button back;
	String path ;
	int Randomvalue;
	Intent intent;
	private InterstitialAd interstitial;
	DisplayMetrics displayMetrics;
	private com.google.android.gms.ads.InterstitialAd mInterstitialAd;
	ConnectionDetector cd;
	/**
	 * Set only in displayMetrics(), so it is a snapshot from onCreate; showalerts never checks
	 * again.
	 */
	Boolean isInternetPresent = false;
	WebView webview1;
	Boolean flag1,flag2,flag3,flag4,flag5,flag6;
	FirebaseAnalytics firebaseAnalytics;										//firebase analytics
	/**
	 * large means an 800x480 display, or 758x480 at exactly 160 dpi on both axes; lowMobiles means
	 * low density. Both can hold, and then showalerts follows large.
	 */
	boolean lowMobiles = false;
	boolean large = false;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		setContentView(R.layout.movies);

		// imageIds must run first, since Imagevisible and every handler use the views and flags it
		// sets.
		imageIds();
		Imagevisible();
		displayMetrics();
		firebaseAnalytics = FirebaseAnalytics.getInstance(this);
		Bundle bundle = new Bundle();
		bundle.putString(FirebaseAnalytics.Param.ITEM_ID, "Krishna App");
		bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, "Movies");
		bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "image");
		firebaseAnalytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle);

	}
	private void imageIds(){
		webview1= (WebView) findViewById(R.id.web1);
		webview1.setVisibility(View.INVISIBLE);						
		r1 = (RelativeLayout) findViewById(R.id.relativeLayout1);
		iv1= (ImageView) findViewById(R.id.imageView1);
		iv1.setOnClickListener(this);
		iv2= (ImageView) findViewById(R.id.imageView2);
		iv2.setOnClickListener(this);
		iv3= (ImageView) findViewById(R.id.imageView3);
		iv3.setOnClickListener(this);
		iv4= (ImageView) findViewById(R.id.imageView4);
		iv4.setOnClickListener(this);
		iv5= (ImageView) findViewById(R.id.imageView5);
		iv5.setOnClickListener(this);
		iv6= (ImageView) findViewById(R.id.imageView6);
		iv6.setOnClickListener(this);
		back= (Button) findViewById(R.id.bheemback);
		// Starting all six at false means showalerts never unboxes a null Boolean.
		flag1 = false;flag2 = false;flag3 = false;
		flag4 = false;flag5 = false;flag6 = false;
		back.setOnClickListener(this);
		back.setClickable(true);
	}
	private void displayMetrics(){
		displayMetrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);

		// For example, 800x480 sets large at any density, while 758x480 needs xdpi and ydpi both
		// exactly 160, so 758x480 at 160 by 161 dpi does not.
		if( (displayMetrics.widthPixels==800 && displayMetrics.heightPixels==480)
				|| (displayMetrics.widthPixels == 758 && displayMetrics.heightPixels == 480 && displayMetrics.xdpi == 160.000f 
				&& displayMetrics.ydpi == 160.000f )){

			large = true;
		}

		if(displayMetrics.densityDpi == DisplayMetrics.DENSITY_LOW){
			lowMobiles = true;
		}
		cd = new ConnectionDetector(getApplicationContext());
		isInternetPresent = cd.isConnectingToInternet();

	}

	/**
	 * Each tap clears the flags, then a thumbnail sets its own before showalerts, which reads the
	 * flags to choose the video id.
	 */
	public void onClick(View v) {
		flag1 = false;flag2 = false;flag3 = false;
		flag4 = false;flag5 = false;flag6 = false;
		switch (v.getId()) {
		case R.id.bheemback:
			// The ad call returns at once; MainActivity starts and this screen finishes right
			// after, whatever the ad does.
			showInterstitial();
			Intent backintent = new Intent(Movies.this,MainActivity.class);
			startActivity(backintent);
			finish();
			break;
		case R.id.imageView1:
			flag1 = true;showalerts();
			break;
		case R.id.imageView2:
			flag2 = true;showalerts();
			break;
		case R.id.imageView3:
			flag3 = true;showalerts();
			break;
		case R.id.imageView4:
			flag4 = true;showalerts();
			break;
		case R.id.imageView5:
			flag5 = true;showalerts();
			break;
		case R.id.imageView6:
			flag6 = true;showalerts();
			break;
		default:
			break;
		}
	}

	/**
	 * Closing this ad calls goToNextLevel, which builds and loads a replacement, so another one is
	 * pending for the next show.
	 */
	private InterstitialAd newInterstitialAd() {

		InterstitialAd interstitialAd = new InterstitialAd(this);
		interstitialAd.setAdUnitId(getString(R.string.interstitial_ad_unit_id));
		interstitialAd.setAdListener(new AdListener() {
			@Override
			public void onAdLoaded() {
			}
			@Override
			public void onAdFailedToLoad(int errorCode) {
			}
			@Override
			public void onAdClosed() {
				goToNextLevel();
			}
		});
		return interstitialAd;
	}
	/**
	 * Tries the cached TellalinAds rewarded ad, then a loaded Google interstitial; if neither is
	 * ready it starts loading both for later. On the first back tap mInterstitialAd is still null,
	 * so unless the rewarded cache already holds an ad, this creates and loads it.
	 */
	private void showInterstitial() {
		if(TellalinAds.Interstitial.isAdCached("BheemDiwaliFireWorks",true)) {
			TellalinAds.Interstitial.showRewarded("BheemDiwaliFireWorks");
		}else if (mInterstitialAd != null && mInterstitialAd.isLoaded()) {
			mInterstitialAd.show();

		} else {
			goToNextLevel();
		}
	}
	private void goToNextLevel() {
		mInterstitialAd = newInterstitialAd();
		loadInterstitial();
	}
	private void loadInterstitial() {
		AdRequest adRequest = new AdRequest.Builder()
				.setRequestAgent("android_studio:ad_template").build();		
		// Loading is asynchronous, so isLoaded stays false until it completes, and an early tap
		// still falls to the else branch.
		mInterstitialAd.loadAd(adRequest);
		TellalinAds.Interstitial.cacheRewarded("BheemDiwaliFireWorks");

	}
	private void showalerts(){
		if(isInternetPresent){

			// onClick sets one flag just before calling here, so exactly one of these assignments
			// runs.
			if(flag1)
			{ path = "7C7UmjPomHc"; }
			if(flag2)
			{ path = "XTeCo1NujHE";}
			if(flag3)
			{ path = "AAjptcfTLK8";}
			if(flag4)
			{ path = "I26K4Hw-oSs";}
			if(flag5)
			{ path = "tyn--SiYGPU";}
			if(flag6)
			{ path = "hUHF_N3CXi4";}

			// large is tested before lowMobiles, so a low-density 800x480 screen still goes to the
			// external intent.
			if(large)
			{
				Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("vnd.youtube:"+ path));
				intent.putExtra("path", path);
				startActivity(intent);}
			else{

				if(lowMobiles)
				{
					// Hiding the thumbnails leaves the WebView alone in the layout; the "Android"
					// bridge lets page script call closeMyActivity to finish this screen.
					ImagesInvisible();
					webview1.setVisibility(View.VISIBLE);
					webview1.getSettings().setJavaScriptEnabled(true);
					webview1.getSettings().setPluginState(WebSettings.PluginState.ON);
					webview1.getSettings().setAllowFileAccess(true);
					webview1.getSettings().setBuiltInZoomControls(false);
					webview1.getSettings().setBlockNetworkLoads(false);
					webview1.addJavascriptInterface(new JavaScriptInterface(this), "Android");
					// Each URL carries the same id as the matching path above, so the two lists
					// must change together.
					if(flag1)
					{webview1.loadUrl("https://www.youtube.com/watch?v=7C7UmjPomHc");}

					if(flag2)
					{webview1.loadUrl("https://www.youtube.com/watch?v=XTeCo1NujHE");}

					if(flag3)
					{webview1.loadUrl("https://www.youtube.com/watch?v=AAjptcfTLK8");}

					if(flag4)
					{webview1.loadUrl("https://www.youtube.com/watch?v=I26K4Hw-oSs");}
					if(flag5)
					{webview1.loadUrl("https://www.youtube.com/watch?v=tyn--SiYGPU");}
					if(flag6)
					{webview1.loadUrl("https://www.youtube.com/watch?v=hUHF_N3CXi4");}
				}
				else{
					// Neither large nor low density: the id goes to WebviewActivity as the "path"
					// extra and this screen finishes.
					intent = new Intent(Movies.this,WebviewActivity.class);
					intent.putExtra("path", path);
					startActivity(intent);
					finish();
				}}
		}
		else{
			Toast.makeText(getApplicationContext(), " No network available ", Toast.LENGTH_SHORT).show();
			// Starting a fresh Movies and finishing this one reruns onCreate, which samples
			// connectivity again.
			intent = new Intent(Movies.this, Movies.class);
			startActivity(intent);
			finish();
		}
	}
	/**
	 * Loads an interstitial and shows it as soon as it loads, through displayInterstitial,
	 * whatever the answer to the exit dialog.
	 */
	private void interstitialAd() {
		interstitial = new InterstitialAd(this);
		interstitial.setAdUnitId("ca-app-pub-0000000000000000/0000000000");
		AdRequest adRequest = new AdRequest.Builder().build();
		interstitial.loadAd(adRequest);
		interstitial.setAdListener(new AdListener() {
			public void onAdLoaded() {
				displayInterstitial();
			}
		});
	}
	public void displayInterstitial() {
		if (interstitial.isLoaded()) {
			interstitial.show();
		}
	}
	public class JavaScriptInterface {
		Context mContext;
		JavaScriptInterface(Context c) {
			mContext = c;
		}
		@JavascriptInterface
		public void closeMyActivity() {
			finish();
		}
	}
	private void ImagesInvisible(){
		iv1.setVisibility(View.INVISIBLE);
		iv2.setVisibility(View.INVISIBLE);
		iv3.setVisibility(View.INVISIBLE);
		iv4.setVisibility(View.INVISIBLE);
		iv5.setVisibility(View.INVISIBLE);
		iv6.setVisibility(View.INVISIBLE);
	}
	private void Imagevisible(){
		iv1.setVisibility(View.VISIBLE);
		iv2.setVisibility(View.VISIBLE);
		iv3.setVisibility(View.VISIBLE);
		iv4.setVisibility(View.VISIBLE);
		iv5.setVisibility(View.VISIBLE);
		iv6.setVisibility(View.VISIBLE);
	}
	@Override
	protected void onResume() {
		super.onResume();
		// webview1 is set in imageIds during onCreate, which precedes onResume, so it exists here;
		// this resumes it after onUserLeaveHint paused it.
		webview1.onResume();
	}
	@Override
	protected void onPause() {
		super.onPause();
	}
	@Override
	public void onDestroy(){
		if(webview1 != null){
			webview1.destroy();
		}
		super.onDestroy();
	}
	/**
	 * Same recursion as in Animation: callbacks are cleared depth-first, and a group's children
	 * are removed after all of them are visited.
	 */
	public void unbindDrawables(View view) {
		if (view.getBackground() != null) {
			view.getBackground().setCallback(null);
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				unbindDrawables(((ViewGroup) view).getChildAt(i));
			}
			((ViewGroup) view).removeAllViews();
		}
	}

	@Override
	public void onUserLeaveHint() {
		if(webview1 != null){
			webview1.onPause();
		}
		super.onUserLeaveHint();
	}

	@Override
	public void onBackPressed() {

		interstitialAd();
		AlertDialog.Builder exit_alert = new AlertDialog.Builder(
				Movies.this);
		// Not cancelable, so the user must choose; No only closes the dialog and leaves this
		// screen as it was.
		exit_alert.setCancelable(false);
		exit_alert.setMessage("Do you want to exit ?");

		exit_alert.setPositiveButton("Yes ",
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {

						Intent i2 = new Intent(Movies.this,MainActivity.class);
						startActivity(i2);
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
}
