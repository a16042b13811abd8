/*
 * Feeds a view pager with one page per entry of the questionnaire's "questions" array, plus a
 * final thank-you page. getItem builds each page lazily through createFragment and caches it by
 * position, so repeated requests for a position get the same Fragment object. createFragment reads
 * the question's text in the chosen language, its type and its required flag, and records whether
 * the page is optional in a per-position array. It then switches on the type to gather
 * type-specific settings such as localized option lists, grid rows and columns, length limits and
 * hints, and calls that fragment type's factory. JSON errors inside a type's branch are printed,
 * and the page is built with whatever defaults remain.
 */
package com.pellelia.cfs;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

import com.pellelia.cfs.fragments.CommentFragment;
import com.pellelia.cfs.fragments.CustomerInfoFragment;
import com.pellelia.cfs.fragments.GridFragment;
import com.pellelia.cfs.fragments.MultiFieldFragment;
import com.pellelia.cfs.fragments.MultiOptionFragment;
import com.pellelia.cfs.fragments.MultiSentenceFragment;
import com.pellelia.cfs.fragments.MultismileyFragment;
import com.pellelia.cfs.fragments.MultistarFragment;
import com.pellelia.cfs.fragments.NPSFragment;
import com.pellelia.cfs.fragments.NumberInputFragment;
import com.pellelia.cfs.fragments.PolarFragment;
import com.pellelia.cfs.fragments.RateFragment;
import com.pellelia.cfs.fragments.SingleOptionFragment;
import com.pellelia.cfs.fragments.SingleSentenceFragment;
import com.pellelia.cfs.fragments.SmileyFragment;
import com.pellelia.cfs.fragments.StarFragment;
import com.pellelia.cfs.fragments.TextInputFragment;
import com.pellelia.cfs.fragments.ThankyouFragment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class  SurveyAdapter extends FragmentStatePagerAdapter {
	/**
	 * Number of questions plus one for the thank-you page.
	 */
	private int pagerCount;
	/**
	 * Per-position flag read by isOptional. It is set only when a question page is built, so it
	 * reports true for positions not yet built.
	 */
	private boolean isOptional[];
	/**
	 * Built pages keyed by position. Entries are never removed, so each position is created at
	 * most once per adapter.
	 */
	private HashMap<Integer, Fragment> questionPagesCache;
	private JSONArray questions;
	private JSONObject questionnaire;
	private Random random = new Random();
	String language;
	/**
	 * The custom_fields object of the last customer_info page built.
	 */
	private JSONObject customFields;
	/**
	 * Hints left by the last customer_info page built; the default branch passes them on too.
	 */
	String dobHint;
	String companyHint;
	String ageHint;
	/**
	 * Phone format from the last customer_info question that had one.
	 */
	String phone_format;
	
	public SurveyAdapter(FragmentManager fm, JSONObject json_questionnaire, String lang) {
		super(fm);
		language = lang;
		questionnaire = json_questionnaire;
		try {
			questions = (JSONArray) questionnaire.get("questions");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		// With four questions there are five pages, and position 4 is the thank-you page.
		pagerCount = questions.length() + 1;
		
		isOptional = new boolean[pagerCount];
		questionPagesCache = new HashMap<Integer, Fragment>();
		
		// Stays true until a page is built; the thank-you page keeps true.
		Arrays.fill(isOptional, true);
		
		// Builds page 0 eagerly, so its optional flag is known before the pager asks for any page.
		this.getItem(0);
	}
	
	@Override
	public Fragment getItem(int position) {
		
		// Builds only on a cache miss; a position requested again returns the stored instance
		// instead of a new one.
		if(!questionPagesCache.containsKey(position)){
			questionPagesCache.put(position, createFragment(position));
		}
		
		return questionPagesCache.get(position);
	}

	private Fragment createFragment(int position) {
		String question_text = null;
		String question_type = null;
		boolean required = true;
		JSONObject question = null;
		// The last position returns before any JSON is read, so the thank-you page never touches
		// the questions array.
		if(position == pagerCount - 1){
			return ThankyouFragment.newInstance("Thankyou", position, language);
		}else{
			try {
				question = (JSONObject) questions.get(position);
				JSONObject text = (JSONObject) question.get("text");
				// A question without text in this language shows none; its type and flags are still
				// read.
				question_text = text.optString(language);
				question_type = (String) question.get("type");
				// A question is required unless "required" holds an integer other than 1; for
				// example, "required": 0 makes it optional. A non-numeric value throws and leaves
				// the array at its default of true.
				if(question.has("required")){
					if(1 == question.getInt("required")){
						required = true;
					}else{
						required = false;
					}
				}
				// Set before the switch because each factory call below reads it back through
				// isOptional(position).
				isOptional[position] = !required;
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		Fragment fragment = null;
		//TODO add a line if there's an exception say invalid question type
		switch(question_type){
			case "polar":
				fragment = PolarFragment.newInstance(question_text, position, isOptional(position));
				break;
			case "rate10":
				fragment = RateFragment.newInstance(question_text, position, isOptional(position));
				break;
			case "star":
				boolean disable_half = false;
				// Half steps are disabled only when disable_half is exactly 1; a missing key or
				// any other integer keeps them.
				if(question.has("disable_half")){
					try {
						if(question.getInt("disable_half") == 1){
							disable_half = true;
						}else{
							disable_half = false;
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
				fragment = StarFragment.newInstance(question_text, disable_half, position, isOptional(position));
				break;
			case "smiley":
				fragment = SmileyFragment.newInstance(question_text, position, isOptional(position));
				break;
			case "multistar":
				boolean disable_half_m = false;
				ArrayList<String> arraylist = new ArrayList<String>();
				try {
					// Labels come from options keyed by language. If that read fails, the catch
					// also skips the disable_half check, leaving it false.
					JSONObject disable_half_object = (JSONObject) question.get("options");
					JSONArray array = (JSONArray) disable_half_object.get(language);
					for(int i=0;i<array.length();i++){
						arraylist.add(array.getString(i));
					}
					if(question.has("disable_half")){
						if(question.getInt("disable_half") == 1){
							disable_half_m = true;
						}else{
							disable_half_m = false;
						}
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
				
				fragment = MultistarFragment.newInstance(question_text, arraylist, disable_half_m, position, isOptional(position));
				break;
			case "multismiley":
				ArrayList<String> list = new ArrayList<String>();
				try {
					JSONObject opt = (JSONObject) question.get("options");
					JSONArray array = (JSONArray) opt.get(language);
					for(int i=0;i<array.length();i++){
						list.add(array.getString(i));
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
				fragment = MultismileyFragment.newInstance(question_text, list, position, isOptional(position));
				break;
			case "singleoption":
				// The options for this language become the choice list; a missing entry gives an
				// empty list.
				ArrayList<String> opt = new ArrayList<String>();
				try {
					JSONObject squestion_options = (JSONObject) question.get("options");
					JSONArray options_array = (JSONArray) squestion_options.get(language);
					for(int i=0; i<options_array.length(); i++){
						opt.add(options_array.getString(i));
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
				fragment = SingleOptionFragment.newInstance(question_text, opt, position, isOptional(position));
				break;
			case "multioption":
				ArrayList<String> multiopt = new ArrayList<String>();
				try {
					JSONObject squestion_options = (JSONObject) question.get("options");
					JSONArray options_array = (JSONArray) squestion_options.get(language);
					for(int i=0; i<options_array.length(); i++){
						multiopt.add(options_array.getString(i));
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
				fragment = MultiOptionFragment.newInstance(question_text, multiopt, position, isOptional(position));
				break;
			case "singlesentence":
				ArrayList<String> sentence = new ArrayList<String>();
				try {
					JSONObject sentence_object = (JSONObject) question.get("options");
					JSONArray sentence_array = (JSONArray) sentence_object.get(language);
					for(int i=0; i<sentence_array.length(); i++){
						sentence.add(sentence_array.getString(i));
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
				fragment = SingleSentenceFragment.newInstance(question_text, sentence, position, isOptional(position));
				break;
			case "multisentence":
				ArrayList<String> multisentence = new ArrayList<String>();
				try {
					JSONObject sentence_object = (JSONObject) question.get("options");
					JSONArray sentence_array = (JSONArray) sentence_object.get(language);
					for(int i=0; i<sentence_array.length(); i++){
						multisentence.add(sentence_array.getString(i));
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
				fragment = MultiSentenceFragment.newInstance(question_text, multisentence, position, isOptional(position));
				break;
			case "comment":
				// The minimum defaults to 0 for optional and 1 for required questions, and the
				// maximum defaults to 500. isNull is true for an absent or JSON null key, so
				// either case keeps the default. Limits are read as strings and parsed. A hint
				// missing for this language leaves "" while any limit already read stays.
				int min_length;
				if(isOptional(position)){
					min_length = 0;
				}else{
					min_length = 1;
				}
				int max_length = 500;
				String hint = "";
				try {
					if(!question.isNull("min_length")){
						min_length = Integer.valueOf(question.getString("min_length"));
					}
					if(!question.isNull("max_length")){
						max_length = Integer.valueOf(question.getString("max_length"));
					}
					if(question.has("hint")){
						hint = ((JSONObject) question.get("hint")).getString(language);
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
				fragment = CommentFragment.newInstance(question_text, position, isOptional(position), min_length, max_length, hint);
				break;
			case "text":
				int min_len;
				if(isOptional(position)){
					min_len = 0;
				}else{
					min_len = 1;
				}
				// Same rules as comment, with a default maximum of 50.
				int max_len = 50;
				String text_hint = "";
				try {
					if(!question.isNull("min_length")){
						min_len = Integer.valueOf(question.getString("min_length"));
					}
					if(!question.isNull("max_length")){
						max_len = Integer.valueOf(question.getString("max_length"));
					}
					if(question.has("hint")){
						text_hint = ((JSONObject) question.get("hint")).getString(language);
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
				
				fragment = TextInputFragment.newInstance(question_text, position, isOptional(position), min_len, max_len, text_hint);
				break;
			case "number":
				int number_min_len;
				if(isOptional(position)){
					number_min_len = 0;
				}else{
					number_min_len = 1;
				}
				// Same rules again, with a default maximum of 30.
				int number_max_len = 30;
				String number_hint = "";
				try {
					if(!question.isNull("min_length")){
						number_min_len = Integer.valueOf(question.getString("min_length"));
					}
					if(!question.isNull("max_length")){
						number_max_len = Integer.valueOf(question.getString("max_length"));
					}
					if(question.has("hint")){
						number_hint = ((JSONObject) question.get("hint")).getString(language);
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
				
				fragment = NumberInputFragment.newInstance(question_text, position, isOptional(position), number_min_len, number_max_len, number_hint);
				break;
			case "grid":
				ArrayList<String> rows = new ArrayList<String>();
				ArrayList<String> columns = new ArrayList<String>();
				try {
					JSONObject grid = question.getJSONObject("options").getJSONObject(language);
					JSONArray grid_rows = grid.getJSONArray("rows");
					JSONArray grid_columns = grid.getJSONArray("columns");
					for(int i=0;i<grid_rows.length();i++){
						// Index i always equals the current size, so these inserts append in
						// order.
						rows.add(i, grid_rows.getString(i));
					}
					for(int j=0;j<grid_columns.length();j++){
						columns.add(j,grid_columns.getString(j));
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
				fragment = GridFragment.newInstance(question_text, rows, columns, position, isOptional(position));
				break;
			case "multifield":
				JSONArray multifield = new JSONArray();
				try {
					// The localized array is passed on as it is and stays empty if the lookup
					// fails. No optional flag is passed for this type.
					multifield = question.getJSONObject("options").getJSONArray(language);
				} catch (JSONException e) {
					e.printStackTrace();
				}
				fragment = MultiFieldFragment.newInstance(question_text, position, language, multifield);
				break;
			
			case "nps":
				boolean smileys = false;
				try {
					// Smileys are shown only when the key exists and reads as true.
					if(question.has("smileys") && question.getBoolean("smileys") ){
						// smileys is true
						smileys = true;
					}else{
						// smileys is false
						smileys = false;
					}
					
				} catch (JSONException e) {
					e.printStackTrace();
				}
				fragment = NPSFragment.newInstance(question_text, position, smileys);
				break;
			case "customer_info":
				// Hints are reset so a customer_info page without them does not inherit those of
				// an earlier one; phone_format is not reset.
				dobHint = null;
				ageHint = null;
				companyHint = null;

				try {
					// A missing custom_fields object throws here and leaves all three hints null.
					// Each hint key must hold an object with an entry for the language.
					customFields = question.getJSONObject("custom_fields");
					if(question.has("phone_format") && !question.isNull("phone_format") ){
						phone_format = question.getString("phone_format");
					}
					if(customFields.has("dob")){
						dobHint = customFields.getJSONObject("dob").getString(language);
					}
					if(customFields.has("age")){
						ageHint = customFields.getJSONObject("age").getString(language);
					}
					if(customFields.has("company")){
						companyHint = customFields.getJSONObject("company").getString(language);
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
				
				fragment = CustomerInfoFragment.newInstance(question_text, position, language, ageHint, dobHint, companyHint, phone_format);
				break;
			default:
				// Any unlisted type also becomes a customer-info page, built with the hints and
				// phone format the adapter still holds from an earlier customer_info page, or null
				// if there was none.
				fragment = CustomerInfoFragment.newInstance(question_text, position, language, ageHint, dobHint, companyHint, phone_format);
		}
		return fragment;
	}

	@Override
	public int getCount() {
		return pagerCount;
	}

	/**
	 * Reads the flag recorded by createFragment; an index outside 0 to pagerCount - 1 throws
	 * ArrayIndexOutOfBoundsException.
	 */
	public boolean isOptional(int position){
		return isOptional[position];
	}
}
