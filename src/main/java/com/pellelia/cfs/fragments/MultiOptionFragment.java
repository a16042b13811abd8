/*
 * Shows a survey question with up to 30 checkboxes and reports which ones are checked to the
 * hosting survey activity. newInstance packs the question, option labels, page position and
 * optional flag into the arguments, and onCreate reads them back. onCreateView builds the view,
 * labels one checkbox per option and attaches listeners. Each check change first tells the
 * activity whether the page counts as answered, meaning any box is checked. It then sends the full
 * list of checked option numbers for this position.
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

public class MultiOptionFragment extends Fragment {

	/**
	 * Matches the thirty option checkboxes looked up in onCreateView; options past this count are
	 * neither shown nor recorded.
	 */
	private final static int NUM_OPTIONS = 30;

	private boolean isOptional;
	ArrayList<String> options;
	private String question;
	
	private boolean isChecked = false;

	CheckBox[] checkBoxes;

	private SurveyFragmentActivity activity;

	public MultiOptionFragment() {
	}

	/**
	 * Page index used as the key for every setAnswered and setAnswer call on the activity.
	 */
	int position;
	/**
	 * Returns a new instance of this fragment for the given question.
	 */
	public static MultiOptionFragment newInstance(String question, ArrayList<String> options, int position, boolean isOptional) {
		MultiOptionFragment fragment = new MultiOptionFragment();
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
		// Arguments are set by newInstance; without them every field keeps its default.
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
		View v = inflater.inflate(R.layout.multi_option_layout, questionContainer,false);

		questionContainer.addView(v);

		TextView textView = (TextView) baseView.findViewById(R.id.question);
		textView.setText(question);

		Utility.updateQuestionContainer(baseView, getActivity());

		// The host must be a SurveyFragmentActivity or this cast throws ClassCastException; the
		// listeners and updateAnswer report through this reference.
		activity = (SurveyFragmentActivity) getActivity();
		
		checkBoxes = new CheckBox[NUM_OPTIONS];
		
		checkBoxes[0] = (CheckBox) v.findViewById(R.id.option1);
		checkBoxes[1] = (CheckBox) v.findViewById(R.id.option2);
		checkBoxes[2] = (CheckBox) v.findViewById(R.id.option3);
		checkBoxes[3] = (CheckBox) v.findViewById(R.id.option4);
		checkBoxes[4] = (CheckBox) v.findViewById(R.id.option5);
		checkBoxes[5] = (CheckBox) v.findViewById(R.id.option6);
		checkBoxes[6] = (CheckBox) v.findViewById(R.id.option7);
		checkBoxes[7] = (CheckBox) v.findViewById(R.id.option8);
		checkBoxes[8] = (CheckBox) v.findViewById(R.id.option9);
		checkBoxes[9] = (CheckBox) v.findViewById(R.id.option10);
		checkBoxes[10] = (CheckBox) v.findViewById(R.id.option11);
		checkBoxes[11] = (CheckBox) v.findViewById(R.id.option12);
		checkBoxes[12] = (CheckBox) v.findViewById(R.id.option13);
		checkBoxes[13] = (CheckBox) v.findViewById(R.id.option14);
		checkBoxes[14] = (CheckBox) v.findViewById(R.id.option15);
		checkBoxes[15] = (CheckBox) v.findViewById(R.id.option16);
		checkBoxes[16] = (CheckBox) v.findViewById(R.id.option17);
		checkBoxes[17] = (CheckBox) v.findViewById(R.id.option18);
		checkBoxes[18] = (CheckBox) v.findViewById(R.id.option19);
		checkBoxes[19] = (CheckBox) v.findViewById(R.id.option20);
		checkBoxes[20] = (CheckBox) v.findViewById(R.id.option21);
		checkBoxes[21] = (CheckBox) v.findViewById(R.id.option22);
		checkBoxes[22] = (CheckBox) v.findViewById(R.id.option23);
		checkBoxes[23] = (CheckBox) v.findViewById(R.id.option24);
		checkBoxes[24] = (CheckBox) v.findViewById(R.id.option25);
		checkBoxes[25] = (CheckBox) v.findViewById(R.id.option26);
		checkBoxes[26] = (CheckBox) v.findViewById(R.id.option27);
		checkBoxes[27] = (CheckBox) v.findViewById(R.id.option28);
		checkBoxes[28] = (CheckBox) v.findViewById(R.id.option29);
		checkBoxes[29] = (CheckBox) v.findViewById(R.id.option30);

		
		// Only the first min(options, 30) boxes are made visible, labelled and listened to. With 4
		// options, boxes 0 to 3 are set up and boxes 4 to 29 keep whatever state the layout gives
		// them.
		for (int i = 0, len = Math.min(options.size(),NUM_OPTIONS);i < len; i++) {
			checkBoxes[i].setVisibility(View.VISIBLE);
			// The box is cleared before its listener is attached, so this reset is not reported to
			// the activity.
			checkBoxes[i].setChecked(false);
			checkBoxes[i].setText(options.get(i));
			
			checkBoxes[i].setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				
				@Override
				public void onCheckedChanged(CompoundButton buttonView,
						boolean isChecked) {
					// The answered flag is sent before the answer itself. Unchecking the last
					// checked box sends false and then an empty array.
					activity.setAnswered(position, isAnyChecked());
					updateAnswer();
				}
			});
		}

		// Records an initial answer, an empty array since every shown box was just cleared, so the
		// activity holds a value for this position before the user touches anything.
		updateAnswer();
		
		return baseView;
	}

	/**
	 * Scans the same visible range as updateAnswer and stops at the first checked box.
	 */
	private boolean isAnyChecked() {
		int len = Math.min(options.size(),NUM_OPTIONS);
		for (int i = 0; i < len; i++) {
			if (checkBoxes[i].isChecked())
				return true;
		}
		return false;
	}

	// The answer lists the 1-based numbers of the checked options.
	private void updateAnswer() {
		JSONArray list = new JSONArray();
		int len = Math.min(options.size(),NUM_OPTIONS);
		for (int i = 0; i < len; i++) {
			// Example: with boxes 0 and 2 checked the array is [1,3].
			if (checkBoxes[i].isChecked())
				list.put(i+1);
		}
		activity.setAnswer(position, list);
	}
}
