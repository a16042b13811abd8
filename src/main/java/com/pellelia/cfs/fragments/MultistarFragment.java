/*
 * Shows a question with star rating bars for up to five aspects and reports a score per aspect to
 * the survey activity. onCreateView reveals one row per aspect, can force whole-star steps, and
 * attaches a change listener to each bar. Every rating change updates the answered flag, which is
 * true only when all shown bars are above zero. It then resets the page timer and resends the full
 * array of doubled ratings.
 */
package com.pellelia.cfs.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.TextView;

import com.pellelia.cfs.R;
import com.pellelia.cfs.Utility;
import com.pellelia.cfs.activities.SurveyFragmentActivity;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;

public class MultistarFragment extends Fragment {

	private boolean isOptional;
	ArrayList<String> aspects;
	private String question;

	private boolean isChecked = false;
	private boolean isRated = false;
	/**
	 * When true, each visible bar gets a step of one star so half stars cannot be chosen.
	 */
	private boolean disableHalfStars = false;

	SurveyFragmentActivity activity;
	int position;

	private RatingBar[] ratingBars;
	private TextView[] textViews;

	public MultistarFragment() {
	}

	/**
	 * Returns a new instance of this fragment for the given question.
	 */
	public static MultistarFragment newInstance(String question,
			ArrayList<String> aspects, boolean disableHalfStars, int position,
			boolean isOptional) {
		MultistarFragment fragment = new MultistarFragment();
		Bundle args = new Bundle();
		args.putStringArrayList("aspects", aspects);
		args.putBoolean("disableHalfStars", disableHalfStars);
		args.putInt("position", position);
		args.putBoolean("isOptional", isOptional);
		args.putString("question", question);
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Bundle args = getArguments();
		if (getArguments() != null) {
			isOptional = args.getBoolean("isOptional");
			aspects = args.getStringArrayList("aspects");
			disableHalfStars = args.getBoolean("disableHalfStars");
			question = args.getString("question");
			position = args.getInt("position");
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View baseView = inflater.inflate(R.layout.base_question_layout,
				container, false);

		ViewGroup questionContainer = (ViewGroup) baseView
				.findViewById(R.id.container);
		View v = inflater.inflate(R.layout.multistar_layout,
				questionContainer, false);

		questionContainer.addView(v);

		TextView textView = (TextView) baseView.findViewById(R.id.question);
		textView.setText(question);

		Utility.updateQuestionContainer(baseView, getActivity());

		activity = (SurveyFragmentActivity) getActivity();

		// Five fixed rows; every loop is capped at min(aspects, 5).
		ratingBars = new RatingBar[5];
		textViews = new TextView[5];
		LinearLayout[] stars = new LinearLayout[5];

		ratingBars[0] = (RatingBar) v.findViewById(R.id.ratingBar1);
		ratingBars[1] = (RatingBar) v.findViewById(R.id.ratingBar2);
		ratingBars[2] = (RatingBar) v.findViewById(R.id.ratingBar3);
		ratingBars[3] = (RatingBar) v.findViewById(R.id.ratingBar4);
		ratingBars[4] = (RatingBar) v.findViewById(R.id.ratingBar5);

		textViews[0] = (TextView) v.findViewById(R.id.aspect1);
		textViews[1] = (TextView) v.findViewById(R.id.aspect2);
		textViews[2] = (TextView) v.findViewById(R.id.aspect3);
		textViews[3] = (TextView) v.findViewById(R.id.aspect4);
		textViews[4] = (TextView) v.findViewById(R.id.aspect5);

		stars[0] = (LinearLayout) v.findViewById(R.id.star1);
		stars[1] = (LinearLayout) v.findViewById(R.id.star2);
		stars[2] = (LinearLayout) v.findViewById(R.id.star3);
		stars[3] = (LinearLayout) v.findViewById(R.id.star4);
		stars[4] = (LinearLayout) v.findViewById(R.id.star5);

		for (int i = 0, len = Math.min(aspects.size(), 5); i < len; i++) {
			stars[i].setVisibility(View.VISIBLE);
			// When this is false the bars keep the step size set in the layout.
			if (disableHalfStars)
				ratingBars[i].setStepSize(1f);

			ratingBars[i]
					.setOnRatingBarChangeListener(new RatingBar.OnRatingBarChangeListener() {

						@Override
						public void onRatingChanged(RatingBar ratingBar,
								float rating, boolean fromUser) {
							// Runs on any rating change, whether or not it came from the user,
							// since fromUser is not consulted.
							activity.setAnswered(position, isRated());
							activity.resetPageTimer(position);
							updateAnswer();
						}
					});
			textViews[i].setText(aspects.get(i));
		}
		// Sends the bars' current ratings, doubled, as the initial answer before the user
		// interacts.
		updateAnswer();
		return baseView;
	}

	private boolean isRated() {
		for (int i = 0, len = Math.min(aspects.size(), 5); i < len; i++) {
			float rating = ratingBars[i].getRating();
			// A rating of exactly zero counts as unanswered, so the page is answered only once
			// every visible bar has a rating.
			if (rating == 0f)
				return false;
		}
		return true;
	}

	// Star ratings are doubled to give a score out of 10.
	private void updateAnswer() {
		JSONArray ratings = new JSONArray();
		for (int i = 0, len = Math.min(aspects.size(), 5); i < len; i++) {
			try {
				// Example: 3.5 stars are stored as 7.0 and an unrated bar as 0.0; a JSONException
				// here is only logged.
				ratings.put(i, ratingBars[i].getRating() * 2);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		activity.setAnswer(position, ratings);
	}
}
