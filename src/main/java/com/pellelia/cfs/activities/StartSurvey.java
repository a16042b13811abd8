/*
 * Runs the app's start screen: a setup wizard pager for devices that are not yet connected, and a
 * start button that opens the Survey activity once a questionnaire is stored. Default shared
 * preferences hold the shared state. GetSurvey polls the server in the background and writes the
 * survey, hash, template texts, image URLs and flags into them. updateUI then rebuilds the
 * language buttons, texts, colour and images from those keys. A Timer started by startAutoUpdate
 * reruns the poll on the main thread each Globals.UPDATE_TIME_INTERVAL, and returning from Verify
 * or Survey triggers one more reload.
 */
package com.pellelia.cfs.activities;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.pellelia.cfs.Globals;
import com.pellelia.cfs.ImageDownloadTask;
import com.pellelia.cfs.R;
import com.pellelia.cfs.ScreenSlidePagerAdapter;
import com.pellelia.cfs.SubmitResponse;
import com.pellelia.cfs.Utility;
import com.viewpagerindicator.CirclePageIndicator;

import java.io.IOException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class StartSurvey extends FragmentActivity {
	private static final int VERIFY_REQUEST_CODE = 0;
	private static final int SURVEY_REQUEST_CODE = 1;
	/**
	 * Info text longer than this many characters is drawn with the reduced text-size dimension,
	 * for example 75 characters gets textview_size_reduced.
	 */
	private static final int TEXT_INFO_MAX_LENGTH = 60;
	private static final int MY_PERMISSIONS_REQUEST_WRITE_STORAGE = 1010;
    /**
     * Sent as app_version with every poll; the server can answer with result "update_app" to show
     * the blocking update dialog.
     */
    public static final int APP_VERSION = 48; 
    private ViewPager mPager;
    private PagerAdapter mPagerAdapter;
	SharedPreferences prefs;
	public ProgressBar pb;
	public Button startButton;
	TextView mainText;
    private int textInfoSize;
	private String textAction;
	private String textInfo;
    /**
     * Code of the chosen language; it is the key into the textAction and textInfo JSON objects and
     * also sets the default Locale.
     */
    private String language = "en";
	/**
	 * Replaced by each startAutoUpdate call, which cancels the previous one first, so only one
	 * polling schedule runs; onDestroy cancels it.
	 */
	private Timer timer;
	RadioGroup languageRadio;
	private boolean verifyCalled;
	private Button debug;
	private ImageView bg;
	private ImageView logo;
	/**
	 * Kept so that a later "update_app" poll can see the dialog is still showing and not stack a
	 * second one.
	 */
	private AlertDialog updateDialog;

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Utility.initializeFabric(this);
		prefs = PreferenceManager.getDefaultSharedPreferences(this);
	    // Must come before setContentView, or the framework throws because the window decor
	    // already exists.
	    requestWindowFeature(Window.FEATURE_NO_TITLE);
	    getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
     	WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
	    setContentView(R.layout.activity_start_survey);

		String[] appPermissions = {Manifest.permission.WRITE_EXTERNAL_STORAGE};

		// The request is asynchronous; its answer arrives in onRequestPermissionsResult, and this
		// screen carries on either way.
		if(ContextCompat.checkSelfPermission(this,
		Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			ActivityCompat.requestPermissions(this, appPermissions, MY_PERMISSIONS_REQUEST_WRITE_STORAGE);
		}


	    // The wizard stays visible until a poll stores isConnected as true.
	    if (!prefs.getBoolean("isConnected", false)){
	    	findViewById(R.id.wizard).setVisibility(View.VISIBLE);
	    }

        // Instantiate a ViewPager and a PagerAdapter.
        mPager = (ViewPager) findViewById(R.id.pager);
        mPagerAdapter = new ScreenSlidePagerAdapter(getSupportFragmentManager());
        mPager.setAdapter(mPagerAdapter);
        // Keeping every wizard page alive means swiping back and forth never rebuilds their
        // fragments.
        mPager.setOffscreenPageLimit(Globals.NUM_WIZARD_PAGES);

        CirclePageIndicator titleIndicator = (CirclePageIndicator)findViewById(R.id.indicator);
        titleIndicator.setViewPager(mPager);

        // Page index 5 is the same page skipWizard jumps to, so a stored firstTime of false opens
        // the pager there.
        if (!prefs.getBoolean("firstTime", true)){
        	mPager.setCurrentItem(5);
        }

        mPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
        	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) { 
        		// The skip button hides as soon as any scroll reports position 5 and is never
        		// shown again here.
        		if (position == 5){
        			findViewById(R.id.skip_button).setVisibility(View.INVISIBLE);
        		}
        	}
        	public void onPageScrollStateChanged(int state) {}
        	public void onPageSelected(int position) {}
        });
        
		pb = (ProgressBar) findViewById(R.id.progressBar2);
		startButton = (Button) findViewById(R.id.start);
		mainText = (TextView) findViewById(R.id.mainText);

		Typeface tf = Typeface.createFromAsset(getAssets(),"fonts/depot-medium.ttf");
		mainText.setTypeface(tf);

        debug = (Button) findViewById(R.id.debug);
		if(Utility.isDebug(getApplicationContext())) {
			debug.setVisibility(View.VISIBLE);
		}

		textInfoSize = (int) mainText.getTextSize();
		logo = (ImageView) findViewById(R.id.logoImageView);
		bg = (ImageView) findViewById(R.id.bgImageView);
		languageRadio = (RadioGroup) findViewById(R.id.languageRadio);
		verifyCalled = false;

		// The spinner stays on until the first poll's onPostExecute calls SetLoading(false).
		SetLoading(true);
		
		startButton.setOnClickListener(new View.OnClickListener() {
	         @Override
	         public void onClick(View v) {
	        	 	 // With no stored questionnaire the button fetches again instead of opening an
	        	 	 // empty survey.
	        	 	 if(isQuestionPresent()){
	 	        		 Intent intent = new Intent(StartSurvey.this, Survey.class);
	 	        		 intent.putExtra("hash", prefs.getString("hash", "default"));
	 	        		 intent.putExtra("language", language);
	 	        		 startActivityForResult(intent, SURVEY_REQUEST_CODE);
	 	        	 }
	        	 else {
	        		 reloadSurvey();
	        	 }
	        	 
	         }
		});

		languageRadio.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				// The tag holds the language code that updateUI stored on each generated radio
				// button.
				language = (String) StartSurvey.this.findViewById(checkedId).getTag(R.string.tag_language_code);
				updateLanguage();
			}

		});
			       
		// Builds the screen from the cached preferences first, so the last stored survey shows
		// before any network answer.
		updateUI();
		
		if (!isQuestionPresent() ){
			 SetLoading(true);
		}
		// Passing false schedules the first poll with zero delay.
		startAutoUpdate(false);
	}
	
	protected void onDestroy() {
		// Cancelling stops further ticks from posting new polls to this destroyed activity.
		timer.cancel();
		timer = null;
		super.onDestroy();
	}
	
	public void skipWizard(View view){
		mPager.setCurrentItem(5);
	}
	
	/**
	 * INVISIBLE rather than GONE keeps the layout from shifting when the spinner toggles.
	 */
	private void SetLoading(boolean isLoading){
		if (isLoading){
			pb.setVisibility(View.VISIBLE);
		}
		else{
			pb.setVisibility(View.INVISIBLE);
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
			case MY_PERMISSIONS_REQUEST_WRITE_STORAGE: {
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				} else {
					Toast.makeText(StartSurvey.this,
							"Storage permission is required for this app to work correctly.",
							Toast.LENGTH_SHORT).show();
				}
				return;
			}
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	    // A child activity can have changed isConnected, so the wizard visibility is synced again
	    // here.
	    if (this.prefs.getBoolean("isConnected", false)){
	    	findViewById(R.id.wizard).setVisibility(View.INVISIBLE);
	    }
	    else
	         findViewById(R.id.wizard).setVisibility(View.VISIBLE);
	    // Returning from Verify only reloads. Any other result, such as from Survey, first resets
	    // the language to the first radio button so the next visitor starts in the default
	    // language.
	    switch(requestCode){
		    case(VERIFY_REQUEST_CODE):
		    	verifyCalled = false;
		    	reloadSurvey();
		    	break;
		    default:
				// Guards against a survey with no languages, where getChildAt(0) would be null.
				if (languageRadio.getChildCount() > 0) {
					language = (String) languageRadio.getChildAt(0).getTag(R.string.tag_language_code);
					((RadioButton) languageRadio.getChildAt(0)).setChecked(true);
				}
				updateLanguage();
		    	reloadSurvey();
		    	break;
	    }
	}
	
	@Override
	public void onBackPressed() {
		 // When unconnected and the wizard was hidden by TrySurvey, back shows the wizard again
		 // instead of leaving the app.
		 if (!prefs.getBoolean("isConnected", false)){
			 if (findViewById(R.id.wizard).getVisibility() == View.INVISIBLE){
				 findViewById(R.id.wizard).setVisibility(View.VISIBLE);
			 }
			 else{
				 super.onBackPressed();
			 }
		 }
		 else{
			 super.onBackPressed();
		 }
	}
	
	/**
	 * Rebuilds the screen from preferences. With a questionnaire it builds one radio button per
	 * language and reads the texts for the chosen language. Without one it shows the no-questions
	 * button text, which makes a tap reload. Then it sets the text size and colour and the images.
	 */
	private void updateUI(){
		if(isQuestionPresent()){
			try {
				// The stored survey must have a "lang" object mapping language codes to display
				// names; an optional "language_display_order" array sets the button order.
				JSONObject survey = new JSONObject(prefs.getString("survey", "empty"));
				JSONObject lang = (JSONObject) survey.get("lang");
				JSONArray languageDisplayOrder;
				if (survey.has("language_display_order")) {
					languageDisplayOrder = survey.getJSONArray("language_display_order");
				} else {
					languageDisplayOrder = null;
				}
				ArrayList<String> languageDisplayOrderList = new ArrayList<String>();
				Iterator<String> l;
                if(languageDisplayOrder != null) {
                    for(int i = 0 ; i< languageDisplayOrder.length() ; i++){
                        languageDisplayOrderList.add(languageDisplayOrder.getString(i));
                    }
                    l = languageDisplayOrderList.iterator();
                }
                else {
                    // Without an order array, the buttons follow the key iteration order of the
                    // lang object.
                    l = lang.keys();
                }
				// Clearing first keeps repeated polls from adding duplicate buttons.
				languageRadio.removeAllViews();
				while (l.hasNext()) {
					String key = l.next();
					RadioButton languageRadioButton = (RadioButton)
							getLayoutInflater().inflate(R.layout.language_radio_button, null);
					languageRadioButton.setTag(R.string.tag_language_code, key);
					languageRadioButton.setText(lang.getString(key));
                    // Each button needs a unique id so the RadioGroup can track which one is
                    // checked.
                    languageRadioButton.setId(View.generateViewId());
					languageRadio.addView(languageRadioButton);
				}
			} catch (JSONException e1) {
			}
			// Selects the first language, if the survey lists any. setChecked fires the change
			// listener, which also runs updateLanguage.
			if (languageRadio.getChildCount() > 0) {
				language = (String) languageRadio.getChildAt(0).getTag(R.string.tag_language_code);
				((RadioButton) languageRadio.getChildAt(0)).setChecked(true);
			}
			// A single language needs no choice, so the group is only shown for two or more.
			if (languageRadio.getChildCount() > 1) {
				languageRadio.setVisibility(View.VISIBLE);
				updateLanguage();
			} else {
				languageRadio.setVisibility(View.INVISIBLE);
			}
			startButton.setEnabled(true);
			try {
				// Both texts are JSON objects keyed by language code. For example, textInfo
				// {"en":"Hi"} with language "fr" throws here, and the previous texts are kept.
				JSONObject textActionObject = new JSONObject(prefs.getString("textAction", ""));
				JSONObject textInfoObject = new JSONObject(prefs.getString("textInfo", ""));
				textAction = textActionObject.getString(language);
				textInfo = textInfoObject.getString(language);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		} else{
			try {
				JSONObject textInfoObject = new JSONObject(prefs.getString("textInfo", ""));
				textInfo = textInfoObject.getString(language);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			// This text comes from resources, and the start button's listener reloads instead of
			// opening Survey.
			textAction = getResources().getString(R.string.start_button_no_questions);
			languageRadio.setVisibility(View.INVISIBLE);
		}
		startButton.setText(textAction);
		Log.v("dimen", "" + textInfoSize);
		mainText.setText(textInfo);
		if (textInfo != null) {
			if (textInfo.length() > TEXT_INFO_MAX_LENGTH) {
				mainText.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimensionPixelSize(R.dimen.textview_size_reduced));
			} else {
				mainText.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimensionPixelSize(R.dimen.textview_size));
			}
		}
		// Color.parseColor throws on "default" or any malformed value, which falls back to white.
		String textColor = prefs.getString("textColor", "default");
		try {
			mainText.setTextColor(Color.parseColor(textColor));
		} catch (Exception e) {
			mainText.setTextColor(Color.WHITE);
		}

		// "default" is the marker for no URL; the bundled drawable is shown instead.
		String bgUrl = prefs.getString("bgUrl", "default");
		if (!bgUrl.equals("default")) {
			// The flag key passed is one that each "update" poll resets to false, tying the stored
			// file to the current template.
			Utility.updateImage(this, "bg_img.png", bgUrl, bg, "bgDownloaded", false);
		} else {
			bg.setImageResource(R.drawable.main_bg);
		}
		
		String logoUrl = prefs.getString("logoUrl", "default");
		if (!logoUrl.equals("default")) {
			Utility.updateImage(this, "logo_img.png", logoUrl, logo, "logoDownloaded", false);
		} else {
			logo.setImageResource(R.drawable.logo_image);
		}
		
		String lastscreenUrl = prefs.getString("lastscreenUrl", "default");
		if (!lastscreenUrl.equals("default")) {
			// Passing no view only fetches this image; nothing on this screen displays it.
			Utility.updateImage(this, "lastscreen.png", lastscreenUrl, null, "lastscreenDownloaded", false);
		}
		
		String watermarkUrl = prefs.getString("watermarkUrl", "default");
		boolean watermarkDownloadFlag = prefs.getBoolean("watermarkDownloaded", false);
		// The watermark is fetched only while its flag is false. An "update" poll resets the flag,
		// and a successful download sets it again.
		if (!watermarkUrl.equals("default") && !watermarkDownloadFlag) {
			new ImageDownloadTask(watermarkUrl, "watermark.png") {
				@Override
				protected void onDownloadSuccess(Bitmap bitmap) {
					super.onDownloadSuccess(bitmap);
					prefs.edit().putBoolean("watermarkDownloaded", true).commit();
				}
			}.execute();
		}
	}

	/**
	 * Sets the default Locale and the base context's resource configuration so that later resource
	 * lookups use the chosen language. It then shows the start text and info text for that
	 * language code; a missing code leaves the texts unchanged.
	 */
	private void updateLanguage() {
		Locale myLocale = new Locale(language);
        Locale.setDefault(myLocale);
		Configuration config = new Configuration();
		config.locale = myLocale;
		getBaseContext().getResources().updateConfiguration(config, getBaseContext().getResources().getDisplayMetrics());
		try {
			JSONObject textActionObject = new JSONObject(prefs.getString("textAction", ""));
			JSONObject textInfoObject = new JSONObject(prefs.getString("textInfo", ""));
			textAction = textActionObject.getString(language);
			textInfo = textInfoObject.getString(language);
			startButton.setText(textAction);
			mainText.setText(textInfo);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * The spinner only shows when nothing is cached; with a stored survey the refresh is silent.
	 */
	private void reloadSurvey(){
        if (!isQuestionPresent()){
			SetLoading(true);
		}
		GetSurvey gs = new GetSurvey();
		gs.execute();
	}
	
	@Override
	protected void onResume(){
		super.onResume();
		if (!prefs.getBoolean("isConnected", false)){
		    	SetLoading(true);
		}
	}
	
	/**
	 * doInBackground runs the network request off the main thread. onPostExecute runs on the main
	 * thread, stores the answer in preferences and redraws.
	 */
	private class GetSurvey extends AsyncTask<String, Integer, JSONObject> {
		
	    @Override
	    protected JSONObject doInBackground(String... params) {
	        return postData();
	    }

	    @Override
	    protected void onPostExecute(JSONObject results) {
	        // A null result, from a network or parse failure, stores nothing but still redraws and
	        // hides the spinner.
	        if (results!=null){
	        	Log.d("Result", results.toString());
	        	SharedPreferences.Editor spe = prefs.edit();
	        	try {
	        	    // The server's "result" field picks the branch. Unknown values fall to default
	        	    // and change nothing.
	        	    switch ((String) results.get("result")){
		        		case "fail": {
		        			spe.putBoolean("isConnected", false);
		        			if (results.has("questionnaire")){
		    	        		spe.putString("survey", ((JSONObject)results.get("questionnaire")).toString());
				        		spe.putString("hash", (String) results.get("hash"));
		        			}else{
		        				spe.putString("survey", "empty");
		        				spe.putString("hash", "default");
		        			}
		    	        	
			        		// A template is read even on "fail". If it or its text keys are
			        		// missing, a JSONException jumps to the catch below.
			        		JSONObject template = (JSONObject)results.get("template");
			        		spe.putString("textInfo", ((JSONObject) template.get("text_info")).toString());
			        		spe.putString("textAction", ((JSONObject) template.get("text_action")).toString());
		        			spe.putString("hash", "default");
			        		spe.putString("templateHash", "default");
			        		spe.putString("bgUrl", "default");
		        			spe.putString("logoUrl", "default");
		        			spe.putString("watermarkUrl", "default");
		        			spe.putString("lastscreenUrl", "default");
		        			spe.putString("textColor", "default");
		    	        	spe.putBoolean("bgDownloaded", false);
		    	        	spe.putBoolean("logoDownloaded", false);
		    	        	spe.putBoolean("lastscreenDownloaded", false);
		    	        	spe.putString("themeColor", Globals.THEME_COLOR_DEFAULT);
	                        // Only "fail" and the "update"/"success" path commit; "update_app"
	                        // leaves the editor uncommitted.
	                        spe.commit();
		    	        	findViewById(R.id.wizard).setVisibility(View.VISIBLE);
		    	        	break;
		        		}
		        		case "update_app":
	                        // A poll while the dialog still shows adds no second one.
	                        if (updateDialog != null && updateDialog.isShowing()) {
	                        	break;
	                        }
	                        updateDialog = new AlertDialog.Builder(StartSurvey.this)
                                    .setTitle("Sorry!")
                                    .setMessage("This version of Pollster Kiosk is no longer supported. Please update from Play Store.")
                                    .setPositiveButton("Update", new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int which) {
                                            String url = "https://play.google.com/store/apps/details?id=com.pollsterkiosk.app";
                                            Intent browse = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                                            startActivity(browse);
                                        }
                                    })
                                    .setCancelable(false)
                                    .show();

		        			break;
		        		// Stores the full new template and resets every download flag so the
		        		// images are fetched for the new URLs.
		        		case "update":
		        			if (results.has("questionnaire")){
		    	        		spe.putString("survey", ((JSONObject)results.get("questionnaire")).toString());
				        		spe.putString("hash", (String) results.get("hash"));
		        			}
		        			else{
		        				spe.putString("survey", "empty");
		        				spe.putString("hash", "default");
		        			}
			        		
			        		JSONObject template = (JSONObject)results.get("template");
			        		spe.putString("textInfo", ((JSONObject) template.get("text_info")).toString());
			        		spe.putString("textAction", ((JSONObject) template.get("text_action")).toString());
		        			spe.putString("bgUrl", template.get("bg_url").toString() );
		        			spe.putString("logoUrl", template.get("logo_url").toString() );
		        			spe.putString("lastscreenUrl", template.get("thanks_url").toString() );
		        			spe.putString("textColor", template.get("text_info_color").toString());
		        			// An empty thanks_url overrides the value put above with the "default"
		        			// marker.
		        			if (template.get("thanks_url").toString().equals("")){
		        				spe.putString("lastscreenUrl", "default" );
		        			}
		    	        	spe.putBoolean("bgDownloaded", false);
		    	        	spe.putBoolean("logoDownloaded", false);
		    	        	spe.putBoolean("lastscreenDownloaded", false);
		    	        	spe.putBoolean("watermarkDownloaded", false);
			        		// Stored so the next poll sends it back as template_hash.
			        		spe.putString("templateHash", template.get("hash").toString());
			        		spe.putBoolean("isConnected", true);
			        		if (template.has("theme")){
			        			spe.putString("themeColor", template.getString("theme"));
			        		}else{
			        			spe.putString("themeColor", Globals.THEME_COLOR_DEFAULT);
			        		}
			        		if(template.has("watermark_url")) {
			        			String waterMarkURL = template.get("watermark_url").toString();
			        			if(waterMarkURL.equals("")) {
									spe.putString( "watermarkUrl", "default" );
								}
								else {
									spe.putString( "watermarkUrl", waterMarkURL );
								}
							}
							else {
			        			spe.putString("watermarkUrl", "default");
							}

							if(template.has("question_text_size")) {
			        			spe.putInt(Globals.QUESTION_TEXT_SIZE, template.getInt("question_text_size"));
							}
							else {
								spe.putInt(Globals.QUESTION_TEXT_SIZE, Globals.QUESTION_TEXT_SIZE_DEFAULT);
							}
	                        // Falls through: an update also marks the device as connected.
	                    case "success":
				    		// "success" only marks the device connected; the stored survey and
				    		// template are left as they are.
				    		spe.putBoolean("isConnected", true);
				    		startButton.setEnabled(true);
				    		findViewById(R.id.wizard).setVisibility(View.GONE);
		        			spe.commit();
		        			break;
		        		default:
		        			break;
	        			}
				}
        		catch (JSONException e) {
					// The editor also holds every put made before the failing field, so those are
					// committed along with the cleared survey.
					e.printStackTrace();
					spe.putString("survey", "empty");
					spe.putString("hash", "default");
					spe.commit();
				}
	        }
			// Runs on every path, including a null result, so the screen always reflects the
			// preferences.
			updateUI();
	        SetLoading(false);
	    }
		
	    @Override
	    protected void onProgressUpdate(Integer... progress) {
	        pb.setProgress(progress[0]);
	    }
	    
	    /**
	     * Sends a GET to the base URL's authenticate endpoint with the MAC address, stored hash,
	     * template hash and APP_VERSION. It returns the parsed JSON body, the mock response in
	     * mock mode, or null after a failure.
	     */
	    public JSONObject postData() {
	        // Create a new HttpClient
	        HttpClient httpclient = new DefaultHttpClient();
	        try {
	            String mac = Utility.getWifiMacAddress(getApplicationContext());
	            String hash = prefs.getString("hash", "default");
	            String templateHash = prefs.getString("templateHash", "default");
	            HttpGet httpget = new HttpGet(Utility.getBaseUrl(getApplicationContext())+ "authenticate?mac=" + mac + "&hash=" + hash + "&template_hash=" + templateHash + "&app_version=" + APP_VERSION);
                HttpResponse res = httpclient.execute(httpget);
                JSONObject json = null;
                if(res == null) {
                	return null;
                }
				try {
                // In mock mode the request is still sent, but its body is ignored.
                if(Utility.shouldMockResponse(getApplicationContext())) {
					json = Utility.getMockResponse(getApplicationContext());
				}
				else {
                	json = new JSONObject(EntityUtils.toString(res.getEntity()));
				}
				return json;
				}
				catch (JSONException e){
				}
				catch (IOException e) {
					e.printStackTrace();
					return json;
				}
				return json;
	        }
	        catch (ClientProtocolException e) {
	        } 
	        catch (IOException e) {
	        }
	        finally {
	        	// Runs on every exit, including the returns inside the try, so the client's
	        	// connections are released.
	        	httpclient.getConnectionManager().shutdown();
	        }
	        return null;	    
	    }
	}
	
	/**
	 * The "empty" marker is written by the "fail" branch and the JSON error path, and it is also
	 * the read default.
	 */
	private boolean isQuestionPresent(){
		return !prefs.getString("survey", "empty").equals("empty");
	}
	
	/**
	 * The Handler is created on the calling thread, which is the main thread from onCreate or
	 * TrySurvey. Timer ticks post to it, so GetSurvey is started and the submission is run on the
	 * main thread.
	 */
	public void startAutoUpdate(boolean delay) {
		final Handler handler = new Handler();
		if(timer != null) {
			timer.cancel();
		}
		timer = new Timer();
		TimerTask doAsynchronousTask = new TimerTask() {
			@Override
			public void run() {
				handler.post(new Runnable() {
					public void run() {
						try {

							Log.d("Timer", "Called");
							GetSurvey gs = new GetSurvey();
							gs.execute();
							SubmitResponse.initiateSubmit(getApplicationContext());
						} catch (Exception e) {
							Log.d("Timer", "Exception thrown");
						}
					}
				});
			}
		};
		// With delay true, the first poll waits one full interval; otherwise it runs at once and
		// then every interval.
		if(delay) {
			timer.schedule(doAsynchronousTask, Globals.UPDATE_TIME_INTERVAL, Globals.UPDATE_TIME_INTERVAL);
		}
		else {
			timer.schedule(doAsynchronousTask, 0, Globals.UPDATE_TIME_INTERVAL); //execute every 60 sec
		}
	}

	@SuppressLint({"NewApi", "InlinedApi"})
	public static void hideBar(Activity context){

		final View decorView = context.getWindow().getDecorView();
		int flags = decorView.getSystemUiVisibility();

		// Each flag constant only exists from the release it is checked against, so older devices
		// skip it.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			flags = flags ^ View.SYSTEM_UI_FLAG_HIDE_NAVIGATION ^ View.SYSTEM_UI_FLAG_LOW_PROFILE;
		}

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
			flags ^= View.SYSTEM_UI_FLAG_FULLSCREEN;
		}

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
			flags ^= View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
		}

		decorView.setSystemUiVisibility(flags);
	}
	
	/**
	 * The result comes back in onActivityResult's VERIFY_REQUEST_CODE branch, which reloads the
	 * survey.
	 */
	public void gotoVerify(View view){
		Utility.onKeyMetric("Landing Page", "Button Click", "Connect");
		Intent intent = new Intent(this, Verify.class);
		startActivityForResult(intent, VERIFY_REQUEST_CODE);
	}

	public void goToDebugSettings(View view) {
		startActivity(new Intent(this, DebugSettings.class));
	}

	public void signUp(View view){
		Utility.onKeyMetric("Landing Page", "Button Click", "Sign Up");
		String url = "https://app.pollsterkiosk.example/auth/register?utm_source=app&utm_medium=android";
		// If encoding fails, the browser opens without the identifier and device name.
		try {
			url += "&identifier=" + URLEncoder.encode(Utility.getWifiMacAddress(this), "utf-8") +
					"&device_name=" + URLEncoder.encode(Utility.getDeviceName(), "utf-8");
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		Intent browse = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
		startActivity(browse);
		// Finishing closes the start screen after the browser is launched.
		finish();
	}

	/**
	 * Hides the wizard and restarts polling with a delay; pressing back while unconnected shows
	 * the wizard again.
	 */
	public void TrySurvey(View view){
		Utility.onKeyMetric("Landing Page", "Button Click", "Try Survey");
		findViewById(R.id.wizard).setVisibility(View.INVISIBLE);
		startAutoUpdate(true);
	}
}
