/*
 * Shows a five-face smiley question in the shared question frame and reports the pick to
 * SurveyFragmentActivity under this question's position. onCreate restores the arguments from
 * newInstance. onCreateView stores -1 as the initial answer and attaches a radio listener that
 * marks the question answered, resets its page timer and stores a score. The score maps the five
 * faces onto the even values 2 to 10.
 */
package com.pellelia.cfs.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.pellelia.cfs.R;
import com.pellelia.cfs.Utility;
import com.pellelia.cfs.activities.SurveyFragmentActivity;

public class SmileyFragment extends Fragment {
    private boolean isOptional;
    private String question;
    private boolean isChecked = false;
    RadioGroup radioGroup;
    private int position;

    public static SmileyFragment newInstance(String question, int position, boolean isOptional) {
        SmileyFragment fragment = new SmileyFragment();
        Bundle args = new Bundle();
        args.putBoolean("isOptional", isOptional);
        args.putString("question", question);
        args.putInt("position", position);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            this.isOptional = getArguments().getBoolean("isOptional");
            this.question = getArguments().getString("question");
            this.position = getArguments().getInt("position");
        }
    }

    public SmileyFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View baseView = inflater.inflate(R.layout.base_question_layout, container, false);
        ViewGroup queContainer = (ViewGroup) baseView.findViewById(R.id.container);
        View v = inflater.inflate(R.layout.smiley_layout, queContainer, false);
        queContainer.addView(v);
        TextView textView = (TextView) baseView.findViewById(R.id.question);
        textView.setText(question);
        Utility.updateQuestionContainer(baseView, getActivity());

        // The host must be a SurveyFragmentActivity; the cast fails for any other activity.
        final SurveyFragmentActivity activity = (SurveyFragmentActivity) getActivity();

        radioGroup = (RadioGroup) v.findViewById(R.id.smileyRadio);

        radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // Runs on any check change, so the question counts as answered even when the id
                // matches no face.
                activity.setAnswered(position, true);
                activity.resetPageTimer(position);
                // Scores go up by 2 per face: smiley1 gives 2, smiley3 gives 6 and smiley5 gives
                // 10; an unmatched id, such as -1 from a cleared group, stays 0.
                int ans = 0;
                switch (checkedId) {
                    case R.id.smiley1:
                        ans = 2;
                        break;
                    case R.id.smiley2:
                        ans = 4;
                        break;
                    case R.id.smiley3:
                        ans = 6;
                        break;
                    case R.id.smiley4:
                        ans = 8;
                        break;
                    case R.id.smiley5:
                        ans = 10;
                        break;
                }
                activity.setAnswer(position, ans);
                isChecked = true;
            }
        });
        // -1 marks that no face has been chosen yet, kept apart from the 0 that an unmatched id
        // stores.
        activity.setAnswer(position, -1);
        return baseView;
    }
}
