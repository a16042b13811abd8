/*
 * Follows the same flow as the thirty-option checkbox question, but with only three checkboxes
 * from a separate layout. Arguments set in newInstance are read in onCreate, and onCreateView
 * labels one box per option. Every check change reports to the activity whether any box is
 * checked, then sends the list of checked option numbers for this position.
 */
package com.pellelia.cfs.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.pellelia.cfs.R;
import com.pellelia.cfs.Utility;
import com.pellelia.cfs.activities.SurveyFragmentActivity;

import java.util.ArrayList;

import org.json.JSONArray;

public class MultiSentenceFragment extends Fragment {

	private boolean isOptional;
	ArrayList<String> options;
	private String question;
	
	private boolean isChecked = false;

	CheckBox[] checkBoxes;

	private SurveyFragmentActivity activity;

	public MultiSentenceFragment() {
	}

	int position;
	/**
	 * Returns a new instance of this fragment for the given question.
	 */
	public static MultiSentenceFragment newInstance(String question, ArrayList<String> options, int position, boolean isOptional) {
		MultiSentenceFragment fragment = new MultiSentenceFragment();
		Bundle args = new Bundle();
		args.putStringArrayList("options", options);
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
			options = args.getStringArrayList("options");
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
		View v = inflater.inflate(R.layout.multi_sentence_layout, questionContainer,false);

		questionContainer.addView(v);

		TextView textView = (TextView) baseView.findViewById(R.id.question);
		textView.setText(question);

		Utility.updateQuestionContainer(baseView, getActivity());

		activity = (SurveyFragmentActivity) getActivity();
		
		// Three slots only; options beyond the third are never shown or recorded.
		checkBoxes = new CheckBox[3];

		checkBoxes[0] = (CheckBox) v.findViewById(R.id.option1);
		checkBoxes[1] = (CheckBox) v.findViewById(R.id.option2);
		checkBoxes[2] = (CheckBox) v.findViewById(R.id.option3);

		// With two options only boxes 0 and 1 are shown, labelled and given listeners.
		for (int i = 0, len = Math.min(options.size(),3);i < len; i++) {
			checkBoxes[i].setVisibility(View.VISIBLE);
			// Cleared before the listener is attached so the reset does not reach the activity.
			checkBoxes[i].setChecked(false);
			checkBoxes[i].setText(options.get(i));
			
			checkBoxes[i].setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				
				@Override
				public void onCheckedChanged(CompoundButton buttonView,
						boolean isChecked) {
					// The answered flag goes to the activity before the updated answer array.
					activity.setAnswered(position, isAnyChecked());
					updateAnswer();
				}
			});
		}

		// Sends an initial empty array for this position as soon as the view is built.
		updateAnswer();
		
		return baseView;
	}

	private boolean isAnyChecked() {
		int len = Math.min(options.size(),3);
		for (int i = 0; i < len; i++) {
			if (checkBoxes[i].isChecked())
				return true;
		}
		return false;
	}

	// The answer lists the 1-based numbers of the checked options.
	private void updateAnswer() {
		JSONArray list = new JSONArray();
		int len = Math.min(options.size(),3);
		for (int i = 0; i < len; i++) {
			// If only the third box is checked the answer is [3].
			if (checkBoxes[i].isChecked())
				list.put(i+1);
		}
		activity.setAnswer(position, list);
	}
}
