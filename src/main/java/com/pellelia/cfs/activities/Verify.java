/*
 * Pairs the device with a server using a code the user types. The button, or Enter or D-pad centre
 * in the field, posts the code, the Wi-Fi MAC address and the device name to the "connect"
 * endpoint from a background task, and verifying locks the button while it runs. A reply whose
 * "result" is "success" marks the device connected, resets the stored survey and hash, and
 * finishes. Any other parsed reply clears the field and shows the error, and a null reply only
 * re-enables the button.
 */
package com.pellelia.cfs.activities;

import android.app.Activity;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.pellelia.cfs.R;
import com.pellelia.cfs.Utility;
import com.github.silvestrpredko.dotprogressbar.DotProgressBar;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class Verify extends Activity implements View.OnClickListener {

	private EditText value;
	private TextView error;
	private Button btn;
	private DotProgressBar pb;
	private String signup_url = "http://www.sample-vendor.example/signup";
	SharedPreferences prefs;

	@Override 
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Hide title bar and notification bar
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		
		setContentView(R.layout.activity_verify);
		value = (EditText) findViewById(R.id.editText1);
		value.setGravity(Gravity.CENTER_HORIZONTAL); 
		btn = (Button) findViewById(R.id.button1);
		prefs = PreferenceManager.getDefaultSharedPreferences(this);
		btn.setOnClickListener(this);
		error = (TextView) findViewById(R.id.error_message);
		error.setVisibility(View.INVISIBLE);
		pb = (DotProgressBar) findViewById (R.id.progressBar1);
		// Starts idle: progress hidden and the button enabled.
		verifying (false);
		Typeface tf = Typeface.createFromAsset(getAssets(), "fonts/HelveticaNeue-Thin.otf");
		btn.setTypeface(tf);
		value.setTypeface(tf);
		error.setTypeface(tf);

	    // Returns false, so the field's own key handling still receives every key.
	    value.setOnKeyListener(new EditText.OnKeyListener() {
	        @Override
	        public boolean onKey(View v, int keyCode, KeyEvent event) {
	            // If the event is a key-down event on the "enter" button
	            if ((event.getAction() == KeyEvent.ACTION_DOWN)) {
	              switch (keyCode) {
	                  case KeyEvent.KEYCODE_DPAD_CENTER:
	                  case KeyEvent.KEYCODE_ENTER:
	                    //Perform action on key press, unless a request is still running
	                    if (btn.isEnabled()) {
	                        btn.performClick();
	                    }
	                    break;
	                default:
	                    break;
	              }
	            }
	            return false;
	        }
	    });
	}

	@Override
	public void onClick(View v) {

		error.setVisibility(View.INVISIBLE);
		// Empty input starts no request and only hides any earlier error.
		if ( 1 <= value.getText().toString().length() ) {
			verifying(true);
			new Connect().execute(value.getText().toString());
		}
	}

    /**
     * true shows the dots, changes the label and disables the button; false reverses all three.
     */
    private void verifying (boolean b) {
    	if (b) {
    		pb.setVisibility (View.VISIBLE);
    		btn.setText( R.string.verifying ); 
    		btn.setEnabled (false);
    	}
    	else {
    		pb.setVisibility (View.GONE);
    		btn.setText( R.string.add_device );
    		btn.setEnabled (true);
    	}    		
    }
    
    private class Connect extends AsyncTask<String, Integer, JSONObject> {

        @Override
        protected JSONObject doInBackground(String... params) {

        	// Runs off the main thread and uses only the first parameter.
        	return postData (params [0]);
        }

        @Override
        protected void onProgressUpdate(Integer... progress) {
        	
        }

        @Override
        protected void onPostExecute(JSONObject json) {
        	// The button is re-enabled before the result is checked, whatever the outcome.
        	verifying (false);
        	
        	if (json != null) {
        		try {
					// get throws JSONException when "result" is absent; that is only printed, and
					// the field and error message stay as they were.
					if (json.get("result").equals ("success")) {
                        Utility.onKeyMetric("Connect Page", "Code", "Correct");
						SharedPreferences.Editor spe = prefs.edit();
						spe.putBoolean ("isConnected", true);
						// "empty" is not a JSON object, so Survey treats the survey as missing
						// until a real definition is stored.
						spe.putString ("survey", "empty");
						spe.putString ("hash", "default");
						spe.commit();

						finish ();
					}
					else {
                        Utility.onKeyMetric("Connect Page", "Code", "Incorrect");
						value.setText ("");

						error.setVisibility(View.VISIBLE);
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
        	}
        }
        
        /**
         * Returns null on a protocol or I/O failure, a null response, or a body that is not a JSON
         * object. The finally block shuts down the connection manager on every path, including the
         * early returns.
         */
        public JSONObject postData (String code) {
        	
            HttpClient httpclient = new DefaultHttpClient();
            HttpPost httppost = new HttpPost(Utility.getBaseUrl(getApplicationContext())+"connect");

            try {
                List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
                nameValuePairs.add(new BasicNameValuePair("code", code));
                
                String mac = Utility.getWifiMacAddress(getApplicationContext());
                nameValuePairs.add(new BasicNameValuePair("mac", mac));
                
                String deviceName = Utility.getDeviceName();
                nameValuePairs.add(new BasicNameValuePair("device_name", deviceName));
                httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
                
                // Execute HTTP Post Request
                HttpResponse response = httpclient.execute(httppost);

                if (response == null)
                	return null;
                else {
                	try {
                		// The whole body must parse as one JSON object; a parse failure falls
                		// through to the null below.
                		return new JSONObject(EntityUtils.toString(response.getEntity()));
					} catch (JSONException e) {
						
					} catch (IOException e) {
						e.printStackTrace();
					}
					return null;
                }
                
            } catch (ClientProtocolException e) {
            	return null;
            
            } catch (IOException e) {
            	return null;
            } finally {
                httpclient.getConnectionManager().shutdown();
            }
        }
    }

}
