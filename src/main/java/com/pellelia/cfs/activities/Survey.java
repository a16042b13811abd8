/*
 * Runs one survey as a full-screen pager of question pages. It reads the survey definition and
 * timer settings from the stored "survey" preference, and the language from the launching intent.
 * Question fragments report back through setAnswered, setAnswer and resetPageTimer; the answered
 * flags decide whether Next is enabled, and answers are kept by page index. Next on the
 * second-to-last page stores a response in the "responses" preference list and starts a submit,
 * and the last page then closes the activity after a thank-you countdown. An inactivity countdown,
 * restarted on each touch, also closes it, and an optional per-page countdown presses Next by
 * itself.
 */
package com.pellelia.cfs.activities;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.pellelia.cfs.CustomNavigationButton;
import com.pellelia.cfs.DepthPageTransformer;
import com.pellelia.cfs.Globals;
import com.pellelia.cfs.R;
import com.pellelia.cfs.SubmitResponse;
import com.pellelia.cfs.SurveyAdapter;
import com.pellelia.cfs.Utility;
import com.pellelia.cfs.fragments.QuestionPageInterface;
import com.viewpagerindicator.CirclePageIndicator;

import java.util.Arrays;
import java.util.Iterator;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Survey extends SurveyFragmentActivity {

    SurveyAdapter surveyAdapter;
    ViewPager defaultViewpager;
    CirclePageIndicator defaultIndicator;
    Button prevButton;
    CustomNavigationButton nextButton;
    SharedPreferences prefs; 

    /**
     * Holds one flag per adapter page and is sized in onCreate. Fragments set it through
     * setAnswered, and shouldEnableNext reads it.
     */
    boolean[] isAnswered;
    /**
     * Answers are indexed by page position. JSONArray.put(index, value) pads skipped slots with
     * null, so the array length follows the highest page answered.
     */
    JSONArray answers;
    String hash;
    String language;
    
    /**
     * Inactivity limit in milliseconds (120000, two minutes) before the survey closes itself;
     * every touch restarts it through resetSurveyTimer.
     */
    public int SURVEY_TIME_OUT = 120000;

    ProgressBar progressBar;
    CountDownTimer timer;
    CountDownTimer thankyouTimer;
    CountDownTimer pageTimer;

    /**
     * Per-page countdown length in milliseconds. It is replaced by "timer_duration" from the
     * survey JSON only when the timer is switched on.
     */
    public long timerDuration = 100;
    public boolean showProgressBar = false;
    /**
     * Milliseconds the last page stays up before the activity finishes.
     */
    public int THANK_YOU_TIME_OUT = 10000;
    // default false
    private boolean isTimerOn = false;

    /**
     * True from restartPageTimer until stopPageTimer. A touch press cancels the countdown without
     * clearing this flag, so the release can tell whether to resume it.
     */
    private boolean isTimerRunning = false;
    
    protected PowerManager.WakeLock mWakeLock;

    @Override
    public void onBackPressed() {
        Utility.onKeyMetric("Survey", "Status", "Manual Exit");
        super.onBackPressed();
    }
    
    @Override
    protected void onDestroy() {
        // Both timers are built before the language check, so unlike pageTimer they are never null
        // here.
        timer.cancel();
        thankyouTimer.cancel();
        // Not built when the survey closed at once for a missing language.
        if (pageTimer != null) {
            pageTimer.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // Hide title bar and notification bar
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        
        // Make sure pressing power button does not turn of the screen
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        
        Utility.initializeFabric(this);
        
        // Older platforms always get the default theme. Newer ones use the stored colour and fall
        // back to the default if the lookup throws. setTheme runs before setContentView so the
        // layout inflates with it.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP)
            setTheme(Globals.DEFAULT_THEME_ID);
        else {
            try {
                setTheme (Globals.getThemeId(prefs.getString("themeColor", Globals.THEME_COLOR_DEFAULT))); 
            } catch (Exception e) {
                e.printStackTrace();
                setTheme ( Globals.DEFAULT_THEME_ID );
            }
        }

        setContentView(R.layout.activity_survey);


        defaultViewpager = (ViewPager) findViewById(R.id.viewpager_default);
        progressBar = (ProgressBar) findViewById(R.id.pageProgressBar);
        prevButton = (Button) findViewById(R.id.prev_button);
        nextButton = (CustomNavigationButton) findViewById(R.id.next_button);
        defaultIndicator = (CirclePageIndicator)findViewById(R.id.indicator_default);
        progressBar.setProgress(0);

        Intent intent = getIntent();
        
        // An explicit "hash" extra supplies both the hash and the language. Otherwise the hash
        // comes from preferences, and the language comes only from a "language" query parameter on
        // a VIEW intent's data URI, so it stays null for any other launch.
        if(intent.hasExtra("hash")){
            hash = intent.getStringExtra("hash");
            language = intent.getStringExtra("language");
        } else {
            hash = prefs.getString("hash", "default");        
            Uri uri = null;
            Log.d("TAG", "intent= "+ intent);
            String action = intent.getAction();
            if (Intent.ACTION_VIEW.equals(action)) {
                if(intent!=null) {
                    uri = intent.getData();
                    Log.d("TAG","uri= "+uri);
                }
                if(uri!=null){
                    language = uri.getQueryParameter("language");
                }
            }
        }

        
        // Ticks are ignored; only the finish, which records an auto exit and closes the survey,
        // matters.
        timer = new CountDownTimer(SURVEY_TIME_OUT, 1000) {
            @Override
            public void onTick(long l) {
                
            }

            @Override
            public void onFinish() {
                Log.d("Survey", "Auto exit");
                Utility.onKeyMetric("Survey", "Status", "Auto Exit");
                finish();
            }
        };

        // Started only when the last page is selected.
        thankyouTimer = new CountDownTimer (THANK_YOU_TIME_OUT, 1000) {
            @Override
            public void onTick(long l) {
            }

            @Override
            public void onFinish() {
                finish();
            }
        };
        

        JSONObject object = null;
        isTimerOn  = false;
        boolean isLangFound = false;

        try {
            // With no stored survey, the fallback "default" is not a JSON object, so JSONException
            // is caught and isLangFound stays false. A definition without a "lang" object ends the
            // same way.
            object = new JSONObject(prefs.getString("survey",
                    "default"));
            // The timer is on only when "timer" equals exactly 1; any other number leaves it off.
            if (object.has("timer"))
                isTimerOn = 1 == object.getInt ("timer");
            
            if (isTimerOn && object.has("timer_duration"))
	            timerDuration = object.getInt("timer_duration");
            
            if (object.has("timer_show_progress"))
                showProgressBar = 1 == object.getInt ("timer_show_progress");
            
    		// The language counts as found only if it is a key of the "lang" object; a null
    		// language matches no key.
    		Iterator<String> iter = ((JSONObject) object.get("lang")).keys();
    		while (iter.hasNext()) {
                String key = iter.next();
                   if (key.equals(language)) {
                	   Log.d ("Key", key);
                	   isLangFound = true;
                	   break;
                   }
            }                 
            
        } catch (JSONException e) {
            e.printStackTrace();
        }
        
        // finish() does not return from onCreate. All the setup that follows therefore sits in the
        // else branch, so a closed survey never builds the adapter, pageTimer or the listeners.
        if (!isLangFound){
 			Toast.makeText (this, this.getResources().getString( R.string.survey_does_not_exist ), Toast.LENGTH_LONG).show();
			finish();         	
        }
        else 
        {
	        
	        // Ticks every 10 ms and shows the elapsed fraction as a percentage: with timerDuration
	        // 100 and 40 ms left, val is 60, fl is 0.6, and the progress is 60. On finish it
	        // clicks Next, which advances only if shouldEnableNext allows it.
	        pageTimer = new CountDownTimer(timerDuration, 10) {
	            @Override
	            public void onTick(long l) {
	                long val = timerDuration - l;
	                float fl = (float)val / timerDuration;
	                progressBar.setProgress((int) (100 * fl));
	            }
	
	            @Override
	            public void onFinish() {        	
	                nextButton.callOnClick();
	            }
	        };
	        
            
	        surveyAdapter = new SurveyAdapter(getSupportFragmentManager(),object, language);
            // There is one answered flag per page, the thank-you page included.
            isAnswered = new boolean[surveyAdapter.getCount()];
            //force answered false for all items
            Arrays.fill(isAnswered, false);
            answers = new JSONArray();
	        defaultViewpager.setAdapter(surveyAdapter);
	        // A limit equal to the page count keeps every page's fragment alive instead of
	        // destroying pages that are off screen.
	        defaultViewpager.setOffscreenPageLimit(surveyAdapter.getCount());
	        defaultViewpager.setPageTransformer(true, new DepthPageTransformer());
	        defaultIndicator.setViewPager(defaultViewpager);
            // Page changes are heard through the indicator, which was bound to the pager on the
            // line above.
            defaultIndicator.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
                @Override
                public void onPageSelected(int position) {
                    // Every page change stops the page countdown and drops focus, so no countdown
                    // carries over into a new page. Fragments start it again through
                    // resetPageTimer.
                    if (position == surveyAdapter.getCount() - 1) {
                        thankyouTimer.start();
                    }
                    updateButtons(position);
                    stopPageTimer(); 
                    clearFocus ();
                }
            });
            nextButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                	int position = defaultViewpager.getCurrentItem();
                    // When Next is blocked, the current fragment is asked to show its errors; a
                    // fragment without the interface only gets a log line.
                    if (!shouldEnableNext(position)) {
                        try {
                            QuestionPageInterface fragment = (QuestionPageInterface) surveyAdapter.getItem(position);
                            fragment.showErrors();
                        } catch (ClassCastException cce) {
                            Log.w("Missing Impl", "Fragment not implementing the QuestionPageInterface");
                        }
                    }  
                    else {
                    	hideKeyBoard();
                    	clearFocus ();
                    	// count-2 is the last question page, because the final page is the
                    	// thank-you page. With 5 pages, pressing Next on page 3 submits and then
                    	// moves to page 4.
                    	if(defaultViewpager.getCurrentItem() == surveyAdapter.getCount()-2) {
                    	    Utility.onKeyMetric ("Survey", "Status", "Complete");
                    		submitResponse();
                    	}
                    	defaultIndicator.setCurrentItem(defaultViewpager.getCurrentItem()+1);
                    }
                }
            });
            prevButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                	hideKeyBoard();
                	clearFocus ();
                	// Back on the first page leaves the survey rather than paging.
                	if(defaultViewpager.getCurrentItem() == 0) {
                		finish();
                	} else {
		                defaultIndicator.setCurrentItem(defaultViewpager.getCurrentItem()-1);
		                stopPageTimer();
                	}
                }
            });
            
            updateButtons(0);
            resetSurveyTimer();
        }
        

    }

    /**
     * Uses strict inequalities, so a point on an edge counts as outside. The event coordinates are
     * compared directly with the view's on-screen position.
     */
    public static boolean isPointInsideView(float x, float y, View view){
        int location[] = new int[2];
        view.getLocationOnScreen(location);
        int viewX = location[0];
        int viewY = location[1];

        // point is inside view bounds
        return ((x > viewX && x < (viewX + view.getWidth())) &&
                (y > viewY && y < (viewY + view.getHeight())));
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {

        // Any touch counts as activity. Touches on either navigation button skip the page-timer
        // handling below.
        resetSurveyTimer();
        if (isPointInsideView(ev.getX(), ev.getY(), nextButton)
                || isPointInsideView(ev.getX(), ev.getY(), prevButton)) {
            return super.dispatchTouchEvent(ev);
        }

        int position = defaultViewpager.getCurrentItem();

        // Not done on the thank-you page. A press hides the progress bar and cancels the
        // countdown; a release refreshes the buttons and, if the countdown was running, starts it
        // again from its full length.
        if (position < surveyAdapter.getCount() - 1) {

            switch (ev.getAction()) {
	            case MotionEvent.ACTION_DOWN:
	            	progressBar.setVisibility(View.INVISIBLE);
	                pageTimer.cancel();
	                break; 
	            case MotionEvent.ACTION_UP:
	                updateButtons(position);
	                if(isTimerRunning){
	                    restartPageTimer();
	                }
	                break;	
            }
            
        }
        return super.dispatchTouchEvent(ev);
    }

    private void clearFocus () {
    	
    	View view = this.getCurrentFocus();
    	if (view != null)
    		view.clearFocus();
    }
    
    public void hideKeyBoard () {
        
    	View view = this.getCurrentFocus();
    	if (view != null) {
    		InputMethodManager imm = (InputMethodManager) this.getSystemService(Context.INPUT_METHOD_SERVICE);
    		if (imm != null)
    			imm.hideSoftInputFromWindow(view.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
    	}    	
    }    
    
    /**
     * The response is committed synchronously to the stored list before the submit is tried. If
     * building or saving it throws JSONException, that response is not stored, but the submit
     * still runs.
     */
    public void submitResponse() {

        try {
            JSONObject res = getJSON();
            Log.d("Response", res.toString());
            JSONArray responses = new JSONArray(prefs.getString("responses", "[]"));
            responses.put(res);
            SharedPreferences.Editor spe = prefs.edit();
            spe.putString("responses", responses.toString());
            spe.commit();
            Log.d("Responses", responses.toString());

        } catch (JSONException e) {
            e.printStackTrace();
        }

        try {
            SubmitResponse.initiateSubmit(this);
        } catch (IllegalStateException e) {
            Log.d("Submit", "IllegalStateException thrown");
        }
    }

    public void empty(View v){}

    @Override
    protected void onResume() {
        super.onResume();
    }


    @Override
    public void resetSurveyTimer() {
        // Cancel followed by start makes the countdown begin again at its full length.
        timer.cancel();
        timer.start();
    }

    @Override
    public void resetPageTimer(int position) {
        // Does nothing unless the per-page timer is enabled. An answered page gets a fresh
        // countdown and an unanswered one stops it; either way it also counts as activity.
        if (isTimerOn) {
            if (isAnswered[position]) {
                restartPageTimer ();
            }
            else {
                stopPageTimer ();
            }
            resetSurveyTimer ();
        }
    }

    private void restartPageTimer () {
        pageTimer.cancel();
        pageTimer.start();
        showProgressBar ();
        isTimerRunning = true;
    }

    private void stopPageTimer () {
        progressBar.setVisibility(View.INVISIBLE);
    	pageTimer.cancel();
        isTimerRunning = false;
    }

    private void showProgressBar () {
        if (showProgressBar)
            progressBar.setVisibility(View.VISIBLE);
    }




    /**
     * Acts only when position is the current page, because every fragment stays alive and may
     * report while off screen. The thank-you page hides all navigation, and the first page hides
     * only Back.
     */
    public void updateButtons(int position) {
        if(defaultViewpager.getCurrentItem() == position){
            nextButton.setEnabled(shouldEnableNext(position));
            if (position == 0) {
                prevButton.setVisibility(View.INVISIBLE);
            } else if (position == surveyAdapter.getCount()-1) {
                nextButton.setVisibility(View.INVISIBLE);
				prevButton.setVisibility(View.INVISIBLE);                
                defaultIndicator.setVisibility(View.INVISIBLE);
            } else {
                prevButton.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * An optional page allows Next without an answer.
     */
    private boolean shouldEnableNext(int position) {
        return isAnswered[position] || surveyAdapter.isOptional(position);
    }


    @Override
    public void setAnswered(int position, boolean status) {
        isAnswered[position] = status;
        updateButtons(position);
    }

    @Override
    public void setButton(boolean status) {
        
    }
    
    @Override
    public void setAnswer(int position, Object answer) {
        try {
            answers.put(position, answer);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Each key is accumulated once on a fresh object, so it behaves like put. The timestamp is
     * whole seconds as a string (12345678 ms gives "12345"), and each response gets a new random
     * guid.
     */
    private JSONObject getJSON() throws JSONException {
        JSONObject response = new JSONObject();
        response.accumulate("hash", hash);
        response.accumulate("language", language);
        response.accumulate("answers", answers);
        Long tsLong = System.currentTimeMillis()/1000;
        String ts = tsLong.toString();
        response.accumulate("timestamp", ts);
        response.accumulate("guid", UUID.randomUUID().toString());
        response.accumulate("api_version", Globals.PRODUCTION_API_VERSION);
        return response;
    }
}
