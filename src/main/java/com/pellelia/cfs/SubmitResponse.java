/*
 * Uploads survey responses kept as a JSON array string under "responses" in the default shared
 * preferences, posting them to the server's submit endpoint on an AsyncTask together with the
 * Wi-Fi MAC address and device details. initiateSubmit saves the context and preferences in static
 * fields that the task reads, then starts a task unless one is still running. The background step
 * posts a snapshot of the stored array. On "success" or "update", the UI-thread step drops as many
 * leading entries as that snapshot held, so anything stored meanwhile waits for the next call.
 */
package com.pellelia.cfs;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.util.Log;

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
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SubmitResponse {

    private static Submit submit = null;
    private static Context context;
    private static SharedPreferences prefs;

    public static void initiateSubmit(Context c) {
        context = c;
        prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // While an upload is running, this call only refreshes context and prefs. A finished
        // AsyncTask cannot be executed again, so a new one is created.
        if (submit == null || submit.getStatus() != AsyncTask.Status.RUNNING) {
            submit = new Submit();
            submit.execute();
        }
    }
    private static class Submit extends AsyncTask<String, Integer, JSONObject>{

        /** The stored responses as posted; only these leave the store when the server takes them. */
        private String sent = "[]";

        /**
         * Runs off the main thread. Its value is passed to onPostExecute and is null when nothing
         * was sent or the request failed.
         */
        @Override
        protected JSONObject doInBackground(String... params) {
            Log.d("Submit", "Asynctask started.");
            return postData();
        }

        @Override
        protected void onProgressUpdate(Integer... values) {

        }

        @Override
        protected void onPostExecute(JSONObject result) {
            // A null result keeps every stored response, so they are posted again on the next
            // call. A reply without a "result" key throws and is caught below, and any other
            // result value also leaves the store as it is.
            if (result != null) {
                try {
                    if (result.get("result").equals("success")) {
                        SharedPreferences.Editor spe = prefs.edit();
                        spe.putString("responses", unsent());
                        spe.commit();
                    } else if (result.get("result").equals("update")) {
                        // the server asks for a fresh survey: drop the sent responses and survey data
                        SharedPreferences.Editor spe = prefs.edit();
                        spe.putString("responses", unsent());
                        spe.putString("survey", "empty");
                        spe.putString("hash", "default");
                        spe.commit();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }

        /**
         * Responses are only appended while a post runs, so those stored after the sent ones are
         * kept for the next call.
         */
        private String unsent() throws JSONException {
            JSONArray stored = new JSONArray(prefs.getString("responses", "[]"));
            JSONArray unsent = new JSONArray();
            // Skips as many leading entries as the snapshot held. A snapshot of 3 and a store of 5
            // keeps indices 3 and 4; a store of 3 or fewer gives "[]".
            for (int i = new JSONArray(sent).length(); i < stored.length(); i++) {
                unsent.put(stored.get(i));
            }
            return unsent.toString();
        }

        public JSONObject postData() {

            HttpClient httpclient = new DefaultHttpClient();
            HttpPost httppost = new HttpPost(Utility.getBaseUrl(context)+"submit");

            try {
                List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
                String mac_address = Utility.getWifiMacAddress(context);
                nameValuePairs.add(new BasicNameValuePair("mac", mac_address));
                JSONObject json = null;
                String responses = prefs.getString("responses", "[]");

                Log.d("SubmitResponse", responses);

                // An exact match on "[]" returns null before any network call and without updating
                // the snapshot.
                if (responses.equals("[]")) {
                    return json;
                }

                nameValuePairs.add(new BasicNameValuePair(
                        "data", responses));
                // The snapshot is taken before the request so onPostExecute knows how many leading
                // entries the server received.
                sent = responses;

                String device_details  = Utility.getDeviceDetails();
                nameValuePairs.add(new BasicNameValuePair("device", device_details));
                httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs,
                        "UTF-8"));
                // Execute HTTP Post Request
                Log.d("Submit Response", "Executing http request");
                HttpResponse response = httpclient.execute(httppost);
                if(response == null){
                    return null;
                }
                try {
                    // A body that is not JSON leaves json null, which onPostExecute treats like a
                    // failure.
                    json = new JSONObject(EntityUtils.toString(response.getEntity()));
                } catch (JSONException e) {

                } catch (IOException e) {
                    e.printStackTrace();
                }
                return json;

            } catch (ClientProtocolException e) {
                return null;

            } catch (IOException e) {

                return null;
            } finally {
                // Runs on every exit, including the early returns, so each call's client is
                // released.
                httpclient.getConnectionManager().shutdown();
            }
        }
    }
}
