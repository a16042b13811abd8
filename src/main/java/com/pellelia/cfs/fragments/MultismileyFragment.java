/*
 * Shows a question asking for a smiley rating on up to five aspects and reports a numeric score
 * per aspect to the survey activity. Each aspect has a row with a label and a RadioGroup, and
 * onCreateView reveals one row per aspect and wires up its group. Any selection change updates the
 * answered flag, which is true only once every shown aspect has a selection. It then resets the
 * page timer and resends the whole score array. Within that array, getOptionValue turns each
 * checked button id into a score.
 */
package com.pellelia.cfs.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.pellelia.cfs.R;
import com.pellelia.cfs.Utility;
import com.pellelia.cfs.activities.SurveyFragmentActivity;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;

public class MultismileyFragment extends Fragment {

	private boolean isOptional;
	ArrayList<String> aspects;
	private String question;
	
	private boolean isChecked = false;
	private boolean isRated = false;
	
	SurveyFragmentActivity activity;
	int position;

	private RadioGroup[] radioGroups;
	private TextView[] textViews;

	public MultismileyFragment() {
	}

	/**
	 * Returns a new instance of this fragment for the given question.
	 */
	public static MultismileyFragment newInstance(String question, ArrayList<String> aspects, int position, boolean isOptional) {
		MultismileyFragment fragment = new MultismileyFragment();
		Bundle args = new Bundle();
		args.putStringArrayList("aspects", aspects);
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
			isOptional = args
					.getBoolean("isOptional");
			aspects = args.getStringArrayList("aspects");
			question = args.getString("question");
			position = args.getInt("position");
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View baseView = inflater.inflate(R.layout.base_question_layout, container,
				false);

		ViewGroup questionContainer = (ViewGroup)baseView.findViewById(R.id.container);
		View v = inflater.inflate(R.layout.multismiley_layout, questionContainer,false);

		questionContainer.addView(v);

		TextView textView = (TextView) baseView.findViewById(R.id.question);
		textView.setText(question);

		Utility.updateQuestionContainer(baseView, getActivity());

		activity = (SurveyFragmentActivity) getActivity();
		
		// Five fixed rows; aspects beyond the fifth are ignored everywhere, since every loop stops
		// at min(aspects, 5).
		radioGroups = new RadioGroup[5];
		textViews = new TextView[5];
		// The row containers are only needed here to reveal rows, so they stay local to this
		// method.
		LinearLayout[] smileyLayouts = new LinearLayout[5];

		radioGroups[0] = (RadioGroup) v.findViewById(R.id.smiley_group1);
		radioGroups[1] = (RadioGroup) v.findViewById(R.id.smiley_group2);
		radioGroups[2] = (RadioGroup) v.findViewById(R.id.smiley_group3);
		radioGroups[3] = (RadioGroup) v.findViewById(R.id.smiley_group4);
		radioGroups[4] = (RadioGroup) v.findViewById(R.id.smiley_group5);

		textViews[0] = (TextView) v.findViewById(R.id.aspect1);
		textViews[1] = (TextView) v.findViewById(R.id.aspect2);
		textViews[2] = (TextView) v.findViewById(R.id.aspect3);
		textViews[3] = (TextView) v.findViewById(R.id.aspect4);
		textViews[4] = (TextView) v.findViewById(R.id.aspect5);

		smileyLayouts[0] = (LinearLayout) v.findViewById(R.id.smiley1);
		smileyLayouts[1] = (LinearLayout) v.findViewById(R.id.smiley2);
		smileyLayouts[2] = (LinearLayout) v.findViewById(R.id.smiley3);
		smileyLayouts[3] = (LinearLayout) v.findViewById(R.id.smiley4);
		smileyLayouts[4] = (LinearLayout) v.findViewById(R.id.smiley5);

		// Only rows that have an aspect are made visible and given a listener and a label.
		for (int i = 0, len = Math.min(aspects.size(),5);i < len; i++) {
			smileyLayouts[i].setVisibility(View.VISIBLE);
			
			radioGroups[i].setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

				@Override
				public void onCheckedChanged(RadioGroup group, int checkedId) {
					// Answered is recomputed over all visible rows, so a single selection marks
					// the page answered only when there is one aspect.
					activity.setAnswered(position, areAllQuestionsAnswered());
					activity.resetPageTimer(position);
					updateAnswer();
				}
			});

			textViews[i].setText(aspects.get(i));
		}
		// The initial answer holds -1 for every shown aspect because no group has a selection yet.
		updateAnswer();
		return baseView;
	}

	private boolean areAllQuestionsAnswered() {
		for (int i = 0, len = Math.min(aspects.size(),5); i < len; i++) {
			// -1 is the value RadioGroup returns when no button is checked.
			int checkedId = radioGroups[i].getCheckedRadioButtonId();
			if (checkedId == -1)
				return false;
		}
		return true;
	}

	private void updateAnswer() {
		JSONArray answers = new JSONArray();
		for (int i = 0, len = Math.min(aspects.size(),5); i < len; i++) {
			int checkedId = radioGroups[i].getCheckedRadioButtonId();
			try {
				// Fills slot i by index; the JSONException this put declares is only logged.
				answers.put(i, getOptionValue(checkedId));
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		activity.setAnswer(position, answers);
	}

	// Maps the selected smiley to its score; -1 when none is selected.
	private int getOptionValue(int checkedId) {
		int retVal = -1;
		// Example: happy in the first row and nothing in the second gives [10,-1]. Any id other
		// than the three smiley buttons, including -1, falls through to -1.
		switch (checkedId) {
		case R.id.smiley_sad:
			retVal = 2;
			break;
		case R.id.smiley_neutral:
			retVal = 6;
			break;
		case R.id.smiley_happy:
			retVal = 10;
			break;
		}
		return retVal;
	}
}
