/*
 * Shows a single-choice score question, using either a smiley layout or a plain one, and reports
 * the chosen score to the survey activity as an object with a "value" field. onCreateView sends -1
 * as the initial answer. When a button in the group is checked, its tag is parsed as the score and
 * sent, and the survey timer is reset.
 */
package com.pellelia.cfs.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.pellelia.cfs.R;
import com.pellelia.cfs.Utility;
import com.pellelia.cfs.activities.SurveyFragmentActivity;

import org.json.JSONException;
import org.json.JSONObject;

public class NPSFragment extends Fragment {

	private String question;
	private RadioGroup npsRadioGroup;
	private int position;
	/**
	 * Chooses between the smiley and plain layouts; each must contain a RadioGroup with id
	 * nps_rating_bar whose buttons carry integer tags.
	 */
	private boolean useSmileys;

	public NPSFragment() {
	}

	/**
	 * Returns a new instance of this fragment for the given question.
	 */
	public static NPSFragment newInstance(String question, int position, boolean useSmileys) {
		NPSFragment fragment = new NPSFragment();
		Bundle args = new Bundle();
		args.putInt("position", position);
		args.putString("question", question);
		args.putBoolean("smileys", useSmileys);
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Bundle args = getArguments();
		if (getArguments() != null) {
			question = args.getString("question");
			position = args.getInt("position");
			useSmileys = args.getBoolean("smileys");
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,

	Bundle savedInstanceState) {
		View baseView = inflater.inflate(R.layout.base_question_layout,
				container, false);

		ViewGroup questionContainer = (ViewGroup) baseView
				.findViewById(R.id.container);
		View v = inflater.inflate(useSmileys ? R.layout.nps_smiley_layout : R.layout.nps_layout,
				questionContainer, false);

		questionContainer.addView(v);

		TextView textView = (TextView) baseView.findViewById(R.id.question);
		textView.setText(question);

		Utility.updateQuestionContainer(baseView, getActivity());

		final SurveyFragmentActivity activity = (SurveyFragmentActivity) getActivity();

		npsRadioGroup = (RadioGroup) v.findViewById(R.id.nps_rating_bar);
		npsRadioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				// The page is marked answered and its timer reset on every change, before the
				// check for -1.
				activity.setAnswered(position, true);
				activity.resetPageTimer(position);
				if (checkedId != -1) {
					// Each button's tag holds its score.
					RadioButton button = (RadioButton) group
							.findViewById(checkedId);
					// The tag must parse as an integer or parseInt throws NumberFormatException; a
					// tag of "7" sends {"value":7}.
					activity.setAnswer(position,
							getAnswer(Integer.parseInt(button.getTag()
									.toString())));
					activity.resetSurveyTimer();
				}
			}
		});
		// Sent before any selection so the activity already holds a value, {"value":-1}, for this
		// page.
		activity.setAnswer(position, getAnswer(-1));
		return baseView;
	}

	private JSONObject getAnswer(int i) {
		JSONObject object = new JSONObject();
		try {
			// On a fresh object accumulate just stores the value; if it throws, the exception is
			// swallowed and an empty object is returned.
			object.accumulate("value", i);
		} catch (JSONException e) {
		}
		return object;
	}
}
