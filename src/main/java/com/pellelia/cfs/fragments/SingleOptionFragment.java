/*
 * Shows a single-choice question with up to 30 options and two RadioGroups, rg1 and rg2, and
 * reports the chosen option's 1-based number to SurveyFragmentActivity under this question's
 * position. onCreate restores the question and option list from newInstance's arguments.
 * onCreateView fills the buttons, stores -1 as the initial answer and installs one listener per
 * group. When a pick is made in one group, its listener clears the other group so only one option
 * stays checked, and getOptionNumber maps the checked view id back to its option number.
 */
package com.pellelia.cfs.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RatingBar;
import android.widget.TextView;

import com.pellelia.cfs.R;
import com.pellelia.cfs.Utility;
import com.pellelia.cfs.activities.SurveyFragmentActivity;

import java.util.ArrayList;

public class SingleOptionFragment extends Fragment {
    /**
     * This is the length of radioButtonIDs; options beyond this count are not shown.
     */
    private static final int NUM_OPTIONS = 30;
    private boolean isOptional;
    private String question;
    private boolean isRated = false;
    private boolean isChecked = false;
    /**
     * Index i holds the view id of option i+1, and getOptionNumber relies on this order.
     */
    private int[] radioButtonIDs = new int[]{
            R.id.option1, R.id.option2, R.id.option3, R.id.option4, R.id.option5,
            R.id.option6, R.id.option7, R.id.option8, R.id.option9, R.id.option10,
            R.id.option11, R.id.option12, R.id.option13, R.id.option14, R.id.option15,
            R.id.option16, R.id.option17, R.id.option18, R.id.option19, R.id.option20,
            R.id.option21, R.id.option22, R.id.option23, R.id.option24, R.id.option25,
            R.id.option26, R.id.option27, R.id.option28, R.id.option29, R.id.option30,
    };
    private RatingBar ratingBar1;
    private RatingBar ratingBar2;
    private RatingBar ratingBar3;
    ArrayList<String> options;
    RadioGroup rg1;
    RadioGroup rg2;
    int position;

    public static SingleOptionFragment newInstance(String question, ArrayList<String> options, int position, boolean isOptional) {
        SingleOptionFragment fragment = new SingleOptionFragment();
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
        if (getArguments() != null) {
            this.isOptional = getArguments().getBoolean("isOptional");
            this.options = getArguments().getStringArrayList("options");
            this.question = getArguments().getString("question");
            this.position = getArguments().getInt("position");
        }
    }

    public SingleOptionFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View baseView = inflater.inflate(R.layout.base_question_layout, container, false);
        ViewGroup queContainer = (ViewGroup) baseView.findViewById(R.id.container);
        View v = inflater.inflate(R.layout.single_option_layout, queContainer, false);
        queContainer.addView(v);
        TextView textView = (TextView) baseView.findViewById(R.id.question);
        textView.setText(question);
        Utility.updateQuestionContainer(baseView, getActivity());

        final SurveyFragmentActivity activity = (SurveyFragmentActivity) getActivity();

        RadioButton[] radioButtons = new RadioButton[NUM_OPTIONS];

        for (int i = 0; i < radioButtons.length; i++) {
            radioButtons[i] = (RadioButton) v.findViewById(radioButtonIDs[i]);
        }

        // Caps the count at NUM_OPTIONS, so with 35 options only the first 30 appear; buttons past
        // options.size() keep the visibility set in the layout.
        int numOptions = Math.min(options.size(), NUM_OPTIONS);

        for (int i = 0; i < numOptions; i++) {
            radioButtons[i].setVisibility(View.VISIBLE);
            radioButtons[i].setText(options.get(i));
        }

        rg1 = (RadioGroup) v.findViewById(R.id.radio1);
        rg2 = (RadioGroup) v.findViewById(R.id.radio2);
        // Both groups start with nothing checked, matching the -1 answer stored at the end.
        rg1.clearCheck();
        rg2.clearCheck();

        RadioGroup.OnCheckedChangeListener listener1 = new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // clearCheck makes a group report -1; such calls are ignored so a clear never
                // overwrites the answer.
                if (checkedId != -1) {
                    activity.setAnswer(position, getOptionNumber(checkedId));
                    // The other group's listener is detached during its clear and reattached
                    // afterwards, so the clear triggers no callback in rg2.
                    rg2.setOnCheckedChangeListener(null);
                    rg2.clearCheck();
                    // A pick in either group marks the question answered.
                    activity.setAnswered(position, true);
                    activity.resetPageTimer(position);
                    Log.d("RG 1", "Pressed");
                    // Reads the listener2 field when the callback runs; the field is assigned
                    // below, before any check can happen.
                    rg2.setOnCheckedChangeListener(listener2);
                }
            }
        };

        // Mirrors listener1 for picks in rg2, clearing rg1 the same way.
        listener2 = new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                if (checkedId != -1) {
                    activity.setAnswer(position, getOptionNumber(checkedId));
                    rg1.setOnCheckedChangeListener(null);
                    rg1.clearCheck();
                    activity.setAnswered(position, true);
                    activity.resetPageTimer(position);
                    Log.d("RG 2", "Pressed");
                    rg1.setOnCheckedChangeListener(listener1);
                }
            }
        };
        rg1.setOnCheckedChangeListener(listener1);
        rg2.setOnCheckedChangeListener(listener2);
        activity.setAnswer(position, -1);
        return baseView;
    }

    RadioGroup.OnCheckedChangeListener listener1;
    RadioGroup.OnCheckedChangeListener listener2;

    /**
     * Does a linear search of radioButtonIDs: the id at index 16 returns 17, and an id not in the
     * table returns 0.
     */
    private int getOptionNumber(int id) {
        int option = 0;

        for (int i = 0; i < radioButtonIDs.length; i++) {
            if (radioButtonIDs[i] == id) {
                option = i + 1;
                break;
            }
        }

        return option;
    }
}
